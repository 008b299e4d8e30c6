/*
 * Represents binary large-object data that stays on the server and is read on demand. The
 * constructor records the statement id from the context, the column index, the LOB identifier and
 * the total length, and each read passes these along. length answers from the stored length,
 * getBinaryStream wraps the values in a LobStream, and getBytes reads one range through the
 * connection's control buffer while holding the connection lock. Searching, writing and truncating
 * throw error -22000.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public final class BlobLocator extends BlobBase {
    private int statementId;
    private int columnIndex;
    private byte[] lobId;
    private long lobLength;

    BlobLocator(Connection connection, StatementContext context, int columnIndex, byte[] lobId, long lobLength)
    {
        super(connection, context);
        this.statementId = context.getStatementId();
        this.columnIndex = columnIndex;
        this.lobId = lobId;
        this.lobLength = lobLength;
    }

    public final long length() throws SQLException {
        checkOpen();
        return lobLength;
    }

    public final InputStream getBinaryStream() throws SQLException {
        checkOpen();
        return new LobStream(connection, context, statementId, columnIndex, lobId, lobLength, false);
    }

    public final byte[] getBytes(long start, int length) throws SQLException {
        synchronized (connection) {
            checkOpen();
            // Size is the bytes left from the 1-based start, capped by length and floored at zero:
            // with lobLength 10, start 4 and length 100 this is min(7, 100) = 7; with start 12 it
            // is min(-1, 100), floored to 0, so nothing is read.
            byte[] value = new byte[(int) Math.max(Math.min(lobLength - (start - 1), length), 0L)];
            connection.controlBuf.readLobChunks(statementId, columnIndex,
                    lobLength, lobId, value, 0, start, value.length, false);
            return value;
        }
    }

    public final long position(Blob pattern, long start) throws SQLException {
        throw SelnerioErrors.createException(-22000, "Blob.position");
    }

    public final long position(byte[] pattern, long start) throws SQLException {
        throw SelnerioErrors.createException(-22000, "Blob.position");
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
