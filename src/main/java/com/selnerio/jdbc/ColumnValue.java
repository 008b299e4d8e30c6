/*
 * Reads and writes the values of one row held in an inherited payload, each found at pos plus the
 * column's absolute offset. A value whose first byte is -1 is SQL NULL: setNullValue fills the
 * whole column with -1, and isNull tests that byte while recording wasNull on the column's
 * warningSink. Text, binary and UUID writers instead put nullFlag first and their data after it.
 * Numbers, date-time digits and intervals share one packed decimal form, built by writeHeader and
 * read back through readExponent: a biased 12-bit exponent and the first digit in two bytes, then
 * two digits per byte, every bit inverted for negatives, and a first byte of -128 for zero.
 * Writers size the column through column.relocateData; LOB data goes inline when small or in
 * chunks through a borrowed connection buffer, and scratch arrays come from connection.allocator.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.DataTruncation;
import java.util.Arrays;

/**
 * Extends IntMap, whose pos, connection and getPayload() give the row base, the owning connection
 * and the byte array that every method here indexes into. Offsets given to the package-level
 * methods are relative to pos.
 */
class ColumnValue extends IntMap
{
    /**
     * Set by the four-argument constructor and by setPadded, cleared by reposition, and copied by
     * copyFrom(ColumnValue).
     */
    private boolean padded;

    /**
     * Fill pattern for writeNationalString. Its length is a multiple of 3, matching the 3 bytes
     * reserved per character, so whole copies keep that spacing.
     */
    private static final byte[] blankPattern = {
        0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',
        0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',
        0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',
        0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',0,0,' ',
        0,0,' ',0,0,' ',0,0,' ',
    };

    /**
     * Indexed by intervalType - 12 in writeInterval. Each row lists, in order, the characters
     * expected between digit groups, and an empty row means a single group. Example: row 12, for
     * type 24, is ' ', ':', ':', '.', so 3 04:05:06.7 splits into 3, 04, 05, 06 and 7.
     */
    private static final char[][] separators =
    {
        { '-', '-' },
        { ':', ':', '.' },
        { '-', '-', ' ', ':', ':', '.' },
        {},
        {},
        {},
        {},
        {},
        { '.' },
        { '-' },
        { ' ' },
        { ' ', ':' },
        { ' ', ':', ':', '.' },
        { ':' },
        { ':', ':', '.' },
        { ':', '.' },
    };

    ColumnValue(final MimBuf container, final int pos)
    {
        super(container, pos);
    }

    /**
     * Creates a row of the given capacity owned by connection at pos and records padded; the other
     * constructors leave padded false.
     */
    ColumnValue(final Connection connection,
                final int pos,
                final int capacity,
                final boolean padded)
    {
        super(connection, pos, capacity);
        this.padded = padded;
    }

    ColumnValue(final MimBuf parent)
    {
        super(parent);
    }


    /**
     * Delegates to the IntMap copy, and unlike the ColumnValue overload leaves padded unchanged.
     */
    protected final void copyFrom(final MimBuf other)
    {
        super.copyFrom(other);
    }

    final void setPadded(final boolean padded)
    {
        this.padded = padded;
    }

    /**
     * Empties the row: a default header, with the write position on the first row (slot 4).
     */
    final void reset()
    {
        resetDefault();
        setRowPos(defaultSize + 1);
    }

    /**
     * Grows the payload, keeping its contents, to hold the given number of slots past the total
     * size.
     */
    final void ensureCapacity(final int slots)
    {
        setLength(getTotalSize() + slots);
    }

    /**
     * Moves the row to pos through resetBase and clears padded.
     */
    protected final void reposition(final int pos, final boolean wait)
    {
        super.resetBase(pos);
        this.padded = false;
    }

    /**
     * Copies base state through copyBaseFrom and also takes over the other row's padded flag.
     */
    protected final void copyFrom(final ColumnValue other)
    {
        super.copyBaseFrom(other);
        padded = other.padded;
    }


    /**
     * Makes the column NULL. relocateData first gives it its full getSize bytes, then each of
     * those bytes is set to -1, so the single byte that isNull tests reads as NULL.
     */
    final void setNullValue(final AbstractColumn column)
    {
        final int remaining = column.getSize();
        final int firstData = pos + column.getAbsoluteOffset(this);
        column.relocateData(this, remaining);
        final byte[] payload = getPayload();
        Arrays.fill(payload, firstData, firstData  + remaining, (byte)-1);
    }

    /**
     * Marks a column present by writing nullFlag into its first byte.
     */
    final void setPresent(final AbstractColumn column)
    {
        getPayload()[pos + column.getAbsoluteOffset(this)] = nullFlag();
    }


    ///// Character access methods


    final String readString(final AbstractColumn column,
                            final int marker,
                            final int nChars,
                            final int charSize)
    {
        // Decodes into a pooled buffer of twice nChars characters and copies the used part into a
        // new String. A -1 from readChars, which signals NULL, gives null. The buffer goes back to
        // the allocator in every case.
        final char[] temp = connection.allocator.allocateChars(nChars << 1);

        try
        {
            final int copied =
                readChars(temp, column, marker, nChars, charSize);
            return copied == -1 ? null : new String(temp, 0, copied);
        }
        finally
        {
            connection.allocator.releaseChars(temp);
        }
    }

    final int readChars(final char[] target,
                        final AbstractColumn column,
                        final int marker,
                        final int nChars,
                        final int charSize)
    {
        // marker is the value's offset from pos. Its byte is the NULL test, and the characters
        // start one byte after it.
        if (isNull(column, marker))
            return -1;

        // With one byte per character exactly nChars characters are produced, so target must hold
        // nChars. Wider characters decode the nChars * charSize bytes after the marker, bounded by
        // target.length, and the count decodeInt24Chars reports is returned. Example: nChars 10
        // and charSize 3 decode 30 bytes.
        if (charSize == 1)
        {
            SelnerioErrors.decodeSingleByte(target,
                                  0,
                                  getPayload(),
                                  pos + marker + 1,
                                  nChars);
            return nChars;
        }
        else
        {
            return (int)SelnerioErrors.decodeInt24Chars(target,
                                                        0,
                                                        target.length,
                                                        getPayload(),
                                                        pos + marker + 1,
                                                        pos + marker + 1 + nChars * charSize);
        }
    }

    final InputStream openStream(final StatementContext stmt,
                                 final AbstractColumn column,
                                 final int length,
                                 final int charSize)
    {
        // NULL gives null rather than an empty stream. Otherwise the stream starts just after the
        // marker byte and gets length, charSize and a false final flag, which openUnicodeStream
        // sets to true.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;

        return new ColumnInputStream(stmt, this,
            pos + column.getAbsoluteOffset(this) + 1,
            length,
            charSize,
            false);
    }

    final java.io.Reader openReader(final AbstractColumn column,
                                    final int length,
                                    final boolean national)
        throws java.sql.SQLException
    {
        // national widens the span to three bytes per character. Length 10 gives the reader 30
        // bytes with character size 3, while a plain reader gets 10 bytes of size 1.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;

        return new ColumnReader(this,
            pos + column.getAbsoluteOffset(this) + 1,
            national ? length * 3 : length,
            national ? 3 : 1);
    }

    final InputStream openUnicodeStream(final StatementContext stmt,
                                        final AbstractColumn column,
                                        final int length)
        throws java.sql.SQLException
    {
        // Same layout as openStream with character size 1, but with the final flag true.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;

        return new ColumnInputStream(stmt, this,
            pos + column.getAbsoluteOffset(this) + 1,
            length,
            1,
            true);
    }

    final InputStream openNationalUnicodeStream(final StatementContext stmt,
                                                final AbstractColumn column,
                                                final int length)
        throws java.sql.SQLException
    {
        // Like openUnicodeStream but with character size 3, matching the three bytes per character
        // that writeNationalString reserves.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;

        return new ColumnInputStream(stmt, this,
            pos + column.getAbsoluteOffset(this) + 1,
            length,
            3,
            true);
    }

    /**
     * pos here is an absolute payload index and shadows the field. One byte is written for each i
     * from first to maxLength - 1, so first and maxLength count bytes. Example with charSize 3,
     * first 0 and maxLength 6: the bytes are 0, 0, ' ', 0, 0, ' '. With charSize 1 every byte is a
     * space.
     */
    private void fillSpacesAt(int pos,
                              final int first,
                              final int maxLength,
                              final int charSize)
    {
        // A space of charSize bytes is zeros ending in ' ', as in blankPattern.
        for (int i = first; i < maxLength; i++)
            getPayload()[pos++] = (byte) ((i + 1) % charSize == 0 ? ' ' : 0);
    }

    /**
     * Zeroes maxLength - first bytes starting at the absolute index pos; nothing is written when
     * first is at least maxLength.
     */
    private void fillZerosAt(int pos,
                             final int first,
                             final int maxLength)
    {
        for (int i = first; i < maxLength; i++)
            getPayload()[pos++] = 0;
    }

    final int writeStream(final AbstractColumn column,
                          final int maxLength,
                          final InputStream stream,
                          final int given)
        throws java.sql.SQLException
    {
        // given is the exact byte count the stream must supply. A null stream turns the column
        // NULL and returns -1; otherwise the marker and given bytes are written and given is
        // returned.
        if (stream == null)
        {
            setNullValue(column);
            return -1;
        }

        // The length check runs before relocateData or any write, so an oversized value leaves the
        // row untouched.
        if (given > maxLength)
            throw new DataTruncation(column.columnIndex, true, false,
                maxLength, given);

        // Room for the marker byte plus the data.
        column.relocateData(this, given + 1);

        int pos = this.pos + column.getAbsoluteOffset(this);
        getPayload()[pos++] = nullFlag();

        int copied = 0;

        try
        {
            // Only one read call is made, so the stream must hand over all given bytes in that
            // call. Fewer bytes, or end of stream, fail below.
            copied = stream.read(getPayload(), pos, given);
        }
        catch (final UnsupportedEncodingIOException e)
        {
            throw SelnerioErrors.createException(-22052);
        }
        catch (final IOException e)
        {
            throw SelnerioErrors.createException(-22046);
        }

        // The error reports the bytes received and the bytes expected, with end of stream shown as
        // 0 received.
        if (copied != given || copied == -1)
        {
            if (copied == -1)
                copied = 0;
            throw SelnerioErrors.createException(-22089,
                String.valueOf(copied), String.valueOf(given));
        }

        // pos now points past the data, where any padding starts.
        pos += copied;

        // Char columns are padded with spaces and BinaryColumn with zeros up to maxLength. Other
        // columns, and relocatable ones at isAtLeast80 as in writeString, are left as written.
        if (column instanceof CharColumn && (! isAtLeast80() || ! column.relocatable))
            fillSpacesAt(pos, given, maxLength, ((CharColumn) column).charSize);
        else if (column instanceof BinaryColumn)
            fillZerosAt(pos, given, maxLength);

        return copied;
    }

    final int writeStreamAll(final AbstractColumn column,
                             final int maxLength,
                             final InputStream stream)
        throws java.sql.SQLException
    {
        // Reads until maxLength bytes are in or the stream ends, without a length known
        // beforehand. A null stream makes the column NULL and returns -1.
        if (stream == null)
        {
            setNullValue(column);
            return -1;
        }

        int pos = this.pos + column.getAbsoluteOffset(this);
        getPayload()[pos++] = nullFlag();

        int total = 0;
        int got = 0;

        try
        {
            // Each read asks only for the space still left, so total cannot exceed maxLength.
            while (total < maxLength &&
                   (got = stream.read(getPayload(),
                                        pos + total, maxLength - total)) != -1)
                total += got;
        }
        catch (final UnsupportedEncodingIOException e)
        {
            throw SelnerioErrors.createException(-22052);
        }
        catch (final IOException e)
        {
            throw SelnerioErrors.createException(-22046);
        }

        // got is -1 only when the stream ended. Stopping because total reached maxLength leaves
        // got at the last count and raises DataTruncation, with -1 as the transfer size.
        if (got != -1)
            throw new DataTruncation(column.columnIndex, true, false,
                maxLength, -1);

        // Padding here ignores isAtLeast80 and relocatable: char columns get spaces and binary
        // columns zeros up to maxLength.
        if (column instanceof CharColumn)
            fillSpacesAt(pos, total, maxLength, ((CharColumn) column).charSize);
        else if (column instanceof BinaryColumn)
            fillZerosAt(pos, total, maxLength);

        return total;
    }


    final LobStream createLob(final StatementContext stmt,
                              final AbstractColumn column,
                              final long totalLength,
                              final boolean utf8)
        throws java.sql.SQLException
    {
        // readLocator copies the 12-byte locator out of the row. A NULL column yields null;
        // otherwise the LobStream is tied to the statement id, the column index, the locator and
        // totalLength.
        final byte[] lobId = new byte[12];
        if (readLocator(column, lobId, 0))
            return new LobStream(connection,
                                 stmt,
                                 stmt.getStatementId(),
                                 column.columnIndex,
                                 lobId,
                                 totalLength,
                                 utf8);
        else
            return null;
    }

    final long writeLob(final StatementContext stmt,
                        final LobType lobColumn,
                        final InputStream stream,
                        final long length)
        throws java.sql.SQLException
    {
        // A LongCounter wraps the length so writeLobChunks can count it down. A negative length
        // means unknown and is measured there by markLength.
        return writeLobChunks(stmt, lobColumn, stream, new LongCounter(length));
    }

    private long writeLobChunks(final StatementContext stmt,
                                final LobType lobColumn,
                                final InputStream stream,
                                LongCounter counter)
        throws java.sql.SQLException
    {
        // Sends the whole stream through chunk maps, with no inline path. NULL gives -1, an empty
        // value gives 0, and otherwise the result is the number of bytes sent, zero padding
        // included.
        if (stream == null)
        {
            setNullValue(lobColumn);
            return -1;
        }

        InputStream copystream = stream;

        // When remaining is below zero, the length is measured first and the measured stream
        // replaces the caller's.
        if (counter.remaining < 0)
            copystream = markLength(copystream, counter);

        // checkLength sees the final length, so a measured stream is checked too. relocateData
        // then sizes the column to the LOB's data length.
        lobColumn.checkLength(counter.remaining);
        lobColumn.relocateData(this, lobColumn.getDataLength());

        // rowMap points into the current row at lobColumn.getRowLength(this), and each
        // chunkMap.writeLob call receives it.
        final IntMap rowMap =
            newIntMap(null, currentRowIndex());
        rowMap.setOffset(lobColumn.getRowLength(this));
        long firstLength;
        long total = 0;
        final int multiply = lobColumn.getMultiplier();

        // An empty value writes 12 zero bytes at rowMap and returns before any buffer is taken.
        if (counter.remaining == 0)
        {
            System.arraycopy(ZEROS, 0,
                rowMap.getPayload(), rowMap.pos,
                12);
            return total;
        }

        // One buffer is reused for every chunk and is returned in the finally block, on error too.
        MimBuf chunkBuffer = connection.takeDefaultBuffer();

        try
        {
            firstLength = -1;

            int chunkSize = 0;
            final boolean multi4 = (multiply == 4);
            final boolean multi3 = (multiply == 3);
            int got = 0;

            // Loops until the counted length is sent or the stream runs dry. got turns negative at
            // end of stream, which ends the loop after the one padding chunk below.
            while (counter.remaining > 0 && got >= 0)
            {
                final IntMap chunkMap =
                    chunkBuffer.newResultMap(null);

                if (got >= 0)
                {
                    // wanted is the smaller of the bytes left and the chunk space, minus 4 spare
                    // bytes when the multiplier is 4 so that a cut sequence can be completed.
                    // Example with 1000 left and 100 bytes of space: multiplier 4 asks for 96, and
                    // multiplier 3 for 99, the largest multiple of 3 not above 100.
                    int wanted = (int)Math.min(counter.remaining,
                        chunkMap.getRemaining() - (multi4 ? 4 : 0));
                    if (multi3 && wanted > 3)
                        wanted = wanted / 3 * 3;
                    chunkSize = got = chunkMap.readFrom(copystream, wanted);

                    // The warning gives the bytes sent so far and the total expected. Since
                    // consume lowers remaining as total rises, their sum stays the original
                    // length. Example: expecting 500 and ending after 300 reports 300 and 500.
                    if (got == -1)
                    {
                        final String good =
                            new Long(total).toString();
                        final String needed =
                            new Long(total + counter.remaining).toString();
                        stmt.addWarning(SelnerioErrors.toWarning(
                            SelnerioErrors.createException(-22107,
                            good, needed)));
                    }

                    // Complete a multi-byte sequence cut at the chunk end
                    if (multi4)
                    {
                        // Steps i back through the bytes just read until utf8Length gives a
                        // nonzero cont. If i + cont is above 0, the sequence at that byte runs
                        // past the chunk end, and that many more bytes are read. Example: i -1
                        // with cont 3 reads 2 more bytes. The scan stops once got + i reaches 0.
                        int i = 0;
                        int cont = 0;
                        while (got + i > 0)
                        {
                            i--;
                            cont = SelnerioErrors.utf8Length(
                                (byte)chunkMap.getByteAt(i));
                            if (cont != 0)
                                break;
                        }
                        if (i + cont > 0)
                        {
                            final int more =
                                chunkMap.readFrom(copystream, i + cont);
                            chunkSize += more;
                            got += more;
                        }
                    }
                }

                // After end of stream, the chunk is filled with zero bytes, as many as both the
                // remaining count and the chunk space allow.
                if (got < 0)
                {
                    chunkSize = (int)Math.min(counter.remaining,
                        chunkMap.getRemaining());
                    chunkMap.appendPadding((byte)0, chunkSize);
                }

                // firstLength is fixed before the first chunk to the full count and is sent
                // unchanged with every chunk, while total gives the offset where each chunk
                // starts.
                if (firstLength == -1)
                    firstLength = counter.remaining;

                chunkMap.writeLob(stmt,
                    lobColumn.columnIndex,
                    rowMap,
                    firstLength,
                    total,
                    chunkSize,
                    lobColumn.getMultiplier() == 4);
                // Counting remaining down and total up keeps their sum equal to firstLength.
                counter.consume(chunkSize);
                total += chunkSize;
            }
        }
        finally
        {
            connection.returnBuffer(chunkBuffer);
        }

        return total;
    }

    final long writeLobSized(final StatementContext stmt,
                             final LobType lobColumn,
                             final InputStream stream,
                             final long length)
        throws java.sql.SQLException
    {
        // Same as writeLob, except that writeLobFast may place small values inline in the row.
        return writeLobFast(stmt, lobColumn, stream, new LongCounter(length));
    }

    private static InputStream
    markLength(final InputStream stream, final LongCounter counter)
        throws java.sql.SQLException
    {
        InputStream result;

        try
        {
            // Streams that support mark are counted by skipping to the end and rewound with reset,
            // so they are read twice. Other streams are wrapped in a ChunkedInputStream, whose
            // totalLength becomes the count and which replaces the caller's stream.
            if (stream.markSupported())
            {
                stream.mark(Integer.MAX_VALUE);
                counter.remaining = stream.skip(Long.MAX_VALUE);
                stream.reset();
                result = stream;
            }
            else
            {
                final ChunkedInputStream buffered =
                    new ChunkedInputStream(stream);
                counter.remaining = buffered.totalLength;
                result = buffered;
            }
        }
        catch (final IOException e)
        {
            // Any IOException while measuring becomes one error that carries its message.
            throw SelnerioErrors.createException(-22077, e.getMessage());
        }

        return result;
    }

    final long writeLobFast(final StatementContext stmt,
                            final LobType lobType,
                            InputStream stream,
                            final LongCounter counter)
        throws java.sql.SQLException
    {
        // Returns -1 both for a null stream, after making the column NULL, and for a value sent
        // inline. Only the chunked path returns a byte count.
        if (stream == null)
        {
            setNullValue(lobType);
            return -1;
        }

        // An unknown length is measured before checkLength, as in writeLobChunks.
        if (counter.remaining < 0)
            stream = markLength(stream, counter);
        lobType.checkLength(counter.remaining);

        long total = 0;

        // Small values are sent inline with the row
        if (counter.remaining < getFreeSpace()
            && counter.remaining < 10000)
        {
            // The inline path applies when the length is below both the row's free space and 10000
            // bytes, which also keeps this cast to int exact. relocateData reserves the data plus
            // one byte.
            final int length = (int)counter.remaining;
            lobType.relocateData(this, length+1);
            // value is a copy made by copyParams, and setIntPos and putMarker prepare it. startPos
            // is taken after putMarker and marks where readFrom starts appending.
            final ColumnValue value = copyParams(null, this);
            value.setIntPos(4,
                lobType.getAbsoluteOffset(value));
            value.putMarker((byte) 1);

            final int startPos = value.pos;
            int toCopy = length;

            // readFrom may return fewer bytes than asked, so it is called until toCopy reaches 0.
            // At end of stream the rest is padded with zeros and a warning is added, so length
            // bytes end up copied in every case.
            while (toCopy > 0)
            {
                final int got = value.readFrom(stream, toCopy);

                if (got == -1)
                {
                    value.appendPadding((byte) 0, toCopy);
                    // As in writeLobChunks, the warning pairs the bytes read with the full
                    // expected length, because consume and total move together.
                    final String good =
                        new Long(total).toString();
                    final String needed =
                        new Long(total + counter.remaining).toString();
                    stmt.addWarning(SelnerioErrors.toWarning(
                        SelnerioErrors.createException(-22107,
                        good, needed)));
                    toCopy = 0;
                }
                else
                {
                    counter.consume(got);
                    total += got;
                    toCopy -= got;
                }
            }

            // All bytes appended since startPos, padding included, are handed to
            // lobType.writeBytes.
            lobType.writeBytes(value.getPayload(), startPos,
                value.pos - startPos);
            return -1;
        }

        return writeLobChunks(stmt, lobType, stream, counter);
    }


    ///// LOB handling

    final boolean readLocator(final AbstractColumn column,
                              final byte[] lobIdBuf,
                              final int length)
    {
        // lobIdBuf receives 12 bytes at index 0. At isAtLeast80 the NULL byte leads the column and
        // the locator starts 9 bytes in. Otherwise the locator sits at the column start and the
        // NULL test is on the byte 12 bytes in, just after it.
        if (isAtLeast80())
        {
            if (isNull(column, column.getAbsoluteOffset(this)))
                return false;

            readBytesAt(pos + column.getAbsoluteOffset(this) + 9,
                          12,
                          lobIdBuf,
                          0);
            return true;
        }
        else
        {
            if (isNull(column, column.getAbsoluteOffset(this) +
                       12))
                return false;

            readBytesAt(pos + column.getAbsoluteOffset(this),
                          12,
                          lobIdBuf,
                          0);
            return true;
        }
    }


    ///// Raw writing methods


    final int writeString(final AbstractColumn column,
                      final int maxLength,
                      final String value)
        throws java.sql.SQLException
    {
        // Writes the marker and one byte per character, then pads with spaces to maxLength unless
        // the column is relocatable at isAtLeast80. Returns the character count, or -1 after
        // making the column NULL.
        if (value == null)
        {
            setNullValue(column);
            return -1;
        }
        // maxLength is compared with the UTF-16 char count, before anything is written.
        if (value.length() > maxLength)
            throw SelnerioErrors.createException(-22048);
        int pos = this.pos + column.getAbsoluteOffset(this);
        final int len = value.length();
        column.relocateData(this, len + 1);
        getPayload()[pos++] = nullFlag();
        // value is copied into a pooled char array because encodeSingleByte takes chars; the array
        // is released even if encoding throws.
        final char[] temp = connection.allocator.allocateChars(len);
        try
        {
            value.getChars(0, len, temp, 0);
            SelnerioErrors.encodeSingleByte(getPayload(), pos, temp, 0, len);
        }
        finally
        {
            connection.allocator.releaseChars(temp);
        }
        // Example: maxLength 10 and "abc" give the marker, 3 data bytes and 7 spaces. With a
        // relocatable column at isAtLeast80, the field ends after "c".
        if (! isAtLeast80() || ! column.relocatable)
        {
            pos += len;
            Arrays.fill(getPayload(), pos, pos + maxLength - len, (byte)' ');
        }
        return len;
    }

    final int writeNationalString(final AbstractColumn column,
                                 final int maxLength,
                                 final String value)
        throws java.sql.SQLException
    {
        // Returns the character count derived from the bytes written, or -1 after making the
        // column NULL. The field is sized for three bytes per character.
        if (value == null)
        {
            setNullValue(column);
            return -1;
        }

        final int start = this.pos + column.getAbsoluteOffset(this);
        int pos = start;
        // Each character may take up to 3 bytes, so the field spans 1 + 3 * maxLength bytes and
        // fieldEnd is its end.
        int fieldEnd = pos + 1 + maxLength * 3;

        // relocateData first reserves three bytes for each character, capped at maxLength
        // characters. If the encoded text turns out shorter, it is called again below with the
        // real size.
        column.relocateData(this,
            1 + Math.min(maxLength, value.length()) * 3);
        getPayload()[pos++] = nullFlag();
        final int len = value.length();
        final char[] temp = connection.allocator.allocateChars(len);
        int realLength = 0;

        try
        {
            value.getChars(0, len, temp, 0);
            final int totalLength =
                SelnerioErrors.encodeNcharChars(getPayload(),
                                          pos,
                                          fieldEnd,
                                          temp,
                                          0,
                                          len);
            // A negative result means the encoded text does not fit before fieldEnd.
            if (totalLength < 0)
                throw SelnerioErrors.createException(-22048);
            // pos - start is 1 for the marker, so realLength is (1 + totalLength) / 3 by integer
            // division. Example: 6 encoded bytes give 7 / 3 = 2 characters, and that count, not
            // value.length(), is returned.
            realLength = (pos + totalLength - start) / 3;
            if (realLength < value.length())
                column.relocateData(this, 1 + realLength * 3);
            pos += totalLength;
        }
        finally
        {
            connection.allocator.releaseChars(temp);
        }

        // The rest of the field is filled with blankPattern, copied in chunks of its length. As in
        // writeString, a relocatable column at isAtLeast80 ends after its text.
        while ((! isAtLeast80() || ! column.relocatable) && pos < fieldEnd)
        {
            int fill = fieldEnd - pos;
            if (fill > blankPattern.length)
                fill = blankPattern.length;
            System.arraycopy(blankPattern, 0, getPayload(), pos, fill);
            pos += fill;
        }
        return realLength;
    }

    final byte[] getBytes(final AbstractColumn column, final int maxLength)
    {
        // Copies exactly maxLength bytes after the marker into a new array, so trailing padding
        // written by writeBytes or writeStream comes along. NULL gives null.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;

        final byte[] clone = new byte[maxLength];
        final int pos = this.pos + column.getAbsoluteOffset(this) + 1;
        System.arraycopy(getPayload(), pos, clone, 0, maxLength);
        return clone;
    }

    final String getDecimal(final AbstractColumn column,
                            int maxDigits,
                            final int maxDecims)
    {
        // maxDecims picks the format. -2 prints only the integer digits; -1 prints maxDigits
        // digits as d.ddd with trailing zeros dropped and an E suffix; any other value prints
        // exactly maxDecims decimals. NULL gives null.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;

        int pos = this.pos + column.getAbsoluteOffset(this);

        // A first byte of -128 is the zero written by writeZero, and it is formatted for the mode
        // without reading any digits.
        if (getPayload()[pos] == -128)
        {
            if (maxDecims == -2)
                return "0";
            else if (maxDecims == -1)
                return "0.";
            else
                return "0." + SelnerioErrors.repeat('0', maxDecims);
        }

        // The flag is true when the top bit of the first byte is clear, which is how writeHeader
        // encodes a negative value. Such values get a '-' and have their digit nibbles
        // complemented back through invT. getLongValue, getDouble and formatInterval read the
        // sign the same way.
        final boolean negative = getPayload()[pos] > 0;
        int exponent = readExponent(pos);
        final int invT = negative ? 0xff : 0x00;
        final StringBuffer result =
            new StringBuffer(maxDigits + 8);

        int toLead0 = 0;
        int toDecs;
        int toPrint;

        // Example for maxDecims 2: digits 12345 with exponent 3 print 123.45, since toDecs 3
        // places the point after three digits. Digit 5 with exponent -1 sets toLead0 to 2 and
        // prints 0.05. In mode -2, a value below 1 returns "0" with no sign.
        if (maxDecims == -2)
        {
            if (exponent <= 0)
                return "0";
            toLead0 = 0;
            toDecs = -1;
            toPrint = exponent;
        }
        else if (maxDecims == -1)
        {
            toLead0 = 0;
            toDecs = 1;
            toPrint = maxDigits;
        }
        else
        {
            if (exponent > 0)
            {
                toLead0 = 0;
                toDecs = exponent;
                toPrint = exponent + maxDecims;
            }
            else
            {
                toLead0 = 1 - exponent;
                toDecs = 1;
                toPrint = maxDecims + 1;
            }
        }

        if (negative)
            result.append('-');

        // pos now points at the second header byte, whose low nibble is the first digit. upper
        // alternates between taking a low nibble then advancing, and taking the high nibble of the
        // next byte, the order in which setDecimal packs them.
        pos++;
        boolean upper = true;
        char digit;
        int zeros = 0;

        while (toPrint > 0)
        {
            if (toDecs-- == 0)
            {
                result.append('.');
                zeros = 0;
            }

            // Leading zeros come first. Once maxDigits stored digits are used up, further
            // positions print '0' without reading the payload.
            if (--toLead0 >= 0)
                digit = '0';
            else if (--maxDigits < 0)
                digit = '0';
            else
            {
                if (upper)
                {
                    digit = (char) ('0' + (((getPayload()[pos] ^ invT) & 15)));
                    pos++;
                }
                else
                    digit = (char) ('0' + (((getPayload()[pos] ^ invT) >> 4) & 15));
                upper = ! upper;
            }

            result.append(digit);
            // zeros counts the trailing zeros after the point, for the trim in mode -1.
            if (digit == '0')
                zeros++;
            else
                zeros = 0;
            toPrint--;
        }

        // Example for mode -1 with maxDigits 5: digits 123 and exponent 3 print 1.2300, trim to
        // 1.23 and append E2. With exponent 1 no E is added, and a single printed digit gets its
        // point appended.
        if (maxDecims == -1)
        {
            if (zeros > 0)
                result.setLength(result.length() - zeros);
            if (exponent != 1)
            {
                result.append('E');
                result.append(exponent - 1);
            }
            else if (toDecs == 0)
                result.append('.');
        }

        return result.toString();
    }

    final void setDecimal(final ColumnType column, final String value)
        throws java.sql.SQLException
    {
        // Parses decimal text into the packed form for the column's precision and scale. null
        // makes the column NULL, text with no nonzero digit goes through writeZero, and anything
        // else becomes a header plus digit bytes.
        if (value == null)
        {
            setNullValue(column);
            return;
        }

        // pos here is relative to this.pos, unlike posn below.
        final int pos = column.getAbsoluteOffset(this);
        final int digits = column.getNumericPrecision();
        final int decimals = column.getNumericScale();

        final int inputLen = value.length();
        // One extra char holds a 0 sentinel at the end, so every scan below stops on it without a
        // bounds check.
        final char[] temp = connection.allocator.allocateChars(inputLen + 1);
        int writePos = 0;

        try
        {
            int exponent;
            int eExp = 0;
            boolean digitSeen = false;
            // Number of digits after the decimal point, -1 while none seen
            int decimalDigits = -1;
            int digitCount = 0;
            int trailingZeros = 0;
            int readPos = 0;
            char c;

            value.getChars(0, inputLen, temp, 0);
            temp[inputLen] = 0;

            // Leading space characters are skipped. One sign may follow, and leading zeros only
            // record that a digit was seen.
            c = temp[readPos++];
            while (Character.isSpaceChar(c))
                c = temp[readPos++];

            final boolean negative = c == '-';
            if (negative || c == '+')
                c = temp[readPos++];

            while (c == '0')
            {
                digitSeen = true;
                c = temp[readPos++];
            }

            // Zeros right after the point count as decimal places but not as significant digits,
            // so 0.05 ends with decimalDigits 2 and digitCount 1.
            if (c == '.')
            {
                c = temp[readPos++];
                decimalDigits = 0;
                while (c == '0')
                {
                    digitSeen = true;
                    decimalDigits++;
                    c = temp[readPos++];
                }
            }

            // Significant digits are collected at the start of temp
            while (true)
            {
                // Up to digits significant digits are copied to the front of temp; the write index
                // cannot overtake readPos. A further nonzero digit fails when decimals is at least
                // 0 and is dropped otherwise, though digitCount still counts it. trailingZeros
                // tracks the zeros at the end.
                if (c >= '0' && c <= '9')
                {
                    if (digitCount < digits)
                        temp[writePos++] = c;
                    else if (decimals >= 0 && c != '0')
                        throw SelnerioErrors.createException(-22039,
                            value,
                            String.valueOf(digits),
                            String.valueOf(decimals));
                    digitSeen = true;
                    if (decimalDigits >= 0)
                        decimalDigits++;
                    digitCount++;
                    if (c == '0')
                        trailingZeros++;
                    else
                        trailingZeros = 0;
                }
                else if (c == '.')
                {
                    // A second point is an error.
                    if (decimalDigits >= 0)
                        throw SelnerioErrors.createException(-22038, value);
                    decimalDigits = 0;
                }
                else
                    break;
                c = temp[readPos++];
            }

            // Text with no digit at all, such as "." or "-", is rejected.
            if (! digitSeen)
                throw SelnerioErrors.createException(-22038, value);

            // An exponent may carry a sign. Values past 1000000 are rejected while reading, so
            // eExp cannot overflow.
            if (c == 'E' || c == 'e')
            {
                if (digitCount == 0 && ! digitSeen)
                    throw SelnerioErrors.createException(-22038, value);
                final boolean negExp =
                    ((c = temp[readPos++]) == '-');
                if (negExp || c == '+')
                    c = temp[readPos++];

                while (c >= '0' && c <= '9')
                {
                    eExp = eExp * 10 + c - '0';
                    if (eExp > 1000000)
                        throw SelnerioErrors.createException(-22038, value);
                    c = temp[readPos++];
                }
                if (negExp)
                    eExp = - eExp;
            }

            // Anything but the sentinel here, trailing spaces included, means unparsed text
            // remains.
            if (c != 0)
                throw SelnerioErrors.createException(-22038, value);

            // Only zeros were seen, so the value is written as zero.
            if (digitCount == 0)
            {
                writeZero(pos, digits);
                return;
            }

            if (decimalDigits < 0)
                decimalDigits = 0;
            // exponent is the count of digits before the point. Examples: 123.45 gives 0 + 5 - 2 =
            // 3, 0.05 gives 1 - 2 = -1, and 1.5E3 gives 3 + 2 - 1 = 4.
            exponent = eExp + digitCount - decimalDigits;

            // With a fixed scale, the significant fraction digits must fit in decimals and the
            // integer digits in digits - decimals. Example for digits 5 and decimals 2: 1234 fails
            // because exponent 4 is above 3, while 12.34 passes.
            if (decimals >= 0 && (decimals < digitCount - trailingZeros - exponent ||
                                  exponent > digits - decimals))
                throw SelnerioErrors.createException(-22039,
                    value, String.valueOf(digits), String.valueOf(decimals));

            if (exponent > 1000 ||
                exponent <= -999)
                throw SelnerioErrors.createException(-22038, value);

            // toLength ends the field: two header bytes, then digits / 2 bytes, so digits 5 takes
            // 4 bytes. The first collected digit goes into the header.
            int posn = this.pos + pos;
            int toLength = posn + digits / 2 + 2;
            writeHeader(posn, exponent, negative, temp[0] - '0');
            posn += 2;
            // A '0' after the collected digits fills the last low nibble when an odd number of
            // digits follow the first.
            temp[writePos] = '0';

            // Negative values store each packed byte inverted and pad with -1, the inverse of the
            // 0 padding used for positives.
            if (negative)
            {
                for (int i = 1; i < writePos; i += 2)
                    getPayload()[posn++] = (byte)~
                       (((temp[i] - '0') << 4) | (temp[i+1] - '0'));

                while (posn < toLength)
                    getPayload()[posn++] = -1;

            }
            else
            {
                for (int i = 1; i < writePos; i += 2)
                    getPayload()[posn++] =
                        (byte)(((temp[i] - '0') << 4) | (temp[i+1] - '0'));

                while (posn < toLength)
                    getPayload()[posn++] = (byte)0;
            }
        }
        finally
        {
            connection.allocator.releaseChars(temp);
        }
    }

    final void setDecimalLong(final ColumnType column, final long value)
        throws java.sql.SQLException
    {
        final int pos = column.getAbsoluteOffset(this);
        final int digits = column.getNumericPrecision();
        final int decimals = column.getNumericScale();

        if (value == 0)
        {
            writeZero(pos, digits);
            return;
        }

        // buffer receives the decimal digits least significant first from index 1, while buffer[0]
        // stays 0 to fill a last low nibble. 25 bytes exceed the 19 digits a long can have.
        final byte[] buffer = connection.allocator.allocateBytes(25);
        int exponent = 0;
        long number = value;
        int posn = this.pos + pos;
        final boolean negative = value < 0;
        // Positive values are negated so that both signs go through the same negative arithmetic.
        if (! negative)
            number = - number;
        int offs = 0;
        buffer[offs] = 0;

        // Digits are collected as negatives so Long.MIN_VALUE works
        while (number < 0)
        {
            offs++;
            buffer[offs] = (byte) -(number % 10);
            number = number / 10;
        }
        // exponent is the digit count. Example: 1234 gives buffer 4, 3, 2, 1 from index 1,
        // exponent 4 and header digit 1.
        exponent = offs;

        // With a fixed scale, the integer digits must fit in digits - decimals.
        if (decimals >= 0 && exponent > digits - decimals)
            throw SelnerioErrors.createException(-22047);

        writeHeader(posn, exponent, negative, buffer[offs]);
        posn += 2;

        // noDigits limits the digits after the header to precision - 1. When only one remains, its
        // partner nibble is forced to 0, and lower digits past precision are dropped. Example
        // continuing 1234 with precision 5: the bytes are 0x23 then 0x40.
        int noDigits = digits - 1;
        int lastPos = (posn + digits / 2);

        // Negative values are inverted and padded with -1, as in setDecimal.
        if (negative)
        {
            while (offs > 1 && noDigits > 0)
            {
                offs -= 2;
                if (noDigits == 1)
                    buffer[offs] = (byte) 0;
                getPayload()[posn++] =
                (byte) ~(buffer[offs] | (buffer[offs + 1] << 4));
                noDigits -= 2;
            }
            while (posn < lastPos)
                getPayload()[posn++] = (byte) -1;
        }
        else
        {
            while (offs > 1 && noDigits > 0)
            {
                offs -= 2;
                if (noDigits == 1)
                    buffer[offs] = (byte) 0;
                getPayload()[posn++] =
                (byte)(buffer[offs] | (buffer[offs + 1] << 4));
                noDigits -= 2;
            }
            while (posn < lastPos)
                getPayload()[posn++] = 0;
        }

        connection.allocator.releaseBytes(buffer);
    }


    final void writeBinaryInt(int pos,
                              final int byteSize,
                              long value)
        throws java.sql.SQLException
    {
        // An odd byteSize puts nullFlag first. The even remainder holds the value big-endian, with
        // the top bit flipped.
        pos += this.pos;

        long limit = 0x7f;
        int shift = 0;

        if ((byteSize & 0x1) != 0)
            getPayload()[pos++] = nullFlag();

        // limit becomes the largest positive value that fits in byteSize & ~1 bytes, and shift the
        // bit position of its top byte. Example: 4 bytes give 0x7fffffff and 24.
        for (int k = 1; k < (byteSize & 0xfffffffe); k++)
        {
            limit = (limit << 8) | 0xff;
            shift += 8;
        }

        // A value fits when the bits above limit are all 0 for a non-negative value, or all 1 for
        // a negative one.
        if ((value >= 0 && (value & ~limit) != 0)
            || (value < 0 && (~value & ~limit) != 0))
            throw SelnerioErrors.createException(-22047);

        // Flipping 0x80 sets the top bit for non-negative values and clears it for negative ones,
        // which readInt and readLong read back as the sign. Example with byteSize 3: value 1 gives
        // nullFlag, 0x80, 0x01, and value -1 gives nullFlag, 0x7f, 0xff.
        getPayload()[pos] = (byte)(((value >> shift) & 0xff) ^ 0x80);

        // Shifting value left moves each lower byte into the shift window.
        for (int k = byteSize & 0xfffffffe; k > 1; k--)
        {
            value <<= 8;
            getPayload()[++pos] = (byte)((value >> shift) & 0xff);
        }
    }

    final long getLongValue(final AbstractColumn column, final int precision)
        throws java.sql.SQLException
    {
        // NULL and the -128 zero both give 0, with isNull having recorded wasNull on the
        // warningSink.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return 0;

        int pos = this.pos + column.getAbsoluteOffset(this);

        if (getPayload()[pos] == -128)
            return 0;

        // result is built as a negative number so that Long.MIN_VALUE is reachable. negMax is the
        // lowest allowed total; it is -Long.MAX_VALUE for positives because they are negated at
        // the end.
        final boolean negative = getPayload()[pos] > 0;
        final int invT = negative ? 0xff : 0x00;
        final long negMax = negative ? Long.MIN_VALUE : - Long.MAX_VALUE;
        int exponent = readExponent(pos);
        long result = 0;
        int digit;
        boolean anyDecs = false;

        // pos now points at the second header byte, whose low nibble is the first digit.
        pos++;

        // Each pass handles two digits: the low nibble of one byte, then the high nibble of the
        // next. The first exponent digits build the integer. A nonzero digit after them only sets
        // anyDecs, so the fraction is truncated.
        for (int i = 0; i < precision; i++)
        {
            digit = (getPayload()[pos++] ^ invT) & 0xf;

            if (exponent > 0)
            {
                // These checks throw before result * 10 or result - digit could fall below negMax.
                if (result < Long.MIN_VALUE / 10)
                    throw SelnerioErrors.createException(-22047);
                result = result * 10;
                exponent--;
                if (result < negMax + digit)
                    throw SelnerioErrors.createException(-22047);
                result = result - digit;
            }
            else if (digit > 0)
                anyDecs = true;

            if (++i >= precision)
                break;

            digit = ((getPayload()[pos] ^ invT) >> 4) & 0xf;

            if (exponent > 0)
            {
                if (result < Long.MIN_VALUE / 10)
                    throw SelnerioErrors.createException(-22047);
                result = result * 10;
                exponent--;
                if (result < negMax + digit)
                    throw SelnerioErrors.createException(-22047);
                result = result - digit;
            }
            else if (digit > 0)
                anyDecs = true;
        }

        // A dropped nonzero fraction adds a warning when the column has a warningSink.
        if (anyDecs && column.warningSink != null)
            column.warningSink.addWarning(SelnerioErrors.toWarning(SelnerioErrors.createException(-22040)));

        // Integer digits beyond precision count as zeros, so each remaining exponent step
        // multiplies by 10.
        while (exponent > 0)
        {
            exponent--;
            if (result < Long.MIN_VALUE / 10)
                throw SelnerioErrors.createException(-22047);
            result = result * 10;
        }

        return negative ? result : - result;
    }

    final int readInt(final int pos, final int byteSize)
        throws java.sql.SQLException
    {
        assert byteSize == 2 || byteSize == 3 || byteSize == 4 || byteSize == 5;

        // Skips the nullFlag byte for odd sizes. A clear top bit means negative, so result starts
        // at -1 and sign-extends. Example: 0x7f 0xff decode to -1, and 0x80 0x01 to 1.
        int posn = this.pos + pos;
        int result;
        posn += (byteSize & 0x1);
        result = (getPayload()[posn] & 0x80) == 0 ? -1 : 0;
        result = (result << 7) | (getPayload()[posn] & 0x7f);

        for (int i = byteSize & 0xfffffffe; i > 1; i--)
            result = (result << 8) | (getPayload()[++posn] & 0xff);

        return result;
    }

    final long readLong(final int pos, final int byteSize)
        throws java.sql.SQLException
    {
        assert byteSize == 2 || byteSize == 3 || byteSize == 4 || byteSize == 5 || byteSize == 8 || byteSize == 9;

        // Same decoding as readInt, but into a long, so 8 and 9 byte values fit.
        int posn = this.pos + pos;
        long result;
        posn += (byteSize & 0x1);
        result = (getPayload()[posn] & 0x80) == 0 ? -1 : 0;
        result = (result << 7) | (getPayload()[posn] & 0x7f);

        for (int i = byteSize & 0xfffffffe; i > 1; i--)
            result = (result << 8) | (getPayload()[++posn] & 0xff);

        return result;
    }


    final double getDouble(final AbstractColumn column, final int precision)
        throws java.sql.SQLException
    {
        // Converts the packed decimal to IEEE 754 double bits by integer arithmetic, reading at
        // most 19 digits. NULL and the -128 zero both give 0.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return 0d;

        int pos = this.pos + column.getAbsoluteOffset(this);

        if (getPayload()[pos] == -128)
            return 0d;

        // negative is 0 or 1 so it can be shifted into the sign bit. flipBits undoes the inversion
        // of negative digits.
        int negative = getPayload()[pos] > 0 ? 1 : 0;
        final int flipBits = negative == 1 ? 0xff : 0x0000;
        int lowerDigs = precision > 19 ? 19 : precision;
        int exponent = readExponent(pos);
        // exp starts at the IEEE bias 1023 and moves with every halving or doubling of man and
        // manDiv. bit collects the shifted-out low bits so that a carry can be added back into
        // man.
        long exp = 1023;
        long man = 0;
        int digit = 0;
        long manFrac = 0;
        long manDiv = 1;
        int bit = 1;
        boolean sticky = false;
        int noDigs = 0;

        pos++;

        // Integer digits are multiplied into man. Once man passes the bound, beyond which man * 10
        // + 9 would not fit in a long, man is halved and exp raised. sticky is then set, and any
        // later digits are taken as 0.
        for (; exponent > 0; exponent--)
        {
            digit = 0;
            if (noDigs < lowerDigs && ! sticky)
            {
                if ((noDigs & 1) == 0)
                    digit = (getPayload()[pos++] ^ flipBits) & 0x0f;
                else
                    digit = ((getPayload()[pos] ^ flipBits) >> 4) & 0x0f;
                noDigs++;
            }

            while (man > 922337203685477570L)
            {
                sticky = true;
                bit = bit + (int) (man & 0b1);
                if (bit > 1)
                {
                    man++;
                    bit -= 2;
                }
                man = man >> 1;
                exp++;
            }
            man = man * 10 + digit;
        }

        // A negative exponent multiplies the divisor manDiv by 10 per step instead, halving it and
        // lowering exp when it grows past the same bound.
        for (; exponent < 0; exponent++)
        {
            while (manDiv > 922337203685477570L)
            {
                bit = bit + (int) (manDiv & 0b1);
                if (bit > 1)
                {
                    manDiv++;
                    bit -= 2;
                }
                manDiv >>= 1;
                exp--;
            }

            manDiv = manDiv * 10;
        }

        // Long division until the 53 bit mantissa is filled
        while ((man & 0xfff0000000000000l) == 0)
        {
            // Long division: while man has no bit at 52 or above, fraction digits accumulate in
            // manFrac over manDiv. Each halving of manDiv shifts man left and adds a 1 bit
            // whenever manFrac covers manDiv.
            digit = 0;
            if (noDigs < lowerDigs && ! sticky)
            {
                if ((noDigs & 1) == 0)
                    digit = (getPayload()[pos++] ^ flipBits) & 0x0f;
                else
                    digit = ((getPayload()[pos] ^ flipBits) >> 4) & 0x0f;

                noDigs++;
            }

            while (manDiv > 922337203685477570L && (man & 0xfff0000000000000l) == 0)
            {
                bit = bit + (int) (manDiv & 0b1);
                if (bit > 1)
                {
                    manDiv++;
                    bit -= 2;
                }

                manDiv = manDiv >> 1;
                man = man << 1;
                exp--;
                if (manFrac >= manDiv)
                {
                    man |= 0b1;
                    manFrac -= manDiv;
                }
            }

            // When man has just reached bit 52 and the remainder is more than half of manDiv, man
            // is rounded up.
            if ((man & 0xfff0000000000000l) == 0x0010000000000000l && manFrac << 1 > manDiv)
                man++;

            manFrac = (manFrac * 10 + digit);
            manDiv = manDiv * 10;
        }

        // Adds floor(log2(man)) to exp; for example, man 8 adds 3.
        long shifted = man;
        shifted = shifted >> 1;
        while (shifted > 0)
        {
            shifted = shifted >> 1;
            exp++;
        }

        // Shifts man down until it fits in 53 bits, adding carries through bit.
        while ((man & 0xffe0000000000000l) != 0)
        {
            bit = bit + (int) (man & 0b1);
            if (bit > 1)
            {
                man++;
                bit -= 2;
            }
            man = man >> 1;
        }

        // For a normal result, man is shifted back up so that bit 52, the implicit leading one, is
        // set.
        if (man != 0 && exp > 0)
            while ((man & 0xfff0000000000000l) == 0)
                man <<= 1;

        // At or below exponent field 0 the mantissa is shifted right, giving a subnormal with
        // exponent field 0. A shift of 64 or more would wrap, as Java masks the count; the value
        // underflows to 0 instead.
        if (exp <= 0)
        {
            man = -(exp - 1) < 64 ? man >> ((int) -(exp - 1)) : 0;
            exp = 0;
        }

        // The sign bit comes from negative, the 11 exponent bits from exp, and the low 52 bits
        // from man, with the implicit bit masked off.
        final double d = Double.longBitsToDouble(negative << 63 & Long.MIN_VALUE | exp << 52 & 0x7ff0000000000000l | man & 0xfffffffffffffl);
        // Exponent fields above 2046 overflow to infinity with the value's sign.
        return exp > 2046
            ? (negative == 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY)
            : d;
    }


    private void writeZero(final int pos, final int precision)
    {
        // Writes -128, then precision / 2 + 1 zero bytes: the same size as a two-byte header plus
        // precision / 2 digit bytes, so precision 5 gives 4 bytes. pos is relative to this.pos.
        int posn = this.pos + pos;
        getPayload()[posn++] = -128;
        for (int i = 0; i <= precision / 2; i++)
            getPayload()[posn++] = 0;
    }

    // Packs the biased exponent and the first digit into two bytes
    private void writeHeader(final int pos,
                             final int exponent,
                             final boolean negative,
                             final int firstDigit)
    {
        // pos is an absolute payload index. The 12 bits of exponent + 3072 fill the first byte and
        // the high nibble of the second, and the first digit fills its low nibble. Negatives
        // invert both bytes. Example: exponent 3 with digit 1 gives 0xC0 0x31, or 0x3F 0xCE when
        // negative.
        final int exp = exponent + 3072;
        if (negative)
        {
            getPayload()[pos] = (byte)~(exp >> 4);
            getPayload()[pos + 1] = (byte)~((exp << 4) | firstDigit);
        }
        else
        {
            getPayload()[pos] = (byte)(exp >> 4);
            getPayload()[pos + 1] = (byte)((exp << 4) | firstDigit);
        }
    }

    private int readExponent(final int pos)
    {
        // Reassembles the 12 bits from an absolute pos. A result below 2048 has its top bit clear,
        // which marks an inverted negative header, so it is XORed with 0xfff before the bias is
        // removed. Example: 0x3F 0xCE read as 0x3FC, become 0xC03 = 3075, and yield 3.
        int result = (((getPayload()[pos] & 0xff) << 4) |
                  ((getPayload()[pos + 1] & 0xf0) >> 4));
        if (result < 2048)
            result ^= 0xfff;
        result = result - 3072;
        return result;
    }

    final boolean isNull(final AbstractColumn column, final int pos)
    {
        // pos is relative to this.pos. Each call also records the outcome as wasNull on the
        // column's warningSink, when there is one.
        final boolean result = getPayload()[this.pos + pos] == -1;
        if (column.warningSink != null)
            column.warningSink.setWasNull(result);
        return result;
    }

    protected final boolean isBoolTrue(final AbstractColumn column)
    {
        // Records wasNull from the -1 NULL byte, then reports true only for -64, the value setBool
        // writes for true. NULL and -128 read as false.
        if (column.warningSink != null)
            column.warningSink.setWasNull(
                getPayload()[pos + column.getAbsoluteOffset(this)] ==
                -1);
        if (getPayload()[pos + column.getAbsoluteOffset(this)] == -64)
            return true;
        else
            return false;
    }

    protected final void setBool(final AbstractColumn column,
                      final boolean value)
    {
        // Writes -64 for true and -128 for false, never the NULL byte.
        getPayload()[pos + column.getAbsoluteOffset(this)] =
            value ? (byte)-64 : (byte)-128;
    }

    public final char[] readTimeFields(final char[] result,
                                       final DateTimeTypeBase column,
                                       final int precision,
                                       final int timeType)
        throws java.sql.SQLException
    {
        // Fills result with digit values 0 to 9, not the characters '0' to '9': fields integer
        // positions followed by secs fraction positions, so result needs fields + secs chars.
        // timeType 12 gives 8 and 0, 13 gives 6 and 9, and 14 gives 14 and 9; any other type
        // throws.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;

        int i = 0;
        final int fields;
        int secs = 0;

        switch (timeType)
        {
            case 12: fields = 8; break;
            case 13: fields = 6; secs = 9; break;
            case 14: fields = 14; secs = 9; break;
            default:
                throw SelnerioErrors.createException(-22046);
        }

        int pos = this.pos + column.getAbsoluteOffset(this);
        byte digit;

        // A zero value skips straight to the final zero fill.
        if (getPayload()[pos] != -128)
        {
            int exponent = readExponent(pos);
            pos++;

            int remPrefix = 1;
            int remSuffix = precision;

            // fields - exponent leading zeros right-align the integer digits; with a server
            // version below 40 and a negative exponent, one fewer zero is written. remSuffix is
            // what is left of precision for stored digits. Example: fields 8 and exponent 6 give 2
            // zeros, then the stored digits.
            if (connection.getServerVersion() < 40 && exponent < 0)
            {
                while (i < (fields - exponent - 1))
                    result[i++] = 0;
                remSuffix -= (fields - exponent - 1);
            }
            else
            {
                while (i < (fields - exponent))
                    result[i++] = 0;

                remSuffix -= (fields - exponent);
            }

            // remPrefix counts stored digits from 1. Odd counts take the low nibble and even
            // counts the high nibble of the byte at pos + remPrefix / 2, so digit 1 is the
            // header's low nibble.
            while (remPrefix <= remSuffix)
            {
                digit = getPayload()[pos + (remPrefix) / 2];

                if ((remPrefix) % 2 == 0)
                    result[i++] = (char)((digit >> 4) & 0xf);
                else
                    result[i++] = (char)(digit & 0xf);

                remPrefix++;
            }
        }
        // Any positions up to fields + secs that precision did not cover are set to zero.
        while (i < (fields + secs))
            result[i++] = 0;

        return result;
    }

    /**
     * digits[0] and digits[1] are the start and end indexes of the digit characters held in the
     * same array. Leading zeros are skipped and the exponent is reduced by their count: 00123 with
     * scale 2 is stored as 1.23 with exponent 1.
     */
    final void writeDigits(final DateTimeTypeBase column,
                           final int precision,
                           final int scale,
                           final char[] digits)
        throws java.sql.SQLException
    {
        final int noDigs = digits[1] - digits[0];

        // More digits than precision is an error. digits[1] - digits[0] counts leading zeros too.
        if (noDigs > precision)
            throw SelnerioErrors.createException(-22046);

        int start = digits[0];
        final int end = start + noDigs;

        while (start < end && digits[start] == '0')
            start++;

        if (start == end)
        {
            writeZero(column.getAbsoluteOffset(this), precision);
            return;
        }

        int pos = this.pos + column.getAbsoluteOffset(this);
        // The first nonzero digit goes into the header, always with a positive sign.
        writeHeader(pos,
                    noDigs - scale - (start - digits[0]), false,
                (byte) (digits[start] - '0'));
        pos += 2;
        final int lastPos = pos + precision / 2;

        // After the header digit, pairs are packed high nibble first while both digits lie inside
        // the range, and an odd last digit gets a 0 low nibble. Example: 00123 gives header digit
        // 1 and one byte 0x23, then zeros up to lastPos.
        while (start - digits[0] + 2 < noDigs)
        {
            getPayload()[pos++] = (byte)
                ((digits[start + 1] - '0') << 4 |
                 (digits[start + 2] - '0'));
            start += 2;
        }

        if (start - digits[0] + 1 < noDigs)
            getPayload()[pos++] = (byte) ((digits[start + 1] - '0') << 4);

        while (pos < lastPos)
            getPayload()[pos++] = 0;
    }

    public final String formatInterval(final AbstractColumn column,
                                       final int scale,
                                       final int intervalType)
        throws java.sql.SQLException
    {
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;

        // readExponent runs before the zero test. A -128 zero ignores it and gets scale zeros as
        // frac.
        int pos = this.pos + column.getAbsoluteOffset(this);
        int exponent = readExponent(pos);
        // The sign is read as in getDecimal, and invT undoes the inversion of negative digits.
        final boolean negative = getPayload()[pos] > 0;
        final int invT = negative ? 0xff : 0x00;
        long result = 0;
        String frac = "";
        String resultString = "";
        int i = 1;

        if (getPayload()[pos] == -128)
            frac = SelnerioErrors.repeat('0', scale);
        else
        {
            pos++;
            int digit = 0;
            // The first exponent digits form the integer result. Digit i sits in the byte at pos +
            // i / 2: the low nibble for odd i and the high nibble for even i.
            while (i <= exponent)
            {
                final byte val =
                    (byte)(getPayload()[pos + i / 2] ^ invT);

                result *= 10;
                if (i % 2 == 0)
                    digit = 0xf & (val >> 4);
                else
                    digit = 0xf & val;
                i++;
                result += digit;
            }

            // frac always ends up with scale digits. With a negative exponent, -exponent
            // zeros come first and fewer digits are read. Example: exponent -2 and scale 6
            // give 2 zeros and 4 stored digits.
            if (exponent < 0)
                frac += SelnerioErrors.repeat('0', -exponent);

            // frac then takes the next scale digits, or scale + exponent digits when exponent is
            // negative. Adding a byte to a String appends its decimal value, which is one digit
            // here.
            while (i <= exponent + scale)
            {
                final byte val =
                    (byte)(getPayload()[pos + i / 2] ^ invT);

                if (i % 2 == 0)
                    frac += (byte)(0xf & (val >> 4));
                else
                    frac += (byte)(0xf & val);
                i++;
            }
        }

        // The type chooses the fields. 15 prints result / 12, and 21 prints result / 12 and result
        // % 12 joined by '-'. The other types split result with 86400, 3600 and 60 into the d, h,
        // m and remaining parts. Types 20, 24, 26 and 27 append frac when scale is above 0.
        switch (intervalType)
        {
            case 15:
                resultString += result / 12;
                break;
            case 16:
                resultString += result;
                break;
            case 17:
                resultString += result / 86400;
                break;
            case 18:
                resultString += result / 3600;
                break;
            case 19:
                resultString += result / 60;
                break;
            case 20:
                resultString += result;
                if (scale > 0)
                    resultString += "." + frac;
                break;
            case 21: {
                resultString += result / 12 + "-";
                resultString += SelnerioErrors.zeroPad(result % 12, 2);
                break;
            }
            case 22: {
                final long d = result / 86400;
                final long h = (result - d * 86400) / 3600;
                resultString += d + " " + SelnerioErrors.zeroPad(h, 2);
                break;
            }
            case 23: {
                final long d = result / 86400;
                final long h = (result - d * 86400) / 3600;
                final long m = (result - d * 86400 - h * 3600) / 60;

                resultString += d + " " +
                                SelnerioErrors.zeroPad(h, 2) + ":" +
                                SelnerioErrors.zeroPad(m, 2);
                break;
            }
            // Example with result 93784 and scale 0: d is 1, h is 2, m is 3, and 4 is left over,
            // printing 1 02:03:04.
            case 24: {
                final long d = result / 86400;
                final long h = (result - d * 86400) / 3600;
                final long m = (result - d * 86400 - h * 3600) / 60;

                resultString += d + " " +
                                SelnerioErrors.zeroPad(h, 2) + ":" +
                                SelnerioErrors.zeroPad(m, 2) + ":" +
                                SelnerioErrors
                                    .zeroPad(result - (d * 86400) - (h * 3600) - (m * 60),
                                    2);

                if (scale > 0)
                    resultString += "." + frac;
                break;
            }
            case 25: {
                final long h = result / 3600;
                final long m = (result - (h * 3600)) / 60;
                resultString += h + ":" + SelnerioErrors.zeroPad(m, 2);
                break;
            }
            case 26: {
                final long h = result / 3600;
                final long m = (result - (h * 3600)) / 60;
                resultString += h + ":" + SelnerioErrors.zeroPad(m, 2) + ":" + SelnerioErrors.zeroPad(result - (h * 3600) - (60 * m), 2);
                if (scale > 0)
                    resultString += "." + frac;
                break;
            }
            case 27: {
                final long m = result / 60;
                resultString +=  m + ":" + SelnerioErrors.zeroPad(result - m * 60, 2);
                if (scale > 0)
                    resultString += "." + frac;
                break;
            }
            default:
                throw SelnerioErrors.createException(-22046);
        }
        // The sign is added last, in front of whichever layout was built.
        if (negative)
            resultString = "-" + resultString;

        return resultString;
    }

    final void writeInterval(final AbstractColumn column,
                             final int precision,
                             final int scale,
                             final int intervalType,
                             final String value) throws java.sql.SQLException
    {
        if (value == null)
        {
            setNullValue(column);
            return;
        }

        // Indexed by intervalType - 11. Subtracting the entry and scale from precision gives the
        // number of digits allowed in the leading field.
        byte[] leadPrecs = {
            0, 0, 0, 0, 2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2
        };

        // trim() removes only the surrounding white space. A single leading '-' sets the sign, and
        // '+' is not accepted.
        String str = value.trim();
        boolean negative = false;

        if (str.length() == 0)
            throw SelnerioErrors.conversionError(str,
                intervalType, "Empty string not a recognizable INTERVAL");

        if (str.charAt(0) == '-')
        {
            negative = true;
            str = str.substring(1);
        }

        // groups collects the digit groups in order; 13 entries leave room past the longest
        // separator row.
        String[] groups = new String[13];

        char[] strbuf = new char[str.length()];
        str.getChars(0, str.length(), strbuf, 0);

        int pos = 0;
        int idx = 0;
        char nextSep = 1;

        // Splits the text into digit groups at the separators listed for intervalType - 12. A
        // group that follows '.' is right-padded with zeros to scale. If the text ends where a
        // '.' is expected, the fraction group is set to scale zeros and skipped.
        if (intervalType - 12 >= 0 &&
            intervalType - 12 < separators.length)
        {
            while (pos < strbuf.length && nextSep != 0)
            {
                // Separator that ended the previous group
                final char prevSep = nextSep;
                // Example for type 27, whose row is ':' then '.', with scale 3: 5:07.25 gives the
                // groups 5, 07 and 250, and 5:07 gives 5, 07 and 000 through the zeroRem path.
                int i = 0;
                boolean zeroRem = false;
                // Past the end of the row nextSep is 0, so the group about to be read is the last.
                if (separators[intervalType - 12].length > idx)
                    nextSep = separators[intervalType - 12][idx];
                else
                    nextSep = 0;

                while (pos + i < strbuf.length && strbuf[pos + i] >= '0' && strbuf[pos + i] <= '9')
                    i++;

                if (nextSep == '.' && pos + i >= strbuf.length)
                {
                    zeroRem = true;
                    nextSep = 0;
                    groups[idx + 1] = SelnerioErrors.repeat('0', scale);
                }
                // The character after the digits must be the expected separator. At the end of the
                // text, no check is made.
                if (pos + i < strbuf.length && strbuf[pos + i] != nextSep)
                    throw SelnerioErrors.conversionError(str, intervalType, "Unexpected character at position " + (pos + i));

                groups[idx] = String.valueOf(strbuf, pos, i);
                if (prevSep == '.')
                    groups[idx] += SelnerioErrors.repeat('0', scale - groups[idx].length());

                idx++;
                if (zeroRem)
                    idx++;
                // pos skips the separator as well.
                pos = pos + i + 1;
            }
        }

        // Text left after the last group fails here, including any text for a type outside the
        // separator table.
        if (pos < strbuf.length)
            throw SelnerioErrors.conversionError(str,
                intervalType,
                "Unexpected character at position " + (pos));

        // If nextSep is still set, the text ended before all groups were read.
        if (nextSep != 0)
            throw SelnerioErrors.conversionError(str,
                intervalType,
                "Premature end of " + SelnerioErrors.typeName(intervalType)
                    + " at position " + (pos - 1));

        final long[] factor = connection.allocator.allocateLongs(4);
        long result = 0;
        String frac = "";
        // Example: type 24 uses entry 5, so precision 12 and scale 3 leave leadPrec 4, which
        // allows at most 9999 in the leading field.
        int leadPrec =
            precision - leadPrecs[intervalType - 11] - scale;

        try
        {
            // Groups are parsed with Long.parseLong. An empty group, as in :07, throws
            // NumberFormatException, which becomes a conversion error.
            factor[0] = Long.parseLong(groups[0]);
            switch (intervalType)
            {
                // Each case parses the groups it uses, checks their ranges, then folds them into
                // result using the factors 12, 86400, 3600 and 60.
                case 15:
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0] * 12;
                    break;
                case 16:
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0];
                    break;
                case 17:
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0] * 86400;
                    break;
                case 18:
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0] * 3600;
                    break;
                case 19:
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0] * 60;
                    break;
                case 20:
                    frac = groups[1];
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0];
                    break;
                case 21:
                    factor[1] = Long.parseLong(groups[1]);
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0] * 12 + factor[1];
                    break;
                case 22:
                    factor[1] = Long.parseLong(groups[1]);
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0] * 86400
                           + factor[1] * 3600;
                    break;
                case 23:
                    factor[1] = Long.parseLong(groups[1]);
                    factor[2] = Long.parseLong(groups[2]);
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0] * 86400
                           + factor[1] * 3600
                           + factor[2] * 60;
                    break;
                case 24:
                    factor[1] = Long.parseLong(groups[1]);
                    factor[2] = Long.parseLong(groups[2]);
                    factor[3] = Long.parseLong(groups[3]);
                    frac = groups[4];
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0] * 86400
                           + factor[1] * 3600
                           + factor[2] * 60
                           + factor[3];
                    break;
                case 25:
                    factor[1] = Long.parseLong(groups[1]);
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0] * 3600
                           + factor[1] * 60;
                    break;
                case 26:
                    factor[1] = Long.parseLong(groups[1]);
                    factor[2] = Long.parseLong(groups[2]);
                    frac = groups[3];
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0] * 3600
                           + factor[1] * 60
                           + factor[2];
                    break;
                case 27:
                    factor[1] = Long.parseLong(groups[1]);
                    frac = groups[2];
                    checkIntervalRange(intervalType, leadPrec, factor);
                    result = factor[0] * 60
                           + factor[1];
                    break;
                default:
                    throw SelnerioErrors.createException(-22006);
            }
        }
        catch (final NumberFormatException e)
        {
            throw SelnerioErrors.conversionError(str, intervalType, e.getMessage());
        }

        connection.allocator.releaseLongs(factor);
        final byte[] digits = connection.allocator.allocateBytes(25);
        int noDecDigs = 0;
        long whole = result;
        int trailZeros = 0;
        digits[0] = 0;

        // digits is filled least significant first: the fraction digits from its right end, then
        // the integer part. trailZeros ends as the count of zeros at the high end of the fraction
        // and only matters when the integer part is 0. Example: 0.05 with scale 2 stores the
        // digit 5 with exponent 1 - 2 = -1.
        if (scale > 0)
        {
            // frac was padded to scale digits by the parse loop, and its characters are read from
            // the right end.
            final byte[] fracBytes = SelnerioErrors.toBytes(frac);
            int i = scale;
            while (i > 0)
            {
                i--;
                noDecDigs++;
                digits[noDecDigs] = (byte)(fracBytes[i] - '0');
                if (fracBytes[i] == '0')
                    trailZeros++;
                else
                    trailZeros = 0;
            }
        }

        // A nonzero integer part resets trailZeros, because those fraction zeros are then no
        // longer leading.
        if (whole > 0)
        {
            trailZeros = 0;

            while (whole > 0)
            {
                noDecDigs++;
                digits[noDecDigs] = (byte)(whole % 10);
                whole /= 10;
            }
        }
        // The total digit count, fraction digits included, must not exceed precision.
        if (noDecDigs > precision)
            throw SelnerioErrors.createException(-22046);

        int noDigs = noDecDigs - trailZeros;

        // noDigs excludes the fraction zeros nearest the point when the integer part is 0, so a
        // value of zero comes out as 0 and goes through writeZero. A negative zero loses its sign
        // there.
        if (noDigs == 0)
            writeZero(column.getAbsoluteOffset(this), precision);
        else
        {
            pos = this.pos + column.getAbsoluteOffset(this);
            // The exponent is the digit count minus scale, which places the fraction digits
            // after the point.
            writeHeader(pos, noDigs - scale, negative, digits[noDigs]);

            pos += 2;
            int lastPos = pos + precision / 2;

            // Example for type 20, 12.5 and scale 2: digits 0, 5, 2, 1 from index 1, header
            // exponent 2 with digit 1, then the bytes 0x25 and 0x00.
            if (! negative)
            {
                while (noDigs > 1)
                {
                    noDigs -= 2;
                    getPayload()[pos++] =
                       (byte)((digits[noDigs] | digits[noDigs + 1] << 4));
                }
                while (pos < lastPos)
                    getPayload()[pos++] = 0;
            }
            else
            {
                while (noDigs > 1)
                {
                    noDigs -= 2;
                    getPayload()[pos++] =
                       (byte)~((digits[noDigs] | digits[noDigs + 1] << 4));
                }
                while (pos < lastPos)
                    getPayload()[pos++] = (byte)-1;
            }
        }
        connection.allocator.releaseBytes(digits);
    }

    private static void
    checkIntervalRange(final int type,
                       final int leadPrec,
                       final long[] factor)
        throws java.sql.SQLException
    {
        final long[] precs = {
            9L, 99L, 999L, 9999L, 99999L, 999999L, 9999999L, 99999999L, 999999999L, 9999999999L, 99999999999L, 999999999999L
        };

        // leadPrec picks the bound from precs, with 1 giving 9 and 12 giving 999999999999, so it
        // must lie between 1 and 12. Later fields are then capped per type at 11, 23 or 59, and
        // single-field types need no further check.
        if (factor[0] > precs[leadPrec - 1])
            throw SelnerioErrors.createException(-22049);

        switch (type)
        {
            case 15:
            case 17:
            case 18:
            case 19:
            case 16:
                break;
            case 20:
                break;
            case 21:
                if (factor[1] > 11)
                    throw SelnerioErrors.createException(-22049);
                break;
            case 22:
                if (factor[1] > 23)
                    throw SelnerioErrors.createException(-22049);
                break;
            case 23:
                if (factor[1] > 23 || factor[2] > 59)
                    throw SelnerioErrors.createException(-22049);
                break;
            case 24:
                if (factor[1] > 23 || factor[2] > 59 || factor[3] > 59)
                    throw SelnerioErrors.createException(-22049);
                break;
            case 25:
                if (factor[1] > 59)
                    throw SelnerioErrors.createException(-22049);
                break;
            case 26:
                if (factor[1] > 59 || factor[2] > 59)
                    throw SelnerioErrors.createException(-22049);
                break;
            case 27:
                if (factor[1] > 59)
                    throw SelnerioErrors.createException(-22049);
                break;
        }
    }


    ///// Miscellaneous methods


    final String getHex(final AbstractColumn column, final int length)
    {
        // Two hex digits per byte, high nibble first, for the length bytes after the marker.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;
        final int from = pos + column.getAbsoluteOffset(this) + 1;
        final int to = from + length;
        final StringBuffer buffer = new StringBuffer(to << 1);
        for (int i = from; i < to; i++)
        {
            buffer.append(SelnerioErrors.highHexDigit(getPayload()[i]));
            buffer.append(SelnerioErrors.lowHexDigit(getPayload()[i]));
        }
        return buffer.toString();
    }

    final String getUuid(final AbstractColumn column, final int length)
    {
        // A dash follows the bytes with index 3, 5, 7 and 9, so 16 bytes print in groups of 8, 4,
        // 4, 4 and 12 hex digits.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;
        final int from = pos + column.getAbsoluteOffset(this) + 1;
        final int to = from + length;
        final StringBuffer buffer = new StringBuffer((to << 1) + 4);

        for (int b = 0, i = from; i < to; b++, i++) {
            buffer.append(SelnerioErrors.highHexDigit(getPayload()[i]));
            buffer.append(SelnerioErrors.lowHexDigit(getPayload()[i]));
            if (b == 3 || b == 5 || b == 7 || b == 9)
                buffer.append('-');
        }
        return buffer.toString();
    }

    final void writeBytes(final AbstractColumn column,
                          final int maxLength,
                          final byte[] value)
        throws java.sql.SQLException
    {
        // null makes the column NULL, and an array longer than maxLength throws DataTruncation
        // before any write. Otherwise the marker and bytes are written, and zeros pad the field to
        // maxLength unless the column is relocatable at isAtLeast80.
        if (value == null)
        {
            setNullValue(column);
            return;
        }
        if (value.length > maxLength)
            throw new DataTruncation(column.columnIndex, true, false,
                value.length, maxLength);
        int pos = this.pos + column.getAbsoluteOffset(this);
        getPayload()[pos++] = nullFlag();
        final int length = value.length;
        column.relocateData(this, length + 1);
        System.arraycopy(value, 0, getPayload(), pos, length);
        if (! isAtLeast80() || ! column.relocatable)
        {
            pos += length;
            Arrays.fill(getPayload(), pos, pos + maxLength - length, (byte)0);
        }
    }

    final void writeHexString(final AbstractColumn column,
                              final int maxSize,
                              final String value)
        throws java.sql.SQLException
    {
        if (value == null)
        {
            setNullValue(column);
            return;
        }
        // Two characters make one byte; with an odd count, the last character is not parsed.
        // Example: ABC parses AB into one byte.
        final byte[] valueBytes = SelnerioErrors.toBytes(value);
        final int length = valueBytes.length / 2;
        final byte[] byteValue = connection.allocator.allocateBytes(length);
        int hexDigits;
        if (valueBytes.length % 2 == 0)
            hexDigits = valueBytes.length;
        else
            hexDigits = valueBytes.length - 1;
        int res =
            SelnerioErrors.parseHex(byteValue, 0, valueBytes, 0, hexDigits);
        // parseHex returns a negative number on a bad character, and its negation is reported as
        // the position.
        if (res < 0)
        {
            connection.allocator.releaseBytes(byteValue);
            throw SelnerioErrors.conversionError(value,
                34, "Unexpected character at position " + (- res));
        }
        // The size test counts characters, so more than 2 * maxSize characters are too many even
        // when the last would be dropped. Both error paths release byteValue first.
        if (valueBytes.length > maxSize << 1)
        {
            connection.allocator.releaseBytes(byteValue);
            throw new DataTruncation(column.columnIndex, true, false,
                length, maxSize);
        }
        int pos = this.pos + column.getAbsoluteOffset(this);
        getPayload()[pos++] = nullFlag();
        column.relocateData(this, length + 1);
        System.arraycopy(byteValue, 0, getPayload(), pos, length);
        pos += length;
        // Zeros pad to maxSize here whatever isAtLeast80 and relocatable are.
        for (int i = length; i < maxSize; i++)
            getPayload()[pos++] = 0;
        connection.allocator.releaseBytes(byteValue);
    }

    final void writeUuid(final AbstractColumn column, final String value)
        throws java.sql.SQLException
    {
        if (value == null)
        {
            setNullValue(column);
            return;
        }
        // Parses the 8-4-4-4-12 hex text straight into the payload after the marker, 17 bytes in
        // all with the marker.
        final byte[] valueBytes = SelnerioErrors.toBytes(value);
        int pos = this.pos + column.getAbsoluteOffset(this);
        getPayload()[pos++] = nullFlag();
        column.relocateData(this, 17);
        final int[] lengths = {8, 4, 4, 4, 12};
        int i = 0;
        for (int l = 0; l < lengths.length; l++) {
            // parseHex returns the next write position, which becomes pos, or a negative number
            // for a bad character.
            int res =
                SelnerioErrors.parseHex(getPayload(),
                                          pos,
                                          valueBytes,
                                          i,
                                          lengths[l]);
            if (res < 0) {
                throw SelnerioErrors.conversionError(value, 8104,
                    "Unexpected character at position " + (- res));
            }
            pos = res;
            i += lengths[l];
            // A '-' is required between groups, and after the last group only spaces may follow.
            if (lengths.length > l + 1) {
                if (i < valueBytes.length && valueBytes[i] == '-') {
                    i++;
                }
                else
                    throw SelnerioErrors.conversionError(value, 8104,
                        "Unexpected character at position " + (i));
            }
        }
        for (; i < valueBytes.length; i++) {
            if (valueBytes[i] != ' ')
                throw SelnerioErrors.conversionError(value, 8104,
                    "Unexpected character at position " + (i));
        }
    }


    final void
    writeRawUuid(final AbstractColumn column,
                 final int maxSize,
                 final byte[] value)
    throws java.sql.SQLException
    {
        if (value == null)
        {
            setNullValue(column);
            return;
        }
        // Exactly 16 bytes are accepted, and a column smaller than 16 bytes raises DataTruncation.
        if (value.length != 16)
        {
            final String hexString = SelnerioErrors.toHexString(value, 50);
            throw SelnerioErrors.conversionError(hexString, 8104,
                "Only exactly 16 bytes can be casted");
        }
        if (maxSize < 16)
            throw new DataTruncation(column.columnIndex, true, false,
                value.length, maxSize);
        int pos = this.pos + column.getAbsoluteOffset(this);
        getPayload()[pos++] = nullFlag();
        // The column is sized for maxSize plus the marker, but only 16 bytes are copied.
        column.relocateData(this, maxSize+1);
        System.arraycopy(value, 0, getPayload(), pos, 16);
    }

    protected final long getNumberId()
    {
        // findLink returns 0 when there is no 201 link, and the id is then 0; otherwise the long
        // at linkPos + 1 is returned.
        final int linkPos = findLink(201, 0);
        if (linkPos == 0)
            return 0;
        return getLong(linkPos + 1);
    }

    protected final ColumnInfo getMetaData() throws java.sql.SQLException
    {
        // Clearing the cursor makes readMetaData start again from the first range.
        metaDataCursor = null;
        return readMetaData();
    }

    /**
     * Keeps its position between readMetaData calls and is advanced once per value read;
     * getMetaData resets it.
     */
    private Range metaDataCursor;

    protected final ColumnInfo readMetaData() throws java.sql.SQLException
    {
        ColumnInfo result = null;

        // Without fast-path support, no metadata is read and null is returned.
        if (! connection.supportsFastPath())
        {
            return null;
        }
        // The first range runs from 0 to (getInt(1) - getInt(2)) << 2, four times the difference
        // of those two ints.
        if (metaDataCursor == null)
            metaDataCursor =
                new Range(this, 0,
                    (getInt(1) - getInt(2))
                << 2);

        if (containsLink(metaDataCursor, 1001))
        {
            result = new ColumnInfo(this);
            // countLinks works on an advanced copy, so metaDataCursor itself moves only in the
            // loop, once per value. The count sizes result.values.
            final int size = countLinks(1002, advanceCursor(new Range(this, metaDataCursor)));
            result.values = new String[size];
            final int nameLength = getInt(metaDataCursor.begin + 1);
            // setRowPos moves the row position as a side effect, to getInt(2) + 1, the same value
            // readColumn receives.
            setRowPos(getInt(2) + 1);
            result.name =
                SelnerioErrors.decodeString(getPayload(), pos + metaDataCursor.end, nameLength);

            for (int i = 0; i < size; i++)
            {
                advanceCursor(metaDataCursor);
                final int descrSize = getLengthByte(-getInt(metaDataCursor.begin));
                final AbstractColumn value =
                    ResultSetMetaData.readColumn(
                        this,
                        getInt(2) + 1,
                        metaDataCursor.begin + 2 - 1,
                        descrSize,
                        1,
                        null,
                        false);

                // Each described column is placed at the cursor's end and read as text from this
                // row.
                value.setPosition(-1, metaDataCursor.end);
                result.values[i] = value.getString(this);
            }
        }
        return result;
    }

    final int getIndexedInt(final int index)
    {
        // A negative index, or a row below isAtLeast80, gives 0; otherwise the result is the row
        // int at index + 1.
        if (index < 0 || ! isAtLeast80())
            return 0;
        return getRowInt(index + 1);
    }

    final int countChars(final int pos, final int length)
    {
        // length includes the marker byte, so the length - 1 bytes after it are counted.
        return SelnerioErrors.countCharacters(getPayload(), this.pos + pos + 1, length - 1);
    }

    final String getStringAt(final AbstractColumn column,
                             final int pos,
                             final int length)
    {
        final char[] temp = connection.allocator.allocateChars(length);
        try
        {
            // Decodes the UTF-8 bytes after the marker up to pos + length. Decoding cannot produce
            // more chars than there are bytes, so a buffer of length chars suffices. NULL gives
            // null.
            final int totalLength = isNull(column, pos) ? -1
                : (int)SelnerioErrors.decodeUtf8Chars(temp, 0, temp.length,
                                                        getPayload(),
                                                        this.pos + pos + 1,
                                                        this.pos + pos +
                                                        length);
            return totalLength == -1 ? null : new String(temp, 0, totalLength);
        }
        finally
        {
            connection.allocator.releaseChars(temp);
        }
    }

    final void writeUtf8String(final AbstractColumn column,
                               final int offset,
                               final int maxLength,
                               final String value)
        throws java.sql.SQLException
    {
        if (value == null)
        {
            setNullValue(column);
            return;
        }

        // offset comes from the caller rather than from the column. The marker goes first,
        // encodedLength sizes the column through relocateData, and the assert expects encodeChars,
        // which is passed maxLength, to write that same count. No padding follows.
        int pos = this.pos + offset;
        getPayload()[pos] = nullFlag();
        pos++;
        char[] temp = connection.allocator.allocateChars(value.length());

        try
        {
            value.getChars(0, value.length(), temp, 0);
            int len = SelnerioErrors.encodedLength(temp, 0, value.length());
            column.relocateData(this, len + 1);
            final int written = SelnerioErrors.encodeChars(getPayload(),
                                             pos,
                                             maxLength,
                                             temp,
                                             0,
                                             value.length());
            assert len == written;
        }
        finally
        {
            connection.allocator.releaseChars(temp);
        }
    }

    final InputStream openUtf8AsciiStream(final StatementContext stmt,
                                    final AbstractColumn column,
                                    final int pos,
                                    final int length)
    {
        // The NULL test reads the column's own offset, while the stream starts after the byte at
        // the pos argument. length counts that byte, so length - 1 bytes follow, with character
        // size 4 and the final flag false.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;

        return new ColumnInputStream(stmt, this,
            this.pos + pos + 1, length - 1, 4, false);
    }

    final InputStream openUtf8UnicodeStream(final StatementContext stmt,
                                     final AbstractColumn column,
                                     final int pos,
                                     final int length)
    {
        // Same as openUtf8AsciiStream, but with the final flag true.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;

        return new ColumnInputStream(stmt, this,
            this.pos + pos + 1, length - 1, 4, true);
    }

    final java.io.Reader openUtf8Reader(final StatementContext stmt,
                                        final AbstractColumn column,
                                        final int pos,
                                        final int length)
    {
        // A reader over the same length - 1 bytes after the pos byte, with character size 4.
        if (isNull(column, column.getAbsoluteOffset(this)))
            return null;

        return new ColumnReader(this,
            this.pos + pos + 1, length - 1, 4);
    }


    private byte nullFlag()
    {
        // The marker for a present value is 1 at isAtLeast80 and 0 otherwise; both differ from the
        // -1 NULL byte.
        if (isAtLeast80())
            return 1;
        else
            return 0;
    }
}
