/*
 * Gives column conversions access to the statement's timeout, id and compilation number, and lets
 * them enter and leave a program ident and record the last sequence.
 */
package com.selnerio.jdbc;

/*
 *  Statement state handed to the column conversions.
 */

interface StatementContext extends WarningHolder {

    int getTimeout();

    int getStatementId();

    boolean isSameCompilation(long number);

    long getCompNumber();

    void enterProgramIdent(int programIdent) throws java.sql.SQLException;

    void leaveProgramIdent(boolean keep) throws java.sql.SQLException;

    void setLastSequence(long sequence);

}
