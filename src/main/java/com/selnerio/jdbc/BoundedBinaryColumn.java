/*
 * Extends the fixed binary column to a varying one whose actual byte count lives in a separate
 * numeric column placed directly after the byte area. The constructor sizes that inner column from
 * the maximum length, and setPosition keeps it right behind the data. Before each read, readLength
 * fetches the current count, from the inner column or, when isAtLeast80 holds, from a row integer.
 * Each setter writes the bytes with the maximum as capacity and then stores the count written.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

/*
 * A variable length byte-array column type.
 */

class BoundedBinaryColumn extends BinaryColumn
{
	/**
	 * Largest byte count allowed; same slot the superclass reads as its fixed length.
	 */
	private int maxLength;
	private ColumnType inner; // Holds the actual length of the value

	BoundedBinaryColumn(IntMap source, int nameSegment,
				 int offset, int descrSize,
				 boolean nullable,
				 int columnIndex
		)
		throws SQLException
	{
		super(source, nameSegment, offset, descrSize, nullable, columnIndex);
		assert descrSize >= 2;
		assert (descrSize >= 3);
		assert (descrSize > 0);
		// The maximum byte length is read two entries after offset in the data map.
		maxLength = source.getInt(offset + 1 + 1);
		// Number of digits of the maximum length, which must be 1..5:
		int lengthDigits = SelnerioErrors.precision(maxLength);
		// The length field must fit in 1..5 digits; otherwise -22080 is raised, naming BINARY and
		// the maximum length.
		if (lengthDigits > 5 || lengthDigits <= 0) {
			// With at most five digits, the largest accepted maximum is 99999; 100000 would need
			// six.
			throw SelnerioErrors.createException(
				-22080,
				"BINARY",
				Integer.toString(maxLength));
		}
		// This inner column, of lengthDigits digits, holds the actual length of the stored value.
		inner = new ColumnType(lengthDigits, 0);

		relocatable = true;
	} // End byte array constructor


	final void setPosition(int varIndex, int offset)
	{
		assert (offset >= 0);
		super.setPosition(varIndex, offset);
		// The count column starts right after the byte area; with offset 40 and a maximum of 10 it
		// starts at 40 + 11 = 51. super.getDataLength is used so the count's own size is not
		// added.
		inner.setPosition(varIndex, offset + super.getDataLength());
	}

	final int getSize() {
		// When variableIndex is set, the column counts as one slot; otherwise its size covers
		// bytes plus count.
		if (variableIndex >= 0) return 1;
		else return getDataLength();
	}

	/**
	 * Give the complete size, including the inner size of the
	 * variable length
	 * @return the size including the length field
	 */
	protected final int getDataLength()
	{
		int size = super.getDataLength();
		// inner is still null while the superclass constructor runs, so any call then returns only
		// the byte area.
		if (inner != null) size += inner.getDataLength();
		return size;
	}

	private int readLength(ColumnValue resultRow) throws SQLException
	{
		int byteLength;
		if (resultRow.isAtLeast80()) {
			// Here the count is the row integer two slots past variableIndex, minus this column's
			// absolute offset, minus one; 61 at offset 50 gives 10 bytes.
			byteLength =
				resultRow.getRowInt(variableIndex + 1 + 1) -
				getAbsoluteOffset(resultRow) - 1;
		}
		else {
			try {
				byteLength = inner.getInt(resultRow);
			} catch (SQLException se) {
				// Failures reading the stored count are rethrown through wrapInternal with this
				// class.
				throw SelnerioErrors.wrapInternal(getClass(), se);
			}
		}
		return byteLength;
	}

	private void setLength(ColumnValue resultRow, int length) throws SQLException
	{
		inner.setInt(resultRow, length);
	}

	final int getDisplaySize() { return maxLength << 1; }

	final int getSqlType() { return java.sql.Types.VARBINARY; }

	final String computeTypeName()
	{
		return new StringBuffer("BINARY VARYING(") .
			append(maxLength).append(')') .toString();
	}

	final Object getObject(StatementContext context, ColumnValue resultRow)
		throws SQLException
	{
		int length = readLength(resultRow);
		return resultRow.getBytes(this, length);
	}

	final String getClassName() throws SQLException
	{
		return "[B";
	}

	final byte[] getBytes(ColumnValue resultRow)
		throws SQLException
	{
		int length = readLength(resultRow);
		return resultRow.getBytes(this, length);
	}

	final String getString(ColumnValue resultRow)
		throws SQLException
	{
		int length = readLength(resultRow);
		return resultRow.getHex(this, length);
	}

	final InputStream getBinaryStream(StatementContext context,
									 ColumnValue resultRow)
		throws SQLException
	{
		int length = readLength(resultRow);
		return resultRow.openStream(context, this, length, 1);
	}

	final float getFloat(ColumnValue resultRow)
		throws SQLException
	{
		throw wrapException(
			false, SelnerioErrors.createException(-22006));
	}

	final double getDouble(ColumnValue resultRow)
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

	final boolean isCaseSensitive() { return false; }

	final boolean isSigned() { return false; }

	final void setBytes(StatementContext context, ColumnValue parameterRow,
						byte[] in)
		throws SQLException
	{
		// Bytes are written with maxLength as capacity; the count is recorded only for non-null
		// input, so a null leaves any earlier count in place.
		parameterRow.writeBytes(this, maxLength, in);
		if (in != null) {
			setLength(parameterRow, in.length);
		}
	}

	final void setString(StatementContext context, ColumnValue parameterRow,
						 String in)
		throws SQLException
	{
		parameterRow.writeHexString(this, maxLength, in);
		if (in != null) {
			// The count is half the size of the array toBytes returns, so 8 bytes give 4.
			setLength(parameterRow, SelnerioErrors.toBytes(in).length / 2);
		}
	}

	final void setBinaryStream(StatementContext context, ColumnValue parameterRow,
						  InputStream stream, int streamLength)
		throws SQLException
	{
		int writtenLength =
			parameterRow.writeStream(this, maxLength, stream, streamLength);
		// A negative result from writeStream records no count.
		if (writtenLength >= 0) {
			setLength(parameterRow, writtenLength);
		}
	}

	final void setBinaryStreamSimple(ColumnValue parameterRow, InputStream stream)
		throws SQLException
	{
		int writtenLength = parameterRow.writeStreamAll(this, maxLength, stream);
		if (writtenLength >= 0) {
			setLength(parameterRow,  writtenLength);
		}
	}

} // End final class BoundedBinaryColumn
