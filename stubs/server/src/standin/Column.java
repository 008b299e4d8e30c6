/*
 * Stand-in for the database server: one result column, its descriptor and its value encoding.
 */
package standin;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A column described as the driver's ResultSetMetaData.readColumn reads it: a type code whose
 * column class reads the H2 type (negative when the column is nullable), a length or precision,
 * a scale, and its name; a column of a table also carries the table's id and its number in the
 * table, so that the driver can ask for the qualified names (request 112).
 *
 * <pre>
 * H2 type                      code  class              length / scale     value in the row
 * CHARACTER(n)                  39   CharColumn         n                  flag, n 3-byte chars
 * CHARACTER VARYING(n),         40   VaryingCharColumn  n                  flag, 3-byte chars
 *   VARCHAR_IGNORECASE, and others read as text (ENUM, JSON, TIME WITH TIME ZONE, ...)
 * TINYINT, SMALLINT             30   ColumnType         3 or 5             packed decimal
 * INTEGER                        6   ColumnType         10                 packed decimal
 * BIGINT                        32   ColumnType         19                 packed decimal
 * DECIMAL(p,s) / NUMERIC(p,s)  2/31  ColumnType         p, s               packed decimal
 * DECFLOAT                       4   ColumnType         p                  packed decimal
 * REAL / DOUBLE PRECISION       63   FloatType          5 / 9 bytes        flag, ordered IEEE bits
 * BOOLEAN                       42   BooleanColumn      -                  C0 / 80
 * DATE                          12   DateType           8                  packed YYYYMMDD
 * TIME(s)                       13   TimeType           6 + s, s           packed HHMMSS.f
 * TIMESTAMP(s), also WITH       14   TimestampType      14 + s, s          packed YYYYMMDDHHMMSS.f
 *   TIME ZONE (as this machine's local time)
 * INTERVAL ...               15-27   IntervalColumn     digits, s          packed months or seconds
 * BINARY(n)                     34   BinaryColumn       n                  flag, n bytes
 * UUID                          34   UuidColumn         16, field 11 8104  flag, 16 bytes
 * BINARY VARYING(n)             35   VarBinaryType      n                  flag, bytes
 * BINARY LARGE OBJECT           57   LobType2           Lobs.MAX_LENGTH    flag, length, locator
 * CHARACTER LARGE OBJECT        58   LobType2           Lobs.MAX_LENGTH    flag, length, locator
 * ROW(...), a domain over one   36   StructType         fields 9-11        flag, attributes (Structs)
 * </pre>
 *
 * Codes 1 and 11 (ISO-8859-1 text) are not used: H2's text may hold any character, and H2 does
 * not tell NCHAR from CHAR. Packed precisions are held to {@link #MAX_DIGITS}, as H2 gives an
 * unbounded NUMERIC 100000 digits.
 */
final class Column {

    /** Words in a descriptor (the driver's D). */
    static final int DESCRIPTOR_WORDS = 12;
    static final int MAX_DIGITS = 64;
    /** Text lengths are held so that the driver's 1 + 3n bytes stay an int. */
    private static final int MAX_CHARS = (Integer.MAX_VALUE - 1) / 3;

    private static final List<String> INTERVALS = List.of("YEAR", "MONTH", "DAY", "HOUR", "MINUTE",
            "SECOND", "YEAR TO MONTH", "DAY TO HOUR", "DAY TO MINUTE", "DAY TO SECOND", "HOUR TO MINUTE",
            "HOUR TO SECOND", "MINUTE TO SECOND");
    /** Digits of each interval beyond its leading field's, as the driver's IntervalColumn counts. */
    private static final int[] INTERVAL_DIGITS = {2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2};

    final String name;
    final int code;
    /** Descriptor field 1: length, precision or byte size. */
    final int length;
    /** Descriptor field 2. */
    final int scale;
    final boolean nullable;
    /** Field 11: 8104 marks a UUID. */
    final int extra;
    int tableId;
    int columnNumber;
    /** Field 8: a procedure parameter's mode ({@link Calls}). */
    int flags;
    /** A structured column's attributes, and the slot of the first one's descriptor ({@link Structs}). */
    List<Column> attributes = List.of();
    int attributePos;

    Column(String name, int code, int length, int scale, boolean nullable, int extra) {
        this.name = name;
        this.code = code;
        this.length = length;
        this.scale = scale;
        this.nullable = nullable;
        this.extra = extra;
    }

    /** The column i of H2's metadata. */
    static Column of(ResultSetMetaData md, int i) throws SQLException {
        boolean nullable = md.isNullable(i) != ResultSetMetaData.columnNoNulls;
        return of(md.getColumnLabel(i), md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i), nullable);
    }

    /** The parameter i of H2's metadata, its length as {@link Prepared#length} gives it. */
    static Column parameter(ParameterMetaData md, int i) throws SQLException {
        return of("", md.getParameterTypeName(i), Prepared.length(md.getPrecision(i)), md.getScale(i),
                md.isNullable(i) != ParameterMetaData.parameterNoNulls);
    }

    /** The column for an H2 type name (in any case) with its precision and scale. */
    static Column of(String name, String type, long precision, int scale, boolean nullable) {
        type = type.toUpperCase(Locale.ROOT);
        int digits = (int) Math.min(precision, MAX_DIGITS);
        int chars = (int) Math.min(precision, MAX_CHARS);
        switch (type) {
        case "CHARACTER":
            return new Column(name, 39, chars, 0, nullable, 0);
        case "TINYINT":
            return new Column(name, 30, 3, 0, nullable, 0);
        case "SMALLINT":
            return new Column(name, 30, 5, 0, nullable, 0);
        case "INTEGER":
            return new Column(name, 6, 10, 0, nullable, 0);
        case "BIGINT":
            return new Column(name, 32, 19, 0, nullable, 0);
        case "DECIMAL":
            return new Column(name, 2, digits, scale, nullable, 0);
        case "NUMERIC":
            return new Column(name, 31, digits, scale, nullable, 0);
        case "DECFLOAT":
            return new Column(name, 4, digits, 0, nullable, 0);
        case "REAL":
            return new Column(name, 63, 5, 0, nullable, 0);
        case "DOUBLE PRECISION":
            return new Column(name, 63, 9, 0, nullable, 0);
        case "BOOLEAN":
            return new Column(name, 42, 1, 0, nullable, 0);
        case "DATE":
            return new Column(name, 12, 8, 0, nullable, 0);
        case "TIME":
            return new Column(name, 13, 6 + scale, scale, nullable, 0);
        case "TIMESTAMP":
        case "TIMESTAMP WITH TIME ZONE":
            return new Column(name, 14, 14 + scale, scale, nullable, 0);
        case "BINARY":
            return new Column(name, 34, chars, 0, nullable, 0);
        case "UUID":
            return new Column(name, 34, 16, 0, nullable, 8104);
        case "BINARY LARGE OBJECT":
            return new Column(name, Lobs.BLOB, Lobs.MAX_LENGTH, 0, nullable, 0);
        case "CHARACTER LARGE OBJECT":
            return new Column(name, Lobs.CLOB, Lobs.MAX_LENGTH, 0, nullable, 0);
        case "BINARY VARYING":
        case "JAVA_OBJECT":
            return new Column(name, 35, chars, 0, nullable, 0);
        default:
            if (type.startsWith("INTERVAL ")) {
                int q = INTERVALS.indexOf(type.substring(9));
                int s = type.endsWith("SECOND") ? scale : 0;
                return new Column(name, 15 + q, digits + INTERVAL_DIGITS[q] + s, s, nullable, 0);
            }
            // CHARACTER VARYING and whatever else is read as its text.
            return new Column(name, 40, Math.max(chars, 1), 0, nullable, 0);
        }
    }

    /** True for the columns whose length varies from row to row. */
    boolean relocatable() {
        return code == 40 || code == 35 || Lobs.isLob(code);
    }

    /** The bytes of a fixed column in every row. */
    int fixedSize() {
        switch (code) {
        case 39:
            return 1 + 3 * length;
        case 34:
            return 1 + length;
        case 42:
            return 1;
        case 63:
            return length;
        case Structs.CODE:
            return Structs.size(this);
        default:
            return length / 2 + 2;
        }
    }

    /**
     * Writes the descriptor at slot pos + 1 of the map whose slot 1 is word base: the type code,
     * length, scale, name offset (bytes into the string body) and length (chars), table id,
     * column number, domain 0, flags, 0, 0, and field 11.
     */
    void writeDescriptor(Packet p, int base, int pos, int nameOffset) {
        int w = base + pos;
        p.setInt(w, nullable ? -code : code);
        p.setInt(w + 1, length);
        p.setInt(w + 2, scale);
        p.setInt(w + 3, nameOffset);
        p.setInt(w + 4, name.codePointCount(0, name.length()));
        p.setInt(w + 5, tableId);
        p.setInt(w + 6, tableId != 0 ? columnNumber : 0);
        p.setInt(w + 8, flags);
        p.setInt(w + 11, extra);
        if (code == Structs.CODE) {
            p.setInt(w + 9, attributePos);
            p.setInt(w + 10, attributes.size());
        }
    }

    /** The value of column i of H2's current row, encoded for the row. */
    byte[] encode(ResultSet rs, int i) throws SQLException {
        switch (code) {
        case 39: {
            String s = rs.getString(i);
            if (s == null)
                return Encoding.nullValue(fixedSize());
            int n = s.codePointCount(0, s.length());
            if (n > length)
                s = s.substring(0, s.offsetByCodePoints(0, length));
            return Encoding.flagged(Packet.nchar(s), 3 * length, new byte[] {0, 0, ' '});
        }
        case 40: {
            String s = rs.getString(i);
            return s == null ? Encoding.nullValue(1) : Encoding.flagged(Packet.nchar(s), 0, null);
        }
        case 34: {
            byte[] b = extra == 8104 ? uuid(rs.getObject(i, UUID.class)) : rs.getBytes(i);
            return b == null ? Encoding.nullValue(fixedSize()) : Encoding.flagged(b, length, new byte[1]);
        }
        case 35: {
            byte[] b = rs.getBytes(i);
            return b == null ? Encoding.nullValue(1) : Encoding.flagged(b, 0, null);
        }
        case Lobs.BLOB:
        case Lobs.CLOB:
            return Lobs.encode(this, rs, i);
        case Structs.CODE:
            return Structs.encode(this, rs, i);
        case 42: {
            boolean b = rs.getBoolean(i);
            return rs.wasNull() ? Encoding.nullValue(1) : Encoding.bool(b);
        }
        case 63: {
            byte[] b = length == 5 ? Encoding.real(rs.getFloat(i)) : Encoding.doublePrecision(rs.getDouble(i));
            return rs.wasNull() ? Encoding.nullValue(length) : b;
        }
        default: {
            BigDecimal v = packedValue(rs, i);
            return v == null ? Encoding.nullValue(fixedSize()) : Encoding.packed(v, length);
        }
        }
    }

    private static byte[] uuid(UUID u) {
        return u == null ? null
                : ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
    }

    /** The number a packed column holds: the value, the date and time digits, or the interval. */
    private BigDecimal packedValue(ResultSet rs, int i) throws SQLException {
        switch (code) {
        case 12: {
            LocalDate d = rs.getObject(i, LocalDate.class);
            return d == null ? null : BigDecimal.valueOf(d.getYear() * 10000L + d.getMonthValue() * 100 + d.getDayOfMonth());
        }
        case 13: {
            LocalTime t = rs.getObject(i, LocalTime.class);
            return t == null ? null : BigDecimal.valueOf(t.getHour() * 10000L + t.getMinute() * 100 + t.getSecond())
                    .add(BigDecimal.valueOf(t.getNano(), 9));
        }
        case 14: {
            Object o = rs.getObject(i);
            LocalDateTime t = o instanceof OffsetDateTime
                    ? ((OffsetDateTime) o).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
                    : rs.getObject(i, LocalDateTime.class);
            if (t == null)
                return null;
            long date = t.getYear() * 10000L + t.getMonthValue() * 100 + t.getDayOfMonth();
            long time = t.getHour() * 10000L + t.getMinute() * 100 + t.getSecond();
            return BigDecimal.valueOf(date * 1000000L + time).add(BigDecimal.valueOf(t.getNano(), 9));
        }
        default:
            if (code >= 15 && code <= 27)
                // getObject(i, Interval.class) loses the sign in H2 2.3.232; getObject(i) keeps it.
                return interval((org.h2.api.Interval) rs.getObject(i));
            BigDecimal v = rs.getBigDecimal(i);
            // DECIMAL and NUMERIC values are sent with the column's scale, as the driver prints them.
            return v != null && (code == 2 || code == 31) ? v.setScale(scale, java.math.RoundingMode.HALF_UP) : v;
        }
    }

    /** Months for the year-month intervals, else seconds with their fraction, signed. */
    private BigDecimal interval(org.h2.api.Interval v) {
        if (v == null)
            return null;
        BigDecimal n;
        if (code == 15 || code == 16 || code == 21)
            n = BigDecimal.valueOf(v.getYears() * 12 + v.getMonths());
        else
            n = BigDecimal.valueOf(((v.getDays() * 24 + v.getHours()) * 60 + v.getMinutes()) * 60 + v.getSeconds())
                    .add(BigDecimal.valueOf(v.getNanosOfSecond(), 9));
        return n;
    }
}
