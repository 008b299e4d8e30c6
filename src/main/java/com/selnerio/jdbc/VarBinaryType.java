/*
 * Column metadata for variable-length binary values with a declared maximum byte length. Getters
 * measure the value from its start in the row to the end position stored after variableIndex. They
 * pass that length less one to ColumnValue for bytes, hex text or a stream. Setters pass the
 * maximum length to ColumnValue as the bound, and numeric getters raise -22006.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;

class VarBinaryType extends BinaryColumn {
  private int maxLength;

  VarBinaryType(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex) throws SQLException {
    super(source, nameSegment, offset, descrSize, nullable, columnIndex);
    assert !(descrSize < 2 || descrSize < 3 || descrSize <= 0);
    // Maximum byte length, read two slots past the descriptor's offset; it bounds every setter and
    // is used in the type name.
    this.maxLength = source.getInt(offset + 1 + 1);
    this.relocatable = true;
  }

  final void setPosition(int varIndex, int offset) {
    // Negative offsets are excluded by assert only, so they pass silently when assertions are off.
    assert offset >= 0;
    super.setPosition(varIndex, offset);
  }

  final int getSize() {
    return 1;
  }

  /**
   * Byte length of the value in the row: the end position stored two slots after variableIndex,
   * minus where the value starts.
   */
  final int getWireLength(ColumnValue value) {
    return value.getRowInt(this.variableIndex + 1 + 1) - this.getAbsoluteOffset(value);
  }

  final int getDisplaySize() {
    // Double the byte limit, because getString shows each byte as two hex digits; for example a
    // limit of 16 gives 32.
    return this.maxLength << 1;
  }

  final int getSqlType() {
    return java.sql.Types.VARBINARY;
  }

  final String computeTypeName() {
    return new StringBuffer().append("BINARY VARYING(").append(this.maxLength).append(")").toString();
  }

  final Object getObject(StatementContext context, ColumnValue value) throws SQLException {
    // getObject, getBytes, getString and getBinaryStream all pass the wire length minus one, so
    // they agree on the value's extent.
    return value.getBytes(this, this.getWireLength(value) - 1);
  }

  final String getClassName() throws SQLException {
    return "[B";
  }

  final byte[] getBytes(ColumnValue value) throws SQLException {
    return value.getBytes(this, this.getWireLength(value) - 1);
  }

  final String getString(ColumnValue value) throws SQLException {
    return value.getHex(this, this.getWireLength(value) - 1);
  }

  final InputStream getBinaryStream(StatementContext context, ColumnValue value) throws SQLException {
    // The extra argument 1 goes to openStream unchanged.
    return value.openStream(context, this, this.getWireLength(value) - 1, 1);
  }

  /**
   * Values of this type cannot be read as numbers, so these getters raise -22006.
   */
  final float getFloat(ColumnValue value) throws SQLException {
    throw this.wrapException(false, SelnerioErrors.createException(-22006));
  }

  final double getDouble(ColumnValue value) throws SQLException {
    throw this.wrapException(false, SelnerioErrors.createException(-22006));
  }

  final BigDecimal getBigDecimalDefault(ColumnValue value) throws SQLException {
    throw this.wrapException(false, SelnerioErrors.createException(-22006));
  }

  final BigDecimal getScaledBigDecimal(ColumnValue value, int scale) throws SQLException {
    throw this.wrapException(false, SelnerioErrors.createException(-22006));
  }

  final boolean isCaseSensitive() {
    return false;
  }

  final boolean isSigned() {
    return false;
  }

  final void setBytes(StatementContext context, ColumnValue value, byte[] bytes) throws SQLException {
    value.writeBytes(this, this.maxLength, bytes);
  }

  final void setString(StatementContext context, ColumnValue value, String text) throws SQLException {
    // The hex text is written before validate runs, and null text skips validation.
    value.writeHexString(this, this.maxLength, text);
    if (text != null) SelnerioErrors.validate(text);
  }

  final void setBinaryStream(StatementContext context, ColumnValue value, InputStream stream, int length) throws SQLException {
    value.writeStream(this, this.maxLength, stream, length);
  }

  final void setBinaryStreamSimple(ColumnValue value, InputStream stream) throws SQLException {
    // Unlike setBinaryStream, no length is given; the whole stream is handed over, bounded by
    // maxLength.
    value.writeStreamAll(this, this.maxLength, stream);
  }
}
