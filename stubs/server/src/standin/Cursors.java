/*
 * Stand-in for the database server: scrollable cursors, fetched at a row the driver names.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A query compiled by request 139 with word 17 = 1 (the driver's TYPE_SCROLL_INSENSITIVE and
 * TYPE_SCROLL_SENSITIVE) is prepared as an H2 scroll-insensitive query. Every 137 on it then
 * names the row its page starts at: the driver adds a root column, a 5-byte binary integer (a
 * flag byte, then 4 bytes big-endian with the top bit flipped), ahead of any parameters in the
 * request's row at byte 44, at the offset that the row's first little-endian table entry gives.
 * A positive row counts from the first row, a negative one from the last (-1 the last row). The
 * reply holds as many whole rows from there as fit, word 6 1 while rows follow the page, and word
 * 7 the total row count; a row outside 1..total gives an empty page.
 */
final class Cursors {

    /** The bytes of the root column in the 137 request's row; a prepared statement's parameters follow. */
    static final int ROOT_BYTES = 5;

    private Cursors() {
    }

    /** Prepares the SQL text scroll-insensitive, for a scrollable cursor. */
    static PreparedStatement prepare(Connection sql, String text) throws SQLException {
        return sql.prepareStatement(text, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    /** The row a 137 request on a scrollable cursor asks for. */
    static int position(Packet request) {
        int at = 44 + Prepared.littleEndian(request, 44);
        byte[] v = request.getBytes(at, ROOT_BYTES);
        if (v[0] == (byte) 0xFF)
            throw new ServerError(ServerError.BAD_REQUEST, "08P01", "A scrollable fetch without a row number");
        return ((v[1] & 0xFF) << 24 | (v[2] & 0xFF) << 16 | (v[3] & 0xFF) << 8 | v[4] & 0xFF) ^ 0x80000000;
    }

    /** The 137 reply for the open scrollable rows: the page from the row the request names. */
    static Packet fetch(Session session, List<Column> columns, ResultSet rows, Packet request) throws SQLException {
        if (rows == null)
            throw new ServerError(Statements.NO_SUCH_HANDLE, "24000", "No cursor is open under handle " + request.getInt(5));
        int total = rows.last() ? rows.getRow() : 0;
        int pos = position(request);
        int first = pos < 0 ? total + 1 + pos : pos;
        int limit = 32 + 4 * request.getInt(11);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        boolean onRow = first >= 1 && first <= total && rows.absolute(first);
        onRow = Statements.fillPage(page, columns, rows, onRow, limit);
        Packet reply = Statements.fetchReply(session, page, onRow, total);
        // The row map's capacity, as in the request: the driver reads it back (ScrollResultSet.moveTo).
        reply.setInt(11, request.getInt(11));
        return reply;
    }
}
