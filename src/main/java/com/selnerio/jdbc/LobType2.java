package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;

/**
 * Large object column of types 57 to 59 (subtypes 0, 1 and 2), laid out as readLocator reads it
 * with isAtLeast80: the null flag, the length in 8 bytes, then the 12-byte locator. The column is
 * relocatable, so a small value can instead be written inline (writeLobFast). Character data is
 * UTF-8, up to 4 bytes per character, and its stored length counts bytes.
 */
class LobType2 extends LobType
{

    LobType2(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex, int kind) {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex, kind);
        relocatable = true;
    }

    public final int getDataLength() {
        return 1 + 8 + 12;
    }

    /**
     * The end of the value is the offset-table entry that follows its own part.
     */
    final int getWireLength(ColumnValue value) {
        return value.getIndexedInt(variableIndex + 1) - getAbsoluteOffset(value);
    }

    final int getRowLength(ColumnValue value) {
        // The locator follows the flag and the 8-byte length.
        return getAbsoluteOffset(value) + 9;
    }

    /**
     * 4 selects the UTF-8 paths of writeLobChunks and the UTF-8 write request.
     */
    final int getMultiplier() {
        return lobType == 0 ? 0 : 4;
    }

    private long readLength(ColumnValue value) throws java.sql.SQLException {
        return value.readLong(getAbsoluteOffset(value), 9);
    }

    /**
     * A negative size (null, or a value sent inline) leaves the length field unchanged.
     */
    private void storeLength(ColumnValue value, long bsize) throws java.sql.SQLException {
        if (bsize >= 0L) {
            value.writeBinaryInt(getAbsoluteOffset(value), 9, bsize);
        }
    }

    final BlobBase getBlob(StatementContext context, ColumnValue value) throws java.sql.SQLException {
        if (lobType != 0) {
            throw wrapException(false, SelnerioErrors.createException(-22006));
        }
        byte[] locator = new byte[12];
        return value.readLocator(this, locator, 0) ? new BlobLocator(value.getConnection(), context, columnIndex, locator, readLength(value)) : null;
    }

    final ClobBase getClob(StatementContext context, ColumnValue value) throws java.sql.SQLException {
        if (lobType == 0) {
            throw wrapException(false, SelnerioErrors.createException(-22006));
        }
        byte[] locator = new byte[12];
        // The stored length is already in bytes; the text is UTF-8 (width 4).
        return value.readLocator(this, locator, 0) ? new ClobLocator(value.getConnection(), context, columnIndex, locator, readLength(value), 4) : null;
    }

    final void setBytes(StatementContext context, ColumnValue value, byte[] x) throws java.sql.SQLException {
        if (lobType != 0) {
            throw wrapSetException(SelnerioErrors.createException(-22006));
        }
        if (x != null) {
            storeLength(value, value.writeLobSized(context, this, new ByteArrayInputStream(x), x.length));
        } else {
            value.setNullValue(this);
        }
    }

    /**
     * Binary kind only; the bytes are stored as they are.
     */
    final void setBinaryStreamLong(StatementContext context, ColumnValue value, InputStream x, long length) throws java.sql.SQLException {
        if (lobType != 0) {
            throw wrapSetException(SelnerioErrors.createException(-22006));
        }
        storeLength(value, value.writeLobSized(context, this, x, length));
    }

    /**
     * One byte per character, converted to UTF-8. The byte length is not known, so the stream is
     * measured first (length -1).
     */
    final void setAsciiStreamLong(StatementContext context, ColumnValue value, InputStream x, long length) throws java.sql.SQLException {
        if (lobType == 0) {
            throw wrapSetException(SelnerioErrors.createException(-22006));
        }
        storeLength(value, value.writeLobSized(context, this, x == null ? null : new BlockInputStream(x, length, 1, 4), -1));
    }

    /**
     * Two bytes per character, converted to UTF-8; measured first like setAsciiStreamLong.
     */
    final void setUnicodeStreamLong(StatementContext context, ColumnValue value, InputStream x, long bytes) throws java.sql.SQLException {
        if (lobType == 0) {
            throw wrapSetException(SelnerioErrors.createException(-22006));
        }
        storeLength(value, value.writeLobSized(context, this, x == null ? null : new BlockInputStream(x, bytes, 2, 4), -1));
    }

    /**
     * The character count does not give the UTF-8 byte count, which writeLobFast needs before it
     * reads (to choose inline or chunks, and for the inline copy), so the encoded stream is
     * measured first (length -1).
     */
    final void setCharacterStreamLong(StatementContext context, ColumnValue value, Reader x, long length) throws java.sql.SQLException {
        if (lobType == 0) {
            throw wrapSetException(SelnerioErrors.createException(-22006));
        }
        LongCounter counter = new LongCounter(-1);
        storeLength(value, value.writeLobFast(context, this, x == null ? null : new EncodingInputStream(x, 4, null, counter), counter));
    }

    final InputStream getBinaryStream(StatementContext context, ColumnValue value) throws java.sql.SQLException {
        if (lobType != 0) {
            throw wrapException(false, SelnerioErrors.createException(-22006));
        }
        return value.createLob(context, this, readLength(value), false);
    }

    /**
     * The last createLob argument selects the UTF-8 read request.
     */
    final Reader getCharacterStream(StatementContext context, ColumnValue value) throws java.sql.SQLException {
        if (lobType == 0) {
            throw wrapException(false, SelnerioErrors.createException(-22006));
        }
        LobStream in = value.createLob(context, this, readLength(value), true);
        return in == null ? null : new InputStreamReader(in, 4);
    }

    /**
     * The text re-encoded at width 1.
     */
    final InputStream getAsciiStream(StatementContext context, ColumnValue value) throws java.sql.SQLException {
        Reader in = getCharacterStream(context, value);
        return in == null ? null : new EncodingInputStream(in, 1, context);
    }

    /**
     * The text re-encoded at width 2.
     */
    final InputStream getUnicodeStream(StatementContext context, ColumnValue value) throws java.sql.SQLException {
        Reader in = getCharacterStream(context, value);
        return in == null ? null : new EncodingInputStream(in, 2, context);
    }
}
