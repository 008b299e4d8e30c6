package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Column type for SQL interval values.
 * If scale > 0 then the precision also includes the fractional part.
 */

final class IntervalColumn extends ColumnType
{
	private int typeCode; // underlying server code for the type

	IntervalColumn(IntMap source, int nameSegment, int offset,
				   int descrSize, boolean nullable,
				   int columnIndex, int typecode)
		throws SQLException
	{
		super(source, nameSegment, offset, descrSize,
			  nullable, columnIndex);
		typeCode = typecode;
	}

	final int getDisplaySize()
		throws SQLException
	{
		// Precision counts the leading field digits plus the fixed digits of the trailing fields
		// and the fraction. Each case subtracts those fixed digits, then adds three characters per
		// trailing field, one for the sign and, when scale > 0, the fraction digits plus a point.
		// Example: DAY TO SECOND, precision 13, scale 2 gives 13-2-5+3+3+3+1+3 = 19.
		switch (typeCode) {
		case 15: // YEAR
			return precision -2 + 1;   // 1 for the sign
		case 21: // YEAR TO MONTH
			return precision -2 + 3 + 1;   // 1 for the sign

		case 16: // MONTH
			return precision + 1;   // Include sign

		case 17: // DAY
			return precision - 5 + 1; // Allow sign
		case 22: // DAY TO HOUR
			return precision - 5 + 3 + 1; // Allow sign
		case 23: // DAY TO MINUTE
			return precision - 5 + 3 + 3 + 1; // Allow sign

		case 24: // DAY TO SECOND
			return precision - scale - 5 + 3 + 3 + 3 + 1 +
				(scale > 0? scale + 1 : 0);

		case 18: // HOUR
			// 1 for sign
			return precision - 4 + 1;
		case 25: // HOUR TO MINUTE
			// 1 for sign
			return precision - 4 + 3 + 1;

		case 26: // HOUR TO SECOND
			return precision - scale - 4 + 3 + 3 + 1 +
				(scale > 0? scale + 1 : 0);

		case 19: // MINUTE
			return precision - 2 + 1; // Include sign
		case 27: // MINUTE TO SECOND
			return precision - scale - 2 + 3 + 1 +
				(scale > 0? scale + 1 : 0);

		case 20: // SECOND
			return (precision - scale) + 1 +
				(scale > 0? scale + 1 : 0);
		default:
			throw SelnerioErrors.createException(-22046);
		}
	} // End getDisplaySize

	final int getSqlType()
		throws SQLException
	{
		// Only type codes 15..27 are intervals. They map one-to-one onto 101..113, so 15 gives 101
		// and 27 gives 113.
		if (typeCode < 15 ||
			typeCode > 27) {
			throw SelnerioErrors.createException(-22046);
		}
		return 101 +
			(typeCode - 15);
	}

	final String computeTypeName()
		throws SQLException
	{
		// The size of each component excluding the lead digits (PRECISION),
		// indexed by type code starting at 11

		final int[] extraSize = {
			0, // 11
			0, // 12
			0, // 13
			0, // 14
			2, // 15 YEAR
			0, // 16 MONTH
			5, // 17 DAY
			4, // 18 HOUR
			2, // 19 MINUTE
			0, // 20 SECOND
			2, // 21 YEAR TO MONTH
			5, // 22 DAY TO HOUR
			5, // 23 DAY TO MINUTE
			5, // 24 DAY TO SECOND
			4, // 25 HOUR TO MINUTE
			4, // 26 HOUR TO SECOND
			2, // 27 MINUTE TO SECOND
		};
		// The table is indexed from code 11, so a type code outside 11..27 fails on the array
		// index before the switch's default is reached. Example: DAY TO SECOND, precision 13,
		// scale 2 gives lead 13-5-2 = 6, shown as "INTERVAL DAY(6) TO SECOND(2)".
		final int lead = precision - extraSize[typeCode - 11] - scale;
		final String base = "INTERVAL ";
		switch (typeCode) {
		case 15:
			return base + "YEAR(" + lead + ")";
		case 16:
			return base + "MONTH(" + lead + ")";
		case 17:
			return base + "DAY(" + lead + ")";
		case 18:
			return base + "HOUR(" + lead + ")";
		case 19:
			return base + "MINUTE(" + lead + ")";
		case 20:
			return base + "SECOND(" + lead + ")";

		case 21:
			return base + "YEAR(" + lead + ") TO MONTH";
		case 22:
			return base + "DAY(" + lead + ") TO HOUR";
		case 23:
			return base + "DAY(" + lead + ") TO MINUTE";
		case 24:
			return base + "DAY(" + lead + ") TO SECOND(" + scale + ")";
		case 25:
			return base + "HOUR(" + lead + ") TO MINUTE";
		case 26:
			return base + "HOUR(" + lead + ") TO SECOND(" + scale + ")";
		case 27:
			return base + "MINUTE(" + lead + ") TO SECOND(" + scale + ")";
		default:
			throw SelnerioErrors.createException(-22046);
		}
	}

	/**
	 * Interval values are always returned as their formatted string, which matches
	 * getClassName.
	 */
	final Object getObject(StatementContext context, ColumnValue resultRow)
		throws SQLException
	{
		return getString(resultRow);
	}

	final String getClassName()
		throws SQLException
	{
		return "java.lang.String";
	}

	final String getString(ColumnValue resultRow)
		throws SQLException
	{
		return resultRow.formatInterval(this, scale, typeCode);
	}

	final long getLong(ColumnValue resultRow)
		throws SQLException
	{
		// An interval has no numeric or boolean form. Every such getter and setter raises -22006;
		// only string access is supported.
		throw wrapException(
			false, SelnerioErrors.createException(-22006));
	}

	final double getDouble(ColumnValue resultRow)
		throws SQLException
	{
		throw wrapException(
			false, SelnerioErrors.createException(-22006));
	}

	final float getFloat(ColumnValue resultRow)
		throws SQLException
	{
		throw wrapException(
			false, SelnerioErrors.createException(-22006));
	}

	protected final BigDecimal getBigDecimal(ColumnValue resultRow)
		throws SQLException
	{
		throw wrapException(
			false, SelnerioErrors.createException(-22006));
	}

	final BigDecimal getScaledBigDecimal(ColumnValue resultRow, int scale)
		throws SQLException
	{
		throw wrapException(
			false, SelnerioErrors.createException(-22006));
	}

	final boolean getBoolean(ColumnValue resultRow)
		throws SQLException
	{
		throw wrapException(
			false, SelnerioErrors.createException(-22006));
	}

	final void setString(
		StatementContext context, ColumnValue parameterRow, String in)
		throws SQLException
	{
		// Precision, scale and type code all go to the writer, which must fit the text into this
		// interval type.
		parameterRow.writeInterval(
			this, precision, scale, typeCode, in);
	}

	final void setBoolean(ColumnValue parameterRow, boolean in)
		throws SQLException
	{
		throw wrapSetException(
			SelnerioErrors.createException(-22006));
	}

	final void setBigDecimal(ColumnValue parameterRow, BigDecimal in)
		throws SQLException
	{
		throw wrapSetException(
			SelnerioErrors.createException(-22006));
	}

	final void setFloat(ColumnValue parameterRow, float in)
		throws SQLException
	{
		throw wrapSetException(
			SelnerioErrors.createException(-22006));
	}

	final void setDouble(ColumnValue parameterRow, double in)
		throws SQLException
	{
		throw wrapSetException(
			SelnerioErrors.createException(-22006));
	}

	final void setLong(ColumnValue parameterRow, long in)
		throws SQLException
	{
		throw wrapSetException(
			SelnerioErrors.createException(-22006));
	}

} // End class IntervalColumn
