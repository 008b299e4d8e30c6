/*
 * Maps a fixed-length binary column onto a row buffer: the constructor reads the byte length once,
 * and every getter and setter passes that same length to ColumnValue, which does the actual
 * reading, hex formatting, streaming and writing. Conversions to floating-point or decimal values
 * are refused with error -22006.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

class BinaryColumn extends AbstractColumn
{

    /**
     * Fixed-length binary column. The length in bytes is read two slots past offset, as in ColumnType.
     */
    BinaryColumn(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex)
        throws SQLException
    {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex);
        assert descrSize >= 2 && descrSize >= 3 && descrSize > 0;
        length = source.getInt(offset + 1 + 1);
    }

    protected int getDataLength()
    {
        // The data area is one unit larger than the byte length, so a BINARY(10) column occupies
        // 11.
        return length + 1;
    }

    int getDisplaySize()
    {
        // Two display characters per byte, so 10 bytes give a display size of 20.
        return length << 1;
    }

    int getSqlType()
    {
        return java.sql.Types.BINARY;
    }

    String computeTypeName()
    {
        return "BINARY(" + length + ")";
    }

    Object getObject(StatementContext context, ColumnValue values)
        throws SQLException
    {
        return values.getBytes(this, length);
    }

    String getClassName()
        throws SQLException
    {
        return "[B";
    }

    byte[] getBytes(ColumnValue values)
        throws SQLException
    {
        return values.getBytes(this, length);
    }

    String getString(ColumnValue values)
        throws SQLException
    {
        return values.getHex(this, length);
    }

    InputStream getBinaryStream(StatementContext context, ColumnValue values)
        throws SQLException
    {
        // The binary stream exposes the raw bytes, one byte per unit.
        return values.openStream(context, this, length, 1);
    }

    /**
     * Binary data has no numeric reading; this and the other numeric getters below raise -22006
     * through wrapException with false as its first argument.
     */
    float getFloat(ColumnValue values)
        throws SQLException
    {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    double getDouble(ColumnValue values)
        throws SQLException
    {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    BigDecimal getBigDecimalDefault(ColumnValue values)
        throws SQLException
    {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    BigDecimal getScaledBigDecimal(ColumnValue values, int scale)
        throws SQLException
    {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    boolean isCaseSensitive()
    {
        return false;
    }

    boolean isSigned()
    {
        return false;
    }

    void setBytes(StatementContext context, ColumnValue values, byte bytes[])
        throws SQLException
    {
        values.writeBytes(this, length, bytes);
    }

    void setString(StatementContext context, ColumnValue values, String x)
        throws SQLException
    {
        // The value is written before validate runs, and validate is skipped for null, so a null
        // string reaches writeHexString unchecked.
        values.writeHexString(this, length, x);
        if(x != null)
            SelnerioErrors.validate(x);
    }

    void setBinaryStream(StatementContext context, ColumnValue values, InputStream stream, int streamLength)
        throws SQLException
    {
        // Stream setters pass the fixed length as the size to write; streamLength is passed on
        // unchanged.
        values.writeStream(this, length, stream, streamLength);
    }

    void setBinaryStreamSimple(ColumnValue values, InputStream stream)
        throws SQLException
    {
        values.writeStreamAll(this, length, stream);
    }

    /**
     * Byte length fixed at construction; the varying subclass reads the same slot again into its
     * own maximum.
     */
    private int length;

}
