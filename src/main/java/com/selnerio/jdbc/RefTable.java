package com.selnerio.jdbc;

import java.util.Hashtable;

/**
 * Table of program idents, each mapped to a {@link ProgramIdentRegistry}.
 * <p>
 * A nesting counter tracks how many registrations have not yet been
 * unregistered.
 */
final class RefTable {

    /**
     * Keys are boxed program idents; values are ProgramIdentRegistry objects.
     */
    private Hashtable table = null;

    /**
     * Counts register calls not yet matched by unregister, summed over all idents rather than kept
     * per ident.
     */
    private int nesting = 0;

/*----------------------------------------------------------------------------- */
/*-- Constructor                                                               -- */
/*----------------------------------------------------------------------------- */

    RefTable()
    {
        table = new Hashtable(2);
    }

/*----------------------------------------------------------------------------- */
/*-- Properties                                                                -- */
/*----------------------------------------------------------------------------- */


    /**
     * Returns the number of program idents in the table.
     */
    final int size() 
    {
        return table.size();
    }

    /**
     * True while at least one registration is still open.
     */
    final boolean isActive()
    {
        return nesting > 0;
    }


    /** 
     * Register a program ident. A new ident gets a new registry entry,
     * an ident already in the table is entered again.
     * @param prgIdent The program ident.
     */
    final void register(int prgIdent) throws java.sql.SQLException
    {
        Integer intIdent = new Integer(prgIdent);

        // Only the first registration creates a registry; later ones re-enter the existing one. If
        // re-entering throws, nesting is not incremented.
        if (!table.containsKey(intIdent)) {
            table.put(intIdent, new ProgramIdentRegistry(this));
        } else {
            ((ProgramIdentRegistry)table.get(intIdent)).enterProgramIdentAll(prgIdent);
        }
        nesting++;
    }


    /**
     * Unregister a registered program ident.
     *
     * @param prgIdent The program ident.
     * @param keep If this flag is false the program ident is removed from the table.
     */
    final void unregister(int prgIdent, boolean keep) throws java.sql.SQLException
    {
        Integer intIdent = new Integer(prgIdent);
        // The ident must already be registered. Otherwise get returns null and the next call
        // throws NullPointerException. Attach and detach have the same precondition.
        ProgramIdentRegistry reg = (ProgramIdentRegistry)table.get(intIdent);
        reg.leaveProgramIdentAll(keep);

        // With keep set, the entry stays, so a later register of the same ident takes the
        // re-enter path instead of creating a new registry.
        if (!keep) table.remove(intIdent);

        // Reached only if leaving succeeded; a throw above leaves both the table and the count
        // unchanged.
        nesting--;
    }


    /** 
     * Register a statement context for the given program ident.
     *
     * @param prgIdent The program ident.
     * @param stmtCtx The statement context.
     */
    final void attach(int prgIdent, StatementContext stmtCtx)
    {
        Integer intIdent = new Integer(prgIdent);
        ProgramIdentRegistry reg = (ProgramIdentRegistry)table.get(intIdent);
        reg.register(stmtCtx);
    }

    /**
     * Unregister a statement context from the given program ident.
     * @param prgIdent The program ident.
     * @param stmtCtx The statement context.
     */
    final void detach(int prgIdent, StatementContext stmtCtx)
    {
        Integer intIdent = new Integer(prgIdent);
        ProgramIdentRegistry reg = (ProgramIdentRegistry)table.get(intIdent);
        reg.unregister(stmtCtx);
    }
}
