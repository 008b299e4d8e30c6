package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Base of the numeric column types: the packed-decimal ColumnType and the binary FloatType and
 * IntegerType.
 */
abstract class ColumnTypeBase extends AbstractColumn
{
    ColumnTypeBase( IntMap source, int nameSegment, int offset,
                    int descrSize, boolean nullable, int columnIndex )
    {
        super( source, nameSegment, offset, descrSize, nullable, columnIndex );
    }

    /**
     * For internal columns that have no descriptor, such as a length field.
     */
    ColumnTypeBase()
    {
        super();
    }

    /** Number of digits, as reported by ResultSetMetaData.getPrecision. */
    abstract int getNumericPrecision();

    /** Digits after the decimal point; whole and binary floating types have none. */
    int getNumericScale()
    {
        return 0;
    }

    /**
     * Packed-decimal size: the two header bytes, which hold the exponent and the first digit,
     * then two digits per byte (see ColumnValue.writeZero).
     */
    protected int getDataLength()
    {
        return SelnerioErrors.encodedSize( getNumericPrecision() );
    }

    /**
     * Any non-zero value reads as true; NULL reads as false.
     */
    boolean getBoolean( ColumnValue values )
        throws SQLException
    {
        return getDouble( values ) != 0.0;
    }
}
