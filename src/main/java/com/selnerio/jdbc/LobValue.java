/*
 * Binds a LOB column to Java streams, readers and byte arrays. lobType separates binary columns
 * (0) from character columns, where it gives the bytes per character. Setters hand a stream to the
 * row's writeLob, then record the stored length in lengthCodec: bytes for binary columns,
 * characters for character columns. Getters read that length back, scale it to bytes and ask the
 * row for a LobStream, which lob type 3 re-encodes before returning. Each method checks lobType
 * first and raises -22006 on the wrong column kind.
 */
package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;

class LobValue extends LobType
{
    
    LobValue(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex, int kind) {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex, kind);
        // The length field is a numeric codec sized from the column's precision, placed just after
        // the LOB's 12 bytes.
        lengthCodec = new ColumnType(SelnerioErrors.precision(this.length), 0);
    }
    
    public final int getDataLength() {
        // The first 12 bytes belong to the LOB itself and the encoded length field follows, as
        // setPosition places it at offset + 12.
        return 12 + SelnerioErrors.encodedSize(SelnerioErrors.precision(length));
    }
    
    final int getRowLength(ColumnValue value) {
        return getAbsoluteOffset(value);
    }
    
    final void setBytes(StatementContext context, ColumnValue value, byte[] x) throws java.sql.SQLException {
        // A lob type of 0 marks a binary column; other values give the bytes per character.
        if (lobType != 0) {
            throw wrapSetException(SelnerioErrors.createException(-22006));
        }
        if (x != null) {
            // writeLob returns the stored byte count; a negative result leaves the length field
            // unchanged.
            long bsize = value.writeLob(context, this, new ByteArrayInputStream(x), x.length);
            if (bsize >= 0) {
                lengthCodec.setLong(value, bsize);
            }
        } else {
            value.setNullValue(this);
        }
    }
    
    final void setAsciiStreamLong(StatementContext context, ColumnValue value, InputStream x, long length) throws java.sql.SQLException {
        if (lobType != 0) {
            long byteLen = 0;
            BlockInputStream in = null;
            if (x != null)
            {
                in = new BlockInputStream(x, length, 1, lobType);
                // Characters times bytes per character, e.g. 100 characters at width 2 give 200
                // bytes.
                byteLen = length * lobType;
            }
            long bsize = value.writeLob(context, this, in, byteLen);
            if (bsize >= 0L) {
                // The stored byte count goes back to characters, e.g. 200 bytes at width 2 record
                // 100.
                lengthCodec.setLong(value, bsize / lobType);
            }
        } else {
            throw wrapSetException(SelnerioErrors.createException(-22006));
        }
    }
    
    final void setUnicodeStreamLong(StatementContext context, ColumnValue value, InputStream x, long bytes) throws java.sql.SQLException {
        if (lobType != 0) {
            long byteLen = 0;
            BlockInputStream in = null;
            if (x != null)
            {
                in = new BlockInputStream(x, bytes, 2, lobType);
                byteLen = (bytes / 2) * lobType;
            }
            long bsize = value.writeLob(context, this, in, byteLen);
            if (bsize >= 0L) {
                lengthCodec.setLong(value, bsize / lobType);
            }
        } else {
            throw wrapSetException(SelnerioErrors.createException(-22006));
        }
    }
    
    final void setCharacterStreamLong(StatementContext context, ColumnValue value, Reader x, long length) throws java.sql.SQLException {
        // Only character LOB columns accept a reader.
        if (lobType != 0) {
            long byteLen = 0;
            EncodingInputStream in = null;
            if (x != null)
            {
                in = new EncodingInputStream(x, lobType, null);
                byteLen = length * lobType;
            }
            long bsize = value.writeLob(context, this, in, byteLen);
            if (bsize >= 0L) {
                lengthCodec.setLong(value, bsize / lobType);
            }
        } else {
            throw wrapSetException(SelnerioErrors.createException(-22006));
        }
    }
    
    /**
     * Only binary columns accept a binary stream, and its bytes are stored as they are.
     */
    final void setBinaryStreamLong(StatementContext context, ColumnValue value, InputStream x, long length) throws java.sql.SQLException {
        if (lobType == 0) {
            long bsize = value.writeLob(context, this, x, length);
            if (bsize >= 0L) {
                lengthCodec.setLong(value, bsize);
            }
        } else {
            throw wrapSetException(SelnerioErrors.createException(-22006));
        }
    }

    final InputStream getBinaryStream(StatementContext context, ColumnValue value) throws java.sql.SQLException {
        if (lobType == 0) {
            // A binary column's length is already in bytes, so it is passed without scaling.
            return value.createLob(context, this, lengthCodec.getLong(value), false);
        } else {
            throw wrapException(false, SelnerioErrors.createException(-22006));
        }
    }

    final InputStream getAsciiStream(StatementContext context, ColumnValue value) throws java.sql.SQLException {
        if (lobType == 0)
            throw wrapException(false, SelnerioErrors.createException(-22006));
        // The stored character count is scaled to bytes, e.g. 50 characters at width 2 give 100
        // bytes.
        LobStream in = value.createLob(context, this, lengthCodec.getLong(value) * lobType, false);
        if (in == null)
        {
            return null;
        }
        InputStream stream;
        if (lobType == 3)
        {
            InputStreamReader reader = new InputStreamReader(in, lobType);
            stream = new EncodingInputStream(reader, 1, context);
        }
        else
        {
            stream = in;
        }
        return stream;
    }

    final Reader getCharacterStream(StatementContext context, ColumnValue value) throws java.sql.SQLException {
        if (lobType != 0) {
            LobStream in = value.createLob(context, this, lengthCodec.getLong(value) * lobType, false);
            if (in == null) {
                return null;
            }
            // The reader decodes at the column's width, the inverse of setCharacterStreamLong.
            return new InputStreamReader(in, lobType);
        } else {
            throw wrapException(false, SelnerioErrors.createException(-22006));
        }
    }

    final InputStream getUnicodeStream(StatementContext context, ColumnValue value) throws java.sql.SQLException {
        if (lobType == 0)
            throw wrapException(false, SelnerioErrors.createException(-22006));
        LobStream in = value.createLob(context, this, lengthCodec.getLong(value) * lobType, false);
        if (in == null)
        {
            return null;
        }
        InputStream stream;
        // Same as getAsciiStream, except lob type 3 is re-encoded at width 2.
        if (lobType == 3)
        {
            InputStreamReader reader = new InputStreamReader(in, lobType);
            stream = new EncodingInputStream(reader, 2, context);
        }
        else
        {
            stream = in;
        }
        return stream;
    }
    
    final void setPosition(int varIndex, int offset) {
        assert (offset >= 0);
        super.setPosition(varIndex, offset);
        // The length field sits 12 bytes past the column's start in the same variable part,
        // matching getDataLength.
        lengthCodec.setPosition(varIndex, offset + 12);
    }
}
