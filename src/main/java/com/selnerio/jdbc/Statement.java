/*
 * Implements the JDBC statement interface for this driver, sending SQL text to the server through
 * buffers borrowed from the owning connection and acting on the result kinds it reports. String
 * and char-array executions all pass through executeChars, which closes the previous result, then
 * compiles and runs the text in executeCompiled. executeCompiled reads the response into
 * resultMeta, and dispatchResult acts on the first result: it opens a result set, runs a
 * positioned update or call, commits, rolls back, or enters or leaves a program ident. The
 * server-side statementId is shared with the connection's pending-close list, so ids freed by one
 * execution can be reused by the next compilation. Public operations mostly lock on the
 * connection, and compilationNumber lets callers tell whether a result set came from the current
 * compilation.
 */
package com.selnerio.jdbc;

public class Statement
        implements WarningHolder, StatementContext, java.sql.Statement {
    /**
     * Reused by call results in dispatchResult: the old value is passed to createBindBuffer and
     * the returned buffer replaces it. dropStatement sets it back to null.
     */
    protected ColumnValue bindBuffer;
    /**
     * Holds one metadata entry per result in the last response. dispatchResult, openResultSet,
     * computeBufferSize and getExplainText read only element 0, so they need a prior successful
     * execution. setClosed nulls it.
     */
    private ResultSetMetaData[] resultMeta;
    private int unusedCounter = 0;
    /**
     * executeCompiled sends this id, and the value left in request slot 3 replaces it afterwards.
     * While it is 0, executeCompiled first tries to reuse an id popped from the connection's
     * pending closes.
     */
    protected int statementId = 0; // 0 means no id allocated
    /**
     * When true, every execution and batch starts with id 0, and dropStatement sends no close for
     * the id.
     */
    boolean noCache = false;
    /**
     * Passed to the server on each execution and caps the buffer in computeBufferSize.
     * executeBatch sends -1 instead of 0.
     */
    private int maxRows = 0; // 0 means unlimited
    private int maxFieldSize = 0;
    Connection connection;
    /**
     * Row hint read only by computeBufferSize; 0 leaves the default 64000-byte sizing in place.
     */
    private int fetchSize = 0;
    protected ResultSet resultSet = null;
    /**
     * -1 means no count is available; clearStatement restores it before every execution.
     */
    protected int updateCount = -1;
    private int queryTimeout = 0;
    private java.sql.SQLWarning warnings = null;
    /**
     * Created lazily by addBatch and set back to null after executeBatch, whether the batch
     * succeeds or fails.
     */
    private java.util.Vector<String> batchStatements = null;
    /**
     * Each statement adds its length plus one for the ';' separator, so the sum exactly fits the
     * whole joined text. For example, "a=1" and "b=22" give 4 + 5 = 9, the length of "a=1;b=22;".
     */
    private int batchLength = 0; // estimated char length of batch
    private boolean escapeProcessing = true;
    protected int holdability = java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    /**
     * Cleared only by setClosed; checkOpen throws once it is false.
     */
    boolean open = true;
    protected String cursorName = null;
    private boolean cancelFlag = false;
    /**
     * Set by leaveProgramIdent(true) and cleared by enterProgramIdent. While it is set, close()
     * refuses to close the statement.
     */
    boolean inProgramIdent = false;
    protected int programIdentCode = 213;
    protected char[] savedSqlChars;
    protected int savedSqlLength;
    /**
     * Reusable buffer for the last String-based SQL; only the first sqlLength chars are valid.
     * getSqlText builds its result from these two fields.
     */
    protected char[] sqlChars;
    protected int sqlLength;
    /**
     * This indicates why setClosed was called.
     */
    protected int closeReason = 311;
    /**
     * Private copy of the last response, filled through duplicate so the previous map can be
     * reused.
     */
    IntMap resultMap;
    /**
     * Sum of the per-result values at entry offset + 4. executeChars rejects any execution where
     * it ends up non-zero.
     */
    private int rowTotal;
    /**
     * Returned as is by getLargestResultSet.
     */
    int largestResultSet = -1;
    private int resultSetConcurrency =
                java.sql.ResultSet.CONCUR_READ_ONLY;
    protected int resultSetType;
    private int fetchDirection =
                java.sql.ResultSet.FETCH_FORWARD;
    private long lastSequence;
    /**
     * Advances in steps of 2; the lowest bit is set by resultSetClosed and cleared on the next
     * compilation.
     */
    private long compilationNumber = 0;

    /**
     * Only stores the connection; the other constructors add the validation.
     */
    private Statement(Connection connection) {
        this.connection = connection;
    }

    private Statement(Connection connection,
            int resultSetType, int resultSetConcurrency)
        throws java.sql.SQLException {
        // Validation runs type, then concurrency, then the combination; the first failure throws
        // before any field beyond connection is set.
        this(connection);
        // Passes the connection as the warning holder, so the scroll-sensitive warning goes on the
        // connection, not on this statement.
        checkResultSetType(connection, resultSetType);
        this.resultSetType = resultSetType;
        if ((resultSetConcurrency != java.sql.ResultSet.CONCUR_READ_ONLY) &&
            (resultSetConcurrency != java.sql.ResultSet.CONCUR_UPDATABLE)) {
            throw SelnerioErrors.createException(-22084,
                                String.valueOf(resultSetConcurrency));
        }
        // A result type of TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY cannot be combined with updatable concurrency; setResultSetType
        // keeps the same rule.
        if (this.resultSetType == ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY &&
            resultSetConcurrency == java.sql.ResultSet.CONCUR_UPDATABLE) {
            throw SelnerioErrors.createException(-22104);
        }
        this.resultSetConcurrency = resultSetConcurrency;
    }

    /**
     * Accepts the three forward-only variants and both scroll types; anything else throws with the
     * rejected value in the message. Scroll-sensitive passes but adds a warning to the given
     * holder.
     */
    protected static void checkResultSetType(WarningHolder baseStatement,
            int type) throws java.sql.SQLException {
        if (type != java.sql.ResultSet.TYPE_FORWARD_ONLY &&
                type != ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY &&
                type != ResultSet.TYPE_BUFFERED_FORWARD_ONLY &&
                type != java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE &&
                type != java.sql.ResultSet.TYPE_SCROLL_SENSITIVE) {
            throw SelnerioErrors.createException(-22083,
                                        String.valueOf(type));
        }
        // TYPE_SCROLL_SENSITIVE is accepted with a warning
        if (type == java.sql.ResultSet.TYPE_SCROLL_SENSITIVE) {
            baseStatement.addWarning(SelnerioErrors.toWarning(
                    SelnerioErrors.createException(-22063)));
        }
    }

    /**
     * Checks the new type against the concurrency already stored, because the holdable buffered
     * type cannot be combined with updatable concurrency.
     */
    public void setResultSetType(int resultSetType)
           throws java.sql.SQLException {
        checkResultSetType(this, resultSetType);
        if ((resultSetType == ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY) &&
            (this.resultSetConcurrency == java.sql.ResultSet.CONCUR_UPDATABLE)) {
            throw SelnerioErrors.createException(-22104);
        }
        this.resultSetType = resultSetType;
    }

    /**
     * Checks holdability only after type and concurrency have passed. The connection's
     * checkHoldability then gets a chance to reject it before the field is set.
     */
    Statement(Connection connection, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws java.sql.SQLException {
        this(connection, resultSetType, resultSetConcurrency);
        if (resultSetHoldability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT &&
                resultSetHoldability != java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            throw SelnerioErrors.createException(-22090,
                                String.valueOf(resultSetHoldability));
        }
        this.connection.checkHoldability(resultSetHoldability);
        this.holdability = resultSetHoldability;
    }

    /**
     * Delegates to the connection, which receives this statement and can find the work it belongs
     * to.
     */
    public void cancel() throws java.sql.SQLException {
        checkOpen();
        connection.cancelFor(this);
    }

    public void clearWarnings() throws java.sql.SQLException {
        synchronized (connection) {
            warnings = null;
        }
    }

    /**
     * Order matters: the result set is closed with its code first, then clearStatement clears
     * warnings and update count. closeReason is recorded last so that checkOpen can name it in its
     * error.
     */
    final void setClosed(int reason) throws java.sql.SQLException {
        if (resultSet != null) {
            // reason 306 is passed on to the result set as 309
            resultSet.closeWithCode(reason == 306 ?
                            309 :
                            reason);
        }
        clearStatement();
        // free memory
        resultMeta = null;
        open = false;
        closeReason = reason;
    }

    /**
     * Closing twice does nothing, because everything below runs only while open is true.
     */
    public void close() throws java.sql.SQLException {
        synchronized (connection) {
            if (open) {
                if (inProgramIdent) {
                    // This statement is still in use and cannot be closed now.
                    throw SelnerioErrors.createException(
                            -22071,
                            ErrorMessages.getMessage(programIdentCode));
                }
                // The local close happens before dropStatement sends the server-side close, and
                // before the connection forgets this statement.
                setClosed(306);
                dropStatement();
                connection.removeRegistration(this);
            }
        }
    }

    /**
     * The session mode is shifted six bits left, leaving the low bits for the query (1) or update
     * (2) flag; plain execute sets neither, so mode 3 gives 192.
     */
    public boolean execute(String sql) throws java.sql.SQLException {
        try {
            synchronized (connection) {
                return executeSql(sql, connection.getSessionMode() << 6);
            }
        } finally {
            // Runs even when execution throws, so an id not held by a result set goes back to the
            // connection.
            releaseStatementId();
        }
    }

    /**
     * Hands the id to the connection's pending-close list only when no result set holds it and
     * there were at most one result. The next executeCompiled on any statement of the connection
     * may pop it for reuse.
     */
    private void releaseStatementId() {
        if (statementId != 0 &&
                (resultMeta == null || resultMeta.length == 1) &&
                resultSet == null) {
            connection.addPendingClose(statementId);
            statementId = 0;
        }
    }

    /**
     * Callers must hold sqlChars and sqlLength as valid text; all work runs under the connection
     * lock and uses one default buffer, which is returned in the finally block.
     */
    protected final void executeCompiled (
          char[] sqlChars, int sqlLength,
          boolean includeMetaData, int sessionFlags)
          throws java.sql.SQLException {
        synchronized (connection) {
            if (noCache) {
                statementId = 0;  // enforce compilation
            }
            // Advancing the number before sending makes isSameCompilation fail for result sets
            // from earlier compilations.
            bumpCompilation();
            if (statementId == 0) {
                // A popped 0 leaves the id unallocated, so the server compiles afresh; a non-zero
                // id is also taken off the connection's pending statements.
                statementId = connection.pendingCloses.pop();
                if (statementId != 0) {
                    connection.removePendingStatement(
                          statementId);
                }
            }
            MimBuf buffer = connection.takeDefaultBuffer();
            // The request map is created before the try so that the finally block can always read
            // the id the server assigned from slot 3.
            IntMap requestMap = buffer.createExecRequest();
            try {
                buffer.setBufferSize(sqlLength);
                IntMap responseMap =
                    buffer.executeQuery(this,
                                              statementId,
                                              includeMetaData,
                                              isUpdatable(),
                                              isScrollable(),
                                              holdability ==
                                                    java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT,
                                              maxRows,
                                              maxFieldSize,
                                              false, // batch
                                              escapeProcessing,
                                              sessionFlags,
                                              sqlChars,
                                              sqlLength);
                // duplicate fills the existing map when there is one, so resultMeta is read from
                // this statement's own copy, not the shared buffer's map.
                resultMap = responseMap.duplicate(resultMap);
                resultMeta = ResultSetMetaData.readMetaDataArray(resultMap);
                // scrollable query results get an extra numeric column
                if (isScrollable()) {
                    for (int i = 0; i < resultMeta.length; ++i) {
                        if (ResultSetMetaData.typeGroup(resultMeta[i]
                                .kind) == 1) {
                            ColumnTypeBase columnType;
                            if (responseMap.isAtLeast80()) {
                                columnType = new IntegerType(5);
                            } else {
                                columnType = new ColumnType(10, 0);
                            }
                            if (resultMeta[i].projectedColumns == null) {
                                resultMeta[i].projectedColumns = new RowLayout(responseMap, 0);
                            }
                            resultMeta[i].projectedColumns.assignOffsets(columnType);
                        }
                    }
                }
                // Slot 4 holds the number of results, slot 5 the index just before the first
                // entry, and slot 6 the entry stride. For example, slot 5 = 9 and stride 7 put two
                // entries at 10 and 17.
                int resultCount = responseMap.getInt(4);
                int offset = responseMap.getInt(5) + 1;
                int entryLength = responseMap.getInt(
                           6);
                // The error value sits one past the index stored in slot 8, as with the entry
                // offset above.
                int errorPos =
                        1 + responseMap.getInt(8);
                int selnerioError;
                // An error is read only when slot 9 is positive, and it sits at one past the index
                // in slot 8. Only a negative value there is passed to checkError.
                if (responseMap.getInt(9) > 0 &&
                        (selnerioError = responseMap.getInt(errorPos)) < 0) {
                    connection.checkError(selnerioError, this);
                }
                // Summed over all results before the loop below runs; dispatchResult may overwrite
                // it for data, positioned and call results.
                updateCount = ResultSetMetaData.sumRowCounts(responseMap);
                rowTotal = 0;
                for (int i = 0; i < resultCount; i++) {
                    int kind = responseMap.getInt(offset);
                    int type = ResultSetMetaData.typeGroup(kind);
                    // Type groups 4 and 5 mark a transaction as active on the connection.
                    if (type == 5 ||
                            type == 4) {
                        connection.transactionActive = true;
                    }
                    // Registration is skipped only for a single result whose kind is 42, 43, 47 or
                    // 48, the kinds dispatchResult hands to enterProgramIdent and
                    // leaveProgramIdent.
                    if (resultCount > 1 ||
                            kind != 42 &&
                            kind != 43 &&
                            kind != 47 &&
                            kind != 48) {
                        connection.addRegistration(this);
                    }
                    rowTotal += responseMap.getInt(offset + 4);
                    offset += entryLength;
                }
                // The last sequence comes from the response row count on fast-path connections,
                // from request slot 4 on the new protocol, and is left unchanged otherwise.
                if (connection.supportsFastPath()) {
                    setLastSequence(
                              ResultSetMetaData.readRowCount(responseMap));
                } else if (connection.supportsNewProtocol()) {
                    setLastSequence(requestMap.getInt(4));
                }
            } finally {
                // Runs even when checkError throws, so the statement keeps the server-assigned id
                // and a later close can release it.
                statementId = requestMap.getInt(3);
                connection.returnBuffer(buffer);
            }
        }
    }

    /**
     * Acts only on the first result. It returns true only when a result set was opened, which
     * becomes the value of execute().
     */
    protected boolean dispatchResult() throws java.sql.SQLException {
        if (resultMeta.length > 0) {
            switch (ResultSetMetaData.typeGroup(resultMeta[0]
                            .kind)) {
                case 1: // data
                    // openResultSet reuses the current result set when its type still matches; the
                    // update count of a query is reported as 0.
                    resultSet = openResultSet(connection.takeDefaultBuffer(),
                                         null); // row
                    updateCount = 0;
                    return true;
                case 2: // positioned update / delete
                    // The cursor is found by the name stored in the metadata, in the connection's
                    // map of open cursors. It must be on a current row, and the update runs at
                    // that row index using the cursor statement's id.
                    ResultSet cursor =
                            (ResultSet) connection.cursorsByName
                            .get(resultMeta[
                                    0].cursorName);
                    if (cursor == null) {
                        throw SelnerioErrors.createException(-22050,
                                                    resultMeta[0].cursorName);
                    }
                    cursor.checkCurrentRow();

                    MimBuf buffer = connection.reuseBuffer(null, 100);
                    try {
                        ColumnValue buf = buffer.createBatchBuffer();
                        updateCount = buf.executePositioned(this, buf, cursor.rowIndex,
                                                                statementId,
                                                                cursor
                                                                .statement
                                                                .getStatementId(),
                                                                1);
                    } finally {
                        connection.returnBuffer(buffer);
                    }
                    break;
                case 3: // call
                    MimBuf callBuffer = connection.reuseBuffer(null, 100);
                    try {
                        bindBuffer =
                                callBuffer.createBindBuffer(
                                                                  bindBuffer);
                        // After the call runs, the update count is forced to -1, so a call reports
                        // no count to the caller.
                        updateCount = bindBuffer.executeCall(this, bindBuffer, 0,
                                                                     statementId,
                                                                     1);
                        updateCount = -1;
                    } finally {
                        connection.returnBuffer(callBuffer);
                    }
                    break;
                // Nothing more to do here; executeCompiled has already flagged the transaction as
                // active for these groups.
                case 4:
                case 5:
                    break;
                case 8: // LEAVE, LEAVE KEEP
                    buffer =
                            connection.takeDefaultBuffer();
                    try {
                        // Keep is set only for kind 48 (LEAVE KEEP).
                        buffer.leaveProgramIdent(this,
                                                         resultMeta[
                                                                 0].kind==
                                                         48);
                    } finally {
                        connection.returnBuffer(buffer);
                    }
                    break;
                case 9:
                    connection.commit();
                    break;
                case 10:
                    connection.rollback();
                    break;
                case 11:
                    // Marks the transaction both pending and active on the connection, without a
                    // round-trip.
                    connection.transactionPending = true;
                    connection.transactionActive = true;
                    break;
                case 7: // ENTER
                    // Null names are replaced so enterProgramIdent never receives null.
                    String identName = "";
                    String password = "";
                    if (resultMeta[0].firstSourceName != null) {
                        identName = resultMeta[0].firstSourceName;
                    }
                    if (resultMeta[0].secondSourceName != null) {
                        password = resultMeta[0].secondSourceName;
                    }
                    buffer = connection.takeDefaultBuffer();
                    try {
                        buffer.enterProgramIdent(this,
                                                      resultMeta[
                                                              0].kind==
                                                      43,
                                                      identName,
                                                      password);
                    } finally {
                        connection.returnBuffer(buffer);
                    }
                    break;
                default: // kinds 1..126 are reported with their message
                    // Any kind from 1 to 126 not handled above throws with message number kind - 1
                    // + 95; for example kind 3 uses message 97.
                    if (resultMeta[0].kind > 0 &&
                        resultMeta[0].kind <= 126) {
                        throw SelnerioErrors.createException(-22054,
                                                    ErrorMessages
                                .getMessage(
                                (resultMeta[0].kind - 1) + 95));
                    }
                    switch (resultMeta[0].kind) {
                        case 14:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 78:
                        case 79:
                        case 80:
                        case 81:
                        case 82:
                        case 83:
                        case 86:
                        case 87:
                        case 88:
                        case 89:
                        case 90:
                        case 91:
                        case 103:
                        case 104:
                            break;
                        default:
                            // The error text names the raw kind, for example "Type 130".
                            throw SelnerioErrors.createException(-22054,
                                                        "Type " +
                                                        resultMeta[0].kind);
                    }
                    break;
            }
        }
        // Positioned updates, calls, transaction control and program-ident results all return
        // false, as does an empty metadata array.
        return false;
    }

    private boolean executeSql(String sql, int sessionFlags)
           throws java.sql.SQLException {
        // toChars may reuse the existing sqlChars array, so getSqlText always reflects the last
        // String that was executed.
        sqlChars = SelnerioErrors.toChars(sqlChars, sql);
        sqlLength = sql.length();

        return executeChars(sqlChars, sqlLength, sessionFlags);
    }

    /**
     * Order matters: checkOpen, then clearStatement closes the previous result set and resets the
     * count, then compilation runs, and dispatch only happens once rowTotal is 0.
     */
    private boolean executeChars(
             char[] sqlChars, int sqlLength, int sessionFlags)
             throws java.sql.SQLException {
         checkOpen();
         clearStatement();
         executeCompiled(sqlChars, sqlLength, false, sessionFlags);
         // Any non-zero row total across the results is rejected before dispatch, so no result set
         // is opened.
         if (rowTotal != 0) {
             throw SelnerioErrors.createException(-22002);
         }
         return dispatchResult();
     }

    /**
     * Flag 1 marks a query; for example session mode 2 gives (2 << 6) | 1 = 129. No release
     * follows, since an open result set keeps the id.
     */
    public java.sql.ResultSet executeQuery(String sql)
           throws java.sql.SQLException {
        synchronized (connection) {
            executeSql(sql, connection.getSessionMode() << 6 |
                      1);
            return resultSet;
        }
    }

    /**
     * Flag 2 marks an update; for example session mode 1 gives 66. The id is released afterwards
     * in the finally block.
     */
    public int executeUpdate(String sql) throws java.sql.SQLException {
        try {
            synchronized (connection) {
                executeSql(sql, connection.getSessionMode() << 6 |
                          2);
                return updateCount;
            }
        } finally {
            releaseStatementId();
        }
    }

    public int getMaxFieldSize() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            return maxFieldSize;
        }
    }

    public int getMaxRows() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            return maxRows;
        }
    }

    /**
     * Closes the current result set and resets the update count, then always returns false.
     */
    public boolean getMoreResults() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            // We do not support multiple results from one call.
            clearStatement();
        }
        return false;
    }

    public int getQueryTimeout() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            return queryTimeout;
        }
    }

    public java.sql.ResultSet getResultSet()
           throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            return resultSet;
        }
    }

    public int getUpdateCount() throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            return updateCount;
        }
    }

    public java.sql.SQLWarning getWarnings()
           throws java.sql.SQLException {
        synchronized (connection) {
            return warnings;
        }
    }

    /**
     * Stored upper-cased; a null name throws NullPointerException from toUpperCase.
     */
    public void setCursorName(String cursorName)
           throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            this.cursorName = cursorName.toUpperCase();
        }
    }

    public void setEscapeProcessing(boolean enable)
           throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            escapeProcessing = enable;
        }
    }

    /**
     * Zero is allowed and is stored as is; only negative values throw.
     */
    public void setMaxFieldSize(int max)
           throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            if (max < 0) {
                throw SelnerioErrors.createException(-22032);
            }
            this.maxFieldSize = max;
        }
    }

    public void setMaxRows(int max) throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            if (max < 0) {
                throw SelnerioErrors.createException(-22033);
            }
            this.maxRows = max;
        }
    }

    /**
     * Stored and exposed through getTimeout; zero is allowed.
     */
    public void setQueryTimeout(int seconds)
           throws java.sql.SQLException {
        synchronized (connection) {
            checkOpen();
            if (seconds < 0) {
                throw SelnerioErrors.createException(-22034);
            }
            queryTimeout = seconds;
        }
    }

    /**
     * Only the two scroll types count; all three forward-only variants return false.
     */
    private boolean isScrollable() {
        return resultSetType != java.sql.ResultSet.TYPE_FORWARD_ONLY &&
               resultSetType != ResultSet.TYPE_BUFFERED_FORWARD_ONLY &&
               resultSetType != ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY;
    }

    private boolean isUpdatable() {
        return (resultSetConcurrency == java.sql.ResultSet.CONCUR_UPDATABLE);
    }

    /**
     * The vector is created on first use; the length counter grows by the SQL length plus one
     * separator for each call.
     */
    public void addBatch(String sql) throws java.sql.SQLException {
        checkOpen();
        if (batchStatements == null) {
            batchStatements = new java.util.Vector<String>(50);
        }
        batchStatements.addElement(sql);
        batchLength += sql.length() + 1;
    }

    /**
     * Drops the pending statements without sending anything to the server.
     */
    public void clearBatch() throws java.sql.SQLException {
        checkOpen();
        batchStatements = null;
        batchLength = 0;
    }

    /*
     * This method sends the batch in chunks of at most 10 000 statements.
     */
    public int[] executeBatch() throws java.sql.SQLException {
        // An empty or cleared batch returns a zero-length array without contacting the server.
        checkOpen();
        clearStatement();
        if (batchStatements == null) {
            return new int[0];
        }
        if (noCache) {
            statementId = 0;  // enforce compilation
        }
        IntMap requestMap;
        int sqlLength = 0;
        // batchLength fits the whole joined batch, so every chunk of it fits too; the array is
        // released in the outer finally block.
        char[] sqlChars = connection.allocator.allocateChars(batchLength);
        try {
            int nStatements = batchStatements.size();
            int statementNo = 0;
            updateCount = 0;
            // This local array shadows the field; the field this.updateCount collects the sum of
            // the counts.
            int updateCount[] = new int[nStatements];
            int updateNo = 0;
            try {
                while (statementNo < nStatements) {
                    sqlLength = 0;
                    // Sends at most 10000 statements per round-trip; for example 25000 statements
                    // go as 0-9999, 10000-19999 and 20000-24999.
                    int batchLimit = statementNo + 10000;
                    for (;
                         statementNo < nStatements &&
                             statementNo < batchLimit; statementNo++) {
                        String statement =
                                batchStatements.get(statementNo);
                        statement.getChars(0, statement.length(), sqlChars,
                                           sqlLength);
                        sqlLength += statement.length();
                        // Every statement, including the last one, is followed by ';', matching
                        // the +1 added in addBatch.
                        sqlChars[sqlLength++] = ';';
                    }
                    // Each chunk is a new compilation, so result sets from earlier chunks fail
                    // isSameCompilation.
                    bumpCompilation();
                    MimBuf buffer = connection.takeDefaultBuffer();
                    requestMap = buffer.createExecRequest();
                    try {
                        // Sized to the whole char array, not to the current chunk.
                        buffer.setBufferSize(sqlChars.length);
                        IntMap responseMap;
                        try {
                            responseMap =
                                buffer.executeQuery(this,
                                                          statementId,
                                                          false,
                                                          isUpdatable(),
                                                          isScrollable(),
                                                          false,
                                                          maxRows > 0 ?
                                                                maxRows :
                                                                -1,
                                                          maxFieldSize > 0 ?
                                                                maxFieldSize :
                                                                -1,
                                                          true, // batch
                                                          escapeProcessing,
                                                          2,
                                                          sqlChars,
                                                          sqlLength);
                            resultMap =
                                    responseMap.duplicate(resultMap);
                            resultMeta =
                                    ResultSetMetaData.readMetaDataArray(resultMap);
                            // readRowCounts fills the array from updateNo onward and returns the
                            // new total count. The loop then adds each new entry to the field,
                            // counting negatives as 0.
                            int nCounts =
                                    ResultSetMetaData.readRowCounts(
                                                                              responseMap,
                                                                              updateCount,
                                                                              updateNo);
                            while (updateNo < nCounts) {
                                this.updateCount +=
                                        Math.max(0, updateCount[updateNo++]);
                            }
                            int offset; // offset of error if present
                            // An error is read when slot 8 is positive; the error value sits one
                            // past that index.
                            if ((offset =
                                 responseMap.getInt(8)) >
                                    0) {
                                int selnerioError = responseMap.getInt(offset + 1);
                                connection.checkError(selnerioError, this);
                            }
                        } finally {
                            // Keeps the server id even when reading the response throws, so the
                            // next chunk reuses it.
                            statementId = requestMap.getInt(3);
                        }
                    } finally {
                        connection.returnBuffer(buffer);
                    }
                }
            } catch (java.sql.SQLException ex) {
                // Any failure becomes a batch exception carrying an empty count array, even if
                // earlier chunks succeeded.
                throw
                        SelnerioErrors.toBatchUpdateException(ex, null, new int[0]);
            } finally {
                // The batch is discarded whether it succeeded or failed, so a retry needs new
                // addBatch calls.
                batchStatements = null;
            }
            return updateCount;
        } finally {
            connection.allocator.releaseChars(sqlChars);
        }
    }

    public java.sql.Connection getConnection() throws java.sql.SQLException {
        checkOpen();
        return connection;
    }

    public int getFetchDirection() throws java.sql.SQLException {
        return fetchDirection;
    }

    public int getResultSetConcurrency() throws java.sql.SQLException {
        return resultSetConcurrency;
    }

    public int getResultSetType() throws java.sql.SQLException {
        return resultSetType;
    }

    /**
     * Only the three JDBC fetch directions are accepted; others throw with the value in the
     * message.
     */
    public void setFetchDirection(int direction)
           throws java.sql.SQLException {
        checkOpen();
        if (direction == java.sql.ResultSet.FETCH_FORWARD ||
                direction == java.sql.ResultSet.FETCH_REVERSE ||
                direction == java.sql.ResultSet.FETCH_UNKNOWN
                ) {
            fetchDirection = direction;
        } else {
            throw
                    SelnerioErrors.createException(-22081,
                                          String.valueOf(direction));
        }
    }

    /**
     * Zero is allowed and means no hint, leaving computeBufferSize at its default.
     */
    public void setFetchSize(int neededRows)
           throws java.sql.SQLException {
        checkOpen();
        if (neededRows < 0) {
            throw SelnerioErrors.createException(-22085);
        }
        fetchSize = neededRows;
    }

    public int getFetchSize() throws java.sql.SQLException {
        return fetchSize;
    }

    private void dropStatement()
            throws java.sql.SQLException {
        // With caching, the id is removed from the pending list and sent through closeStatement. With
        // noCache nothing is sent. Without an id, the connection flushes its pending statements
        // instead.
        if (statementId != 0) {
            if (!noCache) {
                // The id is first taken off the connection's pending list, as executeCompiled does
                // after popping one, and only then closed on the server.
                connection.removePendingStatement(statementId);
                MimBuf buffer = connection.takeDefaultBuffer();
                try {
                    buffer.closeStatement(statementId);
                } finally {
                    connection.returnBuffer(buffer);
                }
            }
        } else {
            connection.flushPendingStatements();
        }
        // The id and bind buffer are cleared on every path.
        statementId = 0;
        bindBuffer = null;
    }

    /*
      Frees resources without any interaction with the server.
     */
    final void releaseResultSet(int closeCode) {
        // With the id zeroed, a later dropStatement takes its flush path instead of closing this
        // id. The result set is closed with code 308 and its errors are swallowed.
        statementId = 0;
        try {
            if (resultSet != null) {
                resultSet.closeWithCode(
                        308);
            }
        } catch (java.sql.SQLException e) {
            // Better not blame the app for the server crashing.
        }
    }

    protected void closeStatement()
            throws java.sql.SQLException {
        dropStatement();
    }

    /**
     * Keeps the current result set object when its type matches resultSetType; otherwise it
     * creates the subclass that fits the type. The chosen object is initialized from the first
     * result's metadata and its cursor is reset.
     */
    protected final ResultSet openResultSet(MimBuf buffer,
            ColumnValue paramRow) throws java.sql.SQLException {
        int bufferSize = computeBufferSize(0);

        if (resultSet != null && resultSet.getType() != resultSetType) {
            // The current resultSet is not of the correct type, drop it
            resultSet = null;
        }
        if (resultSet == null) {
            switch (resultSetType) {
                case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE:
                case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE:
                    // A scrollable cursor.
                    resultSet = new ScrollResultSet(this);
                    break;
                case java.sql.ResultSet.TYPE_FORWARD_ONLY:
                    // A forward only cursor.
                    resultSet = new ResultSet(this);
                    break;
                case ResultSet.TYPE_BUFFERED_FORWARD_ONLY:
                    resultSet = new BufferedResultSet(this);
                    break;
                case ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY:
                    resultSet = new HoldableBufferedResultSet(this);
                    break;
                default:
                    throw SelnerioErrors.createException(-22046);
            }
        }
        resultSet.initialize(resultMeta[0],
                             resultSetConcurrency,
                             bufferSize,
                             maxRows,
                             buffer,
                             paramRow);
        resultSet.resetCursor();
        return resultSet;
    }

    /**
     * A closed connection or channel closes this statement with reason 310 and throws. A closed
     * statement on an open connection throws with the reason text when closeReason is positive.
     */
    protected void checkOpen() throws java.sql.SQLException {
        if (connection.open && connection.chanOpen) {
            if (!this.open) {
                throw SelnerioErrors.createException(-22088,
                                            ErrorMessages.getMessage(
                                               programIdentCode),
                                            closeReason > 0
                                ? ("because " +
                                   ErrorMessages.getMessage(closeReason))
                                : "");
            }
            return;
        }
        setClosed(310);
        throw SelnerioErrors.createException(-22042);  // closed connection
    }

    /**
     * Not locked itself; setNextWarning walks to the end of the chain, so warnings are kept in the
     * order added.
     */
    public void addWarning(java.sql.SQLWarning warning) {
        if (warnings == null) {
            warnings = warning;
        } else {
            warnings.setNextWarning(warning);
        }

    }

    /**
     * Errors from closing are ignored; the resultSet field is kept so openResultSet can reuse the
     * object.
     */
    public void clearStatement() throws java.sql.SQLException {
        clearWarnings();
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (java.sql.SQLException e) {
            }
        }
        updateCount = -1;
    }

    /**
     * Sets the low bit without changing the even part, so isSameCompilation still matches while
     * getCompNumber shows the close; for example 6 becomes 7.
     */
    protected void resultSetClosed(boolean freeOnClose) throws java.sql.SQLException {
        dropStatement();
        compilationNumber |= 1L;
    }

    /**
     * Does no network work: the id goes onto the connection's pending closes and the registration
     * is dropped, but only if close() never ran.
     */
    protected void finalize() {
        if (open) {
            if (Tracer.traceEnabled) {
                Tracer.trace("MIMJDBC Statement " +
                          statementId + " is finalized");
            }
            connection.addPendingClose(statementId);
            connection.removeRegistration(this);
        }
    }

    public void setCancelFlag(boolean cancelled) {
        cancelFlag = cancelled;
    }

    public boolean isCancelled() {
        return cancelFlag;
    }

    public int getTimeout() {
        return queryTimeout;
    }

    /**
     * Starts at max(64000, row size). A positive fetch size replaces this with max((row size -
     * column lengths summed from index -1) * fetch size, row size). The result is raised to 4096
     * and then capped at maxRows * row size. For example, a 200-byte row, no fetch size and
     * maxRows 10 give min(2000, 64000) = 2000.
     */
    protected final int computeBufferSize(int hint) {
        int needed = fetchSize;
        int rowOccupation = RowLayout.computeSize(
                            resultMeta[0].columnList);
        int size = Math.max(64000, rowOccupation);
        if (needed > 0) {
            int rowLength = RowLayout.computeSize(
                            resultMeta[0].columnList);
            RowLayout columnList = resultMeta[0].columnList;
            int available = 0;
            if (columnList != null) {
                for (int i = -1; i < columnList.columnCount(); i++) {
                    if (columnList.getColumn(i) != null) {
                        available += columnList.getColumn(i).getLength();
                    }
                }
            }
            size = Math.max(
                    (rowLength - available) * needed,
                    rowOccupation);
        }
        int length = Math.max(4096, size);
        if (maxRows >
            0) {
            length = Math.min(maxRows * rowOccupation, length);
        }
        return length;
    }

    public int getStatementId() {
        return statementId;
    }

    /**
     * Only clears the flag, which lets close() succeed again.
     */
    public void enterProgramIdent(int programIdent)
            throws java.sql.SQLException {
        inProgramIdent = false;
    }

    /**
     * Keeping sets the flag that blocks close(); otherwise the result set is released without any
     * server interaction.
     */
    public void leaveProgramIdent(boolean keep)
            throws java.sql.SQLException {
        if (keep) {
            inProgramIdent = true;
        } else {
            releaseResultSet(308);
        }
    }

    /**
     * Always returns false, whatever the argument.
     */
    public boolean getMoreResults(int current) throws java.sql.SQLException {
        return false;
    }

    /**
     * Runs on a new statement from the connection a one-column query whose where clause 1 = 2
     * matches no row, so the result is always empty.
     */
    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
    	java.sql.Statement dummyStatement = this.connection.createStatement();
    	return dummyStatement.executeQuery("select cast(null as char(1)) from \"INFORMATION_SCHEMA\".\"EXT_ONEROW\" where 1 = 2");
    }

    /**
     * Only NO_GENERATED_KEYS is accepted; any other value throws before anything is sent.
     */
    public int executeUpdate(String sql, int autoGeneratedKeys)
            throws java.sql.SQLException {
           if (autoGeneratedKeys != NO_GENERATED_KEYS) {
                   throw SelnerioErrors.createException(-22000,
                                   "returning autogenerated keys");
           }
           return executeUpdate(sql);
    }

    /**
     * An empty index array behaves like plain executeUpdate; any index throws.
     */
    public int executeUpdate(String sql, int[] columnIndexes)
            throws java.sql.SQLException {
            if (columnIndexes.length > 0) {
              throw SelnerioErrors.createException(-22000,
                                  "returning autogenerated keys");
          }
          return executeUpdate(sql);
    }

    /**
     * An empty name array behaves like plain executeUpdate; any name throws.
     */
    public int executeUpdate(String sql, String[] columnNames)
            throws java.sql.SQLException {
            if (columnNames.length > 0) {
                    throw SelnerioErrors.createException(-22000,
                                    "returning autogenerated keys");
            }
            return executeUpdate(sql);
    }

    /**
     * Same rule as the executeUpdate overload: only NO_GENERATED_KEYS reaches execute.
     */
    public boolean execute(String sql, int autoGeneratedKeys)
            throws java.sql.SQLException {
            if (autoGeneratedKeys != NO_GENERATED_KEYS) {
                    throw SelnerioErrors.createException(-22000,
                                    "returning autogenerated keys");
            }
            return execute(sql);
    }

    /**
     * An empty index array runs plain execute; any index throws.
     */
    public boolean execute(String sql, int[] columnIndexes) throws java.sql.SQLException {
            if (columnIndexes.length > 0) {
                    throw SelnerioErrors.createException(-22000,
                                    "returning autogenerated keys");
            }
            return execute(sql);
    }

    /**
     * An empty name array runs plain execute; any name throws.
     */
    public boolean execute(String sql, String[] columnNames) throws java.sql.SQLException {
        if (columnNames.length > 0) {
        throw SelnerioErrors.createException(-22000,
                            "returning autogenerated keys");
        }
            return execute(sql);
    }

    public int getResultSetHoldability() throws java.sql.SQLException {
        return holdability;
    }

    /**
     * Set by executeCompiled from the response or the request, depending on the connection's
     * protocol.
     */
    public void setLastSequence(long sequence) {
        lastSequence = sequence;
    }

    public long getLastSequenceValue() {
        return lastSequence;
    }

    /**
     * The flags are used as given, with no session-mode shift, and 1 is ORed in to mark a query.
     * The field sqlChars is not updated, so getSqlText keeps the last String-based text.
     */
    public java.sql.ResultSet executeQuery(char[] chars, int length, int flags)
            throws java.sql.SQLException {
        synchronized (connection) {
            executeChars(chars, length,
                             1 | flags);
            return resultSet;
        }
    }

    /**
     * The flags are passed through unchanged, and unlike execute(String) no statement id is
     * released afterwards.
     */
    public boolean execute(char[] chars, int length, int flags)
            throws java.sql.SQLException {
        synchronized (connection) {
            return executeChars(chars, length, flags);
        }
    }

    /**
     * @return the update count
     */
    public int executeUpdate(char[] chars, int length, int flags)
            throws java.sql.SQLException {
        synchronized (connection) {
            // Flag 2 marks an update; no statement id is released afterwards.
            executeChars(chars, length,
                             2 |
                                 flags);
            return updateCount;
        }
    }

    /**
     * Only the two connection kinds tested here provide explain text, and it is read from the
     * first result of the last execution. Other connections throw with their full version in the
     * message.
     */
    public String getExplainText()
            throws java.sql.SQLException {
        checkOpen();
        if (connection.isExperience() || connection.isLiteProduct()) {
            if (resultMeta[0].explainText == null) {
                throw SelnerioErrors.createException(-22102);
            }
            return resultMeta[0].explainText;
        } else {
            throw
                    SelnerioErrors.createException(-22099,
                                          connection
                                          .getFullVersion());
        }
    }

    /**
     * Returns an empty string before any String-based execution.
     */
    public String getSqlText()
            throws java.sql.SQLException {
        checkOpen();
        return (sqlChars != null) ?
                new String(sqlChars, 0, sqlLength)
                : "";
    }

    public int getLargestResultSet()
            throws java.sql.SQLException {
        return largestResultSet;
    }

    /**
     * Returns the metadata of the first result, which needs a prior execution.
     */
    final ResultSetMetaData firstColumnMeta() {
        return resultMeta[0];
    }

    // Clears the lowest bit and advances the compilation number by 2.
    private void bumpCompilation() {
        // For example 7 becomes 6 + 2 = 8, and 8 becomes 10, so a fresh compilation always has the
        // low bit clear.
        compilationNumber = (compilationNumber & ~1L) + 2L;
    }

    /**
     * Ignores the low bit; for example 8 and 9 match, while 8 and 10 do not.
     */
    public boolean isSameCompilation(long number) {
        return (this.compilationNumber & ~1L) == (number & ~1L);
    }

    public long getCompNumber() {
        return compilationNumber;
    }

    public boolean isClosed() throws java.sql.SQLException {
        return !open;
    }

    /**
     * Statement pooling is not supported; both the setter and the getter throw.
     */
    public void setPoolable(boolean poolable) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "statement pooling");
    }

    public boolean isPoolable() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "statement pooling");
    }

    /**
     * Close-on-completion is not supported; both methods throw.
     */
    public void closeOnCompletion() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "closeOnCompletion");
    }

    public boolean isCloseOnCompletion() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "closeOnCompletion");
    }

    /**
     * True for any interface or class this object is an instance of.
     */
    public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
        return SelnerioErrors.unwrap(this, iface);
    }
}
