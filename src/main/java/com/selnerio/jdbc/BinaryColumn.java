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

    /**
     * One extra byte over the data. For example, BINARY(16) takes 17 bytes.
     */
    protected int getDataLength()
    {
        return length + 1;
    }

    int getDisplaySize()
    {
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

    Object getObject(StatementContext cx, ColumnValue bal)
        throws SQLException
    {
        return bal.getBytes(this, length);
    }

    String getClassName()
        throws SQLException
    {
        return "[B";
    }

    byte[] getBytes(ColumnValue bal)
        throws SQLException
    {
        return bal.getBytes(this, length);
    }

    String getString(ColumnValue bal)
        throws SQLException
    {
        // Reads the bytes as hex text, the same form setString takes.
        return bal.getHex(this, length);
    }

    InputStream getBinaryStream(StatementContext cx, ColumnValue bal)
        throws SQLException
    {
        // The binary stream exposes the raw bytes, one byte per unit.
        return bal.openStream(cx, this, length, 1);
    }

    float getFloat(ColumnValue bal)
        throws SQLException
    {
        // Every numeric conversion of binary data raises -22006.
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    double getDouble(ColumnValue bal)
        throws SQLException
    {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    BigDecimal getBigDecimalDefault(ColumnValue bal)
        throws SQLException
    {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    BigDecimal getScaledBigDecimal(ColumnValue bal, int i)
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

    void setBytes(StatementContext cx, ColumnValue bal, byte bytes[])
        throws SQLException
    {
        bal.writeBytes(this, length, bytes);
    }

    /**
     * Takes the value as hex text, the form getString returns.
     */
    void setString(StatementContext cx, ColumnValue bal, String s)
        throws SQLException
    {
        bal.writeHexString(this, length, s);
        if(s != null)
            SelnerioErrors.validate(s);
    }

    void setBinaryStream(StatementContext cx, ColumnValue bal, InputStream inputstream, int i)
        throws SQLException
    {
        // Stream writes are capped at length bytes.
        bal.writeStream(this, length, inputstream, i);
    }

    void setBinaryStreamSimple(ColumnValue bal, InputStream inputstream)
        throws SQLException
    {
        bal.writeStreamAll(this, length, inputstream);
    }

    private int length;

}
