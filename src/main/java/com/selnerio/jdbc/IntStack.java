/*
 * Holds ints in a synchronized, growable array: push and pop work at the end, and remove takes out
 * a single occurrence from anywhere.
 */
package com.selnerio.jdbc;

final class IntStack
{
    private int size = 0;
    private int[] elements;

    IntStack( Connection conn )
    {
    }
	
    final synchronized void push( int value )
    {
        if( ( elements == null ) ||
			( size + 1 > elements.length ) )
	    {
            // The array grows to twice the size plus 10, e.g. from 10 slots to 30.
            int[] grown = new int[ ( size << 1 ) + 10 ];
            if( size > 0 )
			{
                System.arraycopy( elements, 0, grown, 0, size );
			}
            elements = grown;
        }
        elements[ size++ ] = value;
    }

	/**
	 * @param value int - the value to remove
     */
	final synchronized void remove( int value )
	{
        if( size > 0 )
	    {
			for( int i = 0; i < size - 1; i++ )
			{
				if( elements[ i ] == value )
				{
					// The last element fills the gap, so order is not kept and only the first
					// match is removed.
					elements[ i ] = elements[ --size ];
					return;
				}
			}
			if( elements[ size - 1 ] == value )
			{
				size--;
			}
			if( size == 0 )
			{
				elements = null;
			}
		}
	}
	
    final synchronized int pop()
    {
        // Popping an empty stack returns 0.
        int val = 0;
        if( size > 0 )
	    {
            val = elements[ --size ];
        }
        return val;
    }

    final synchronized void clear()
    {
        size = 0;
    }
}

/* Local Variables:    */
/* tab-width: 4        */
/* End:                */
