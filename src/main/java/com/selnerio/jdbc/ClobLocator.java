package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;

/********************************************************************
*
* ClobLocator - a CLOB read through a LOB locator.
*/

public class ClobLocator extends ClobBase 
{
    private int statementId; 
    private int columnIndex;
    private byte[] lobId;
    private long lobLength ;
    private boolean wideChars ;
    /**
     * Bytes per character in the LOB: 1, 3 when wideChars is set, or 4: UTF-8 text (LobType2),
     * whose characters take 1 to 4 bytes. Wide text is counted by reading it, in chars as a
     * String counts them (a character above U+FFFF as two), as position counts.
     */
    private int charWidth; 
    /**
     * Character count of wide text, counted by the first length() call; -1 until
     * then. A locator CLOB never changes, as positioned updates and truncate throw.
     */
    private long charCount = -1;
    
    /********************************************************************
    *
    * ClobLocator constructor.
    */
    ClobLocator(Connection connection, StatementContext context,
        int columnIndex, byte[] lobId, long lobLength, boolean wideChars) 
    {
        this(connection, context, columnIndex, lobId, lobLength, wideChars ? 3 : 1);
    }  

    /********************************************************************
    *
    * ClobLocator constructor for a LOB of the given width (1, 3 or 4).
    */
    ClobLocator(Connection connection, StatementContext context,
        int columnIndex, byte[] lobId, long lobLength, int charWidth) 
    {
        super(connection, context);
        this.statementId = context.getStatementId();
        this.columnIndex = columnIndex;
        this.lobId = lobId;
        this.lobLength = lobLength;
        this.wideChars = charWidth != 1 ;
        this.charWidth = charWidth;
    }  
    
    /******************************************************************
    *
    * length() gets the length of the CLOB  
    */
    public long length() 
    throws java.sql.SQLException
    {
        checkOpen();
        if (wideChars) {
            if (charCount >= 0)
                return charCount;
            // Wide text: the characters are counted once by reading them.
            Reader reader = getCharacterStream();
            long count = 0, n;
            try {
                try {
                    while ((n = reader.skip(Long.MAX_VALUE)) > 0)
                        count += n;
                }
                finally {
                    reader.close();
                }
            }
            catch(IOException exc) {
                throw SelnerioErrors.createException(-22077, exc.getMessage());
            }
            charCount = count;
            return count;
        }
        // Converts the byte length to characters. For example, 30 bytes with width 3 gives 10.
        return lobLength / charWidth ;
    }

    
    /******************************************************************
    *
    * getAsciiStream() gets a AsciiStream of this CLOB.  
    */
    public InputStream getAsciiStream() 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            checkOpen();
            LobStream stream = new LobStream(
                connection, context, statementId, columnIndex, 
                    lobId, lobLength, charWidth == 4) ;
            InputStream inStream = stream ;
            // Wide data is first decoded to characters, then re-encoded into a byte stream through
            // the statement context.
            if (wideChars) {
                InputStreamReader inputReader = 
                    new InputStreamReader(stream, charWidth);
                inStream = 
                    new EncodingInputStream(inputReader, 1, context);
            }
            return inStream ;
        }
    }


    /********************************************************************
    *
    * getCharacterStream() gets the value of this CLOB as a Reader. 
    */
    public Reader getCharacterStream() 
    throws java.sql.SQLException
    {
        synchronized (connection) {
            checkOpen();
            LobStream stream = new LobStream(
                connection, context, statementId, columnIndex, 
                    lobId, lobLength, charWidth == 4) ;
            return new InputStreamReader(stream, charWidth);
        }
    }


    /********************************************************************
    *
    * getSubString() gets a substring of up to length chars of this CLOB. 
    * The pos argument is the position in the CLOB of the first character 
    * in the substring to retrieve.
    */
    public String getSubString( long pos, int length) 
    throws java.sql.SQLException
    {  
        // The arguments are checked before the connection is locked.
        checkArguments(pos, length);
        synchronized (connection) {
            checkOpen();
            if (wideChars) {
                // Wide text: character pos is found by reading the text before it. There are
                // no more characters left than bytes.
                char [] chars = new char[(int)Math.max(Math.min(lobLength
                    - (pos - 1), length), 0L)];
                int got = 0, n;
                Reader reader = getCharacterStream();
                try {
                    try {
                        reader.skip(pos - 1);
                        while (got < chars.length && (n = reader.read(
                            chars, got, chars.length - got)) >= 0)
                            got += n;
                    }
                    finally {
                        reader.close();
                    }
                }
                catch(IOException exc) {
                    throw SelnerioErrors.createException(-22077, 
                         exc.getMessage());
                }
                return new String(chars, 0, got);
            }
            // 1-based byte offset of the first byte of character pos, equal to (pos - 1) * width +
            // 1. For example, pos 3 with width 3 gives 7.
            long byteOffset = pos * charWidth - (charWidth - 1);
            int asciiLength = length * charWidth;
            /* Truncate length if there are less than length 
               characters left of the LOB. */
            asciiLength = (int)Math.max(Math.min(lobLength 
                    - (byteOffset - 1), asciiLength), 0L);
            // Round down to whole characters. Continuing the example, 6 / 3 = 2 characters.
            length = asciiLength / charWidth;
            byte [] asciiBuffer 
                = connection.allocator.allocateBytes(
                    length * charWidth) ;
            try {
                // Reads length * width bytes starting at the same 1-based byte offset as computed
                // above.
                connection.controlBuf.readLobChunks(statementId, 
                    columnIndex, lobLength, lobId, asciiBuffer, 
                        0, (pos - 1) * charWidth + 1, 
                        length * charWidth, charWidth == 4);
                char [] charBuffer = 
                    connection.allocator.allocateChars(length);
                try {
                    // Only single-byte text comes here: wide text took the reading path above.
                    SelnerioErrors.decodeSingleByte(charBuffer, 0, 
                        asciiBuffer, 0, length);
                    return new String(charBuffer, 0, length);
                }
                finally {
                    // Both buffers come from the allocator and are released in finally, inner
                    // first, even when decoding throws.
                    connection.allocator.releaseChars(charBuffer);
                }
            } 
            finally {
                connection.allocator.releaseBytes(asciiBuffer);
            }
        }
    }  
    

    /********************************************************************
    *
    * position() gets the offset at which substring (inClob) starts.
    */
    public long position(Clob inClob, long start) 
    throws java.sql.SQLException
    {
        long searchStart = start;
        // Only the first 10000 characters of the pattern are searched directly. Any rest is
        // compared chunk by chunk after each candidate match.
        String subString = inClob.getSubString(1L, 10000);
        long pos;
        do {
            pos = position(subString, searchStart);
            if (pos > 0) { 
                // A candidate whose pattern would run past the end of this CLOB is no match.
                boolean nonequal = pos - 1 + inClob.length() > length();
                int lobPos = 10000;
                /* Compare the rest of the pattern chunk by chunk */
                while (pos + lobPos <= length() 
                        && lobPos <= inClob.length() && !nonequal) {
                    String chunk = inClob.getSubString(lobPos + 1, 10000);
                    nonequal = 
                        !chunk.equals(getSubString(
                            pos + lobPos, chunk.length()));
                    lobPos += 10000;
                }
                if (nonequal) {
                    // A mismatch in a later chunk rejects this candidate, and the loop searches
                    // again from the character after it.
                    searchStart = pos + 1;
                    pos = -1;
                }
            }
            else
                // The next attempt starts 10000 characters later, while searchStart is still inside
                // this CLOB.
                searchStart += 10000;
        } while (pos < 0 && searchStart < length());             
        return pos;
    }
    
    
    /*******************************************************************
    *
    * position() gets the offset at which substring (sub) starts.
    */
    public long position(String sub, long start) 
        throws java.sql.SQLException
    {
        // The buffer holds at least 10000 chars, or twice the pattern if that is larger. This
        // leaves room to keep a pattern-long tail and still read new data after it.
        int bufLen = Math.max(10000, sub.length() << 1);
        char [] buffer = new char[bufLen];
        long bufPos = 1 ;
        int length = 0 ;
        int charsRead;
        Reader lobReader = getCharacterStream(); 

        try {
            try {
                /* Read through till lobPosition == start */
                if (start > 1) {
                    // bufPos is the 1-based CLOB position of buffer[0]. Skipping start - 1 chars
                    // makes it start.
                    lobReader.skip(start - 1);
                    bufPos = start;
                }
                /* Read the CLOB... */
                while((charsRead = lobReader.read(
                    buffer, length, buffer.length - length)) >= 0) {
                    /* ...read a new chunk to buffer */
                    length += charsRead;
                    String inStr = new String(buffer, 0, length);
                    int pos = inStr.indexOf(sub, 0) ;
                    if (pos  >= 0) {
                        // pos is a char index into buffer, counted as getSubString counts.
                        return bufPos + pos;
                    }
                    // Keep the last sub.length() chars, because a match may straddle this read and
                    // the next one.
                    pos = Math.max(length - sub.length(), 0);
                    /* pos: Buffer unprocessed data, avoiding surrogates.. */
                    if (pos > 0) { 
                        while (pos > 0 && 
                                (buffer[pos] >= '\udc00' 
                                && buffer[pos] <= '\udfff')) 
                            --pos;
                        bufPos += pos;
                        // Move the kept tail to the front. bufPos has already advanced past the
                        // discarded part.
                        System.arraycopy(buffer, pos, buffer, 0, length - pos);
                        length -= pos ;
                    }
                }
                // End of stream without a match returns -1.
                return -1; /* Substring not found... */
            } 
            finally {
                // The reader is closed on every exit. An IOException from reading or closing
                // becomes an SQLException.
                lobReader.close();
            }
        } 
        catch(IOException exc) {
            throw SelnerioErrors.createException(-22077, 
                 exc.getMessage());
        } 
    }


    /********************************************************************
    *
    * Corresponding java.sql.Clob methods are not implemented for 
    * ClobLocator, which instead throws an exception.
    */     
    public int setString( long pos, String str) 
    throws java.sql.SQLException
    {
        // Positioned updates and truncate are not supported on a locator CLOB. They always throw.
        throw SelnerioErrors.createException(-22000, "positioned Clob updates") ;
    }

    public int setString(long pos, String str, int idx, int len) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "positioned Clob updates") ;
    }

    public OutputStream setAsciiStream(long pos) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "positioned Clob updates") ;
    }

    public Writer setCharacterStream(long pos) 
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "positioned Clob updates") ;
    }

    public void truncate( long len)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "Clob.truncate") ;
    }
}
