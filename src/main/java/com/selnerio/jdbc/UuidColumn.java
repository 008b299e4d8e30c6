/*
 * Describes a UUID column. It reads the value length from the column descriptor and passes that
 * length to ColumnValue for each read and write. The column reports itself as BINARY, unsigned and
 * case-insensitive, with class byte[], and its text comes from getUuid. Each numeric getter fails
 * with error -22006.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;

final class UuidColumn extends AbstractColumn {
	private int length;

	UuidColumn(IntMap source, int nameSegment, int offset, int descrSize,
			boolean nullable, int columnIndex) throws java.sql.SQLException {
		super(source, nameSegment, offset, descrSize, nullable, columnIndex);
		// Reads the value length as an int two positions past this column's offset in the
		// descriptor map.
		length = source.getInt(offset + 1 + 1);
	}

	protected final int getDataLength() {
		// The data length is one more than the value length, so a 16-byte value gives 17.
		return length + 1;
	}

	final int getDisplaySize() {
		// Allows two characters per byte plus four, so a 16-byte value gives 4 + 32 = 36.
		return 4 + (length << 1);
	}

	final int getSqlType() {
		return java.sql.Types.BINARY;
	}

	final String computeTypeName() {
		return "BUILTIN.UUID";
	}

	final Object getObject(final StatementContext context,
			final ColumnValue values) throws java.sql.SQLException {
		return values.getBytes(this, length);
	}

	final String getClassName() throws java.sql.SQLException {
		return "[B";
	}

	final byte[] getBytes(final ColumnValue values) throws java.sql.SQLException {
		return values.getBytes(this, length);
	}

	final String getString(final ColumnValue values) throws java.sql.SQLException {
		return values.getUuid(this, length);
	}

	final InputStream getBinaryStream(final StatementContext context,
			final ColumnValue values) throws java.sql.SQLException {
		return values.openStream(context, this, length, 1);
	}

	final float getFloat(final ColumnValue values) throws java.sql.SQLException {
		// Each float, double and BigDecimal getter wraps the same -22006 error, with false passed
		// to wrapException.
		throw wrapException(false, SelnerioErrors.createException(-22006));
	}

	final double getDouble(final ColumnValue values) throws java.sql.SQLException {
		throw wrapException(false, SelnerioErrors.createException(-22006));
	}

	final BigDecimal getBigDecimalDefault(final ColumnValue values)
			throws java.sql.SQLException {
		throw wrapException(false, SelnerioErrors.createException(-22006));
	}

	final BigDecimal getScaledBigDecimal(final ColumnValue values, int scale)
			throws java.sql.SQLException {
		throw wrapException(false, SelnerioErrors.createException(-22006));
	}

	final boolean isCaseSensitive() {
		return false;
	}

	final boolean isSigned() {
		return false;
	}

	final void setBytes(final StatementContext context, final ColumnValue values,
			final byte[] bytes) throws java.sql.SQLException {
		// Raw bytes are written with the column length, while setString passes text to writeUuid
		// without one.
		values.writeRawUuid(this, length, bytes);
	}

	final void setString(final StatementContext context, final ColumnValue values,
			final String value) throws java.sql.SQLException {
		values.writeUuid(this, value);
	}

	final void setBinaryStream(final StatementContext context,
			final ColumnValue values, final InputStream stream, final int streamLength)
			throws java.sql.SQLException {
		values.writeStream(this, length, stream, streamLength);
	}

	final void setBinaryStreamSimple(final ColumnValue values, final InputStream stream)
			throws java.sql.SQLException {
		// Unlike setBinaryStream, this variant has no caller-given stream length and writes the
		// whole stream.
		values.writeStreamAll(this, length, stream);
	}

}
