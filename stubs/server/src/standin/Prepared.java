/*
 * Stand-in for the database server: the parameter values of prepared statements, and request 138.
 */
package standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A statement with parameter markers is described by request 139 (its parameter descriptors
 * follow the result columns) and gets its values later, one row of them laid out as a result row
 * ({@link Rows}): a little-endian offset table, then each value in the encoding its column code
 * has ({@link Column}, {@link Encoding}). A query's row comes with the 137 that opens it, at byte
 * 44. A statement without rows is run by 138, once a row: word 5 the handle, word 7 the rows; the
 * map at word 10 (its slot 1 the words from byte 36) holds the rows from byte 48, each on a word
 * boundary. A batch's map keeps the empty row [4] that the driver lays out first (written in the
 * packet's byte order, so that it reads as no offset table) ahead of the rows it appends.
 *
 * <p>The 138 reply gives in word 7 the rows run, and in the map at word 10 an update count a row
 * as link records of type 101 from slot 4: the head (1 << 24 | 101, one word follows), then the
 * count. When a row fails, word 3 is its error and word 7 its index from 0; the counts of the rows
 * before it are there.
 */
final class Prepared {

    static final int EXECUTE = 138;
    /** The link record of an update count, one word long. */
    static final int COUNT_LINK = 1 << 24 | 101;
    /**
     * The chars (or bytes) given a text or binary parameter of no or very large length: the
     * driver keeps room for each parameter's longest value in every row it sends.
     */
    static final int MAX_PARAMETER_LENGTH = 4000;

    private Prepared() {
    }

    /** The length a parameter is described with. */
    static long length(long precision) {
        return precision > 0 && precision <= MAX_PARAMETER_LENGTH ? precision : MAX_PARAMETER_LENGTH;
    }

    // -- 138 --

    /** 138: runs the statement once for each row of values and answers with the update counts. */
    static Packet execute(Session session, PreparedStatement ps, int kind, List<Column> parameters, Packet request)
            throws SQLException {
        int rows = request.getInt(7);
        int end = 36 + 4 * request.getInt(10);
        int at = 48;
        if (!parameters.isEmpty() && littleEndian(request, at) != tableBytes(parameters) && request.getInt(13) == 4)
            at += 4;
        List<Integer> counts = new ArrayList<>();
        SqlServices.takeEvents(ps.getConnection());
        long sequence = 0;
        ServerError failed = null;
        for (int r = 0; r < rows && failed == null; r++) {
            try {
                if (!parameters.isEmpty()) {
                    if (at >= end)
                        throw new ServerError(ServerError.BAD_REQUEST, "08P01", "Request 138 holds fewer rows than " + rows);
                    at += 4 * Packet.words(bind(ps, parameters, 0, request, at));
                }
                counts.add(ps.executeUpdate());
                sequence = SqlServices.lastSequence(ps, sequence);
            } catch (SQLException e) {
                failed = ServerError.from(e);
            } catch (ServerError e) {
                failed = e;
            }
        }
        int words = 3 + 2 * counts.size();
        Packet reply = Packet.reply(EXECUTE, 36 + 4 * words, session.bigEndian);
        reply.setInt(7, counts.size());
        reply.setInt(10, words);
        reply.setInt(11, words);
        for (int i = 0; i < counts.size(); i++) {
            reply.setInt(13 + 2 * i, COUNT_LINK);
            reply.setInt(14 + 2 * i, counts.get(i));
        }
        if (failed != null)
            session.warn(reply, List.of(failed));
        else if (Kinds.isUpdate(kind) && counts.contains(0))
            session.warn(reply, List.of(Statements.noData()));
        // The last generated value and the events raised ride on a reply without error.
        return failed == null ? SqlServices.attach(session, reply, 10, request.getInt(12), sequence,
                SqlServices.takeEvents(ps.getConnection())) : reply;
    }

    // -- One row of values --

    /**
     * Binds the values of the row at byte row of the packet to the statement's parameters and
     * returns the row's length in bytes. A scrollable query's row starts with rootBytes of the
     * driver's own ahead of the values.
     */
    static int bind(PreparedStatement ps, List<Column> parameters, int rootBytes, Packet p, int row)
            throws SQLException {
        if (parameters.isEmpty())
            return 4;
        int table = littleEndian(p, row);
        if (table != tableBytes(parameters))
            throw new ServerError(ServerError.BAD_REQUEST, "08P01",
                    "The parameter row's offset table has " + table + " bytes, not " + tableBytes(parameters));
        int part = 0, offset = rootBytes;
        for (int i = 0; i < parameters.size(); i++) {
            Column c = parameters.get(i);
            int start = littleEndian(p, row + 4 * part) + offset;
            int length = c.relocatable() ? littleEndian(p, row + 4 * (part + 1)) - start : c.fixedSize();
            ps.setObject(i + 1, value(c, p.getBytes(row + start, Math.max(length, 0))));
            if (c.relocatable()) {
                part++;
                offset = 0;
            } else {
                offset += c.fixedSize();
            }
        }
        return littleEndian(p, row + table - 4);
    }

    /** The bytes of the offset table. */
    private static int tableBytes(List<Column> parameters) {
        return 4 * Rows.entries(parameters);
    }

    /** The little-endian word at byte pos, as a row's offset table holds it. */
    static int littleEndian(Packet p, int pos) {
        byte[] b = p.getBytes(pos, 4);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /** The value of one parameter from its bytes in the row, as H2 takes it; null for NULL. */
    static Object value(Column c, byte[] b) {
        if (b.length == 0 || b[0] == Encoding.NULL)
            return null;
        switch (c.code) {
        case 39:
        case 40:
            return Packet.getNchar(b, 1, (b.length - 1) / 3);
        case 34:
            if (c.extra == 8104) {
                ByteBuffer u = ByteBuffer.wrap(b, 1, 16);
                return new UUID(u.getLong(), u.getLong());
            }
            return java.util.Arrays.copyOfRange(b, 1, b.length);
        case 35:
            return java.util.Arrays.copyOfRange(b, 1, b.length);
        case Lobs.BLOB:
        case Lobs.CLOB:
            return Lobs.value(c, b);
        case 42:
            return b[0] == (byte) 0xC0;
        case Structs.CODE:
            return Structs.value(c, b);
        case 63: {
            long bits = new BigInteger(1, java.util.Arrays.copyOfRange(b, 1, b.length)).longValue();
            long top = 1L << (8 * (b.length - 1) - 1);
            bits = (bits & top) != 0 ? bits ^ top : ~bits & (top | (top - 1));
            return b.length == 5 ? (Object) Float.intBitsToFloat((int) bits) : (Object) Double.longBitsToDouble(bits);
        }
        default:
            return numberValue(c, unpacked(b));
        }
    }

    /** The date, time, interval or number a packed value holds for the column. */
    private static Object numberValue(Column c, BigDecimal v) {
        switch (c.code) {
        case 12: {
            long n = v.longValue();
            return LocalDate.of((int) (n / 10000), (int) (n / 100 % 100), (int) (n % 100));
        }
        case 13:
            return time(v);
        case 14: {
            long n = v.longValue() / 1000000;
            return LocalDateTime.of(LocalDate.of((int) (n / 10000), (int) (n / 100 % 100), (int) (n % 100)),
                    time(v.remainder(BigDecimal.valueOf(1000000))));
        }
        default:
            if (c.code >= 15 && c.code <= 27) {
                if (c.code == 15 || c.code == 16 || c.code == 21)
                    return org.h2.api.Interval.ofMonths(v.longValue());
                return org.h2.api.Interval.ofNanos(v.movePointRight(9).longValue());
            }
            return v;
        }
    }

    /** HHMMSS with its fraction as a time of day. */
    private static LocalTime time(BigDecimal v) {
        long n = v.longValue();
        int nanos = v.subtract(BigDecimal.valueOf(n)).movePointRight(9).intValue();
        return LocalTime.of((int) (n / 10000), (int) (n / 100 % 100), (int) (n % 100), nanos);
    }

    /**
     * A packed decimal (see {@link Encoding#packed}): every byte complemented when the first one's
     * top bit is clear (a negative value), then 0.d1 d2 ... times 10 to the exponent.
     */
    static BigDecimal unpacked(byte[] field) {
        byte[] b = field.clone();
        boolean negative = (b[0] & 0x80) == 0;
        if (negative)
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) ~b[i];
        int exponent = ((b[0] & 0xFF) << 4 | (b[1] & 0xFF) >> 4) - 3072;
        StringBuilder digits = new StringBuilder();
        digits.append(b[1] & 0xF);
        for (int i = 2; i < b.length; i++)
            digits.append((b[i] & 0xFF) >> 4).append(b[i] & 0xF);
        BigDecimal v = new BigDecimal(new BigInteger(digits.toString()), digits.length() - exponent);
        return negative ? v.negate() : v;
    }
}
