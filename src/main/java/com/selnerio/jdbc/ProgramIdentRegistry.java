package com.selnerio.jdbc;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds statement contexts through weak references, so registering a context does not keep it
 * alive.
 */
final class ProgramIdentRegistry
{
    /**
     * Hashtable of weak references to the registered StatementContext
     * objects, keyed by object hash code.
     */
    private Hashtable registry = new Hashtable( 10 );

    ProgramIdentRegistry( RefTable ref )
    {
    }
	
    final void enterProgramIdentAll( int id )
	throws SQLException
    {
        Enumeration enumer = registry.elements();
        while( enumer.hasMoreElements() )
	    {
            WeakReference r = (WeakReference) enumer.nextElement();
            StatementContext ctxt;
            // Collected contexts are skipped, but their entries stay in the table until
            // unregistered.
            if( ( ctxt = (StatementContext) r.get() ) != null )
            {
				ctxt.enterProgramIdent( id );
            }
        }
    }
	
    final void leaveProgramIdentAll( boolean keep )
	throws SQLException
    {
        Enumeration enumer = registry.elements();
        while( enumer.hasMoreElements() )
	    {
            WeakReference r = (WeakReference) enumer.nextElement();
            StatementContext ctxt;
            if( ( ctxt = (StatementContext) r.get() ) != null )
            {
				ctxt.leaveProgramIdent( keep );
            }
        }
    }

    /**
     * Add the specified statement context to this registry.
     */
    final void register( StatementContext ctxt )
    {
        // The key is the hash code, so a later context with the same hash code replaces the
        // earlier entry.
        registry.put( new Integer( ctxt.hashCode() ),
					  new WeakReference( ctxt ) );
    }

    /**
     * Remove the specified statement context from this registry.
     */
    final void unregister( StatementContext ctxt )
    {
        // Removal goes by hash code alone, so whichever entry holds that hash is removed.
        registry.remove( new Integer( ctxt.hashCode() ) );
    }
}

/* Local Variables:     */
/* tab-width: 4         */
/* End:                 */
