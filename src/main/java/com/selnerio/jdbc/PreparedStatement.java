/*
 * Runs SQL that is compiled once when the statement is built, with parameters bound by index and
 * executed as many times as needed. The constructor compiles the SQL and sizes the parameter
 * buffer from the type group of firstColumnMeta().kind. Each setter goes through prepareParameter,
 * which creates paramBuffer and the parameterSet flags on first use, then lets the projected
 * column at the 0-based index encode the value. execute checks that every existing parameter is
 * set, and dispatchResult branches on the same type group to fetch, run a positioned operation,
 * call, recompile, describe-and-execute or enter a program identity. addBatch moves each parameter
 * row into a batch buffer taken from the connection, which executeBatch sends and then returns.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class PreparedStatement extends Statement implements java.sql.PreparedStatement {

    /**
     * Encoded parameter row, null until the first setter and again after close. prepareParameter
     * creates it with room for 12 + bufferSize and writes the header from projectedColumns.
     * dispatchResult reads it in every branch that sends parameters, and groups 2 and 7 handle it
     * being null.
     */
    protected ColumnValue paramBuffer = null;

    /**
     * Connection buffer held from the first addBatch until executeBatch or clearBatch. While it is
     * non-null a batch is pending, and execute refuses to run.
     */
    protected MimBuf batchBuffer = null;
    /**
     * Row buffer inside batchBuffer; each addBatch appends one parameter row to it.
     */
    private ColumnValue batchParams = null;
    /**
     * Rows added since batchBuffer was taken, passed to executeBatch as the row count. It is reset
     * only when addBatch takes a new buffer.
     */
    private int batchSize = 0;

    /**
     * Extra parameter room chosen by the constructor per type group; it stays 0 for groups 4 and
     * 8.
     */
    private int bufferSize = 0;

    /**
     * One flag per parameter, sized to columnCount and indexed from 0 (parameter n is slot n-1).
     * It is null until the first setter runs.
     */
    private boolean[] parameterSet;

    /**
     * Compiles the SQL at once, then sizes buffers by type group. Groups 1, 2, 3 and 5 use
     * projectedRowSize() + 100, and group 7 uses a fixed 550. Group 4 keeps the SQL so
     * dispatchResult can compile it again on each run, and group 8 needs nothing. Any other group
     * fails with -22054.
     */
    PreparedStatement(Connection connection,
                      char[] sqlChars,
                      int sqlLength,
                      int options,
                      int resultSetType,
                      int resultSetConcurrency,
                      int resultSetHoldability) throws SQLException {
        super(connection, resultSetType, resultSetConcurrency, resultSetHoldability);
        // Message key used to name this statement kind in the errors raised by checkOpen,
        // prepareParameter and setString.
        programIdentCode = 214;
        this.sqlChars = sqlChars;
        this.sqlLength = sqlLength;

        executeCompiled(sqlChars, sqlLength, true, options);
        switch (ResultSetMetaData.typeGroup(firstColumnMeta().kind)) {
            case 1:
                // For example, a projected row size of 3 gives a bufferSize of 103.
                bufferSize = firstColumnMeta().projectedRowSize() + 100;
                break;
            case 2:
            case 3:
            case 5:
                bufferSize = firstColumnMeta().projectedRowSize() + 100;
                break;
            case 4:
                // Keep the SQL in case the statement is executed.
                savedSqlChars = sqlChars;
                savedSqlLength = sqlLength;
                break;
            case 7:
                bufferSize = 550;
                break;
            case 8:
                break;
            default:
                // For a kind in 1..126 the message key is kind - 1 + 95, so kind 1 gives 95 and
                // kind 126 gives 220. Any other kind is reported as the raw number.
                if (firstColumnMeta().kind > 0 && firstColumnMeta().kind <= 126) {
                    throw SelnerioErrors.createException(-22054, ErrorMessages.getMessage(firstColumnMeta().kind - 1 + 95));
                } else {
                    throw SelnerioErrors.createException(-22054, "Type "+ firstColumnMeta().kind);
                }
        }
    }

    /**
     * Only resets the flags. The encoded values stay in paramBuffer, but checkParameters will
     * again demand each parameter until a setter runs. With no setter run yet (or after close) the
     * array is null and nothing happens.
     */
    public void clearParameters() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (parameterSet != null) {
                for (int i = 0; i < parameterSet.length; i ++) {
                    parameterSet[i] = false;
                }
            }
        }
    }
    /**
     * Drops the parameter state under the connection lock before the superclass close runs, so a
     * later setter would have to rebuild the buffer.
     */
    public void close() throws SQLException {
        synchronized (connection) {
            paramBuffer = null;
            parameterSet = null;
            super.close();
        }
    }

    /**
     * The SQL is fixed at construction, so every overload that takes a SQL string throws -22001
     * naming the method.
     */
    public boolean execute(String sql) throws SQLException {
        throw SelnerioErrors.createException(-22001, "PreparedStatement.execute");
    }
    /**
     * The order matters. A pending batch is refused with -22066 first. Then checkOpen also rejects
     * a statement inside a program identity, and checkParameters rejects any unset parameter, all
     * before clearStatement discards the previous run's state.
     */
    public boolean execute() throws SQLException {
        synchronized (connection) {
            if (batchBuffer != null) {
                throw SelnerioErrors.createException(-22066);
            }
            checkOpen();
            checkParameters();
            clearStatement();
            return dispatchResult();
        }
    }

    /**
     * Runs the compiled statement by type group, setting updateCount and sometimes resultSet. It
     * returns true only for group 1, or when the superclass reports a result for groups without a
     * branch here. updateCount is reset to 0 first, so a run that assigns nothing reports 0.
     */
    protected final boolean dispatchResult() throws SQLException {
        boolean resultFlag = false;
        updateCount = 0;

        switch (ResultSetMetaData.typeGroup(firstColumnMeta().kind)) {
            case 1:
            {
                // This local bufferSize shadows the field; the field does not size this branch.
                // computeBufferSize(0) + 100 does.
                int bufferSize = computeBufferSize(0);
                // Unlike the other branches, nothing returns this buffer here. The row buffer
                // built from it stays in bindBuffer and goes to the result set opened below.
                MimBuf tempBuffer = connection.takeBuffer(bufferSize
                        + 100);
                tempBuffer.createFetchRequest();
                this.bindBuffer = tempBuffer.newRowBuffer();
                this.bindBuffer.copyHeader(paramBuffer);

                resultSet = openResultSet(bindBuffer, paramBuffer);
                resultFlag = true;
                break;
            }
            case 2:
            {
                // The local resultSet shadows the field, so a positioned operation never replaces
                // the statement's result set. A cursor name not registered on the connection fails
                // with -22050 naming it.
                ResultSet resultSet = (ResultSet)connection.cursorsByName.get(firstColumnMeta().cursorName);
                if (resultSet == null) {
                    throw SelnerioErrors.createException(-22050,
                            firstColumnMeta().cursorName);
                }
                // The cursor must be on a current row before anything is sent, since its rowIndex
                // is the target below.
                resultSet.checkCurrentRow();

                MimBuf tempBuffer = connection.takeDefaultBuffer();
                try {
                    ColumnValue protocolBuffer;
                    // With no setter ever run, the batch buffer is used as created. Otherwise any
                    // exception while copying the parameters is rewrapped as -22046 carrying its
                    // message.
                    if (this.paramBuffer == null) {
                        protocolBuffer = tempBuffer.createBatchBuffer();
                    } else {
                        try {
                            protocolBuffer = tempBuffer.createBatchBuffer();
                            protocolBuffer.copyHeader(paramBuffer);
                        } catch (Exception ex) {
                            throw SelnerioErrors.createException(-22046,
                                    "PreparedStatement.execute " + ex.getMessage());
                        }
                    }
                    // Sends the cursor's row index with both statement ids, and the result becomes
                    // updateCount. The buffer goes back to the connection in the finally block
                    // even when this throws.
                    updateCount = protocolBuffer.executePositioned(this, protocolBuffer, resultSet.rowIndex, statementId,
                            resultSet.statement.getStatementId(), 1);
                } finally {
                    connection.returnBuffer(tempBuffer);
                }
                break;
            }
            case 3:
            {
                // Sizes the buffer from the larger of the parameter layout and the column-list
                // layout, plus 100. For example, sizes 40 and 64 give 164.
                int projectedSize = RowLayout.computeSize(firstColumnMeta().projectedColumns);
                int listedSize = RowLayout.computeSize(firstColumnMeta().columnList);
                int dataSize = Math.max(projectedSize, listedSize);
                MimBuf tempBuffer = connection.reuseBuffer(null, dataSize + 100);
                try {
                    this.bindBuffer = tempBuffer.createBindBuffer(this.bindBuffer);
                    this.bindBuffer.copyHeader(paramBuffer);
                    updateCount = this.bindBuffer.executeCall(this, this.bindBuffer, 0, statementId, 1);
                    // The update count is reported as unknown.
                    updateCount = -1;
                } finally {
                    connection.returnBuffer(tempBuffer);
                }
                break;
            }
            case 4:
            {
                // Compiles the SQL saved by the constructor again, passing false and options 0. No
                // parameter values are sent in this branch.
                executeCompiled(savedSqlChars, savedSqlLength, false, 0);
                break;
            }
            case 5:
            {
                // The size is 100 + bufferSize + 1000, so a bufferSize of 103 asks for 1203.
                MimBuf tempBuffer = connection.reuseBuffer(null, 100 + bufferSize + 1000);
                try {
                    tempBuffer.createDescribeRequest();
                    this.bindBuffer = tempBuffer.newRowBuffer();
                    this.bindBuffer.copyHeader(paramBuffer);
                    // The fast-path argument is 1 only when the connection supports it.
                    final int result = tempBuffer.executeBatch(this, connection.supportsFastPath() ? 1 : 0,
                                    statementId, 1, false);

                    // The row count is read only when executeBatch returns 1; any other result
                    // leaves updateCount at 0.
                    if (result == 1) {
                        updateCount = this.bindBuffer.getFirstRowCount();
                    }

                } finally {
                    connection.returnBuffer(tempBuffer);
                }
                break;
            }
            case 7:
            {
                // The name and password each come from the compiled metadata when present, else
                // from parameter values, and default to empty strings. index advances only when
                // the name is read from a parameter, so a literal name with a bound password reads
                // the password from parameter slot 0.
                String identName = "";
                String password = "";
                int index = 0;

                if (firstColumnMeta().firstSourceName != null) {
                    identName = firstColumnMeta().firstSourceName;
                } else if (paramBuffer != null) {
                    identName = firstColumnMeta().projectedColumns.getColumn(index ++)
                                       .getString(paramBuffer);
                }

                if (firstColumnMeta().secondSourceName != null) {
                    password = firstColumnMeta().secondSourceName;
                } else if (paramBuffer != null)  {
                    password = firstColumnMeta().projectedColumns.getColumn(index)
                                      .getString(paramBuffer);
                }

                MimBuf tempBuffer = connection.takeDefaultBuffer();
                try {
                    // Whether kind is 43 is passed as a flag. The buffer is returned even if
                    // entering fails.
                    tempBuffer.enterProgramIdent(this, firstColumnMeta().kind == 43, identName, password);
                } finally {
                    connection.returnBuffer(tempBuffer);
                }
                break;
            }
            default:
                // Groups without a branch here, such as 8, which the constructor accepts without
                // sizing, run through the superclass.
                resultFlag = super.dispatchResult();
                break;
        }
        return resultFlag;
    }
    public java.sql.ResultSet executeQuery(String sql) throws SQLException {
        throw SelnerioErrors.createException(-22001, "PreparedStatement.executeQuery");
    }
    /**
     * Only group 1 may be queried; any other group fails with -22004 before anything runs. It
     * returns the resultSet field that dispatchResult just set.
     */
    public java.sql.ResultSet executeQuery() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (ResultSetMetaData.typeGroup(firstColumnMeta().kind) != 1) {
                throw SelnerioErrors.createException(
                        -22004);
            }
            execute();
            return resultSet;
        }
    }
    public int executeUpdate(String sql) throws SQLException {
        throw SelnerioErrors.createException(-22001, "PreparedStatement.executeUpdate");
    }
    /**
     * The inverse of executeQuery: group 1 is rejected with -22003. Group 3 always returns -1, and
     * a group 5 run whose executeBatch result is not 1 returns 0.
     */
    public int executeUpdate() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (ResultSetMetaData.typeGroup(firstColumnMeta().kind)
                    == 1) {
                throw SelnerioErrors.createException(
                        -22003);
            }
            execute();
            return updateCount;
        }
    }
    /**
     * Every setter follows the same pattern. prepareParameter checks state and the 1-based index,
     * then the projected column at index - 1 writes the value into paramBuffer, and only after
     * that is the flag set.
     */
    public void setAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setAsciiStream(this, paramBuffer, x, length);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setBigDecimal(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setBinaryStream(this, paramBuffer, x, length);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setBoolean(int columnIndex, boolean x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setBoolean(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setByte(int columnIndex, byte x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setByte(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setBytes(int columnIndex, byte[] x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setBytes(this, paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setDate(int columnIndex, Date x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setDate(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setDouble(int columnIndex, double x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setDouble(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setFloat(int columnIndex, float x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setFloat(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setInt(int columnIndex, int x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setInt(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setLong(int columnIndex, long x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setLong(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    /**
     * sqlType is not passed on, so the column writes a plain null. The three-argument setNull
     * below uses setNullWithType instead.
     */
    public void setNull(int columnIndex, int sqlType) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setNull(paramBuffer);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setObject(int columnIndex, Object x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setObject(this, paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    /**
     * targetSqlType is not passed on; the column's own setObject chooses the encoding, as in the
     * two-argument form.
     */
    public void setObject(int columnIndex, Object x, int targetSqlType) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setObject(this, paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    /**
     * Neither targetSqlType nor scale reaches the column; encoding is the same as setObject(int,
     * Object).
     */
    public void setObject(int columnIndex, Object x, int targetSqlType, int scale) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setObject(this, paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setShort(int columnIndex, short x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setShort(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setString(int columnIndex, String x) throws SQLException {
        synchronized (connection) {
            // Unlike the other setters, this one tests open itself first. A closed statement then
            // fails with -22088 naming this statement kind and, when closeReason is positive,
            // adding "because" and that reason's message.
            if (!open) {
                throw SelnerioErrors.createException(-22088,
                        ErrorMessages.getMessage(programIdentCode), closeReason > 0 ? "because "
                                + ErrorMessages.getMessage(closeReason) : "");
            }
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setString(this, paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setTime(int columnIndex, Time x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setTime(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }
    public void setTimestamp(int columnIndex, Timestamp x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setTimestamp(this, paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }

    public void setUnicodeStream(int columnIndex, InputStream x, int length) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setUnicodeStream(this, paramBuffer, x, length);
            parameterSet[columnIndex - 1] = true;
        }
    }

    /**
     * When leaving without keep, the result set is released and the statement closed with reason
     * 308, not delegated to the superclass.
     */
    public void leaveProgramIdent(boolean keep) throws SQLException {
        // Reason 308 is used both to release the result set and to mark the statement closed. The
        // result set is released first.
        if (keep) {
            super.leaveProgramIdent(keep);
        } else {
            releaseResultSet(308);
            setClosed(308);
        }
    }
    /**
     * Adds one rule to the superclass check: while inProgramIdent holds, the statement fails with
     * -22071. Execution, batching and metadata methods go through this check.
     */
    protected final void checkOpen() throws SQLException {
        super.checkOpen();
        if (inProgramIdent) {
            throw SelnerioErrors.createException(-22071,
                    ErrorMessages.getMessage(programIdentCode));
        }
    }
    public void addBatch(String sql) throws SQLException {
        throw SelnerioErrors.createException(-22001, "PreparedStatement.addBatch");
    }
    /**
     * Only groups 3 and 5 can be batched (otherwise -22067), and all parameters must be set first.
     * The first call takes a default buffer from the connection, starts a describe request and
     * places the row position at 3.
     */
    public void addBatch() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (ResultSetMetaData.typeGroup(firstColumnMeta().kind) != 5 &&
                ResultSetMetaData.typeGroup(firstColumnMeta().kind) != 3) {
                throw SelnerioErrors.createException(-22067);
            }
            checkParameters();
            if (batchBuffer == null) {
                batchBuffer = connection.takeDefaultBuffer();
                batchBuffer.createDescribeRequest();
                batchParams = batchBuffer.newRowBuffer();
                batchSize = 0;
                batchParams.setRowPos(3);
            }
            // After its row is appended, paramBuffer is rebuilt as an empty header and every flag
            // is cleared, so each batch row must set all its parameters again.
            if (paramBuffer != null) {
                batchParams.appendRows(paramBuffer);
                paramBuffer.reset();
                paramBuffer.ensureCapacity(SelnerioErrors.wordCount(IntMap.defaultSize));
                RowLayout.writeHeader(firstColumnMeta().projectedColumns, paramBuffer);
                for (int i = 0; i < parameterSet.length; i ++) {
                    parameterSet[i] = false;
                }
            } else {
                // With no parameter buffer, a row is still recorded. When isAtLeast80 holds, the
                // int 4 is written at the current row index and the position moves past it.
                if (batchParams.isAtLeast80()) {
                    int pos = batchParams.currentRowIndex();
                    batchParams.setRowInt(pos, 4);
                    batchParams.setRowPos(++pos);
                }
            }
            // The length becomes the total size plus 3 after each row, and batchSize counts that
            // row for executeBatch.
            batchParams.setLength(batchParams.getTotalSize() + 3);
            batchSize++;
        }
    }

    /**
     * With no batch pending, it returns an empty array and leaves updateCount untouched. Otherwise
     * the buffer is returned and batchBuffer nulled in the finally block, so a batch that throws
     * is discarded and the next addBatch starts a new one.
     */
    public int[] executeBatch() throws SQLException {
        synchronized (connection) {
            checkOpen();
            if (batchBuffer == null) {
                return new int[0];
            } else {
                int[] result;
                try {
                    // insert is true only for group 3, and it is passed both to the send and to
                    // the decoding of per-row counts.
                    final boolean insert = ResultSetMetaData.typeGroup(firstColumnMeta().kind) == 3;
                    switch (ResultSetMetaData.typeGroup(firstColumnMeta().kind)) {
                        case 3:
                        case 5:
                            final int status = batchBuffer.executeBatch(this, 0, statementId,
                                        batchSize, insert);
                            result = batchParams.getRowCounts(status, insert);
                            break;
                        default:
                            throw SelnerioErrors.createException(-22067);
                    }
                } finally {
                    connection.returnBuffer(batchBuffer);
                    batchBuffer = null;
                }
                // updateCount is the sum of the positive counts, except that any SUCCESS_NO_INFO
                // (-2) makes it SUCCESS_NO_INFO. For example, {1,0,3} gives 4, and {1,-2,5} gives -2.
                updateCount = 0;
                for (int i = 0; i < result.length; i++) {
                    if (result[i] == SUCCESS_NO_INFO) {
                        updateCount = SUCCESS_NO_INFO;
                        break;
                    } else if (result[i] > 0) {
                        updateCount += result[i];
                    }
                }
                return result;
            }
        }
    }

    /**
     * The Array value is not handed to the column, since setArray takes no arguments. The flag is
     * set only if that call returns.
     */
    public void setArray(int columnIndex, Array x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setArray();
            parameterSet[columnIndex - 1] = true;
        }
    }

    public void setBlob(int columnIndex, Blob x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setBlob(this, paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }

    public void setCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex -1).setCharacterStream(this, paramBuffer, x, length);
            parameterSet[columnIndex - 1] = true;
        }
    }

    /**
     * Not synchronized. For group 1 it returns the compiled metadata object itself, not a copy
     * made here; for any other group it returns null.
     */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();

        if (ResultSetMetaData.typeGroup(firstColumnMeta().kind) !=
            1) {
            return null;
        } else {
            return firstColumnMeta();
        }
    }

    public void setClob(int columnIndex, Clob x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setClob(this, paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }

    public void setDate(int columnIndex, Date x, Calendar cal) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setDateWithCalendar(this, paramBuffer, x, cal);
            parameterSet[columnIndex - 1] = true;
        }
    }

    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
        synchronized (connection) {
            prepareParameter(paramIndex);
            firstColumnMeta().projectedColumns.getColumn(paramIndex - 1).setNullWithType(paramBuffer, sqlType);
            parameterSet[paramIndex - 1] = true;
        }
    }

    /**
     * As with setArray, the Ref value is not passed to the column.
     */
    public void setRef(int columnIndex, Ref x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setRef();
            parameterSet[columnIndex - 1] = true;
        }
    }

    public void setTime(int columnIndex, Time x, Calendar cal) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setTimeWithCalendar(this, paramBuffer, x, cal);
            parameterSet[columnIndex - 1] = true;
        }
    }

    public void setTimestamp(int columnIndex, Timestamp x, Calendar cal) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setTimestampWithCalendar(this, paramBuffer, x, cal);
            parameterSet[columnIndex - 1] = true;
        }
    }
    /**
     * Not synchronized on the connection. It returns the batch buffer and clears the flags.
     * batchParams and batchSize are left for the next addBatch to reset when it takes a new
     * buffer.
     */
    public void clearBatch() throws SQLException {
        checkOpen();
        connection.returnBuffer(batchBuffer);
        batchBuffer = null;
        clearParameters();
    }

    /**
     * Checks that values are present. A parameter counts as missing
     * only when its projected column exists. The error carries the 1-based index, and if no setter
     * has run yet, the first existing column is the one reported.
     */
    protected void checkParameters() throws SQLException {
        checkOpen();

        int count = firstColumnMeta().columnCount; //parameter count

        // Check that every parameter has been given a value
        for (int i = 0; i < count; i++) {
            // The scan stops at the first gap. For example, with three parameters where only 1 and
            // 3 are set, the error carries 2.
            if ((parameterSet == null || !parameterSet[i]) &&
                (firstColumnMeta().projectedColumns != null && firstColumnMeta().projectedColumns.
                 getColumn(i) != null)) {
                throw SelnerioErrors.createException(-22031,
                                             i + 1);
            }
        }
    }

    /**
     * Repeats the program-identity rule of checkOpen after the superclass open check, then
     * validates the 1-based index with checkVisibleColumn before any array access.
     */
    private void prepareParameter(int index) throws SQLException {
        super.checkOpen();
        if (inProgramIdent) {
            throw SelnerioErrors.createException(-22071,
                    ErrorMessages.getMessage(programIdentCode));
        }

        firstColumnMeta().checkVisibleColumn(index);
        if (paramBuffer == null) {
            // Built once per open statement. For example, a bufferSize of 103 gives a 115
            // capacity, with one flag per parameter in columnCount.
            paramBuffer = new ColumnValue(connection, 1, 12 + bufferSize, true);
            parameterSet = new boolean[firstColumnMeta().columnCount];

            paramBuffer.reset();
            paramBuffer.ensureCapacity(SelnerioErrors.wordCount(IntMap.defaultSize));
            RowLayout.writeHeader(firstColumnMeta().projectedColumns, paramBuffer);
        }
        // The flag is cleared before the column encodes the value. A setter that throws therefore
        // leaves that parameter unset, even if it had a value before, and the next execute reports
        // it.
        parameterSet[index - 1] = false; // Temporarily
    }

    protected final void resultSetClosed(boolean freeOnClose) throws SQLException {
        // Only a statement to be freed sends anything.
        if (freeOnClose) {
            // The buffer is returned in the finally block whether or not freeing the statement
            // succeeds.
            final MimBuf tempBuffer = connection.takeDefaultBuffer();
            try {
                tempBuffer.freeStatement(statementId, 1);
            } finally {
                connection.returnBuffer(tempBuffer);
            }
        }
    }

    @Override
    protected final void closeStatement() throws SQLException {
        // Intentionally empty.
    }

    /**
     * Each call wraps the compiled metadata in a new ParameterMetaData.
     */
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
        checkOpen();
        return new ParameterMetaData(firstColumnMeta());
    }

    /**
     * URL, ROWID and XML values are refused with -22000, naming the SQL type.
     */
    public void setURL(int parameterIndex, URL x) throws SQLException {
        throw SelnerioErrors.createException(-22000, "SQL DATALINK type");
    }

    public int executeUpdate(String sql, int autoGeneratedKeys /* Not used */) throws SQLException {
        throw SelnerioErrors.createException(-22001, "PreparedStatement.executeUpdate");
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw SelnerioErrors.createException(-22001, "PreparedStatement.executeUpdate");
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw SelnerioErrors.createException(-22001, "PreparedStatement.executeUpdate");
    }

    public boolean execute(String sql, int autoGeneratedKeys /* Not used */) throws SQLException {
    	throw SelnerioErrors.createException(-22001, "PreparedStatement.execute");
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    	throw SelnerioErrors.createException(-22001, "PreparedStatement.execute");
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
    	throw SelnerioErrors.createException(-22001, "PreparedStatement.execute");
    }

    /**
     * After checkResultSetType validates the value, only the same type or a switch among the three
     * forward-only variants is accepted. For example, TYPE_FORWARD_ONLY to
     * TYPE_BUFFERED_FORWARD_ONLY succeeds, while a forward-only type to any other type fails with
     * -22083.
     */
    public void setResultSetType(int type) throws SQLException {
        checkResultSetType(this, type);
        if (resultSetType == type || ((resultSetType == java.sql.ResultSet.TYPE_FORWARD_ONLY ||
                resultSetType == ResultSet.TYPE_BUFFERED_FORWARD_ONLY ||
                resultSetType == ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY) &&
               (type == java.sql.ResultSet.TYPE_FORWARD_ONLY ||
                type == ResultSet.TYPE_BUFFERED_FORWARD_ONLY ||
                type == ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY))) {
            this.resultSetType = type;
        } else {
            throw SelnerioErrors.createException(-22083, String.valueOf(type));
        }
    }

    /**
     * Each descriptor getter sets transactionActive on the connection before returning a payload
     * or base from resultMap or paramBuffer.
     */
    public byte[] getNamingDescriptor() throws SQLException {
        connection.transactionActive = true;
        return resultMap.getPayload();
    }

    public int getNamingDescriptorOffset() throws SQLException {
        connection.transactionActive = true;
        return resultMap.base;
    }

    /**
     * checkParameters runs first, so unset parameters throw before the transaction is marked
     * active. The offset getter below runs no such check.
     */
    public byte[] getParamDescriptor() throws SQLException {
        checkParameters();
        connection.transactionActive = true;
        return paramBuffer.getPayload();
    }

    public int getParamDescriptorOffset() throws SQLException {
        connection.transactionActive = true;
        return paramBuffer.base;
    }

    public void setAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setAsciiStreamLong(this, paramBuffer, x, length);
            parameterSet[columnIndex - 1] = true;
        }
    }

    public void setBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setBinaryStreamLong(this, paramBuffer, x, length);
            parameterSet[columnIndex - 1] = true;
        }
    }

    public void setCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            firstColumnMeta().projectedColumns.getColumn(columnIndex - 1).setCharacterStreamLong(this, paramBuffer, x, length);
            parameterSet[columnIndex - 1] = true;
        }
    }

    public void setAsciiStream(int columnIndex, InputStream x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            AbstractColumn column = firstColumnMeta().projectedColumns.getColumn(columnIndex - 1);
            // A LOB is sent through the statement, its unknown length given as -1 (measured first).
            if (column instanceof LobType) column.setAsciiStreamLong(this, paramBuffer, x, -1);
            else column.setAsciiStreamSimple(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }

    /**
     * Splits like the one-argument setAsciiStream: a LobType column gets length -1 through the
     * statement, and other columns read the stream directly.
     */
    public void setBinaryStream(int columnIndex, InputStream x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            AbstractColumn column = firstColumnMeta().projectedColumns.getColumn(columnIndex - 1);
            if (column instanceof LobType) column.setBinaryStreamLong(this, paramBuffer, x, -1);
            else column.setBinaryStreamSimple(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }

    public void setCharacterStream(int columnIndex, Reader x) throws SQLException {
        synchronized (connection) {
            prepareParameter(columnIndex);
            AbstractColumn column = firstColumnMeta().projectedColumns.getColumn(columnIndex - 1);
            if (column instanceof LobType) column.setCharacterStreamLong(this, paramBuffer, x, -1);
            else column.setCharacterStreamSimple(paramBuffer, x);
            parameterSet[columnIndex - 1] = true;
        }
    }

    /**
     * The N-variants delegate to the plain setters, so they share their checks; setNString also
     * gets setString's closed-statement error.
     */
    public void setNString(int columnIndex, String x) throws SQLException {
        setString(columnIndex, x);
    }

    public void setNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        setCharacterStream(columnIndex, x, length);
    }

    public void setNCharacterStream(int columnIndex, Reader x) throws SQLException {
        setCharacterStream(columnIndex, x);
    }

    public void setBlob(int columnIndex, InputStream x, long length) throws SQLException {
        setBinaryStream(columnIndex, x, length);
    }

    /**
     * Through setBinaryStream, a LobType column takes the unknown-length path with -1.
     */
    public void setBlob(int columnIndex, InputStream x) throws SQLException {
        setBinaryStream(columnIndex, x);
    }

    public void setClob(int columnIndex, Reader x, long length) throws SQLException {
        setCharacterStream(columnIndex, x, length);
    }

    public void setClob(int columnIndex, Reader x) throws SQLException {
        setCharacterStream(columnIndex, x);
    }

    /**
     * NClob extends Clob, so this resolves to setClob(int, Clob) and the column's setClob.
     */
    public void setNClob(int columnIndex, java.sql.NClob x) throws SQLException {
        setClob(columnIndex, x);
    }

    public void setNClob(int columnIndex, Reader x, long length) throws SQLException {
        setCharacterStream(columnIndex, x, length);
    }

    public void setNClob(int columnIndex, Reader x) throws SQLException {
        setCharacterStream(columnIndex, x);
    }

    public void setRowId(int columnIndex, java.sql.RowId x) throws SQLException {
        throw SelnerioErrors.createException(-22000, "SQL ROWID type");
    }

    public void setSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException {
        throw SelnerioErrors.createException(-22000, "SQL XML type");
    }

}
