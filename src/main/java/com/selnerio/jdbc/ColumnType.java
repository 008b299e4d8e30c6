/*
 * Describes a numeric column from the server's descriptor and turns its type code, sub-type,
 * precision and scale into JDBC metadata and values. The descriptor constructor reads these fields
 * once, and every metadata method then switches on the type code; for codes 3 and 28 the sub-type
 * is checked before the precision. Reads and writes go through the ColumnValue passed in, which
 * holds the row data. Setters send values as decimal text and turn its failures into driver error
 * codes. Type codes outside the listed cases raise error -22046.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Class for the type of the column in a result set.
 */
class ColumnType extends ColumnTypeBase
{
    // Numeric type and sub-type codes as delivered by the server.
    private int type;
    private int subType;
    protected int precision;
    protected int scale;
	
    /**
     * Reads the column type from the given data.
     */
    ColumnType( IntMap source, int nameSegment, int offset,
				int descrSize, boolean nullable,
				int columnIndex )
    {
		super( source, nameSegment, offset, descrSize, nullable,
			   columnIndex );
		// At least three fields must follow the offset: type, precision and scale.
		assert descrSize >= 2
			&&
			descrSize >= 3
			&&
			descrSize > 0;
		// The fields sit at fixed positions after the offset: the type code at offset+1, the
		// precision at offset+2 and the scale at offset+3.
		precision = source.getInt( offset + 1 + 1 );
		scale = source.getInt( offset + 1 + 2 );
		// The sign of the type code is dropped, so a negative code matches the same cases as its
		// positive value.
		type = Math.abs( source.getInt( offset + 1 ) );
		// With fewer than eight descriptor fields the sub-type stays 0. That matches neither 251
		// nor 253, so codes 3 and 28 fall through to the precision rules.
		if( descrSize >= 8 )
	    {
			subType = source.getInt( offset + 7 + 1 );
	    }
    }

    /**
     * Creates a column type with the given precision and a scale of zero.
     */
    ColumnType( int digits, int ignored )
    {
		// The type code stays 0 here, so getSqlType, computeTypeName, getDisplaySize, getClassName
		// and getObject all reach their default case and throw; only precision-based calls such as
		// getLong and getNumericPrecision give results.
		precision = digits;
		scale = 0;
    }
	
	
    /** Return a long */
    long getLong( ColumnValue propagator )
	throws SQLException
    {
		return propagator.getLongValue( this, precision );
    }
    
    /** set a long */
    void setLong( ColumnValue propagator, long value )
	throws SQLException
    {
		propagator.setDecimalLong( this, value );
    }
    
    /** set a float */
    void setFloat( ColumnValue propagator, float value )
	throws SQLException
    {
		/*
		 *  Not allowed to input Infinity and NaN.
		 */
		if( Float.isInfinite( value ) || Float.isNaN( value ) )
	    {
			throw wrapSetException(SelnerioErrors.createException( -22047 ) );
	    }
		else
	    {
			// The value goes over as decimal text, e.g. 1.5f as "1.5". SQLState 22001 from the
			// conversion is reported as -22047 and any other failure as -22046, the same codes
			// that setDouble and setBigDecimal use.
			try
		    {
				propagator.setDecimal( this, String.valueOf( value ) );
		    }
			catch( SQLException e )
		    {
				if( e.getSQLState().equals( "22001" ) )
			    {
					throw wrapSetException( SelnerioErrors.createException( -22047 ) );
			    }
				else
			    {
					throw wrapSetException( SelnerioErrors.createException( -22046 ) );
			    }
		    }
	    }
    }
    
    /** set a double */
    void setDouble( ColumnValue propagator, double value )
	throws SQLException
    {
		/*
		 *  Not allowed to input Infinity and NaN.
		 */
		if( Double.isInfinite( value ) || Double.isNaN( value ) )
	    {
			throw wrapSetException(SelnerioErrors.createException( -22047 ) );
	    }
		else
	    {
			try
		    {
				propagator.setDecimal( this, String.valueOf( value ) );
		    }
			catch( SQLException e )
		    {
				if( e.getSQLState().equals( "22001" ) )
			    {
					throw wrapSetException( SelnerioErrors.createException( -22047 ) );
			    }
				else
			    {
					throw wrapSetException( SelnerioErrors.createException( -22046 ) );
			    }
		    }
	    }
    }
    
    /**
     * set a BigDecimal
     */
    void setBigDecimal( ColumnValue propagator, BigDecimal bd )
	throws SQLException
    {
		if( bd != null )
	    {
			try
		    {
				propagator.setDecimal( this, bd.toString() );
		    }
			catch( SQLException e )
		    {
				if( e.getSQLState().equals( "22001" ) )
			    {
					throw wrapSetException( SelnerioErrors.createException( -22047 ) );
			    }
				else
			    {
					throw wrapSetException( SelnerioErrors.createException( -22046 ) );
			    }			
		    }
	    }
		else
	    {
			// A null BigDecimal stores SQL NULL instead of being converted.
			propagator.setNullValue( this );
	    }
    }

    /*
     * Set a string
     */
    void setString( StatementContext context,
					ColumnValue propagator, String x )
		throws SQLException
    {
		try
		{
			propagator.setDecimal( this, x );
		}
		catch( SQLException e )
		{
			// Only error -22039 on type codes 6, 7, 29 or 30 becomes a conversion error that
			// carries the input text, the type code and the original message; every other failure
			// is rethrown unchanged.
			if( ( e.getErrorCode() == -22039 )
				&&
				( ( type == 6 )
				  ||
				  ( type == 7 )
				  ||
				  ( type == 29 )
				  ||
				  ( type == 30 ) ) )
			{
				throw SelnerioErrors.conversionError( x, type, e.getMessage() );
			}
			else
			{
				throw e;
			}
		}
    }

    final int getNumericPrecision() { return precision; }
    final int getNumericScale() { return scale; }
    

    int getDisplaySize() throws SQLException
    {
        // The display size is precision plus a per-type overhead. For example, type 2 with
        // precision 10 gives 12, and sub-type 253 adds nothing.
        switch( type )
	    {
		case 2:
		case 31:
			return precision + 2;
		case 3:
		case 28:
			if( subType == 253 )
			{
				return precision;
			}
			else
			{
				return precision + 1;
			}
		case 4:
		case 8:
		case 9:
		case 10:
			return precision + 7;
		case 6:
		case 7:
		case 29:
		case 30:
		case 32:
		case 33:
			return precision + 1;
		default:
			throw SelnerioErrors.createException( -22046 );
	    }
    }
    
    int getSqlType() throws SQLException
    {
        switch( type )
	    {
		case 2:
			return Types.DECIMAL;
		case 3:
		case 28:
			// The sub-type is tested before the precision, so sub-type 251 or 253 decides the
			// result whatever the precision.
			if( subType == 251 )
			{
				return Types.TINYINT;
			}
			else if( subType == 253 )
			{
				return Types.BIT;
		    }
			// Precision picks the narrowest type: 4 gives SMALLINT, 9 gives INTEGER, 18 gives
			// BIGINT, and 19 or more gives DECIMAL.
			if( precision < 5 )
			{
				return Types.SMALLINT;
			}
			else if( precision < 10 )
			{
				return Types.INTEGER;
			}
			else if( precision < 19 )
			{
				return Types.BIGINT;
			}
			else
			{
				return Types.DECIMAL;
			}
		case 4:
			return Types.DECIMAL;
		case 6:
		case 29:
			return Types.INTEGER;
		case 7:
		case 30:
			return Types.SMALLINT;
		case 8:
			return Types.FLOAT;
		case 9:
			return Types.REAL;
		case 10:
			return Types.DOUBLE;
		case 31:
			return Types.NUMERIC;
		case 32:
		case 33:
			return Types.BIGINT;
		default:
            throw SelnerioErrors.createException( -22046 );
	    }
    }
    
    String computeTypeName() throws SQLException
    {
        switch( type )
	    {
		case 2:
            return "DECIMAL(" + precision + "," + scale + ")";
		case 3:
		case 28:
			if( subType == 251 )
			{
				return "ODBC.TINYINT";
			}
			else if( subType == 253 )
			{
				return "ODBC.BIT";
			}
			else
			{
				return "INTEGER(" + precision + ")";
			}
		case 4:
			return "FLOAT(" + precision + ")";
		case 6:
		case 29:
			return "INTEGER";
		case 7:
		case 30:
			return "SMALLINT";
		case 8:
			return "FLOAT";
		case 9:
			return "REAL";
		case 10:
			return "DOUBLE PRECISION";
		case 31:
			return "NUMERIC(" + precision + "," + scale + ")";
		case 32:
		case 33:
			return "BIGINT";
		default:
            throw SelnerioErrors.createException( -22046 );
	    }
    }

    /**
     * Retrieve data as Object from the column.
     * @param propagator Class that holds the data for all columns.
     */
	Object getObject( StatementContext context,
					  ColumnValue propagator )
		throws SQLException
	{
        int offset = getAbsoluteOffset( propagator );
        // The null check uses the absolute offset within the row and returns null before any
        // conversion, so a null column never reaches the type switch.
        if( propagator.isNull( this, offset ) )
	    {
            return null;
	    }
        switch( type )
	    {
		case 2:
		case 31:
			return getBigDecimalDefault( propagator );
		case 3:
		case 28:
			if( subType == 251 )
			{
				return new Integer( getInt( propagator ) );
			}
			else if( subType == 253 )
			{
				return new Boolean( getBoolean( propagator ) );
		    }
			// Precision below 10 gives an Integer and below 19 a Long; anything wider is parsed
			// from the column's decimal text into a BigInteger.
			if( precision < 10 )
			{
				return new Integer( getInt( propagator ) );
			}
			else if( precision < 19 )
			{
				return new Long( getLong( propagator ) );
			}
			else
			{
				return new BigInteger( getString( propagator ) );
			}
		case 4:
			return getBigDecimalDefault( propagator );
		case 6:
		case 30:
			return new Integer( getInt( propagator ) );
		case 7:
            // The int that is read is narrowed to short by the cast, which keeps its low 16 bits.
            return new Short( (short) getInt( propagator ) );
		case 8:
		case 10:
            return new Double( getDouble( propagator ) );
		case 9:
			return new Float( getFloat( propagator ) );
		case 29:
			return new Long( getLong( propagator ) );
		case 32:
			return new Long( getLong( propagator ) );
		case 33:
			return new BigInteger( getString( propagator ) );
		default:
            throw wrapSetException( SelnerioErrors.createException( -22046 ) );
	    }
    }

    /**
     * Getter for the name of this column in Java.
     */
    String getClassName() throws SQLException
    {
        // Returns the class that getObject produces for the same type code and sub-type; for
        // example, code 3 with precision 12 gives java.lang.Long in both.
        switch( type )
	    {
		case 2:
		case 31:
			return "java.math.BigDecimal";
		case 3:
		case 28:
			if( subType == 251 )
			{
				return "java.lang.Integer";
			}
			else if( subType == 253 )
			{
				return "java.lang.Boolean";
		    }
			if( precision < 10 )
			{
				return "java.lang.Integer";
			}
			else if( precision < 19 )
			{
				return "java.lang.Long";
			}
			return "java.math.BigInteger";
		case 4:
			return "java.math.BigDecimal";
		case 6:
		case 30:
			return "java.lang.Integer";
		case 7:
			return "java.lang.Short";
		case 8:
		case 10:
			return "java.lang.Double";
		case 9:
			return "java.lang.Float";
		case 29:
			return "java.lang.Long";
		case 32:
			return "java.lang.Long";
		case 33:
			return "java.math.BigInteger";
		default:
            throw SelnerioErrors.createException( -22046 );
	    }
    }

	/**
	 * Retrieve String object from this column.
	 */
    String getString( ColumnValue propagator )
		throws SQLException
	{
		// -2: no scale, -1: floating point
		int scale = -2;
        // The local scale tells getDecimal how to format the value: the column's scale for codes 2
        // and 31, -1 for codes 4, 8, 9 and 10, and -2 for every other code.
        switch( type )
	    {
		case 2:
		case 31:
			scale = this.scale;
			break;
		case 4:
		case 8:
		case 9:
		case 10:
			scale = -1;
			break;
		default:
			break;
	    }
		return propagator.getDecimal( this, precision, scale );
	}

	/**
	 * Retrieve float from this column.
	 */
    float getFloat( ColumnValue propagator )
		throws SQLException
	{
		// The value is read as a double and then narrowed, so digits beyond float precision are
		// lost.
		return (float) propagator.getDouble( this, precision );
	}

	/**
	 * Retrieve double from this column.
	 */
    double getDouble( ColumnValue propagator )
		throws SQLException
	{
		return propagator.getDouble( this, precision );
	}

    
}

/* Local Variables:    */
/* tab-width: 4        */
/* End:                */
