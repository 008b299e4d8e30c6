package com.selnerio.jdbc;

/*
 *  NATIONAL CHARACTER VARYING column type.
 */

final class NationalCharVaryingType extends CharColumn {

// There are always 1 + n * 2^2 bytes reserved for the data.

    private int declaredLength;

    /**
     * The declared character count is read at offset + 2, and the column is marked
     * variable-length.
     */
    NationalCharVaryingType(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex)
            throws java.sql.SQLException {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex, false);
        declaredLength = source.getInt(offset + 2);
        relocatable    = true;
    }

    final int getSize() {
        return 1;
    }

    final int getLength() {
        return getDataLength();
    }

    final protected int getDataLength() {
        // For example, a declared length of 10 reserves 41 bytes.
        return 1 + (declaredLength << 2);
    }

    final protected int getWireLength(ColumnValue buffer) {
        // The stored int at variableIndex + 2 is an end offset in the row, and the start offset is
        // subtracted to give the byte count.
        return buffer.getRowInt(variableIndex + 2) - getAbsoluteOffset(buffer);
    }

    final protected void onWritten(ColumnValue buffer, int count) throws java.sql.SQLException {};

    final String computeTypeName() {
        return new StringBuffer().append("NATIONAL CHARACTER VARYING(").append(declaredLength).append(")").toString();
    }

    final protected int lengthFor(ColumnValue buffer) throws java.sql.SQLException {
        // The first byte of the value is excluded from both the start and the count.
        return buffer.countChars(getAbsoluteOffset(buffer), getWireLength(buffer));
    }

    final int getSqlType() {
        return java.sql.Types.NVARCHAR;
    }

    final String getString(ColumnValue buffer) throws java.sql.SQLException {
        return buffer.getStringAt(this, getAbsoluteOffset(buffer), getWireLength(buffer));
    }

    final String getClassName() throws java.sql.SQLException {
        return "java.lang.String";
    }

    final Object getObject(StatementContext context, ColumnValue buffer) throws java.sql.SQLException {
        return getString(buffer);
    }

    final int getDisplaySize() {
        // The display size is the declared length in characters, not the byte size from getDataLength.
        return declaredLength;
    }

    final java.io.InputStream getAsciiStream(StatementContext context, ColumnValue buffer) throws java.sql.SQLException {
        return buffer.openUtf8AsciiStream(context, this, getAbsoluteOffset(buffer), getWireLength(buffer));
    }

    final java.io.InputStream getUnicodeStream(StatementContext context, ColumnValue buffer) throws java.sql.SQLException {
        return buffer.openUtf8UnicodeStream(context, this, getAbsoluteOffset(buffer), getWireLength(buffer));
    }

    final java.io.Reader getCharacterStream(StatementContext context, ColumnValue buffer) throws java.sql.SQLException {
        return buffer.openUtf8Reader(context, this, getAbsoluteOffset(buffer), getWireLength(buffer));
    }

    final void setString(StatementContext context, ColumnValue buffer, String v) throws java.sql.SQLException {
        // The limit passed is the declared character count, not the reserved byte count.
        buffer.writeUtf8String(this, getAbsoluteOffset(buffer), declaredLength, v);
    }

}
