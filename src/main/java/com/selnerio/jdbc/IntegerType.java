package com.selnerio.jdbc;

/**
 * Column holding a binary integer of byteSize bytes, stored as writeBinaryInt writes it. An odd
 * byteSize includes the leading null flag byte, so 5 is the flag plus 4 data bytes. 2 data bytes
 * are a SMALLINT, 4 an INTEGER and 8 a BIGINT.
 */
final class IntegerType extends ColumnTypeBase
{

    private int byteSize;

    IntegerType(int byteSize)
    {
        super();
        this.byteSize = byteSize;
    }

    /**
     * The byte size is read two ints past offset, where ColumnType has its precision.
     */
    IntegerType(IntMap source, int nameSegment, int offset, int descrSize, boolean nullable, int columnIndex)
    {
        super(source, nameSegment, offset, descrSize, nullable, columnIndex);
        byteSize = source.getInt(offset + 1 + 1);
    }

    public final int getDataLength()
    {
        return byteSize;
    }

    /** The data bytes, without the null flag byte. */
    private int dataBytes()
    {
        return byteSize & 0xfffffffe;
    }

    final long getLong(ColumnValue row)
        throws java.sql.SQLException
    {
        // A NULL value reads as 0.
        if(row.isNull(this, getAbsoluteOffset(row)))
            return 0L;
        return row.readLong(getAbsoluteOffset(row), byteSize);
    }

    final void setLong(ColumnValue row, long x)
        throws java.sql.SQLException
    {
        // A value that does not fit the data bytes fails with -22047.
        row.writeBinaryInt(getAbsoluteOffset(row), byteSize, x);
    }

    final String getString(ColumnValue row)
        throws java.sql.SQLException
    {
        if(row.isNull(this, getAbsoluteOffset(row)))
            return null;
        return String.valueOf(getLong(row));
    }

    final int getNumericPrecision()
    {
        if(dataBytes() == 2)
            return 5;
        else if(dataBytes() == 4)
            return 10;
        else
            return 19;
    }

    final int getDisplaySize()
    {
        // One more for the sign.
        return getNumericPrecision() + 1;
    }

    final int getSqlType()
    {
        if(dataBytes() == 2)
            return java.sql.Types.SMALLINT;
        else if(dataBytes() == 4)
            return java.sql.Types.INTEGER;
        else
            return java.sql.Types.BIGINT;
    }

    final String computeTypeName()
    {
        if(dataBytes() == 2)
            return "SMALLINT";
        else if(dataBytes() == 4)
            return "INTEGER";
        else
            return "BIGINT";
    }

    final Object getObject(StatementContext context, ColumnValue row)
        throws java.sql.SQLException
    {
        if(row.isNull(this, getAbsoluteOffset(row)))
            return null;
        if(dataBytes() <= 4)
            return new Integer(getInt(row));
        else
            return new Long(getLong(row));
    }

    final String getClassName()
    {
        if(dataBytes() <= 4)
            return "java.lang.Integer";
        else
            return "java.lang.Long";
    }

}
