package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A character column whose data area is followed by a separate length field, read and written
 * through columnType.
 */
class BoundedCharColumn extends CharColumn
{
	private ColumnType columnType = null;

	BoundedCharColumn( IntMap source, int nameSegment, int offset, int descrSize,
					   boolean nullable, int columnIndex, boolean national )
	throws SQLException
    {
		super( source, nameSegment, offset, descrSize, nullable,
			   columnIndex, national );
		int lengthDigits;
		// The length field must take 1 to 5 digits; any other size rejects the column with a type
		// error.
		if( ( ( lengthDigits = SelnerioErrors.precision( this.length ) ) <= 5 )
			&&
			( lengthDigits > 0 ) )
	    {
			columnType = new ColumnType( lengthDigits, 0 );
	    }
		else
	    {
			throw SelnerioErrors.createException(
										-22080, 
										"CHARACTER", Integer.toString( this.length ) );
	    }
    }

	final void setPosition( int varIndex, int offset )
    {
		assert offset >= 0;
		
		// The length field follows the character data.
		super.setPosition( varIndex, offset );
		columnType.setPosition( varIndex, 
								offset + super.getDataLength() );
    }

	final int getSize()
    {
		// Reports one slot once a position is set; otherwise it reports the full data length
		// including the length field.
		return ( variableIndex >= 0 ) ? 1 : getDataLength();
    }

	final int getLength()
    {
		return getDataLength();
    }
	
	/**
	 * Length of the character data plus the length field.
	 */
	protected final int getDataLength()
    {
		int totalSize = super.getDataLength();
		totalSize += ( columnType != null )? columnType.getDataLength() : 0;
		return totalSize;
    }	

	protected final int getWireLength( ColumnValue cv )
    {
		// The wire byte count is the stored character count times the character size.
		return lengthFor( cv ) * charSize;
    }

	/**
	 * Stores the length of the character data.
	 * @param propagator Class used as propagator in call.
	 * @param count Count the write returned.
	 */
	protected final void onWritten( ColumnValue propagator, int count )
	throws SQLException
    {
		columnType.setInt( propagator, count );
    }

	final String computeTypeName()
    {
		return ( national ? "NATIONAL " : "" ) +
			"CHARACTER VARYING" + "(" + length + ")";
    }

	protected final int lengthFor( ColumnValue propagator )
    {
		try
	    {
			int len = columnType.getInt( propagator );
			// For server versions up to 31, a stored length above the declared length is clamped
			// to the declared length.
			if( propagator.connection.getServerVersion() <= 31
				&&
				len > length )
		    {
				len = length;
		    }
			return len;
	    }
		catch( SQLException se )
	    {
			// SQLException is wrapped because this method declares no checked exception.
			throw SelnerioErrors.wrapInternal( getClass(), se );
	    }
    }

	final int getSqlType()
    {
		return Types.VARCHAR;
    }
	
}

/* Local Variables:    */
/* tab-width: 4        */
/* End:                */
