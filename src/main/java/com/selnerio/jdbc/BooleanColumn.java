/*
 * Maps a one-byte BOOLEAN column onto the typed getters and setters that AbstractColumn defines,
 * reading and writing the stored flag through ColumnValue.isBoolTrue and setBool. Numeric getters
 * turn true into 1 and false into 0, and numeric setters store true for any nonzero value. String
 * input is trimmed and matched case-insensitively against 1, 0, TRUE and FALSE, and anything else
 * raises a conversion error. getString, getBigDecimalDefault and getObject return null when
 * ColumnValue.isNull reports it, and a null BigDecimal or String argument stores SQL NULL through
 * setNullValue.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

final class BooleanColumn extends AbstractColumn
{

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
        // Five is the width of FALSE, the longer of the two strings getString returns.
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

    final byte[] getBytes(ColumnValue values)
        throws SQLException
    {
        // Raw bytes are not offered for this type, so every call throws the wrapped conversion
        // error.
        throw wrapException(false, SelnerioErrors.createException(-22006));
    }

    final String getString(ColumnValue values)
        throws SQLException
    {
        if(values.isNull(this, getAbsoluteOffset(values)))
            return null;
        if(values.isBoolTrue(this))
            return "TRUE";
        else
            return "FALSE";
    }

    final boolean getBoolean(ColumnValue values)
        throws SQLException
    {
        return values.isBoolTrue(this);
    }

    final void setBoolean(ColumnValue values, boolean value)
        throws SQLException
    {
        values.setBool(this, value);
    }

    final int getInt(ColumnValue values)
        throws SQLException
    {
        if(values.isBoolTrue(this))
            return 1;
        else
            return 0;
    }

    final long getLong(ColumnValue values)
        throws SQLException
    {
        return values.isBoolTrue(this) ? 1L : 0L;
    }

    final void setLong(ColumnValue values, long value)
        throws SQLException
    {
        values.setBool(this, value != 0L);
    }

    final float getFloat(ColumnValue values)
        throws SQLException
    {
        return (float)(values.isBoolTrue(this) ? 1.0D : 0.0D);
    }

    final void setFloat(ColumnValue values, float f)
        throws SQLException
    {
        // Negative zero also stores false, since -0.0 != 0.0 is false, while NaN stores true
        // because NaN compares unequal to everything.
        values.setBool(this, f != 0.0D);
    }

    final double getDouble(ColumnValue values)
        throws SQLException
    {
        if(values.isBoolTrue(this))
            return 1.0D;
        else
            return 0.0D;
    }

    final void setDouble(ColumnValue values, double d)
        throws SQLException
    {
        // Same rule as setFloat: 0.0 and -0.0 give false, and every other value, NaN included,
        // gives true.
        values.setBool(this, d != 0.0D);
    }

    final BigDecimal getBigDecimalDefault(ColumnValue values)
        throws SQLException
    {
        if(values.isNull(this, getAbsoluteOffset(values)))
            return null;
        if(values.isBoolTrue(this))
            return new BigDecimal(1.0D);
        else
            return new BigDecimal(0.0D);
    }

    final BigDecimal getScaledBigDecimal(ColumnValue values, int scale)
        throws SQLException
    {
        // The scale argument is ignored; the result is 0, 1 or null exactly as from
        // getBigDecimalDefault.
        return getBigDecimalDefault(values);
    }

    final void setBigDecimal(ColumnValue values, BigDecimal value)
        throws SQLException
    {
        if(value == null)
            values.setNullValue(this);
        else
            values.setBool(this, value.compareTo(new BigDecimal(0.0D)) != 0);
    }

    final boolean isSigned()
    {
        return false;
    }

    final void setString(StatementContext context, ColumnValue values, String x)
        throws SQLException
    {
        if(x == null)
        {
            values.setNullValue(this);
            return;
        }
        // The scratch buffer comes from the connection's allocator and is handed back in the
        // finally block even when the conversion throws.
        char chars[] = values.connection.allocator.allocateChars(x.length());
        try
        {
            x.getChars(0, x.length(), chars, 0);
            int start = 0;
            int end = x.length() - 1;
            // Skip leading and trailing whitespace
            for(; start < x.length() && Character.isWhitespace(chars[start]); start++) { }
            // For an all-whitespace string, end stops at start - 1, giving a length of zero that
            // matches no keyword and falls through to the error.
            for(; end >= start && Character.isWhitespace(chars[end]); end--) { }
            // The trimmed length picks the keyword to compare: for "  True " start is 2 and end is
            // 5, giving length 4, and the four letters match TRUE.
            if(end - start + 1 == 1 && Character.toUpperCase(chars[start]) == '1')
                values.setBool(this, true);
            else
            if(end - start + 1 == 1 && Character.toUpperCase(chars[start]) == '0')
                values.setBool(this, false);
            else
            if(end - start + 1 == 4 && Character.toUpperCase(chars[start]) == 'T' && Character.toUpperCase(chars[start + 1]) == 'R' && Character.toUpperCase(chars[start + 2]) == 'U' && Character.toUpperCase(chars[start + 3]) == 'E')
                values.setBool(this, true);
            else
            if(end - start + 1 == 5 && Character.toUpperCase(chars[start]) == 'F' && Character.toUpperCase(chars[start + 1]) == 'A' && Character.toUpperCase(chars[start + 2]) == 'L' && Character.toUpperCase(chars[start + 3]) == 'S' && Character.toUpperCase(chars[start + 4]) == 'E')
            {
                values.setBool(this, false);
            } else
            {
                // The error message quotes the untrimmed input x, not the trimmed slice.
                throw wrapSetException(SelnerioErrors.createException(-22094, "java.lang.String", "\"" + x + "\"", "BOOLEAN"));
            }
        }
        finally
        {
            values.connection.allocator.releaseChars(chars);
        }
    }

    final Object getObject(StatementContext context, ColumnValue values)
        throws SQLException
    {
        if(values.isNull(this, getAbsoluteOffset(values)))
            return null;
        if(getBoolean(values))
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }
}
