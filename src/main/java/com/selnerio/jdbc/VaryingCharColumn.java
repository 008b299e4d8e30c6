/*
 * Describes a variable-length character column whose byte length comes from the row data rather
 * than from the declared length.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;

final class VaryingCharColumn extends CharColumn
{
	VaryingCharColumn( IntMap source, int nameSegment, int offset, int descrSize,
					   boolean nullable, int columnIndex, boolean national )
	throws SQLException
    {
		super( source, nameSegment, offset, descrSize, nullable,
			   columnIndex, national );
		relocatable = true;
    }
	
	final int getSize()
	{
		return 1;
	}

	final int getLength()
	{
		return getDataLength();
	}

	protected final int getWireLength( ColumnValue cv )
    {
		// The row int two slots after variableIndex is taken as the end offset, and the column's
		// start offset is subtracted from it.
		return cv.getRowInt( variableIndex + 1 + 1 ) -
			getAbsoluteOffset( cv );
    }

	final String computeTypeName()
    {
		return ( national ? "NATIONAL " : "" ) +
			"CHARACTER VARYING" + "(" + length + ")";
    }

	/**
	 * For example, a wire length of 11 with charSize 2 gives (11 - 1) / 2 = 5 characters.
	 */
	protected final int lengthFor( ColumnValue propagator )
	throws SQLException
    {
		/*
		 * The wire length includes a null terminator, which is
		 * subtracted before dividing by the character size.
		 */
		return ( getWireLength( propagator ) - 1 ) / charSize;
    }

	final int getSqlType()
    {
		return Types.VARCHAR;
    }
	
}

/* Local Variables:    */
/* tab-width: 4        */
/* End:                */
