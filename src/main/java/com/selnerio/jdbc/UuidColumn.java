package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;

/**
 * Column that holds a UUID as a raw byte value whose length comes from the column descriptor.
 */
final class UuidColumn extends AbstractColumn {
	private int length;

	UuidColumn(IntMap source, int nameSegment, int offset, int descrSize,
			boolean nullable, int columnIndex) throws java.sql.SQLException {
		super(source, nameSegment, offset, descrSize, nullable, columnIndex);
		// The length is read two entries past the descriptor position.
		length = source.getInt(offset + 1 + 1);
	}

	protected final int getDataLength() {
		// One more than the value length.
		return length + 1;
	}

	final int getDisplaySize() {
		// For example, a length of 16 gives 4 + 32 = 36.
		return 4 + (length << 1);
	}

	final int getSqlType() {
		return java.sql.Types.BINARY;
	}

	final String computeTypeName() {
		return "BUILTIN.UUID";
	}

	/**
	 * getObject returns the raw bytes, which matches the "[B" class name below, the Java name for
	 * byte[].
	 */
	final Object getObject(final StatementContext _cntx,
			final ColumnValue _rdb) throws java.sql.SQLException {
		final AbstractColumn col = this;
		return _rdb.getBytes(col, length);
	}

	final String getClassName() throws java.sql.SQLException {
		return "[B";
	}

	final byte[] getBytes(final ColumnValue _rdb) throws java.sql.SQLException {
		final AbstractColumn col = this;
		return _rdb.getBytes(col, length);
	}

	/**
	 * Text goes through getUuid rather than through the raw bytes.
	 */
	final String getString(final ColumnValue _rdb) throws java.sql.SQLException {
		final AbstractColumn col = this;
		return _rdb.getUuid(col, length);
	}

	final InputStream getBinaryStream(final StatementContext _cntx,
			final ColumnValue _rdb) throws java.sql.SQLException {
		final AbstractColumn col = this;
		return _rdb.openStream(_cntx, col, length, 1);
	}

	/**
	 * There is no numeric form, so every numeric getter throws the same error.
	 */
	final float getFloat(final ColumnValue _rdb) throws java.sql.SQLException {
		throw wrapException(false, SelnerioErrors.createException(-22006));
	}

	final double getDouble(final ColumnValue _rdb) throws java.sql.SQLException {
		throw wrapException(false, SelnerioErrors.createException(-22006));
	}

	final BigDecimal getBigDecimalDefault(final ColumnValue _rdb)
			throws java.sql.SQLException {
		throw wrapException(false, SelnerioErrors.createException(-22006));
	}

	final BigDecimal getScaledBigDecimal(final ColumnValue _rdb, int _scale)
			throws java.sql.SQLException {
		throw wrapException(false, SelnerioErrors.createException(-22006));
	}

	final boolean isCaseSensitive() {
		return false;
	}

	final boolean isSigned() {
		return false;
	}

	final void setBytes(final StatementContext _cntx, final ColumnValue _rdb,
			final byte[] _ba) throws java.sql.SQLException {
		_rdb.writeRawUuid(this, length, _ba);
	}

	/**
	 * Text is parsed by writeUuid, while setBytes writes the bytes as they are with the column
	 * length.
	 */
	final void setString(final StatementContext _cntx, final ColumnValue _rdb,
			final String _value) throws java.sql.SQLException {
		_rdb.writeUuid(this, _value);
	}

	final void setBinaryStream(final StatementContext _cntx,
			final ColumnValue _rdb, final InputStream _in, final int _length)
			throws java.sql.SQLException {
		_rdb.writeStream(this, length, _in, _length);
	}

	final void setBinaryStreamSimple(final ColumnValue _rdb, final InputStream _in)
			throws java.sql.SQLException {
		_rdb.writeStreamAll(this, length, _in);
	}

}
