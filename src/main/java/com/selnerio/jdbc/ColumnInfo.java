package com.selnerio.jdbc;

/**
 * Holds a column name and a set of values.
 */
final class ColumnInfo
{
    /**
     * Name of column.
     */
    String name;

    /**
     * Set of values.
     */
    String[] values;
    
    /**
     * The argument is ignored, and name and values stay null until assigned.
     */
    ColumnInfo( ColumnValue propagator )
    {
    }
}

/* Local Variables:    */
/* tab-width: 4        */
/* End:                */
