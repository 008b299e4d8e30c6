/*
 * Describes one column or statement parameter for a JDBC driver layer and converts its values. The
 * constructor reads the type code, table id, column number, domain id, flags and name location
 * from a descriptor held in an IntMap. Getters and setters that a subclass does not override throw
 * a wrapped conversion error, so each subclass overrides only the conversions its type supports.
 * Narrow integer getters and setters go through getLong and setLong, and the floating and decimal
 * getters parse getString. Values live in a ColumnValue at dataOffset plus the int indexed by
 * variableIndex, so setPosition must run before any value access. Catalog, schema, table and
 * domain type names come from rowData only after assignIndex has stored it.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Implements Cloneable so duplicate can use Object.clone without hitting
 * CloneNotSupportedException.
 */
abstract class AbstractColumn implements Cloneable {
    /**
     * Stays null until getName decodes it from source, except in the no-arg constructor, which
     * sets it to "".
     */
    private String columnName = null;
    /**
     * The descriptor map the name is read from; getName sets it to null once the name is cached.
     */
    private IntMap source;
    /**
     * Name length in characters, as passed to readStrLatin1orNcharChars; stays 0 when the
     * descriptor has fewer than 5 entries.
     */
    private int nameLength;
    private int nameSegment;
    private int nameOffset;
    /**
     * tableId, columnNumber, domainId and flags stay 0 when the descriptor is too short to hold
     * them. A zero tableId or domainId turns off the matching name lookups and descriptor output.
     */
    private int tableId = 0;
    private int columnNumber = 0;
    private int domainId = 0;
    private int flags = 0;
    protected int typeCode;
    /**
     * -1 until setPosition runs; getAbsoluteOffset looks this index up in the ColumnValue.
     */
    protected int variableIndex = -1;
    protected int dataOffset = 0;
    private boolean nullable;
    protected int columnIndex;
    /**
     * Receives the rounding warning from getScaledBigDecimal.
     */
    protected NullFlagHolder warningSink = null;

    private boolean isParameter = false;

    /**
     * Set by assignIndex only when tableId is nonzero; the name getters read slot ints from it.
     */
    protected IntMap rowData;
    /**
     * Slot indices in rowData that assignIndex hands out, one per name.
     */
    private int catalogNameOffset;
    private int schemaNameOffset;
    private int tableNameOffset;
    private int typeNameOffset;
    private String catalogName = null;
    private String schemaName = null;
    private String tableName = null;
    protected String typeName = null;

    /**
     * relocateData does nothing unless this is true.
     */
    protected boolean relocatable = false;

    /**
     * The descriptor's entries follow the position offset: entry k is read at offset+1+k. Entry 0
     * is the type, 3 the name offset, 4 the name length, 5 the table id, 6 the column number, 7
     * the domain id and 8 the flags. descrSize counts the entries, and each field is read only if
     * the descriptor reaches it.
     */
    AbstractColumn(IntMap source, int nameSegment, int offset,
                   int descrSize, boolean nullable, int columnIndex) {
        this.source = source;
        this.nameSegment = nameSegment;

        // Math.abs makes a negative type code give the same typeCode as its positive form.
        this.typeCode = Math.abs(source.getInt(offset + 1));

        if (descrSize >= 6) {
            this.tableId = source.getInt(offset + 1 + 5);
        }
        if (descrSize >= 7) {
            this.columnNumber = source.getInt(offset + 1 + 6);
        }
        if (descrSize >= 8) {
            this.domainId = source.getInt(offset + 1 + 7);
        }

        if (descrSize >= 9) {
            this.flags = source.getInt(offset + 1 + 8);
            // Example: decimal flags 1230 give 0 then 3<<4 then 2<<8 then 1<<12, which is 0x1230.
            // The access and mode masks then see 0x30 and 0x200. Anything left after three digits
            // is shifted whole, so 12345 puts 12, not 1, above bit 12.
            if (!source.isAtLeast80()) {
                // Flags arrive as decimal digits; pack each digit into a nibble
                int digits = flags;
                int packed = 0;

                // Lowest decimal digit goes into bits 0-3.
                packed |= digits % 10;
                digits /= 10;

                packed |= (digits % 10) << 4;
                digits /= 10;

                packed |= (digits % 10) << 8;
                digits /= 10;

                // No % 10 here, so every remaining digit lands in bits 12 and up.
                packed |= digits << 12;

                flags = packed;
            }
        }

        // Read after the flags, so the name location is set whatever the flags held.
        if (descrSize >= 4) {
            this.nameOffset = source.getInt(offset + 1 + 3);
        }
        if (descrSize >= 5) {
            this.nameLength = source.getInt(offset + 1 + 4);
        }

        this.nullable = nullable;

        this.columnIndex = columnIndex;

        // These asserts only run when the JVM enables assertions.
        assert nameLength >= 0;
        assert columnIndex >= 0;
    }

    /**
     * Must be called before isNull, getAbsoluteOffset or relocateData, which all use these two
     * values.
     */
    void setPosition(int varIndex, int offset) {
        this.variableIndex = varIndex;
        this.dataOffset = offset;
    }

    int getLength() {
        return getDataLength();
    }

    int getSize() {
        return getDataLength();
    }

    /**
     * relocateData uses this as the old byte length, so a subclass with a variable wire size
     * overrides it.
     */
    int getWireLength(ColumnValue values) {
        return getDataLength();
    }

    /**
     * The first call positions source at the stored segment and offset, reads nameLength
     * characters, caches them and drops source. Later calls return the cache.
     */
    final String getName() {
        assert (columnName != null || source != null);
        if (columnName == null) {
            source.setIntPos(nameSegment, nameOffset);
            columnName = source.readStrLatin1orNcharChars(nameLength);
            // The assert above then depends on columnName, since source is gone.
            source = null;
        }
        assert columnName != null;
        return columnName;
    }

    /**
     * Gives an empty name and no source, so getName never touches the source map.
     */
    AbstractColumn() {
        columnName = "";
        nullable = true;
        columnIndex = 0;
    }

    void setWarningSink(NullFlagHolder warningSink) {
        this.warningSink = warningSink;
    }

    /**
     * Prints the columnName field directly, so it shows null if getName has never run. A failing
     * type lookup is shown as a marker text instead of thrown. The "Unnamed" line holds the packed
     * flags value.
     */
    public String toString() {
        String tname;
        try {
            tname = getTypeName();
        } catch (Exception e) {
            tname = "ERROR!";
        }
        return "Column " +
            columnName +
            "\nType name:     " + tname +
            (nullable ? " " : " NOT ") + "NULL" +
            "\nTable id:      " + tableId +
            "\nColumn number: " + columnNumber +
            "\nDomain id:     " + domainId +
            "\nUnnamed:       " + flags +
            "\nVariable index:" + variableIndex +
            "\nData offset:   " + dataOffset +
            "\nData length:   " + getDataLength();
    }

    abstract int getDisplaySize() throws SQLException;

    abstract int getSqlType() throws SQLException;

    protected abstract int getDataLength();

    /**
     * Used by getTypeName when there is no domain, and by wrapException for every error message.
     */
    abstract String computeTypeName() throws SQLException;

    /**
     * getObjectMapped falls back to this unless a subclass overrides it.
     */
    abstract Object getObject(StatementContext context, ColumnValue values) throws SQLException;

    abstract String getClassName() throws SQLException;

    final boolean isNullable() {
        return nullable;
    }

    boolean isCaseSensitive() {
        return false;
    }

    boolean isSigned() {
        return true;
    }

    /**
     * Flag bits 4-7 hold the write access: 2 and 3 (0x20, 0x30) are writable, anything else
     * counts as read-only.
     */
    final boolean isReadOnly() {
        // Example: packed flags 0x1230 mask to 0x30, so the column is writable and also definitely
        // writable; 0x1210 masks to 0x10 and is read-only.
        return (flags & 0xf0) != 32 &&
            (flags & 0xf0) != 48;
    }

    final boolean isWritable() {
        return !isReadOnly();
    }

    /**
     * Access 3 (0x30) marks a column that a write definitely succeeds on. A parameter is never
     * reported as definitely writable.
     */
    final boolean isDefinitelyWritable() {
        return !isParameter && (flags & 0xf0) == 48;
    }

    /**
     * Flag bits 8-11 hold the parameter mode: 0 (none given) or 1 is IN, 2 (0x200) OUT, 3 (0x300)
     * INOUT.
     */
    final boolean isIn() {
        return (flags & 0xf00) == 256 ||
            (flags & 0xf00) == 0;
    }

    final boolean isOut() {
        return (flags & 0xf00) == 512;
    }

    final boolean isInOut() {
        return (flags & 0xf00) == 768;
    }


    /**
     * Getter defaults pass false and setter defaults pass true to wrapException, which picks
     * "getting" or "setting" for the message.
     */
    InputStream getAsciiStream(StatementContext context, ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    /**
     * Parses the trimmed getString result, so " 12.50 " gives 12.50 with scale 2. A null string
     * gives null, while a blank or unparsable one ends in a conversion error.
     */
    protected BigDecimal getBigDecimal(ColumnValue values) throws SQLException {
        String r = getString(values);

        if (r != null) {
            String trimmed = r.trim();
            if (trimmed.length() == 0) {
                // throwConversionError always throws, so the blank string never reaches the
                // BigDecimal constructor.
                throwConversionError(r);
            }

            try {
                return new BigDecimal(trimmed);
            } catch (NumberFormatException ex) {
                throwConversionError(r);
            }
        }

        return null;
    }

    BigDecimal getBigDecimalDefault(ColumnValue values) throws SQLException {
        return getBigDecimal(values);
    }

    /**
     * Example with scale 2: 1.235 has scale 3, so a warning is added and HALF_EVEN rounding gives
     * 1.24. 1.5 has scale 1, gives no warning and becomes 1.50.
     */
    BigDecimal getScaledBigDecimal(ColumnValue values, int scale) throws SQLException {
        BigDecimal r = getBigDecimal(values);
        if (r != null) {
            if (r.scale() > scale) {
                warningSink.addWarning(SelnerioErrors.toWarning(SelnerioErrors.createException(-22040))
                );
            }

            r = r.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }
        return r;

    }

    InputStream getBinaryStream(StatementContext context, ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    boolean getBoolean(ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    /**
     * Narrows the getLong result and throws -22047 when the value does not fit: 300 casts to 44,
     * which differs, so it fails.
     */
    final byte getByte(ColumnValue values) throws SQLException {
        long value = getLong(values);
        byte r = (byte)value;
        if (value != (long)r) {
            throw wrapException(false, SelnerioErrors.createException(-22047));
        }
        return r;
    }

    byte[] getBytes(ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    Date getDate(ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    /**
     * A null string gives 0.0. "1e400" parses to infinity and throws -22047, and "NaN" throws
     * -22046. The SQLExceptions thrown inside the try are not caught by the NumberFormatException
     * handler.
     */
    double getDouble(ColumnValue values) throws SQLException {
        String s = getString(values);
        double r = 0.0;
        if (s != null) {
            try {
                r = Double.parseDouble(s);
                if (Double.isInfinite(r)) {
                    throw wrapException(false, SelnerioErrors.createException(-22047));
                } else if (Double.isNaN(r)) {
                    throw wrapException(false, SelnerioErrors.createException(-22046));
                }
            } catch (NumberFormatException ex) {
                throwConversionError(s);
            }
        }
        return r;
    }

    /**
     * Same checks as getDouble at float range, so "1e39", which is finite as a double, still
     * overflows here and throws -22047.
     */
    float getFloat(ColumnValue values) throws SQLException {
        String s = getString(values);
        float r = 0.0f;
        if (s != null) {
            try {
                r = Float.valueOf(s).floatValue();
                if (Float.isInfinite(r)) {
                    throw wrapException(false, SelnerioErrors.createException(-22047));
                } else if (Float.isNaN(r)) {
                    throw wrapException(false, SelnerioErrors.createException(-22046));
                }
            } catch (NumberFormatException ex) {
                throwConversionError(s);
            }
        }
        return r;
    }

    /**
     * 3000000000 casts to a different int, so it throws -22047 instead of wrapping.
     */
    int getInt(ColumnValue values) throws SQLException {
        long value = getLong(values);
        int r = (int)value;
        if (value != (long)r) {
            throw wrapException(false, SelnerioErrors.createException(-22047));
        }
        return r;
    }

    /**
     * getByte, getShort and getInt all rest on this, so a subclass that overrides it gets all
     * four.
     */
    long getLong(ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    final short getShort(ColumnValue values) throws SQLException {
        long value = getLong(values);
        short r = (short)value;
        if (value != (long)r) {
            throw wrapException(false, SelnerioErrors.createException(-22047));
        }
        return r;
    }

    /**
     * getBigDecimal, getDouble and getFloat parse this, so a subclass that only overrides it still
     * gets those conversions.
     */
    String getString(ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    int getCharacters(ColumnValue values, char[] buf) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    int getPadding() {
        return 0;
    }

    Time getTime(ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    Timestamp getTimestamp(ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    InputStream getUnicodeStream(StatementContext context, ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    void setAsciiStream(StatementContext context, ColumnValue values, InputStream x, int length) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setAsciiStreamLong(StatementContext context, ColumnValue values, InputStream x, long length) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setAsciiStreamSimple(ColumnValue values, InputStream x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setBigDecimal(ColumnValue values, BigDecimal x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setBinaryStream(StatementContext context, ColumnValue values, InputStream x, int length) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setBinaryStreamLong(StatementContext context, ColumnValue values, InputStream x, long length) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setBinaryStreamSimple(ColumnValue values, InputStream x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setBoolean(ColumnValue values, boolean x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    /**
     * setByte, setShort and setInt widen to long, so setLong is the one override integer types
     * need.
     */
    final void setByte(ColumnValue values, byte x) throws SQLException {
        setLong(values, x);
    }

    void setBytes(StatementContext context, ColumnValue values, byte[] x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setCharacterStream(StatementContext context, ColumnValue values, Reader r, int length) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setCharacterStreamLong(StatementContext context, ColumnValue values, Reader r, long length) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setCharacterStreamSimple(ColumnValue values, Reader r) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setDate(ColumnValue values, Date x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setDouble(ColumnValue values, double x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setFloat(ColumnValue values, float x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    final void setInt(ColumnValue values, int x) throws SQLException {
        setLong(values, x);
    }

    void setLong(ColumnValue values, long x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    /**
     * Only nullable columns accept null; the rest throw -22029 before the ColumnValue is touched.
     */
    final void setNull(ColumnValue values) throws SQLException {
        if (nullable) {
            values.setNullValue(this);
        } else {
            throw wrapException(true, SelnerioErrors.createException(-22029));
        }
    }

    final void setNullWithType(ColumnValue values, int type) throws SQLException {
        setNull(values);
    }

    /**
     * A null goes to setNull, and each listed Java type goes to its own setter, so Integer, Short
     * and Byte end in setLong. Timestamp and Time do not extend java.sql.Date, so each reaches its
     * own branch. Any other class throws -22006.
     */
    void setObject(StatementContext context, ColumnValue values, Object x) throws SQLException {
        if (x == null) {
            setNull(values);
        } else if (x instanceof String) {
            setString(context, values, (String)x);
        } else if (x instanceof Long) {
            setLong(values, ((Long)x).longValue());
        } else if (x instanceof BigDecimal) {
            setBigDecimal(values, (BigDecimal)x);
        } else if (x instanceof Integer) {
            setInt(values, ((Integer)x).intValue());
        } else if (x instanceof Short) {
            setShort(values, ((Short)x).shortValue());
        } else if (x instanceof Byte) {
            setByte(values, ((Byte)x).byteValue());
        } else if (x instanceof Double) {
            setDouble(values, ((Double)x).doubleValue());
        } else if (x instanceof Float) {
            setFloat(values, ((Float)x).floatValue());
        } else if (x instanceof Boolean) {
            setBoolean(values, ((Boolean)x).booleanValue());
        } else if (x instanceof java.sql.Date) {
            setDate(values, (java.sql.Date)x);
        } else if (x instanceof java.sql.Time) {
            setTime(values, (java.sql.Time)x);
        } else if (x instanceof java.sql.Timestamp) {
            setTimestamp(context, values, (java.sql.Timestamp)x);
        } else if (x instanceof java.sql.Clob) {
            setClob(context, values, (java.sql.Clob)x);
        } else if (x instanceof java.sql.Blob) {
            setBlob(context, values, (java.sql.Blob)x);
        } else if (x instanceof byte[]) {
            setBytes(context, values, (byte[])x);
        } else {
            throw wrapException(true, SelnerioErrors.createException(-22006));
        }
    }

    final void setShort(ColumnValue values, short x) throws SQLException {
        setLong(values, x);
    }

    void setString(StatementContext context, ColumnValue values, String x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    /**
     * Passes a null context, so subclasses reached this way must cope with a missing
     * StatementContext.
     */
    void setStringSimple(ColumnValue values, String x) throws SQLException {
        setString(null, values, x);
    }

    void setTime(ColumnValue values, Time x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setTimestamp(StatementContext context, ColumnValue values, Timestamp x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setUnicodeStream(StatementContext context, ColumnValue values, InputStream x, int length) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setUnicodeStreamLong(StatementContext context, ColumnValue values, InputStream x, long length) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    final Array getArray() throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    BlobBase getBlob(StatementContext context, ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    Reader getCharacterStream(StatementContext context, ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    ClobBase getClob(StatementContext context, ColumnValue values) throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    /**
     * Adds the calendar's zone and DST offsets to the Date returned by getDate and changes that
     * object. Example: a calendar at UTC+1 outside DST adds 3600000 ms.
     */
    final Date getDateWithCalendar(ColumnValue values, Calendar cal) throws SQLException {
        Date d = getDate(values);
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        d.setTime(d.getTime() + zoneOffset + dstOffset);
        return d;
    }

    Object getObjectMapped(StatementContext context, ColumnValue values, Map m) throws SQLException {
        return getObject(context, values);
    }

    final Ref getRef() throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    /**
     * Same shift as getDateWithCalendar, applied to the Time from getTime.
     */
    final Time getTimeWithCalendar(ColumnValue values, Calendar cal) throws SQLException {
        Time t = getTime(values);
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        t.setTime(t.getTime() + zoneOffset + dstOffset);
        return t;
    }

    /**
     * Same shift, applied to the Timestamp from getTimestamp; setTime there replaces the whole
     * millisecond value.
     */
    final Timestamp getTimestampWithCalendar(ColumnValue values, Calendar cal) throws SQLException {
        Timestamp ts = getTimestamp(values);
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        ts.setTime(ts.getTime() + zoneOffset + dstOffset);
        return ts;
    }

    final void setArray() throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setBlob(StatementContext context, ColumnValue values, Blob x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    void setClob(StatementContext context, ColumnValue values, Clob x) throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    /**
     * Subtracts the offsets that the getter adds, shifting x itself before it goes to setDate.
     */
    final void setDateWithCalendar(StatementContext context, ColumnValue values, Date x, Calendar cal) throws SQLException {
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        x.setTime(x.getTime() - zoneOffset - dstOffset);
        setDate(values, x);
    }

    final void setRef() throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    /**
     * Same reverse shift as setDateWithCalendar, passed on to setTime.
     */
    final void setTimeWithCalendar(StatementContext context, ColumnValue values, Time x, Calendar cal) throws SQLException {
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        x.setTime(x.getTime() - zoneOffset - dstOffset);
        setTime(values, x);
    }

    /**
     * Same reverse shift, then passed to setTimestamp with the context.
     */
    final void setTimestampWithCalendar(StatementContext context, ColumnValue values, Timestamp x, Calendar cal) throws SQLException {
        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
        int dstOffset = cal.get(Calendar.DST_OFFSET);
        x.setTime(x.getTime() - zoneOffset - dstOffset);
        setTimestamp(context, values, x);
    }

    final void setURL() throws SQLException {
        throw wrapException(true, SelnerioErrors.createException(-22006));
    }

    /**
     * Left-pads with zeros to ten characters: "123" gives "0000000123". Strings of ten or more
     * characters come back unchanged.
     */
    static String padToTen(String v) {
        if (v.length() < 10) {
            return SelnerioErrors.repeat('0', 10 - v.length()) + v;
        }
        return v;
    }

    /**
     * Left-pads with zeros until the last '.' sits at index 19. Example: "999-01-01 00:00:00.0"
     * has its dot at 18, so one zero is added.
     */
    static String padTimestamp(String timestamp) {
        int dot;
        if ((dot = timestamp.lastIndexOf('.')) < 19) {
            return SelnerioErrors.repeat('0', 19 - dot) + timestamp;
        } else {
            return timestamp;
        }
    }

    /**
     * Always throws error -22093. The message carries the type name, the value cut to 20
     * characters and a target class name.
     */
    private void throwConversionError(String value) throws SQLException {
        throw wrapException(true,
            SelnerioErrors.createException(-22093,
                getTypeName(),
                SelnerioErrors.truncate(value, 20),
                "java.math.BigDecimal")
        );
    }

    /**
     * Checks the null state at this column's absolute offset in values.
     */
    final boolean isNull(ColumnValue values) throws SQLException {
        return values.isNull(this, getAbsoluteOffset(values));
    }

    /**
     * Writes nothing when tableId is 0. If fewer than 116 units are free, the buffer length is
     * first set to twice its total size. Then it appends a marker, the table id and column number,
     * and a second marker with the domain id when there is one.
     */
    void writeDescriptor(IntMap buffer) {
        if (tableId != 0) {
            if (buffer.getFreeSpace() < 116) {
                buffer.setLength(buffer.getTotalSize() << 1);
            }

            buffer.appendInt(147464);
            buffer.appendInt(tableId);
            buffer.appendInt(columnNumber);
            if (domainId != 0) {
                buffer.appendInt(69642);
                buffer.appendInt(domainId);
            }

            // Called with the index of the row just written, after all appends.
            buffer.initRows(buffer.currentRowIndex() - 1);
        }
    }

    /**
     * Reserves name slots in rowData starting at slot and returns the next free index. Example:
     * slot = 10 gives catalog 10, schema 11, table 12, then type 14 and a result of 15 with a
     * domain, or a result of 14 without one.
     */
    int assignIndex(IntMap rowData, int slot) {
        int nameMapIndex = slot;
        // With a zero tableId, no slots are reserved, rowData stays unset and slot comes back
        // unchanged.
        if (tableId != 0) {
            slot++;
            catalogNameOffset = nameMapIndex;
            nameMapIndex = slot++;
            schemaNameOffset = nameMapIndex;
            nameMapIndex = slot++;
            tableNameOffset = nameMapIndex;
            nameMapIndex = slot++;
            if (domainId != 0) {
                typeNameOffset = slot;
                slot++;
            }
            this.rowData = rowData;
        }
        return slot;
    }

    /**
     * Returns "" when there is no table id, and otherwise caches after the first read. The int
     * after the slot is the end position, and -1 there means empty. The start is the first
     * non-negative int found scanning down from the slot, stopping below index 4, and is clamped
     * to 0. Example: ints 5 at the slot and 12 after it read 7 bytes starting at offset 5.
     */
    final String getCatalogName() throws SQLException {
        if (tableId == 0) {
            return "";
        } else if (catalogName == null) {
            int nameIndex = catalogNameOffset;
            int nameLength;
            if ((nameLength = rowData.getInt(nameIndex + 1)) == -1) {
                catalogName = "";
            } else {
                int nameOffset = -1;
                for (; nameIndex >= 4 && nameOffset < 0; nameIndex--) {
                    nameOffset = rowData.getInt(nameIndex);
                }
                nameOffset = Math.max(0, nameOffset);

                // rowData int 2 gives the segment; the bytes are read from the one after it.
                int columnDataSegment = rowData.getInt(2);
                rowData.setIntPos(columnDataSegment + 1, nameOffset);
                catalogName = rowData.readStrLatin1orNcharBytes(nameLength - nameOffset);
            }
        }

        return catalogName;
    }

    /**
     * Same lookup as getCatalogName, using the schema slot.
     */
    final String getSchemaName() throws SQLException {
        if (tableId == 0) {
            return "";
        } else if (schemaName == null) {
            int nameIndex = schemaNameOffset;
            int nameLength;
            if ((nameLength = rowData.getInt(nameIndex + 1)) == -1) {
                schemaName = "";
            } else {
                int nameOffset = -1;
                for (; nameIndex >= 4 && nameOffset < 0; nameIndex--) {
                    nameOffset = rowData.getInt(nameIndex);
                }
                nameOffset = Math.max(0, nameOffset);

                int columnDataSegment = rowData.getInt(2);
                rowData.setIntPos(columnDataSegment + 1, nameOffset);
                schemaName = rowData.readStrLatin1orNcharBytes(nameLength - nameOffset);
            }
        }

        return schemaName;
    }

    /**
     * Same lookup as getCatalogName, using the table slot.
     */
    final String getTableName() throws SQLException {
        if (tableId == 0) {
            return "";
        } else if (tableName == null) {
            int nameIndex = tableNameOffset;
            int nameLength;
            if ((nameLength = rowData.getInt(nameIndex + 1)) == -1) {
                tableName = "";
            } else {
                int nameOffset = -1;
                for (; nameIndex >= 4 && nameOffset < 0; nameIndex--) {
                    nameOffset = rowData.getInt(nameIndex);
                }
                nameOffset = Math.max(0, nameOffset);

                int columnDataSegment = rowData.getInt(2);
                rowData.setIntPos(columnDataSegment + 1, nameOffset);
                tableName = rowData.readStrLatin1orNcharBytes(nameLength - nameOffset);
            }
        }

        return tableName;
    }

    /**
     * With a domain, the name comes from the type slot in rowData, read as in getCatalogName.
     * Without one it comes from computeTypeName. The result is cached in the protected typeName,
     * so a subclass can set it in advance.
     */
    final String getTypeName() throws SQLException {
        if (typeName == null) {
            if (domainId != 0) {
                int nameIndex = typeNameOffset;
                int nameLength;
                if ((nameLength = rowData.getInt(nameIndex + 1)) == -1) {
                    typeName = "";
                } else {
                    int nameOffset = -1;
                    for (; nameIndex >= 4 && nameOffset < 0; nameIndex--) {
                        nameOffset = rowData.getInt(nameIndex);
                    }
                    nameOffset = Math.max(0, nameOffset);

                    int columnDataSegment = rowData.getInt(2);
                    rowData.setIntPos(columnDataSegment + 1, nameOffset);
                    typeName = rowData.readStrLatin1orNcharBytes(nameLength - nameOffset);
                }
            } else {
                typeName = computeTypeName();
            }
        }

        return typeName;
    }


    final URL getURL() throws SQLException {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    /**
     * Creates an exception to throw that carries the SQL state, error code
     * and message of the given one, with the column or parameter index and
     * type added to the message.
     */
    protected final SQLException wrapException(boolean set, SQLException cause) throws SQLException {
        // Example message: "When setting parameter 3 of type X: " followed by the cause's message.
        // The exception is returned, not thrown, so callers write throw wrapException(...).
        String fmt = "When " + (set ? "setting" : "getting") + " " + (isParameter ? "parameter" : "column") +
            " " + columnIndex + " of type " + computeTypeName() + ": " + cause.getMessage();
        // The driver's own exception class also carries an error position and length, which are
        // copied as well.
        if (cause instanceof com.selnerio.jdbc.SQLException) {
            com.selnerio.jdbc.SQLException sqlex = (com.selnerio.jdbc.SQLException)cause;
            return new com.selnerio.jdbc.SQLException(fmt, cause.getSQLState(), cause.getErrorCode(), sqlex.getErrorPosition(), sqlex.getErrorLength());
        } else {
            return new SQLException(fmt, cause.getSQLState(), cause.getErrorCode());
        }
    }

    protected final SQLException wrapSetException(SQLException cause) throws SQLException {
        return wrapException(true, cause);
    }

    /**
     * Marks this as a parameter, which changes the error messages and
     * isDefinitelyWritable.
     */
    final void markAsParameter() {
        // Cannot be undone; copies made by duplicate afterwards keep the flag.
        isParameter = true;
    }

    final boolean isColumn() {
        return !isParameter;
    }

    /**
     * Example: dataOffset 8 and an indexed int of 100 give absolute offset 108.
     */
    final int getAbsoluteOffset(ColumnValue values) {
        return dataOffset + values.getIndexedInt(variableIndex);
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares rowData, source and warningSink with
     * this one.
     */
    public final AbstractColumn duplicate() {
        try {
            return (AbstractColumn)clone();
        } catch (CloneNotSupportedException e) {
            throw new Error("Exception " + e.getClass().getName() + " was unexpectedlyt caught");
        }
    }

    /**
     * Runs only for version 8.0+ values on a relocatable column whose length changes. moveRows
     * gets the new end, the old end, and the count from the old end up to the int at
     * indexBoundary. Each row index entry after variableIndex then moves by the difference.
     * Example: at offset 100, going from 10 to 14 bytes with 200 stored at the boundary passes
     * 114, 110 and 90, and adds 4 to the later entries.
     */
    final void relocateData(ColumnValue values, int newByteLength) {
        if (values.isAtLeast80() && relocatable) {
            int oldByteLength = getWireLength(values);
            if (newByteLength != oldByteLength) {
                int absoluteOffset = getAbsoluteOffset(values);
                // Row int 1 divided by 4 gives the index of the boundary entry.
                int indexBoundary = values.getRowInt(1) / 4;
                values.moveRows(absoluteOffset + newByteLength,
                    absoluteOffset + oldByteLength,
                    values.getRowInt(indexBoundary) -
                        (absoluteOffset + oldByteLength)
                );
                // Updates entries variableIndex+2 through indexBoundary, which includes the
                // boundary value itself.
                for (int i = variableIndex + 1; i < indexBoundary; i++) {
                    values.setRowInt(i + 1, values.getRowInt(i + 1) + (newByteLength - oldByteLength));
                }
            }
        }
    }

} // abstract class AbstractColumn
