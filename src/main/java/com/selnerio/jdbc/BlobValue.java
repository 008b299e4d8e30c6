/*
 * Holds binary large-object data whose bytes are all in memory, so length, streaming, range reads
 * and pattern search work on the array without contacting the server. The methods that copy or
 * search synchronize on the connection and call checkOpen before touching the data. Writing and
 * truncating throw error -22000.
 */
package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public final class BlobValue extends BlobBase {
    private byte[] data;

    BlobValue(Connection connection, StatementContext context, byte[] lobData)
    {
        super(connection, context);
        this.data = lobData;
    }

    public final long length() throws SQLException {
        checkOpen();
        return data.length;
    }

    public final InputStream getBinaryStream() throws SQLException {
        checkOpen();
        return new ByteArrayInputStream(data);
    }

    public final byte[] getBytes(long start, int length) throws SQLException {
        // Positions are 1-based, so a start below 1 is rejected with -22112 before the lock is
        // taken; a negative length is rejected with -22113.
        if (start < 1) {
            throw SelnerioErrors.createException(-22112, String.valueOf(start));
        }
        if (length < 0) {
            throw SelnerioErrors.createException(-22113, String.valueOf(length));
        }
        synchronized (connection) {
            checkOpen();
            byte[] value;
            if (start <= data.length) {
                // With 10 bytes, start 4 and length 5: min(7, 5) = 5 bytes are copied from array
                // index 3.
                value = new byte[(int) Math.max(Math.min(data.length - (start - 1), length), 0L)];
                System.arraycopy(data, (int) (start - 1), value, 0, value.length);
            } else {
                // A start past the end yields an empty array rather than an error.
                value = new byte[0];
            }
            return value;
        }
    }

    public final long position(Blob pattern, long start) throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (start > data.length) {
                return -1;
            }
            // The whole pattern is read into memory, its length narrowed to int, and searched by
            // the byte-array overload.
            return position(pattern.getBytes(1, (int) pattern.length()), start);
        }
    }

    public final long position(byte[] pattern, long start) throws SQLException {
        synchronized (connection) {
            checkOpen();
            // start is 1-based, offset is 0-based
            if (start - 1 > data.length - pattern.length) {
                return -1;
            }
            int offset;
            int matches;
            // Tries each offset in turn, comparing byte by byte: with data {1,2,3,2,3}, pattern
            // {2,3} and start 3, offset 2 fails at once and offset 3 matches both bytes, giving
            // position 4. An empty pattern matches at start itself.
            for (offset = (int) (start - 1); offset <= data.length - pattern.length; offset++) {
                matches = 0;
                while (matches < pattern.length && data[offset + matches] == pattern[matches]) {
                    matches++;
                }
                if (matches == pattern.length) {
                    return offset + 1;
                }
            }
            return -1;
        }
    }
    public final int setBytes(long pos, byte[] bytes) throws SQLException {
        throw SelnerioErrors.createException(-22000, "positioned Blob updates");
    }

    public final int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw SelnerioErrors.createException(-22000, "positioned Blob updates");
    }

    public final OutputStream setBinaryStream(long pos) throws SQLException {
        throw SelnerioErrors.createException(-22000, "positioned Blob updates");
    }

    public final void truncate(long len) throws SQLException {
        throw SelnerioErrors.createException(-22000, "Blob.truncate");
    }
}
