/*
 * Converts a floating-point column between its stored bits and Java values. The byte size read
 * from the descriptor picks the path: below 8 bytes the column is a 32-bit REAL, otherwise a
 * 64-bit DOUBLE. Every setter ends in setFloat or setDouble, which reject NaN and infinities and
 * store a sign-adjusted bit pattern. Every getter ends in getFloat or getDouble, which reverse
 * that pattern. Conversions to long, boolean, BigDecimal and String all read through getDouble or
 * getFloat.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;

class FloatType extends ColumnTypeBase
{

    private int byteSize;

    FloatType(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex)
    {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex);
        // Holds only when descrSize is at least 3.
        assert !(descrSize < 2 || descrSize < 3 || descrSize <= 0);
        // This size decides every REAL or DOUBLE branch below; any value under 8 takes the 32-bit
        // path.
        byteSize = source.getInt(offset + 1 + 1);
        source.getInt(offset + 1 + 2);
        if(descrSize >= 8)
        {
            source.getInt(offset + 1 + 7);
        }
    }

    public final int getDataLength()
    {
        return byteSize;
    }

    final long getLong(ColumnValue row)
        throws java.sql.SQLException
    {
        double dbl = getDouble(row);
        // Values beyond the long range are rejected before the cast, because the cast would
        // silently clamp them to Long.MAX_VALUE or Long.MIN_VALUE.
        if(dbl > Long.MAX_VALUE || dbl < Long.MIN_VALUE)
        	throw wrapSetException(SelnerioErrors.createException(-22047));
        if(Double.isNaN(dbl) || Double.isInfinite(dbl))
        	dbl = 0.0D;
        long result = (long)dbl;
        // A lost fractional part only adds a warning, e.g. 2.5 returns 2 and sends a warning to
        // the sink.
        if(result != dbl)
            warningSink.addWarning(SelnerioErrors.toWarning(wrapSetException(SelnerioErrors.createException(-22040))));
        return result;
    }

    final void setLong(ColumnValue row, long x)
        throws java.sql.SQLException
    {
        // A column under 8 bytes stores a float, so large longs lose precision, e.g. 16777217 is
        // stored as 16777216.
        if(byteSize < 8)
        {
            setFloat(row, (float)x);
            return;
        } else
        {
            setDouble(row, (double)x);
            return;
        }
    }

    final void setFloat(ColumnValue row, float x)
        throws java.sql.SQLException
    {
    	if(Float.isInfinite(x) || Float.isNaN(x))
    		throw wrapSetException(SelnerioErrors.createException(-22047));
        if(byteSize < 8)
        {
            // Negative values get their magnitude bits flipped so the stored bits sort in numeric order.
            int bits = Float.floatToIntBits(x);
            // XOR with the magnitude mask is its own inverse, so getFloat applies the same step
            // to undo it. For example, -1.0f has bits 0xBF800000 and is stored as 0xC07FFFFF.
            if((bits & 0x80000000) != 0)
                bits ^= 0x7fffffff;
            row.writeBinaryInt(getAbsoluteOffset(row), byteSize, bits);
        } else
        {
            setDouble(row, x);
        }
    }

    final void setDouble(ColumnValue row, double x)
        throws java.sql.SQLException
    {
    	if(Double.isInfinite(x) || Double.isNaN(x))
    		throw wrapSetException(SelnerioErrors.createException(-22047));
        // A narrow column rounds the value to float first, and setFloat checks it again, so 1e300
        // becomes Infinity there and is rejected.
        if(byteSize < 8)
        {
            setFloat(row, (float)x);
            return;
        } else
        {
            long bits = Double.doubleToLongBits(x);
            // Same ordering transform as setFloat, widened to 64 bits; getDouble reverses it.
            if((bits & 0x8000000000000000L) != 0L)
                bits ^= 0x7fffffffffffffffL;
            row.writeBinaryInt(getAbsoluteOffset(row), byteSize, bits);
            return;
        }
    }

    final void setBigDecimal(ColumnValue row, BigDecimal x)
        throws java.sql.SQLException
    {
        if(x != null)
            if(byteSize < 8)
            {
                setFloat(row, x.floatValue());
            } else
            {
                setDouble(row, x.doubleValue());
            }
        else
            row.setNullValue(this);
    }

    final void setString(StatementContext context, ColumnValue row, String x)
        throws java.sql.SQLException
    {
        if(x != null)
            try
            {
                if(byteSize < 8)
                {
                    setFloat(row, Float.valueOf(x).floatValue());
                } else
                {
                    setDouble(row, Double.valueOf(x).doubleValue());
                }
            }
            catch(NumberFormatException exp)
            {
                // Text that does not parse as a number is reported together with the text itself.
                throw SelnerioErrors.createException(-22038, x);
            }
            catch(java.sql.SQLException exp)
            {
                // Double.valueOf accepts "NaN" and "Infinity", which then fail with -22047. That
                // error is re-raised naming the input text and the column's type name.
                if(exp.getErrorCode() == -22047)
                    throw SelnerioErrors.conversionError(x, computeTypeName(), exp.getMessage());
                else
                    throw exp;
            }
        else
            row.setNullValue(this);
    }

    final int getNumericPrecision()
    {
        // REAL encodes in 8 and DOUBLE PRECISION in 16; getDisplaySize adds 7 to either.
        if(byteSize < 8)
            return 8;
        else
            return 16;
    }

    final int getPadding()
    {
        return 0;
    }

    final int getDisplaySize()
        throws java.sql.SQLException
    {
        return getNumericPrecision() + 7;
    }

    final int getSqlType()
        throws java.sql.SQLException
    {
        if(byteSize < 8)
            return java.sql.Types.REAL;
        else
            return java.sql.Types.DOUBLE;
    }

    final String computeTypeName()
        throws java.sql.SQLException
    {
        if(byteSize < 8)
            return "REAL";
        else
            return "DOUBLE PRECISION";
    }

    final Object getObject(StatementContext context, ColumnValue row)
        throws java.sql.SQLException
    {
        if(row.isNull(this, getAbsoluteOffset(row)))
            return null;
        // NULL is checked before reading, so it yields null rather than the 0 that getFloat and
        // getDouble return.
        if(byteSize < 8)
            return new Float(getFloat(row));
        else
            return new Double(getDouble(row));
    }

    final String getClassName()
        throws java.sql.SQLException
    {
        if(byteSize < 8)
            return "java.lang.Float";
        else
            return "java.lang.Double";
    }

    final String getString(ColumnValue row)
        throws java.sql.SQLException
    {
        if(row.isNull(this, getAbsoluteOffset(row)))
            return null;
        if(byteSize < 8)
            return String.valueOf(getFloat(row));
        else
            return String.valueOf(getDouble(row));
    }

    final float getFloat(ColumnValue row)
        throws java.sql.SQLException
    {
        // A wide column is read as a double and narrowed to float.
        if(byteSize >= 8)
            return (float)getDouble(row);
        // A NULL value reads as 0; getObject and getString check for NULL first and return null.
        if(row.isNull(this, getAbsoluteOffset(row)))
        {
            return 0.0F;
        } else
        {
            // Reads the stored bits and undoes the XOR that setFloat applied to negative values.
            int bits = row.readInt(getAbsoluteOffset(row), byteSize);
            if((bits & 0x80000000) != 0)
                bits ^= 0x7fffffff;
            return Float.intBitsToFloat(bits);
        }
    }

    final double getDouble(ColumnValue row)
        throws java.sql.SQLException
    {
        // A narrow column's float widens to double exactly.
        if(byteSize < 8)
            return getFloat(row);
        if(row.isNull(this, getAbsoluteOffset(row)))
        {
            return 0.0D;
        } else
        {
            long bits = row.readLong(getAbsoluteOffset(row), byteSize);
            if((bits & 0x8000000000000000L) != 0L)
                bits ^= 0x7fffffffffffffffL;
            return Double.longBitsToDouble(bits);
        }
    }

    final boolean getBoolean(ColumnValue row)
        throws java.sql.SQLException
    {
        double db = getDouble(row);
        // A NULL value reads as 0 and so gives false; any other nonzero value, even 1e-300, gives
        // true.
        if(db == 0.0D)
            return false;
        else
        	return true;
    }

    protected final BigDecimal getBigDecimal(ColumnValue row)
        throws java.sql.SQLException
    {
        BigDecimal result = null;
        if(!row.isNull(this, getAbsoluteOffset(row)))
        {
            double d = getDouble(row);
            // new BigDecimal(double) keeps the exact binary value, e.g. 0.1 becomes
            // 0.1000000000000000055511151231257827021181583404541015625, and a REAL column's 0.1f
            // gives 0.100000001490116119384765625.
            result = new BigDecimal(d);
        }
        return result;
    }

}
