package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
Assists in reading large objects in packets. The stream reads one packet at a
time and provides either a single byte or an array of bytes to the user.
*/
public class LobStream
        extends InputStream
        implements CloseReasonHandler, PacketChannel {

    /**
    The Connection object with which the channel is associated. It is set to
    null to indicate that the channel has been closed.
    */
    private Connection connection;
    
    /**
     * The StatementContext to be queried for whether the statement is compiled
     * or recompiled.
     */
    private StatementContext statement;

    /**
     * The buffer used to communicate with the server to make retrieval
     * requests.
     */
    private MimBuf buffer;

    /**
     * The id of the statement whose result holds the large object.
     */
    private int statementId;
    
    /**
     * The column in the result set from which data is being read.
     */
    private int lobColumn;
    
    /**
     * An array of bytes that is used to retrieve a LOB from the server.
    */
    private byte[] lobLocator;

    /**
     * The length of the Large object which is currently being read.
    */
    private long lobLength;
    
    /**
     * The value of the commit counter the last time the stream was used. This
     * variable is used to detect if any statement that might affect the result
     * set of this LOB channel has been executed since the last time it was
     * used.
     */
    private long commitCounter;
    
    /**
     * The value of the compilation counter retrieved from the statement context
     * of the statement this stream belongs to. Used to verify that the contents
     * of the column is still current.
     */
    private long compilationNumber;

    /**
     * The number of bytes remaining to be read of a current packet.
    */
    private int packetBytesRemaining;

    /**
    A cache that can hold any number of bytes and that is used to cache bytes
    between mark and reset.
    */
    private byte[] cache;

    /**
    The number of bytes that are cached for mark/reset.
    */
    private int cachedBytes;

    /**
    The offset in the cache where the next byte should be read.
    */
    private int cacheOffset;

    /**
     * The offset in the large value (the offset in bytes from the start of the
     * large value) to use when requesting the next packet.
     */
    private long nextPacketOffset;

    /**
    The position in the large value (the offset in bytes from the start of the
    large value) for which the next data is returned by the streams read
    methods.
    */
    private long position;

    /**
    Mark specifies the mark position. It is set to a value of 0 if no mark has
    been set.
    */
    private long markPosition;
    
    /**
     * The number of bytes that may still be cached for the current mark. It is
     * set by every call of mark.
     */
    private int markLimit;
    
    /**
     * A message indicating the reason for that the stream was closed. It is set
     * to null when the stream is open.
     */
    private String closeMessage;
    
    /**
     * Set for UTF-8 text: every packet is then asked for with the UTF-8 read request.
     */
    private boolean utf8;

    /**
    Constructs a network input stream.
    */
    public LobStream(Connection connection, StatementContext statement, int statementId, int lobColumn,
        byte[] lobLocator, long lobLength, boolean utf8) {
        this.connection = connection;
        this.statement = statement;
        // Snapshot of the connection's transaction id. checkOpen closes the stream once the
        // connection reports a larger id.
        commitCounter = connection.transactionId;
        // Without a statement context the recompile test in checkOpen is skipped and this stays 0.
        if (statement != null) compilationNumber = statement.getCompNumber();
        buffer = connection.newMimBuf(1 << 14);
        this.statementId = statementId;
        this.lobColumn = lobColumn;
        this.lobLocator = lobLocator;
        this.lobLength = lobLength;
        cache = null;
        cachedBytes = 0;
        packetBytesRemaining = 0;
        nextPacketOffset = 0;
        position = 0;
        markPosition = 0;
        markLimit = 0;
        this.utf8 = utf8;
    }

    /**
     * Returns the number of bytes available from this stream without blocking.
     * This is the bytes in the cache plus those left in the current packet.
     * 
    @return     the number of bytes available.
    @throws     java.io.IOException  if some error occurs.
     */
    public int available() throws IOException {
        // Never blocks and never fails. Bytes not yet fetched from the server are not counted, so
        // 0 does not mean end of stream.
        return availableNoException();
    }

    /**
     * Returns the number of bytes available from this stream without blocking.
     * This is the bytes in the cache plus those left in the current packet.
     * 
    @return     the number of bytes available.
     */
    public int availableNoException() {
        // Counts only the cache and the current packet; the rest of the large value is not
        // included.
        return cachedBytes + packetBytesRemaining;
    }

    public void close() throws IOException {
        try {
            // A null connection marks a closed stream, so a second close is a no-op.
            if (connection == null)
                return; // The LobStream is already closed
            // Locks the connection so closing does not interleave with a read on it. The monitor
            // is the object read here, before closeReason clears the field.
            synchronized (connection) {
                closeReason("close() was called");
            }
        } catch (SQLException le) {
            throw SelnerioErrors.toIOException(le);
        }
    }



    /**
     * This method is either called from close() or from connection in order to
     * close the stream. When the stream is closed connection is set to null and
     * closeMessage is set.
     * @param reason See description of closeReason in CloseReasonHandler
     * @throws SQLException if the remaining data cannot be discarded
     */
    public void closeReason(String reason) throws SQLException {
        // Must run before connection is cleared, since skipping the unread packet data goes
        // through the connection.
        discardRemaining();
        // Set the other fields to null to make sure that any buffers that
        // they may hold are garbage collected.
        cache = null;
        cachedBytes = 0;
        markPosition = 0;
        // A null connection is the closed flag tested by checkOpen, close and the finalizer.
        connection = null;
        // Becomes the text of the exception that checkOpen throws from now on.
        closeMessage = reason;
    }

    /**
     * Tests if this input stream supports the mark and reset methods.
     * This method always returns true.
     *
    @return <code>true</code> since this input stream supports
              the mark and reset methods.
    @see     java.io.InputStream#reset()
     */
    public boolean markSupported() {
        return true;
    }

    /**
     * Marks the current position in this input stream. A subsequent call to
     * the reset method repositions this stream at the last marked position
     * so that subsequent reads re-read the same bytes.
     *
    @param   readLimit   the maximum limit of bytes that can be read before
                         the mark position becomes invalid.
    @see     java.io.InputStream#reset()
     */
    public void mark(int readLimit) {
        // Without a mark, markPosition stays 0, so reset rewinds to the start of the value.
        markPosition = position;
        markLimit = readLimit;
    }



    /**
     * Repositions this stream to the position at the time the
     * <code>mark</code> method was last called on this input stream.
     * If the marked position is no longer cached, the data is read again
     * from the server starting at the marked position.
     *
    @exception  IOException  if the stream is not valid.
    @see     java.io.InputStream#mark(int)
     */
    public void reset() throws IOException {
        try {
            // Also covers a reset right after mark, which needs no server traffic.
            if (position == markPosition) {
                // There is nothing to reset.
                return;
            }
            // The cached bytes reach back cacheOffset bytes from the current position. Example:
            // position 100, mark 60, cacheOffset 50 gives 40 <= 50, so the cache still holds the
            // marked bytes.
            if (cachedBytes <= 0 ||
                    position - markPosition > cacheOffset) {
                // The cache is empty or the marked position is outside of
                // the cache. The cache is discarded and all data is read
                // again.
                discardRemaining();
                cachedBytes = 0;
                // The next packet request starts at the mark, so the marked bytes are fetched from
                // the server again.
                nextPacketOffset = markPosition;
                position = markPosition;
            } else {
                // The cache contains relevant data so no data is lost.
                // Move position and offset. By setting cacheOffset, also
                // the cache index is set to the relevant position.
                cacheOffset -= position - markPosition;
                cachedBytes += position - markPosition;
                position = markPosition;
            }

        } catch (SQLException se) {
            // The stream did not reset. This may happen if the stream was
            // closed or if the server had a problem with the command or
            // with the connection.
            throw SelnerioErrors.toIOException(se);
        }
    }

    /**
     * Skips over and discards <code>n</code> bytes of data from this
     * input stream. The <code>skip</code> method may, for a variety of
     * reasons, end up skipping over some smaller number of bytes,
     * possibly <code>0</code>. This may result from any of a
     * number of conditions; reaching end of file before <code>n</code>
     * bytes have been skipped is only one possibility. 
    @param      n   the number of bytes to be skipped.
    @return     the actual number of bytes skipped.
    @exception  IOException  if a network or server problem occurs.
     */
    public long skip(long n) throws IOException {
        // A negative n skips nothing and returns 0.
        long actuallySkipped = Math.max(0, n);
        long toSkip = actuallySkipped;
        long skipped;
        // Throws if the stream is closed or a commit or recompile has made it stale.
        checkOpen();
        try {
            // First, skip empties the cache.
            if (cachedBytes > 0 && toSkip > 0) {
                // Only skip bytes in the cache.
                skipped = Math.min(cachedBytes, toSkip);
                cachedBytes -= skipped;
                cacheOffset += skipped;
                position += skipped;
                toSkip -= skipped;
            }
            // Skip bytes in the current network packet.
            if (packetBytesRemaining > 0 && toSkip > 0) {
                // The current network packet contains data that should be
                // skipped.
                skipped = Math.min(
                        packetBytesRemaining, toSkip);
                connection.skipServerData(skipped);
                packetBytesRemaining -= skipped;
                position += skipped;
                toSkip -= skipped;
            }
            // Bytes beyond the current packet are never fetched. Only the position moves, capped
            // at lobLength. Example: lobLength 1000, position 900, toSkip 500 moves 100.
            if (toSkip > 0) {
                skipped = Math.min(lobLength - position, toSkip);
                position += skipped;
                toSkip -= skipped;
            }
            
            // The next packet request resumes right after the skipped range, or after the
            // current packet if the skip ended inside the cache or the packet.
            nextPacketOffset = Math.max(nextPacketOffset, position);
        } catch (SQLException le) {
            throw SelnerioErrors.toIOException(le);
        }
        // Example: n 500 with 100 left in the value returns 100.
        return actuallySkipped - toSkip;
    }

    /**
     * Reads the next byte of data from this input stream. The value
     * byte is returned as an <code>int</code> in the range
     * <code>0</code> to <code>255</code>. If no byte is available
     * because the end of the stream has been reached, the value
     * <code>-1</code> is returned. This method blocks until input data
     * is available, the end of the stream is detected, or an exception
     * is thrown.
    @return     the next byte of data, or <code>-1</code> if the end of the
                stream is reached. 
    @throws IOException if a network or a server problem occurs.  
     */
    public int read() throws IOException {
        byte[] oneByte;
        int readByte;
        checkOpen();
        // Moves up to 4096 bytes of the current packet into the cache. If no packet is pending,
        // nothing happens and the read below fetches one.
        if (cachedBytes == 0) {
            // This cases ensures that read() can consume the byte in the
            // cache.
            try {
                fillCache(4096);
            } catch (SQLException le) {
                throw SelnerioErrors.toIOException(le);
            }
        }
        // A small buffer from the allocator receives the byte.
        oneByte = connection.allocator.allocateBytes(3);
        // Delegates so that caching and EOF handling match the array read. The byte is returned as
        // 0..255, or -1 at end of value.
        if (read(oneByte, 0, 1) == 1) {
            readByte = Byte.toUnsignedInt(oneByte[0]);
        } else {
            readByte = -1;
        }
        return readByte;
    }

    /**
     * Reads some number of bytes from the input stream and stores them into
     * the buffer array b. The number of bytes actually read is returned as an
     * integer. The read method blocks until input data is available, end of
     * file is detected, or an exception is thrown.
    @param      b   the buffer into which the data is read.
    @return     the total number of bytes read into the buffer or -1 when no
                more data can be read.  
    @throws IOException if a network or a server problem occurs.  
     */
    public int read(byte[] b, int offset, int len)
            throws IOException {
        // This local shadows the field of the same name. The field is advanced only once, after
        // the loop.
        int position = offset;
        int toRead = len;
        int totalBytesRead = 0;
        int bytesRead = 0;
        boolean foundEOF = false;
        checkOpen();
        // Held for the whole loop so other users of the connection do not interleave with these
        // packet reads.
        synchronized (connection) {
            try {
                // A len of 0 skips the loop and returns 0, not -1.
                while (toRead > 0 && !foundEOF) {
                    // Read data from the cache if there is any.
                    if (cachedBytes > 0 && toRead > 0) {
                        bytesRead = Math.min(cachedBytes, toRead);
                        System.arraycopy(cache, cacheOffset, b,
                                position, bytesRead);
                        position += bytesRead;
                        toRead -= bytesRead;
                        cachedBytes -= bytesRead;
                        cacheOffset += bytesRead;
                        totalBytesRead += bytesRead;
                    }
                    // Read from network packet if there is one available.
                    if (toRead > 0 && !foundEOF) {
                        if (packetBytesRemaining == 0) {
                            // Ask driver for contents of next packet.
                            if (nextPacketOffset >= lobLength) {
                                // No more data. The void packet is not fetched.
                                foundEOF = true;
                                continue;
                            } else {
                                // Fetch next packet. The packet is stored in
                                // the connection buffers. Move current position.
                                getAnotherPacket(
                                        connection.bufferSize);
                                // getAnotherPacket put the position at the packet's start; the
                                // bytes this call copied before it are added after the loop.
                                this.position -= totalBytesRead;
                            }
                        }
                        // By now, a network packet is available to read from.
                        bytesRead = Math.min(packetBytesRemaining, toRead);
                        // readBytes may return fewer bytes than requested, so the counters below
                        // use the returned count.
                        bytesRead = connection.readBytes(null, b,
                                position, bytesRead);
                        // While a mark is active, bytes taken from the network are also copied
                        // into the cache so reset can replay them.
                        if (markLimit > 0 && cache != null) {
                            // Cache data.
                            if (cacheOffset + bytesRead <= cache.length) {
                                // We can save the data.
                                System.arraycopy(b, position,
                                        cache, cacheOffset, bytesRead);
                                markLimit -= bytesRead;
                            } else {
                                // There is no space left to store new data in
                                // the cache. The mark for reset is exceeded.
                                cacheOffset = 0;
                                markLimit = 0;
                            }
                        } else {
                            // Cancel current mark. It may be set at any time
                            // and no bytes are cached.
                            cacheOffset = 0;
                        }
                        
                        position += bytesRead;
                        toRead -= bytesRead;
                        packetBytesRemaining -= bytesRead;
                        totalBytesRead += bytesRead;
                    } // end of reading from network packet
                }
            } catch (SQLException le) {
                throw SelnerioErrors.toIOException(le);
            }
        }
        // Now we have reached the end of the Large value (the stream) or we
        // have read enough number of bytes.
        if (foundEOF && totalBytesRead == 0) {
            // There were no more data. The stream has been emptied.
            return -1;
        }
        // We have read all bytes to array b or we reached end of the stream.
        this.position += totalBytesRead;
        return totalBytesRead;
    }

    /**
     * Tells the InputStream that all data from current LOB-value should be
     * discarded if it exists. Discard any data if there is any.
     * 
     * @throws SQLException if an error occurs
     */
     private void discardRemaining() throws SQLException {
         // Consumes the unread rest of the current packet on the connection before the stream
         // moves on or closes.
         if (packetBytesRemaining > 0) {
             connection.skipServerData(packetBytesRemaining);
             packetBytesRemaining = 0;
         }
     }

    /**
     * Reads data from packets into the cache and updates the mark limit. It
     * keeps calling the Connection until the requested number of bytes have been
     * read or until there are no bytes left in the packet.
     * @param space The maximum number of bytes to read.
     * @throws SQLException if an error occurs.
     */
    private void fillCache(int space) throws SQLException {
        int bytesInPacket;
        int bytesRead;
        if (packetBytesRemaining > 0) {
            // Bounded both by the requested space and by what is left of the current packet.
            bytesInPacket = Math.min(space, packetBytesRemaining);
            if (cache == null) {
                cache = new byte[bytesInPacket];
            } else if (cache.length < cacheOffset + cachedBytes + bytesInPacket) {
                // Copy the remaining bytes in the cache to a bigger cache.
                byte[] newCache = new byte[cachedBytes + bytesInPacket];
                System.arraycopy(cache, cacheOffset, newCache, 0,
                        cachedBytes);
                cache = newCache;
                cacheOffset = 0;
            }
            // readBytes may return partial counts, so the loop repeats until the requested amount
            // has arrived. New bytes go after the unread ones, which start at cacheOffset.
            while (bytesInPacket > 0) {
                bytesRead = connection.readBytes(null, cache, cacheOffset + cachedBytes, 
                        bytesInPacket);
                packetBytesRemaining -= bytesRead;
                bytesInPacket -= bytesRead;
                cachedBytes += bytesRead;
                if (markLimit > 0) markLimit -= bytesRead;
            }
            // The mark budget never goes below 0.
            if (markLimit < 0) markLimit = 0;
        }
    }

    /**
     * Reads the remaining bytes of the current packet into the cache.
    @throws SQLException if an error occurs.
     */
    public void saveToBuffer() throws SQLException {
        // The whole rest of the current packet is read, since fillCache also caps the amount at
        // packetBytesRemaining.
        fillCache(Integer.MAX_VALUE);
    }
    
    /**
     * Fills the internal network buffers with the next packet of data from
     * the server.
     * @param maxBytesRequest Byte length of the data that should be loaded.
     * @throws SQLException if problem occurs.
     */
    public void getAnotherPacket(int maxBytesRequest)
            throws SQLException {
        // The offset sent is one more than the 0-based nextPacketOffset, so the first packet, at
        // 0, is requested as 1.
        int numBytesInNewPacket = buffer.readLob(null,
                statementId, lobColumn, lobLocator, 
                0,
                lobLength, nextPacketOffset + 1, maxBytesRequest, utf8);
        // Registered with the connection after each request. Before its next request the
        // connection saves the rest of this packet into the cache through saveToBuffer.
        connection.setPendingParams(this);
        // The new offset is located AFTER the new packet.
        this.position = nextPacketOffset;
        packetBytesRemaining = numBytesInNewPacket;
        // Example: nextPacketOffset 8192 and a 4096-byte packet give 12288 for the next request.
        nextPacketOffset += numBytesInNewPacket;
    }

    /**
     * Called by the garbage collector to remove a channel that is no longer
     * in use.
     * @throws Throwable If Exception occurs.
     */
    protected void finalize() throws java.lang.Throwable {
        if (connection != null && Tracer.traceEnabled)
            Tracer.trace("MIMJDBC LobStream is finalized");
        try {
            // Exceptions are swallowed; if the stream is already closed, close returns at once.
            this.close();
        } catch (Exception e) {
        }
    }
    
    /**
     * Verifies that the stream is still open and that the contents of the column
     * relied on is still current and correct. The stream is closed if a commit
     * or a recompile has occurred.
     * @throws IOException if the stream is closed or not valid anymore.
     */
    final void checkOpen() throws IOException {
        try {
            // Any commit after construction closes the stream. A recompile of the statement closes
            // it too.
            if (connection != null && commitCounter < connection.transactionId) {
                closeReason("the transaction was committed");
            } else if (statement != null && !statement.isSameCompilation(compilationNumber)) {
                closeReason("the statement was recompiled");
            }
            // Also throws for a stream closed earlier through close() or the connection.
            if (connection == null) {
                throw SelnerioErrors.createException(-22076, closeMessage);
            }
        } catch (SQLException le) {
            throw SelnerioErrors.toIOException(le);
        }
    }

    /**
     * Checks whether there are bytes waiting to be read.
     * @return true if there are bytes that are waiting to be read.
     * @throws IOException
     */
    final boolean hasBufferedData() throws IOException {
        return (packetBytesRemaining > 0 || cachedBytes > 0);
    }

    /**
     * Tells whether this stream uses the given connection.
     */
    public boolean usesSameConnection(Connection other) {
        // Compares by identity. After close the field is null, so only a null argument matches.
        return other == connection;
    }
}
