package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

final class BooleanColumn extends AbstractColumn
{

    /**
     * Boolean column held in one byte of the row.
     */
    BooleanColumn(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex)
        throws SQLException
    {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex);
    }

    protected final int getDataLength()
    {
        return 1;
    }

    final int getDisplaySize()
    {
        return 5;
    }

    final int getSqlType()
    {
        return java.sql.Types.BOOLEAN;
    }

    final String computeTypeName()
    {
        return "BOOLEAN";
    }

    final String getClassName()
        throws SQLException
    {
        return "java.lang.Boolean";
    }

    final byte[] getBytes(ColumnValue bal)
        throws SQLException
    {
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    final String getString(ColumnValue bal)
        throws SQLException
    {
        // NULL gives null; otherwise the text is upper-case TRUE or FALSE.
        if(bal.isNull(this, getAbsoluteOffset(bal)))
            return null;
        if(bal.isBoolTrue(this))
            return "TRUE";
        else
            return "FALSE";
    }

    final boolean getBoolean(ColumnValue bal)
        throws SQLException
    {
        return bal.isBoolTrue(this);
    }

    final void setBoolean(ColumnValue bal, boolean flag)
        throws SQLException
    {
        bal.setBool(this, flag);
    }

    /**
     * The numeric getters map true to 1 and false to 0.
     */
    final int getInt(ColumnValue bal)
        throws SQLException
    {
        if(bal.isBoolTrue(this))
            return 1;
        else
            return 0;
    }

    final long getLong(ColumnValue bal)
        throws SQLException
    {
        return bal.isBoolTrue(this) ? 1L : 0L;
    }

    /**
     * Any nonzero value stores true. For example, setLong(-5) stores true.
     */
    final void setLong(ColumnValue bal, long l)
        throws SQLException
    {
        bal.setBool(this, l != 0L);
    }

    final float getFloat(ColumnValue bal)
        throws SQLException
    {
        return (float)(bal.isBoolTrue(this) ? 1.0D : 0.0D);
    }

    final void setFloat(ColumnValue bal, float f)
        throws SQLException
    {
        // -0.0 compares equal to 0.0, so it stores false.
        bal.setBool(this, (double)f != 0.0D);
    }

    final double getDouble(ColumnValue bal)
        throws SQLException
    {
        if(bal.isBoolTrue(this))
            return 1.0D;
        else
            return 0.0D;
    }

    final void setDouble(ColumnValue bal, double d)
        throws SQLException
    {
        bal.setBool(this, d != 0.0D);
    }

    final BigDecimal getBigDecimalDefault(ColumnValue bal)
        throws SQLException
    {
        if(bal.isNull(this, getAbsoluteOffset(bal)))
            return null;
        // Both values are whole numbers with scale 0.
        if(bal.isBoolTrue(this))
            return new BigDecimal(1.0D);
        else
            return new BigDecimal(0.0D);
    }

    final BigDecimal getScaledBigDecimal(ColumnValue bal, int i)
        throws SQLException
    {
        return getBigDecimalDefault(bal);
    }

    final void setBigDecimal(ColumnValue bal, BigDecimal bigdecimal)
        throws SQLException
    {
        // compareTo ignores scale, so 0.00 stores false.
        if(bigdecimal == null)
            bal.setNullValue(this);
        else
            bal.setBool(this, bigdecimal.compareTo(new BigDecimal(0.0D)) != 0);
    }

    final boolean isSigned()
    {
        return false;
    }

    final void setString(StatementContext cx, ColumnValue bal, String s)
        throws SQLException
    {
        if(s == null)
        {
            bal.setNullValue(this);
            return;
        }
        // The scratch buffer is released in finally, even when the value is rejected.
        char chars[] = bal.connection.transport.allocateChars(s.length());
        try
        {
            s.getChars(0, s.length(), chars, 0);
            int i = 0;
            int j = s.length() - 1;
            // Skip leading and trailing whitespace
            for(; i < s.length() && Character.isWhitespace(chars[i]); i++) { }
            for(; j >= i && Character.isWhitespace(chars[j]); j--) { }
            // After trimming, only "1", "0", "true" and "false" are accepted, in any case. For
            // example, " True " stores true. "yes" and an all-blank string raise -22094.
            if(j - i + 1 == 1 && Character.toUpperCase(chars[i]) == '1')
                bal.setBool(this, true);
            else
            if(j - i + 1 == 1 && Character.toUpperCase(chars[i]) == '0')
                bal.setBool(this, false);
            else
            if(j - i + 1 == 4 && Character.toUpperCase(chars[i]) == 'T' && Character.toUpperCase(chars[i + 1]) == 'R' && Character.toUpperCase(chars[i + 2]) == 'U' && Character.toUpperCase(chars[i + 3]) == 'E')
                bal.setBool(this, true);
            else
            if(j - i + 1 == 5 && Character.toUpperCase(chars[i]) == 'F' && Character.toUpperCase(chars[i + 1]) == 'A' && Character.toUpperCase(chars[i + 2]) == 'L' && Character.toUpperCase(chars[i + 3]) == 'S' && Character.toUpperCase(chars[i + 4]) == 'E')
            {
                bal.setBool(this, false);
            } else
            {
                throw wrapSetException(SelnerioErrors.createException(-22094, "java.lang.String", "\"" + s + "\"", "BOOLEAN"));
            }
        }
        finally
        {
            bal.connection.transport.releaseChars(chars);
        }
    }

    /**
     * NULL is checked first; otherwise the shared Boolean constants are returned.
     */
    final Object getObject(StatementContext cx, ColumnValue bal)
        throws SQLException
    {
        if(bal.isNull(this, getAbsoluteOffset(bal)))
            return null;
        if(getBoolean(bal))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }
}
