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
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A result set that reads forward only through row blocks fetched into a MimBuf. Only next() moves
 * the cursor; the other positioning methods throw -22057, and all update methods throw -22000
 * whatever the concurrency. Access goes through checkOpen, which may close the set itself.
 */
public class ResultSet implements WarningHolder, NullFlagHolder, java.sql.ResultSet {
    protected ResultSetMetaData metaData;
    protected Statement statement;
    private InputStream currentStream;
    private Reader currentReader;
    private ComponentHandle currentLob;

    /**
     * Set through setWasNull and read by wasNull. Nothing in this class clears it between columns.
     */
    private boolean lastValueNull;
    protected MimBuf buffer;
    protected ColumnValue rowCursor;
    protected boolean rowsFetched;
    private java.sql.SQLWarning warnings;
    /**
     * Kept multiplied by RowLayout.computeSize; see setFetchSize.
     */
    protected int fetchSize;
    /**
     * Zero or less means no limit.
     */
    protected int maxRows;

    private int fetchFlags;
    private int lockFlags;
    /**
     * Becomes false once the server reports its last block.
     */
    protected boolean moreRows;
    /**
     * Number of the current row, starting at 1; it is 0 before the first row is taken.
     */
    protected int rowIndex;
    private boolean open;
    /**
     * Message code for why the set was closed; 0 while open.
     */
    private int closeReason;
    private long transactionId; // transaction counter of the connection when this cursor was opened
    private String cursorName;
    /**
     * Shown as the current type in the setType error.
     */
    protected String typeName="forward only";
    protected int resultSetType=java.sql.ResultSet.TYPE_FORWARD_ONLY;
    
    /**
     * Message code describing the object referenced in various
     * exceptions.
     */
    protected int messageCode=216;
    /**
     * Taken from the last fetch and handed to statement.resultSetClosed on close: true when the
     * statement is to be freed then.
     */
    private boolean freeOnClose;

    /**
     * Driver-specific result types. They are negative, so they never equal the JDBC TYPE_
     * constants. Results of the holdable type are not closed when the transaction ends.
     */
    public final static int TYPE_BUFFERED_FORWARD_ONLY=-1009;
    public final static int TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY=-1010;
    
    /**
     * Message for all SQL operation attempts on a column after 
     * another column was fetched.
     */
    protected String columnMessage="another column was retrieved";

    /**
     * Message for all SQL operation attempts on a column after 
     * another row was fetched.
     */
    protected String rowMessage="another row was retrieved";
    
    /**
     * Message for all SQL operation attempts on a column after 
     * the result set was closed.
     */
    private String closedMessage="the result set was closed";

    /**
     * Only CONCUR_UPDATABLE triggers a generated cursor name; the update methods throw regardless.
     */
    private int concurrency;

    ResultSet(Statement statement)
    {
        this.statement = statement;
    }
    
    void initialize(ResultSetMetaData metaData,  int concurrency, int fetchSize, int maxRows, MimBuf buffer
            , ColumnValue paramRow) throws java.sql.SQLException
    {
        this.metaData=metaData;
        this.maxRows=maxRows;
        this.fetchSize=fetchSize;
        
        // The fetch request is created before the row buffer is taken from it.
        buffer.createFetchRequest();
        this.rowCursor=buffer.newRowBuffer();
        
        // Populate row with values from the given row, or initialize it
        if( paramRow!=null ) {
            this.rowCursor.copyHeader(paramRow);
        } else {
            RowLayout.writeHeader(metaData.projectedColumns,rowCursor);
        }
        this.currentStream=null;
        this.buffer=buffer;
        metaData.bindHandler(this);
        this.concurrency=concurrency;
        // The transaction counter captured here is what checkOpen compares against to close the
        // cursor once the transaction has moved on.
        transactionId=this.statement.connection.transactionId;
        cursorName=this.statement.cursorName;
        
        // initialize property cursorName
        if(cursorName==null) {
            // An updatable result set without a statement cursor name gets a generated one, which
            // getCursorName registers itself. A name supplied by the statement is registered in
            // the else branch. Either way, closeWithCode removes it.
            if(concurrency==java.sql.ResultSet.CONCUR_UPDATABLE) {
                // now collect a cursorname
                cursorName = getCursorName();
            }
        } else {
            this.statement.connection.cursorsByName.put(cursorName,this);
        }
        
        freeOnClose=false;
        // Lifecycle state starts fresh: open, no close reason, before the first row, and nothing
        // fetched yet.
        open=true;
        closeReason=0;
        rowIndex=0;
        // Sent with the first fetch only; fetchRowData switches it to 32.
        lockFlags=33;
        warnings=null;
        moreRows=true;
        rowsFetched=false;
        lastValueNull=false;
        // Need to fetch datavalue only on first fetch.
        fetchFlags=1;  
    }
    
    /* ------------------------ jdbc 1.0 interface ------------------------- */
    /**
     * After this call, getWarnings returns null until a new warning is
     * reported for this ResultSet
     * 
     * @exception SQLException
     *                if a database access error occurs
     */
    public void clearWarnings() throws java.sql.SQLException {
        warnings=null;
    }

    /**
     * The single close path, used by close(), checkOpen and finalize-free shutdown alike. Only the
     * first call while open does any work, so the first recorded reason is kept. Codes used in
     * this class: 306 from close(), and 307, 309 and 310 from checkOpen.
     */
    final synchronized void closeWithCode(int reason) throws java.sql.SQLException {
        if(open) {
            // Outstanding streams, readers and LOBs are told "the result set was closed" before
            // the buffer is released.
            closeStreams(closedMessage);
            clearWarnings();
            metaData=null;
            // Null when closeFetch already returned the buffer after the last row.
            if(buffer!=null) {
                statement.connection.returnBuffer(buffer);
                buffer=null;
            }
            // Passes freeOnClose as set by the most recent fetch.
            statement.resultSetClosed(freeOnClose);
            rowCursor=null;
            rowIndex=0;
            open=false;
            // Removes the name registered by initialize or getCursorName.
            if (cursorName!=null) {
                statement.connection.cursorsByName.remove(cursorName);
            }
            closeReason=reason;
        }
    }
    
    /**
     * In many cases, it is desirable to immediately release a ResultSets's
     * database and JDBC resources instead of waiting for this to happen when
     * it is automatically closed; the close method provides this immediate
     * release.
     * 
     * <P>
     * <B>Note:</B> A ResultSet is automatically closed by the Statement that
     * generated it when that Statement is closed, re-executed, or is used to
     * retrieve the next result from a sequence of multiple results.
     * 
     * @exception SQLException
     *                if a database access error occurs
     */
    public void close() throws java.sql.SQLException {
            closeWithCode(306);
    }

    /**
     * Moves the cursor to the next row, fetching a new block of rows from
     * the server when the buffered rows are exhausted.
     *
     * @return true if the new current row is valid; false if there are no
     * more rows
     * @exception SQLException if a database access error occurs
     */
    public boolean next() throws java.sql.SQLException {
        // Row movement and column reads lock the connection, so this work is serialized with
        // everything else that locks the same connection object.
        synchronized (statement.connection) {
            checkOpen();
            statement.connection.ensureOpen();
            // Streams, readers and LOBs handed out for the old row are closed, or told "another
            // row was retrieved", before the position changes.
            closeStreams(rowMessage);
            clearWarnings();
            // Rows already in the buffer are used first; the server is asked only once the block
            // is exhausted.
            if (!nextBufferedRow()) {
                // The end is reached when the last fetch reported no further rows or when maxRows
                // rows have been returned. The buffer is released at once rather than at close.
                if (!moreRows || maxRows > 0 && rowIndex >= maxRows) {
                    closeFetch();
                    return false;
                }
                // A new request is built and the row buffer replaced before fetching. From 8.0 on,
                // the new row first gets its offset header for the projected columns.
                buffer.createFetchRequest();
                rowCursor = buffer.newRowBuffer();
                if (buffer.isAtLeast80()) {
                    RowLayout.writeHeader(metaData.projectedColumns, rowCursor);
                }
                // fetchRowData rewinds to position 4, the first row of the new block, and that row
                // is counted here.
                fetchRowData(rowCursor);
                rowIndex++;
                // With the position at 4, a total below 4 means the block came back without a row.
                // This is treated as the end even though rowIndex has already been incremented.
                if (rowCursor.currentRowIndex() > rowCursor.getTotalSize()) {
                    closeFetch();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Releases the fetch buffer once all rows have been read.
     */
    protected void closeFetch() throws java.sql.SQLException {
        // The null check makes a second call a no-op and lets closeWithCode skip the release.
        // Clearing rowCursor makes getRow return 0 and isRowAvailable false from here on, while
        // the result set itself stays open until closed.
        if (buffer != null) {
            buffer.connection.returnBuffer(buffer);
            buffer = null;
            rowCursor = null;
            statement.closeStatement();
        }
    }
    
    /**
     * A column may have the value of SQL NULL; wasNull reports whether the
     * last column read had this special value. Note that you must first call
     * getXXX on a column to try to read its value and then call 
     * wasNull() to find if the value was SQL NULL.
     *
     * @return true if the last column read was SQL NULL
     * @exception SQLException if a database access error occurs
     */
    public boolean wasNull() throws java.sql.SQLException {
        synchronized (statement.connection) {
            return lastValueNull;
        }
    }

    /**
     * Get the value of a column in the current row as a Java String.
     *
     * @param columnIndex the first column is 1, the second is 2.
     * @return the column value; if the value is SQL NULL, the
     * value returned is null.
     * @exception SQLException if a database access error occurs
     */
    public String getString(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            // Column indexes here are 1-based, while columnList is 0-based, so index 1 reads entry
            // 0.
            return metaData.columnList.getColumn(columnIndex - 1).getString(
                    rowCursor);
        }
    }

    /* --------------------- Selnerio jdbc extensions ------------------- */
    public int copyChars(char[] res, int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getCharacters(rowCursor, res);
        }
    }
    public int copyChars(char[] res, String columnName) throws java.sql.SQLException {
        return copyChars(res,findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java String.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the
     * value returned is null.
     * @exception SQLException if a database access error occurs
     */
    public String getString(String columnName) throws java.sql.SQLException {
        return getString(findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java boolean.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; if the value is SQL NULL, the
     * value returned is false
     * @exception SQLException if a database access error occurs
     */
    public boolean getBoolean(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getBoolean(rowCursor);
        }
    }

    /**
     * Get the value of a column in the current row as a Java boolean.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the
     * value returned is false
     * @exception SQLException if a database access error occurs
     */
    public boolean getBoolean(String columnName) throws java.sql.SQLException {
        return getBoolean(findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java byte.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public byte getByte(int columnIndex)  throws java.sql.SQLException  {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getByte(rowCursor);
        }
    }

    /**
     * Get the value of a column in the current row as a Java byte.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public byte getByte(String columnName) throws java.sql.SQLException  
    {
        return getByte(findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java short.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public short getShort(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getShort(rowCursor);
        }
    }

    /**
     * Get the value of a column in the current row as a Java short.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public short getShort(String columnName) throws java.sql.SQLException 
    {
        return getShort(findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java int.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public int getInt(int columnIndex) throws java.sql.SQLException{
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getInt(
                    rowCursor);
        }
    }

    /**
     * Get the value of a column in the current row as a Java int.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public int getInt(String columnName) throws java.sql.SQLException {
        return getInt(findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java long.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public long getLong(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getLong(
                    rowCursor);
        }
    }

    /**
     * Get the value of a column in the current row as a Java long.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public long getLong(String columnName) throws java.sql.SQLException {
        return getLong(findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java float.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public float getFloat(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getFloat(
                    rowCursor);
        }
    }

    /**
     * Get the value of a column in the current row as a Java float.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public float getFloat(String columnName) throws java.sql.SQLException {
        return getFloat(findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java double.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public double getDouble(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getDouble(
                    rowCursor);
        }
    }

    /**
     * Get the value of a column in the current row as a Java double.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the
     * value returned is 0
     * @exception SQLException if a database access error occurs
     */
    public double getDouble(String columnName) throws java.sql.SQLException {
        return getDouble(findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a java.sql.Date.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Date getDate(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getDate(
                    rowCursor);
        }
    }

    /**
     * Get the value of a column in the current row as a java.sql.Date.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Date getDate(String columnName) throws java.sql.SQLException {
        return getDate(findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a java.sql.Time.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Time getTime(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getTime(
                    rowCursor);
        }
    }

    /**
     * Get the value of a column in the current row as a java.sql.Time.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Time getTime(String columnName) throws java.sql.SQLException {
        return getTime(findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a java.sql.Timestamp.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Timestamp getTimestamp(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getTimestamp(
                    rowCursor);
        }
    }

    /**
     * Get the value of a column in the current row as a java.sql.Timestamp.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Timestamp getTimestamp(String columnName) throws java.sql.SQLException {
        return getTimestamp(findColumn(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java object
     *
     * <P>
     * This method will return the value of the given column wrapped up as an
     * object (ie.<BR>
     * primitive types will be wrapped in the appropriate "holder").
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; <BR>
     * if the value is SQL NULL, the result is null.
     * @exception SQLException if a database access error occurs
     */
    public Object getObject(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).getObject(
                    statement, rowCursor);
        }
    }

    /**
     * Get the value of a column in the current row as a Java object
     *
     * <P>
     * This method will return the value of the given column wrapped up as an
     * object (ie.<BR>
     * primitive types will be wrapped in the appropriate "holder").
     *
     * @param columnName the SQL name of the column
     * @return the column value; <BR>
     * if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Object getObject(String columnName) throws java.sql.SQLException 
    {
        return getObject(findColumn(columnName));
    }

    /**
     * Returns the metadata describing the columns of this result set.
     *
     * @exception SQLException if the result set is closed
     */
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        // checkOpen comes first because close sets metaData to null.
        checkOpen();
        return metaData;
    }

    /**
     * Returns the first warning reported on this result set, or null.
     */
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return warnings;
    }

    /**
     * JDBC 2.0 Get the SQL ARRAY value in the designated column of the
     * current row of this <TT>ResultSet</TT> object
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; <BR>
     * if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Array getArray(int columnIndex)
            throws java.sql.SQLException
    {
        checkColumn(columnIndex);
        closeStreams(columnMessage);
        return metaData.columnList.getColumn(columnIndex - 1).getArray();
    }

    /**
     * JDBC 2.0 Get the SQL ARRAY value in the designated column of the
     * current row of this <TT>ResultSet</TT> object
     *
     * @param columnName the SQL name of the column
     * @return the column value; <BR>
     * if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Array getArray(String columnName)
            throws java.sql.SQLException
    {
        return getArray(findColumn(columnName));
    }

    /**
     * JDBC 2.0 Get the SQL BLOB value in the designated column of the current
     * row of this <TT>ResultSet</TT> object
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; <BR>
     * if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Blob getBlob(int columnIndex)
            throws java.sql.SQLException
    {
        // The LOB is remembered, so the next column or row access, or close, can notify it through
        // closeStreams. In manual-commit mode (88) the statement is also flagged noCache.
        checkColumn(columnIndex);
        closeStreams(columnMessage);
        BlobBase blob = metaData.columnList.getColumn(columnIndex - 1).
            getBlob(statement, rowCursor);
        currentLob = blob;
        if(statement.connection.autoCommitMode==88)
            statement.noCache=true;
        return blob;
    }

    /**
     * JDBC 2.0 Get the SQL BLOB value in the designated column of the current
     * row of this <TT>ResultSet</TT> object
     *
     * @param columnName the SQL name of the column
     * @return the column value; <BR>
     * if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Blob getBlob(String columnName)
            throws java.sql.SQLException
    {
        return getBlob(findColumn(columnName));
    }

    /**
     * JDBC 2.0 Get the SQL CLOB value in the designated column of the current
     * row of this <TT>ResultSet</TT> object
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; <BR>
     * if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Clob getClob(int columnIndex)
            throws java.sql.SQLException
    {
        // Same bookkeeping as getBlob: the CLOB is remembered for closeStreams, and mode 88 sets
        // noCache.
        checkColumn(columnIndex);
        closeStreams(columnMessage);
        ClobBase clob = metaData.columnList.getColumn(columnIndex - 1).
            getClob(statement, rowCursor);
        currentLob = clob;
        if(statement.connection.autoCommitMode==88)
            statement.noCache=true;
        return clob;
    }

    /**
     * JDBC 2.0 Get the SQL CLOB value in the designated column of the current
     * row of this <TT>ResultSet</TT> object
     *
     * @param columnName the SQL name of the column
     * @return the column value; <BR>
     * if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Clob getClob(String columnName)
            throws java.sql.SQLException
    {
        return getClob(findColumn(columnName));
    }
    /**
     * JDBC 2.0 Get the concurrency mode of this <TT>ResultSet</TT> object.
     *
     * @return the concurrency type: <CODE>ResultSet.CONCUR_READ_ONLY</CODE>
     * or <CODE>ResultSet.CONCUR_UPDATABLE</CODE>.
     * @exception SQLException if a database access error occurs
     */
    public int getConcurrency() throws java.sql.SQLException {
        return concurrency;
    }

    /**
     * JDBC 2.0 Get the value of a column in the current row as a java.sql.Date
     * object, using the given calendar.
     *
     * @param columnIndex the first column is 1, the second is 2
	 * @param cal Instance of <code>GregorianCalendar</code> with the desired
	 *        timezone.
     * @return the column value; if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal)
            throws java.sql.SQLException
    {
        checkColumn(columnIndex);
        closeStreams(columnMessage);
        return metaData.columnList.getColumn(columnIndex - 1).
            getDateWithCalendar(rowCursor, cal);
    }

    /**
     * JDBC 2.0 Get the value of a column in the current row as a java.sql.Date
     * object, using the given calendar.
     *
     * @param columnName the SQL name of the column
     * @return the column value; if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public java.sql.Date getDate(String columnName, Calendar cal)
            throws java.sql.SQLException
    {
        return getDate(findColumn(columnName), cal);
    }
    /**
     * JDBC 2.0 Return the fetch direction for this <TT>ResultSet</TT> object.
     *
     * @return the current fetch direction for this <TT>ResultSet</TT> object
     * @exception SQLException if a database access error occurs
     */
    public int getFetchDirection() throws java.sql.SQLException {
        return java.sql.ResultSet.FETCH_FORWARD;
    }

    /**
     * JDBC 2.0 Return the fetch size for this <TT>ResultSet</TT> object.
     *
     * @return the number of rows to be fetched
     * @exception SQLException if a database access error occurs
     */
    public int getFetchSize() throws java.sql.SQLException {
        // Integer division, so a stored value that is not a multiple of the multiplier rounds
        // down.
        return fetchSize / RowLayout.computeSize(statement.firstColumnMeta().columnList);
    }

    /**
     * JDBC 2.0 Get the value of a column in the current row as a Java
     * object, using the given type map.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @param map The mapping from SQL type to JAVA class
     * @return the column value; <BR>
     * if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Object getObject(int columnIndex, java.util.Map map) 
        throws java.sql.SQLException
    {
        checkColumn(columnIndex);
        closeStreams(columnMessage);
        return metaData.columnList.getColumn(columnIndex - 1).
            getObjectMapped(statement, rowCursor, map);
    }

    /**
     * JDBC 2.0 Type maps by column name are not supported; always throws.
     *
     * @param columnName the SQL name of the column
     * @param map The mapping from SQL type to JAVA class
     * @exception SQLException always
     */
    public Object getObject(String columnName, java.util.Map map) 
        throws java.sql.SQLException
    {
        // Unlike the index form, the name form never resolves the column and always fails with
        // -22000.
        throw SelnerioErrors.createException(-22000, "type maps");
    }

    /**
     * JDBC 2.0 Get the SQL REF value in the designated column of the current
     * row of this <TT>ResultSet</TT> object
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the column value; <BR>
     * if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Ref getRef(int columnIndex)
            throws java.sql.SQLException
    {
        checkColumn(columnIndex);
        closeStreams(columnMessage);
        return metaData.columnList.getColumn(columnIndex - 1).
            getRef();
    }

    /**
     * JDBC 2.0 Get the SQL REF value in the designated column of the current
     * row of this <TT>ResultSet</TT> object
     *
     * @param columnName the SQL name of the column
     * @return the column value; <BR>
     * if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Ref getRef(String columnName)
            throws java.sql.SQLException
    {
        return getRef(findColumn(columnName));
    }

    /**
     * JDBC 2.0 Get the current row number. The first row is number 1, the
     * second number 2, etc.
     *
     * @return the current row number; <b>0 </b>if there is no current row.
     * @exception SQLException if a database access error occurs
     */
    public int getRow() throws java.sql.SQLException {
        // rowIndex survives closeFetch, but with no buffer held the row number reads as 0.
        if (rowCursor != null)
            return rowIndex;
        else
            return 0;
    }

    /**
     * JDBC 2.0 Get the <TT>Statement</TT> object that produced this
     * <TT>ResultSet</TT> object.
     *
     * @return the Statment object that produced this <TT>ResultSet</TT>
     * object.
     * @exception SQLException if a database access error occurs
     */
    public java.sql.Statement getStatement() throws java.sql.SQLException {
        return this.statement;
    }

    public Time getTime(int columnIndex, Calendar cal)
            throws java.sql.SQLException
    {
        checkColumn(columnIndex);
        closeStreams(columnMessage);
        return metaData.columnList.getColumn(columnIndex - 1).
            getTimeWithCalendar(rowCursor, cal);
    }

    /**
     * JDBC 2.0 Get the value of a column in the current row as a
     * java.sql.Time object, using the given calendar.
     *
     * @param columnName the SQL name of the column.
	 * @param cal Instance of <code>GregorianCalendar</code> with the desired
	 *        timezone.
     * @return the column value; if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Time getTime(String columnName, Calendar cal)
            throws java.sql.SQLException
    {
        return getTime(findColumn(columnName), cal);
    }

    /**
     * JDBC 2.0 Get the value of a column in the current row as a
     * java.sql.Timestamp object, using the given calendar.
     *
     * @param columnIndex the first column is 1, the second is 2.
	 * @param cal Instance of <code>GregorianCalendar</code> with the desired
	 *        timezone.
     * @return the column value; if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal)
            throws java.sql.SQLException
    {
        checkColumn(columnIndex);
        closeStreams(columnMessage);
        return metaData.columnList.getColumn(columnIndex - 1).
            getTimestampWithCalendar(rowCursor, cal);
    }

    /**
     * JDBC 2.0 Get the value of a column in the current row as a
     * java.sql.Timestamp object, using the given calendar.
     *
     * @param columnName the SQL name of the column.
	 * @param cal Instance of <code>GregorianCalendar</code> with the desired
	 *        timezone.
     * @return the column value; if the value is SQL NULL, the result is null
     * @exception SQLException if a database access error occurs
     */
    public Timestamp getTimestamp(String columnName, Calendar cal)
            throws java.sql.SQLException
    {
        return getTimestamp(findColumn(columnName), cal);
    }

    public int getType() throws java.sql.SQLException {
        return resultSetType;
    }

    /**
     * Insert, update, delete and refresh operations always throw -22000 "updatable cursor", even
     * for CONCUR_UPDATABLE.
     */
    public void insertRow() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * JDBC 2.0 Indicates whether the cursor is after the last row in the
     * result set.
     *
     * @exception SQLException if a database access error occurs
     */
    public boolean isAfterLast() throws java.sql.SQLException {
    	// True once a row was taken and none is current. This includes the state after closeFetch
    	// released the buffer.
    	if (rowIndex>0 && !isRowAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * JDBC 2.0 Indicates whether the cursor is before the first row in the
     * result set.
     *
     * @exception SQLException if a database access error occurs
     */
    public boolean isBeforeFirst() throws java.sql.SQLException {
    	// May contact the server. If no fetch has happened yet, the first block is fetched here so
    	// that hasMoreRows can see whether the result is empty.
    	if(!rowsFetched) fetchRowData(rowCursor);
    	
        // "Before first" holds only while no row has been taken and the buffer holds data, so an
        // empty result is never before first.
        if( rowIndex==0 && hasMoreRows() ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * JDBC 2.0 Indicates whether the cursor is on the first row of the result
     * set.
     *
     * @exception SQLException if a database access error occurs
     */
    public boolean isFirst() throws java.sql.SQLException {
        // The first row is current only while it is still available in the buffer.
        if(rowIndex==1 && isRowAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * JDBC 2.0 Indicates whether the cursor is on the last row of the result
     * set.
     *
     * @exception SQLException if a database access error occurs
     */
    public boolean isLast() throws java.sql.SQLException {
        // "Last" requires a current row, no further row in the buffer, and no further rows on the
        // server.
        if( isRowAvailable() && !hasMoreRows() && !moreRows) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only next() moves the cursor. absolute, relative, first, last, previous, beforeFirst and
     * afterLast all throw -22057.
     */
    public boolean absolute(int row) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22057,"absolute()");
    }

    /*
     *  JDBC 2.0 Move the cursor to the last row in the result set.
     *  Not supported; always throws.
     *
     * @exception SQLException always
     */
    public boolean last() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22057,"last()");
    }

    public void moveToCurrentRow() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void moveToInsertRow() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * JDBC 2.0 Move the cursor to the previous row in the result set.
     * Not supported; always throws.
     *
     * @exception SQLException always
     */
    public boolean previous() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22057,"previous()");
    }

    public void refreshRow() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public boolean relative(int rows) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22057,"relative(n)");
    }

    public boolean rowDeleted() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public boolean rowInserted() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public boolean rowUpdated() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * JDBC 2.0 Give a hint as to the direction in which the rows in this
     * <TT>ResultSet</TT> object will be processed. Only
     * <TT>FETCH_FORWARD</TT> is accepted.
     *
     * @param direction
     * @exception SQLException if the direction is not FETCH_FORWARD
     */
    public void setFetchDirection(int direction) throws java.sql.SQLException {
    	// Only FETCH_FORWARD is accepted; any other direction fails with -22100.
    	if (direction!=java.sql.ResultSet.FETCH_FORWARD)
    		throw SelnerioErrors.createException(-22100);
    }

    /**
     * JDBC 2.0 Give a hint as to the number of rows that should be fetched
     * from the database when more rows are needed.
     *
     * @param rows the number of rows that this ResultSet object should fetch.
     *             Must not be negative.
     * @exception SQLException if the number of rows is negative
     */
    public void setFetchSize(int rows) throws java.sql.SQLException {
        if(rows<0)
            throw SelnerioErrors.createException(-22085);
        // Stored scaled by the multiplier for the statement's first column set, and getFetchSize
        // divides it back. With a multiplier of 3, setFetchSize(50) stores 150 and getFetchSize
        // returns 50. Zero is accepted; a negative size fails with -22085.
        this.fetchSize = rows * RowLayout.computeSize(statement.firstColumnMeta().columnList);
    }

    /**
     * Update a column with an ascii stream value.
     *
     * <p>
     * Note that this implementation Throws an SelnerioErrors exception. 
     *
     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @param length the length of the stream
     * @exception SQLException if a database access error occurs
     */
    public void updateAsciiStream(int columnIndex, InputStream x, int length)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with an ascii stream value.
     *
     * <p>
     * Note that this implementation Throws an SelnerioErrors exception. 
     *
     * @param columnName the name of the column
     * @param x the new column value
     * @param length the length of the stream
     * @exception SQLException if a database access error occurs
     */
    public void updateAsciiStream(String columnName, InputStream x, int length)
        throws java.sql.SQLException
    {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    /**
     * Update a column with a BigDecimal value.
     *
     * <p>
     * Note that this implementation Throws an SelnerioErrors exception.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateBigDecimal(int columnIndex, BigDecimal x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a BigDecimal value.
     *
     * <p>
     * Note that this implementation Throws an SelnerioErrors exception.
     *
     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateBigDecimal(String columnName, BigDecimal x)
        throws java.sql.SQLException
    {
        updateBigDecimal(findColumn(columnName), x);
    }

    /**
     * Update a column with a binary stream value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @param length the length of the stream
     * @exception SQLException if a database access error occurs
     */
    public void updateBinaryStream(int columnIndex, InputStream x, int length)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a binary stream value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @param length the length of the stream
     * @exception SQLException if a database access error occurs
     */
    public void updateBinaryStream(String columnName, InputStream x, int length)
        throws java.sql.SQLException
    {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    /**
     * Update a column with a Boolean value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateBoolean(int columnIndex, boolean x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a Boolean value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateBoolean(String columnName, boolean x)
        throws java.sql.SQLException
    {
        updateBoolean(findColumn(columnName), x);
    }

    /**
     * Update a column with a byte value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateByte(int columnIndex, byte x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a byte value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateByte(String columnName, byte x)
        throws java.sql.SQLException
    {
        updateByte(findColumn(columnName), x);
    }

    /**
     * Update a column with a byte array value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateBytes(int columnIndex, byte[] x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a byte array value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateBytes(String columnName, byte[] x)
        throws java.sql.SQLException
    {
        updateBytes(findColumn(columnName), x);
    }

    /**
     * Update a column with a <code>Reader</code> value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @param length the length of the stream
     * @exception SQLException if a database access error occurs
     */
    public void updateCharacterStream(int columnIndex, Reader x, int length)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a <code>Reader</code> value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param reader the new column value
     * @param length the length of the stream
     * @exception SQLException if a database access error occurs
     */
    public void updateCharacterStream(String columnName, Reader reader, int length)
        throws java.sql.SQLException
    {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    /**
     * Update a column with a date value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateDate(int columnIndex, java.sql.Date x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a date value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateDate(String columnName, java.sql.Date x)
        throws java.sql.SQLException
    {
        updateDate(findColumn(columnName), x);
    }

    /**
     * Update a column with a double value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateDouble(int columnIndex, double x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a double value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateDouble(String columnName, double x)
        throws java.sql.SQLException
    {
        updateDouble(findColumn(columnName), x);
    }

    /**
     * Update a column with a float value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateFloat(int columnIndex, float x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a float value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateFloat(String columnName, float x)
        throws java.sql.SQLException
    {
        updateFloat(findColumn(columnName), x);
    }

    /**
     * Update a column with an integer value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateInt(int columnIndex, int x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with an integer value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateInt(String columnName, int x) throws java.sql.SQLException
    {
        updateInt(findColumn(columnName), x);
    }

    /**
     * Update a column with a long value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateLong(int columnIndex, long x)
    throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a long value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateLong(String columnName, long x)
        throws java.sql.SQLException
    {
        updateLong(findColumn(columnName), x);
    }

    /**
     * Update a column with a null value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @exception SQLException if a database access error occurs
     */
    public void updateNull(int columnIndex) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000,"updatable cursor");
    }

    /**
     * Update a column with a null value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @exception SQLException if a database access error occurs
     */
    public void updateNull(String columnName)
        throws java.sql.SQLException
    {
        updateNull(findColumn(columnName));
    }

    /**
     * Update a column with an Object value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateObject(int columnIndex, Object x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with an Object value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @param scale the scale of the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateObject(int columnIndex, Object x, int scale)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with an Object value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateObject(String columnName, Object x)
        throws java.sql.SQLException
    {
        updateObject(findColumn(columnName), x);
    }

    /**
     * Update a column with an Object value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @param scale the scale of the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateObject(String columnName, Object x, int scale)
        throws java.sql.SQLException
    {
        updateObject(findColumn(columnName), x, scale);
    }

    public void updateRow() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a short value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateShort(int columnIndex, short x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a short value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateShort(String columnName, short x)
        throws java.sql.SQLException
    {
        updateShort(findColumn(columnName), x);
    }

    /**
     * Update a column with a String value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateString(int columnIndex, String x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a String value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateString(String columnName, String x)
        throws java.sql.SQLException
    {
        updateString(findColumn(columnName), x);
    }

    /**
     * Update a column with a Time value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateTime(int columnIndex, java.sql.Time x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a Time value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateTime(String columnName, java.sql.Time x)
        throws java.sql.SQLException
    {
        updateTime(findColumn(columnName), x);
    }

    /**
     * Update a column with a Timestamp value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x)
        throws java.sql.SQLException
    {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    /**
     * Update a column with a Timestamp value.
     * This functionality is not implemented in this driver, the Exception exception
     * will always be thrown.

     * @param columnName the name of the column
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     */
    public void updateTimestamp(String columnName, java.sql.Timestamp x)
        throws java.sql.SQLException
    {
        updateTimestamp(findColumn(columnName), x);
    }

    /**
     * Add a new SQL Warning to be reported. The first warning is stored,
     * later ones are chained to it.
     *
     * @param warn
     */
    public void addWarning(java.sql.SQLWarning warn) {
       // setNextWarning appends to the end of the chain, so warnings stay in the order reported.
       // next() and close clear the chain through clearWarnings.
       if(warnings==null) {
            warnings=warn;
            return;
       }
       warnings.setNextWarning(warn);
    }

    /**
     * Set the value of the lastValueNull flag
     * @param wasNull
     */
    public void setWasNull(boolean wasNull) {
        lastValueNull = wasNull;
    }

    private void checkColumn(int column) throws java.sql.SQLException {
        checkOpen();
        // Checks run in this order: open state, then the 1-based index range through the metadata,
        // then -22030 when no row is current.
        metaData.checkColumnIndex(column);
        if (!isRowAvailable())
            throw SelnerioErrors.createException(-22030);
    }
    
    /**
     * Check that the result set is open and positioned on a row.
     * @throws SQLException
     */
    protected final void checkCurrentRow() throws java.sql.SQLException {
        checkOpen();
        if (!isRowAvailable())
            throw SelnerioErrors.createException(-22030);
    }

    /**
     * A row is current only while a buffer is held, at least one row has been taken, and the
     * position has not run past the end of the block (currentRowIndex <= total). After closeFetch
     * this stays false, because the buffer is gone.
     */
    private boolean isRowAvailable() {
        if (rowCursor != null && rowIndex > 0 &&
            rowCursor.currentRowIndex() < rowCursor.getTotalSize() + 1) return true;
    else return false;
    }

    /**
     * Tells whether the buffer holds another row after the current one.
     */
    protected boolean hasMoreRows() {
        // Uses the same arithmetic as nextBufferedRow but does not move. Before the first row it
        // only asks whether the block holds anything at or past the current position. On a row it
        // asks whether pos + (length + 3) / 4 <= total, that is, whether a further row starts
        // inside the block. With pos 4, length 10 and total 6 the next row would start at 7, so
        // the answer is false. Only the buffer is examined; rows still on the server are tracked
        // by moreRows.
        boolean result = false;
        if (rowCursor != null) {
            int pos = rowCursor.currentRowIndex();
            int total = rowCursor.getTotalSize();
            result = pos - 1 < total && (rowIndex == 0
                    || pos - 1 + (RowLayout.computeLength(metaData.columnList, rowCursor) + 3) / 4 < total);
        }
        return result;
    }

    /**
     * Moves to the next row held in the buffer, if any.
     * @return true if a buffered row became current
     */
    protected final boolean nextBufferedRow() {
        boolean advanced = false;
        // A maxRows of zero or less means no limit. Otherwise no row past number maxRows is made
        // current, even when the block holds more.
        if (rowCursor != null && (maxRows <= 0 || rowIndex < maxRows)) {
            int pos = rowCursor.currentRowIndex();
            int total = rowCursor.getTotalSize();
            // A position already past the total means the block was exhausted earlier, so the
            // cursor is left where it is.
            if (pos <= total) {
                int nextPos = 4;
                // Before the first row (rowIndex 0) the current position is ignored and the first
                // row is taken at position 4.
                if (rowIndex != 0) {
                    int length = RowLayout.computeLength(metaData.columnList, rowCursor);
                    assert total > pos;
                    nextPos = pos + (length + 3) / 4;
                }
                // The position moves even when no row starts there. A failed advance therefore
                // leaves currentRowIndex beyond the total, and isRowAvailable then reports no
                // current row.
                rowCursor.setRowPos(nextPos);
                // The assignment inside the condition sets the result. rowIndex is counted only
                // when the next row starts inside the block.
                if (advanced = total >= nextPos) {
                    rowIndex++;
                }
            }
        }
        return advanced;
    }

    // returns mappings used during bind parameter execution
    protected IntMap fetchRowData(ColumnValue rowBuf)
        throws java.sql.SQLException {
        // fetchFlags and lockFlags hold 1 and 33 only for the first call; every later call,
        // resetCursor included, sends 0 and 32.
        IntMap pr = buffer.executeBind(statement
        		, rowBuf
        		, fetchFlags
                , statement.getStatementId()
                , lockFlags);
        // Entry 4 of the reply is non-zero while the server has more rows to send. moreRows drives
        // next(), isLast and getRowCount.
        int marker=pr.getInt(4);
        fetchFlags=0;
        lockFlags=32;
        moreRows=marker!=0;
        // Bit 1 (value 2) of entry 6 becomes freeOnClose. It is passed to resultSetClosed on
        // close, so only the latest fetch decides it.
        freeOnClose=(pr.getInt(6)&2)>>1 == 1;
        // Every fetch rewinds to position 4, where the first row of a block starts.
        rowBuf.setRowPos(4);
        // Lets isBeforeFirst know whether it must trigger the first fetch itself.
        rowsFetched=true;
        return pr;
    }
    /**
     * Every row and column access passes through this gate. It may close this result set itself
     * and record why, so the later "closed" error carries the reason. The codes are 309 when the
     * statement is missing or closed, 310 when the connection is lost (raised as -22042), and 307
     * when the connection's transaction counter has moved past the value captured at open.
     */
    protected final void checkOpen() throws java.sql.SQLException {
        if (statement==null 
                || !statement.open 
                || !open) {
            // A closeReason of 0 means no close was recorded yet. closeWithCode acts only while
            // open, and the message below reads closeReason after it has been set.
            if(closeReason==0) closeWithCode(309);
            throw SelnerioErrors.createException(-22044,
                    closeReason > 0 ? ErrorMessages.getMessage(closeReason)
                            : "");
        } else if (statement.connection == null || !statement.connection.chanOpen || !statement.connection.open) {
            closeWithCode(310);
            throw SelnerioErrors.createException(-22042);
        } else if(transactionId < statement.connection.transactionId 
                && resultSetType!=TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY 
                && (statement==null || statement.holdability==java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT)) 
        {
            // A finished transaction closes the cursor lazily, on its next use. Holdable buffered
            // results are exempt, and so are statements whose holdability is not
            // CLOSE_CURSORS_AT_COMMIT. After this close, control falls through to the -22044 error
            // below.
            closeWithCode(307);
        }
        // Also reached after the 307 close above. An open result set still fails with -22071,
        // using the message for messageCode, while the statement is inProgramIdent.
        if(!this.open)
            throw SelnerioErrors.createException(-22044,
                closeReason > 0 ? ErrorMessages.getMessage(closeReason)
                        : "");
        else if(statement.inProgramIdent)
            throw SelnerioErrors.createException(-22071,
                ErrorMessages.getMessage(messageCode)
                );
    }

    /**
     * Acts only when the result set is collected while still open. In that case the statement is
     * released by id through the connection.
     */
    protected void finalize()
        throws java.sql.SQLException 
    {
        if (open) { // Garbage collected resultset, release the statement
            if(Tracer.traceEnabled) Tracer.trace("MIMJDBC ResultSet " + statement.getStatementId() + " is finalized");
            statement.connection.addPendingClose(statement.getStatementId());
        }
    }

    /**
     * Fetch row data again and rewind the row position to the start
     * of the buffer.
     */
    void resetCursor() throws java.sql.SQLException {
    	// Repeats the fetch into the same row buffer with the current flags, which are 0 and 32
    	// after the first fetch. rowIndex is not changed.
    	fetchRowData(rowCursor);
        rowCursor.setRowPos(4);
    }

        public  URL getURL(int columnIndex) throws java.sql.SQLException {
                throw SelnerioErrors.createException(-22000, "SQL DATALINK type");
        }

        public  URL getURL(java.lang.String columnName) throws java.sql.SQLException {
                throw SelnerioErrors.createException(-22000, "SQL DATALINK type");
        }

        public  void updateRef(int columnIndex, Ref x) throws java.sql.SQLException {
                throw SelnerioErrors.createException(-22000, "updatable cursor");
        }

        public  void updateRef(java.lang.String columnName, Ref x) throws java.sql.SQLException {
                throw SelnerioErrors.createException(-22000, "updatable cursor");
        }

        public  void updateBlob(int columnIndex, java.sql.Blob x) throws java.sql.SQLException {
                throw SelnerioErrors.createException(-22000, "updatable cursor");
        }

        public  void updateBlob(java.lang.String columnName, java.sql.Blob x) throws java.sql.SQLException {
                throw SelnerioErrors.createException(-22000, "updatable cursor");
        }

        public  void updateClob(int columnIndex, java.sql.Clob x) throws java.sql.SQLException {
                throw SelnerioErrors.createException(-22000, "updatable cursor");
        }

        public  void updateClob(java.lang.String columnName, java.sql.Clob x) throws java.sql.SQLException {
                throw SelnerioErrors.createException(-22000, "updatable cursor");
        }

        public  void updateArray(int columnIndex, java.sql.Array x) throws java.sql.SQLException {
                throw SelnerioErrors.createException(-22000, "updatable cursor");
        }

        public  void updateArray(java.lang.String columnName, java.sql.Array x) throws java.sql.SQLException {
                throw SelnerioErrors.createException(-22000, "updatable cursor");
        }
	
	public void cancelRowUpdates() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "updatable cursor");
	}

	public void deleteRow() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "updatable cursor");
	}

	public void afterLast() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22057,"afterLast()");
	}

	public void beforeFirst() throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22057,"beforeFirst()");
	}

	public boolean isClosed() throws java.sql.SQLException {
		if( !open ) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isNull(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
			checkColumn(columnIndex);
			return metaData.columnList.getColumn(columnIndex - 1).isNull(
					rowCursor);
		}
	}

	public boolean isNull(String columnName) throws java.sql.SQLException {
		return isNull(findColumn(columnName));
	}

    public boolean first() throws java.sql.SQLException {
    	throw SelnerioErrors.createException(-22057,"first()");
    }

    public int findColumn(String columnName) throws java.sql.SQLException {
        checkOpen();
        return metaData.findColumn(columnName);
    }

    /**
     * The stream is kept in currentStream so that the next column or row access, or close, closes
     * it.
     */
    public InputStream getAsciiStream(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            this.closeStreams(columnMessage);
            currentStream = metaData.columnList.getColumn(columnIndex - 1).
                getAsciiStream(statement, rowCursor);
            return currentStream;
        }
    }

    public InputStream getAsciiStream(String columnName)
        throws java.sql.SQLException
    {
        return getAsciiStream(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale)
        throws java.sql.SQLException
    {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            this.closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).
                getScaledBigDecimal(rowCursor, scale);
        }
    }

    public BigDecimal getBigDecimal(String columnName, int scale)
        throws java.sql.SQLException
    {
        return getBigDecimal(findColumn(columnName), scale);
    }

    public InputStream getBinaryStream(int columnIndex)
        throws java.sql.SQLException
    {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            this.closeStreams(columnMessage);
            currentStream = metaData.columnList.getColumn(columnIndex - 1).
                getBinaryStream(statement, rowCursor);
            return currentStream;
        }
    }

    public byte[] getBytes(int columnIndex) throws java.sql.SQLException {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            this.closeStreams(columnMessage);
            return metaData.columnList.getColumn(columnIndex - 1).
                getBytes(rowCursor);
        }
    }

    public InputStream getBinaryStream(String columnName)
        throws java.sql.SQLException
    {
        return getBinaryStream(findColumn(columnName));
    }

    public byte[] getBytes(String columnName) throws java.sql.SQLException {
        return getBytes(findColumn(columnName));
    }

    /**
     * The reader is kept in currentReader so that the next column or row access, or close, closes
     * it.
     */
    public Reader getCharacterStream(int columnIndex)
        throws java.sql.SQLException
    {
        checkColumn(columnIndex);
        closeStreams(columnMessage);
        currentReader = metaData.columnList.getColumn(columnIndex - 1)
            .getCharacterStream(statement, rowCursor);
        return currentReader;
    }

    public Reader getCharacterStream(String columnName)
        throws java.sql.SQLException
    {
        return getCharacterStream(findColumn(columnName));
    }

    public InputStream getUnicodeStream(String columnName)
        throws java.sql.SQLException
    {
        return getUnicodeStream(findColumn(columnName));
    }

    public InputStream getUnicodeStream(int columnIndex)
        throws java.sql.SQLException
    {
        synchronized (statement.connection) {
            checkColumn(columnIndex);
            this.closeStreams(columnMessage);
            this.currentStream = metaData.columnList.getColumn(columnIndex - 1)
                .getUnicodeStream(statement, rowCursor);
            return currentStream;
        }
    }

    /**
     * The name is generated lazily as "CURSOR_" plus the statement id, so id 12 gives "CURSOR_12".
     * It is registered in connection.cursorsByName under the connection lock and stays there
     * until closeWithCode removes it.
     */
    public String getCursorName() throws java.sql.SQLException {
    	if( cursorName==null ) {
            cursorName = "CURSOR_" + statement.getStatementId();
            synchronized(statement.connection) {
                statement.connection.cursorsByName.put(cursorName,this);
            }
        } 
        return cursorName;
    }

    public BigDecimal getBigDecimal(int columnIndex)
        throws java.sql.SQLException
    {
        checkColumn(columnIndex);
        closeStreams(columnMessage);
        return metaData.columnList.getColumn(columnIndex - 1).
            getBigDecimalDefault(rowCursor);
    }

    public BigDecimal getBigDecimal(String columnName) 
        throws java.sql.SQLException
    {
        return getBigDecimal(findColumn(columnName));
    }

    /**
     * Closes any InputStream, Reader and LOB opened from this result
     * set. Those that accept a reason are told why they were closed,
     * using the reason string.
     * @throws SQLException
     */
    protected final void closeStreams(String reason) throws java.sql.SQLException {
        // reason is only the text handed to the handlers; the closeReason field is not changed
        // here. Objects implementing CloseReasonHandler
        // are told the reason instead of being closed, while plain streams and readers are closed.
        // A LOB that is not a CloseReasonHandler is only forgotten.
        try {
            if( currentStream != null ) {
                if( currentStream instanceof CloseReasonHandler ) {
                    ((CloseReasonHandler)currentStream).closeReason(reason);
                } else {
                    currentStream.close();
                }
            }
            currentStream = null;
            if( currentReader != null ) {
                if( currentReader instanceof CloseReasonHandler ) {
                    ((CloseReasonHandler)currentReader).closeReason(reason);
                } else {
                    currentReader.close();
                }
            }
            currentReader = null;
            if (currentLob != null &&
                currentLob instanceof CloseReasonHandler) {
                ((CloseReasonHandler)currentLob).closeReason(reason);
            }
            currentLob = null;
        } catch ( java.io.IOException ioe ) {
            // closing errors are ignored
        }
    }

    
    /**
     * Decide how many rows matches this resultset. Returns -1 if more
     * rows remain to be fetched from the server.
     */
    public int getRowCount()
        throws java.sql.SQLException
    {
    	// The count is exact only after the server has sent its last block; until then -1 is
    	// returned. Otherwise the count is the rows before the current one plus the rows left in
    	// the buffer from it on, each stepped with its own length.
    	if(moreRows) return -1;
    	// Past the end (a row was taken but none is current), rowIndex - 1 is returned.
    	if(rowIndex>0 && !isRowAvailable())
    		return rowIndex-1;
        else {
            int count=Math.max(rowIndex-1,0);
            int start=rowCursor.currentRowIndex();
            int pos=start;
            int total=rowCursor.getTotalSize();
            while(pos<total) {
                rowCursor.setRowPos(pos);
                pos+=(RowLayout.computeLength(metaData.columnList,rowCursor)+3)/4;
                count++;
            }
            rowCursor.setRowPos(start);
            return count;
        } 
    }

    public void setType(int type) throws java.sql.SQLException {
        this.checkOpen();
        // Only a request for the current type is allowed. Any other type fails with -22103, naming
        // the current type (typeName) and the requested one.
        if( resultSetType==type ) { // already this type so we are fine
            return;
        }
        String to;
        switch(type) {
        case TYPE_FORWARD_ONLY:
            to=typeName;
        	break;
        case TYPE_SCROLL_SENSITIVE:
        case TYPE_SCROLL_INSENSITIVE:
            to="scrollable";
        	break;
        case TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY:
            to="holdable buffered forward only";
        	break;
        default:
        	assert(type==TYPE_BUFFERED_FORWARD_ONLY);
        	to="buffered forward only";
        }
        throw SelnerioErrors.createException(-22103,typeName,to);
    }
    
    void invalidate() throws java.sql.SQLException {
    }


    /**
     * Raw bytes of the statement's result map. getNamingDescriptorOffset gives its base.
     */
    public byte[] getNamingDescriptor() throws java.sql.SQLException {
        return statement.resultMap.getPayload();
    }

    public int getNamingDescriptorOffset() throws java.sql.SQLException {
        return statement.resultMap.base;
    }

    /**
     * Raw bytes of the current row buffer. getRowDescriptorOffset gives its base.
     */
    public byte[] getRowDescriptor() throws java.sql.SQLException {
    	return rowCursor.getPayload();
    }

    public int getRowDescriptorOffset() throws java.sql.SQLException {
        return rowCursor.base;
    }

    public int getHoldability() throws java.sql.SQLException {
        return statement.getResultSetHoldability();
    }

    public String getNString(int columnIndex) throws java.sql.SQLException {
        return getString(columnIndex);
    }

    public String getNString(String columnName) throws java.sql.SQLException {
        return getString(columnName);
    }

    public Reader getNCharacterStream(int columnIndex) throws java.sql.SQLException {
        return getCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnName) throws java.sql.SQLException {
        return getCharacterStream(columnName);
    }

    public java.sql.NClob getNClob(int columnIndex) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "NClob");
    }

    public java.sql.NClob getNClob(String columnName) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "NClob");
    }

    public java.sql.RowId getRowId(int columnIndex) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "SQL ROWID type");
    }

    public java.sql.RowId getRowId(String columnName) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "SQL ROWID type");
    }

    public java.sql.SQLXML getSQLXML(int columnIndex) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "SQL XML type");
    }

    public java.sql.SQLXML getSQLXML(String columnName) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "SQL XML type");
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "getObject with a type");
    }

    public <T> T getObject(String columnName, Class<T> type) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "getObject with a type");
    }

    public void updateRowId(int columnIndex, java.sql.RowId x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateRowId(String columnName, java.sql.RowId x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNString(int columnIndex, String x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNString(String columnName, String x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNClob(int columnIndex, java.sql.NClob x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNClob(String columnName, java.sql.NClob x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateSQLXML(String columnName, java.sql.SQLXML x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNCharacterStream(String columnName, Reader x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateAsciiStream(String columnName, InputStream x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateBinaryStream(String columnName, InputStream x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateCharacterStream(String columnName, Reader x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateBlob(String columnName, InputStream x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateClob(int columnIndex, Reader x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateClob(String columnName, Reader x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNClob(String columnName, Reader x, long length) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNCharacterStream(String columnName, Reader x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateAsciiStream(String columnName, InputStream x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateBinaryStream(String columnName, InputStream x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateCharacterStream(String columnName, Reader x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateBlob(int columnIndex, InputStream x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateBlob(String columnName, InputStream x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateClob(int columnIndex, Reader x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateClob(String columnName, Reader x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNClob(int columnIndex, Reader x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public void updateNClob(String columnName, Reader x) throws java.sql.SQLException {
        throw SelnerioErrors.createException(-22000, "updatable cursor");
    }

    public boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
        return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
        return SelnerioErrors.unwrap(this, iface);
    }

}
