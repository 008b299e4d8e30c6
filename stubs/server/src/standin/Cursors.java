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

    /** Prepares the SQL text, scroll-insensitive when the driver asked for a scrollable cursor. */
    static PreparedStatement prepare(Connection sql, String text, boolean scroll) throws SQLException {
        if (scroll)
            return sql.prepareStatement(text, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        return sql.prepareStatement(text);
    }

    /** The row a 137 request on a scrollable cursor asks for. */
    static int position(Packet request) {
        byte[] table = request.getBytes(44, 4);
        int at = 44 + ((table[0] & 0xFF) | (table[1] & 0xFF) << 8 | (table[2] & 0xFF) << 16 | (table[3] & 0xFF) << 24);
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
        while (onRow) {
            byte[] row = Rows.encode(columns, rows);
            int size = (row.length + 3) & ~3;
            if (44 + page.size() + size > limit) {
                if (page.size() == 0)
                    throw new ServerError(Statements.ROW_TOO_LONG, "54000", "A row of " + row.length
                            + " bytes does not fit the driver's fetch buffer of " + (limit - 44) + " bytes");
                break;
            }
            page.write(row, 0, row.length);
            page.write(new byte[size - row.length], 0, size - row.length);
            onRow = rows.next();
        }
        Packet reply = Packet.reply(Statements.FETCH, 44 + page.size(), session.bigEndian);
        reply.setInt(6, onRow ? 1 : 0);
        reply.setInt(7, total);
        reply.setInt(9, 3 + page.size() / 4);
        reply.setInt(10, 3);
        // The row map's capacity, as in the request: the driver reads it back (ScrollResultSet.checkColumn).
        reply.setInt(11, request.getInt(11));
        reply.putBytes(44, page.toByteArray());
        return reply;
    }
}
