/*
 * Keeps fetched blocks of rows in a growable cache so the cursor can move back, jump to absolute
 * or relative rows and reach the end without discarding what it has read. Each FetchWindow stores
 * a block's buffer, row cursor, first row number and row count; loadBlock copies these into the
 * inherited paging state, seekCached positions inside a cached block, and fetchToRow fetches more
 * blocks until the wanted row or the end is reached. The scrolling methods go through moveTo,
 * which resolves negative and maxRows-relative positions, fetches when needed and places the
 * cursor. When resultSetType is TYPE_FORWARD_ONLY, passed blocks are dropped and most moves go to
 * the base class.
 */
package com.selnerio.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BufferedResultSet extends PagedResultSet
{
    
    /**
     * Cached blocks in fetch order, where a null slot is free; starts with two slots, grows when
     * full, and is set to null on close.
     */
    private FetchWindow blockCache[];
    /**
     * Stored by setFetchDirection and returned by getFetchDirection; no fetch here reads it.
     */
    private int fetchDirection;

    /**
     * Total number of rows, or -1 until a fetch reports no more rows; once known it bounds every
     * move, and with maxRows set it is clamped to maxRows.
     */
    protected int rowCount;
    /**
     * Rows the next fetch may still need, computed in moveTo; a fetch happens only when it is
     * positive.
     */
    private int fetchLimit;

    BufferedResultSet(Statement statement)
    {
        super(statement);
        blockCache = new FetchWindow[2];
        typeName = "buffered forward only";
        resultSetType = TYPE_BUFFERED_FORWARD_ONLY;
    }

    final void initialize(ResultSetMetaData metaData, int concurrency, int fetchSize, int maxRows, MimBuf buffer, ColumnValue paramRow)
            throws SQLException
    {
        super.initialize(metaData, concurrency, fetchSize, maxRows, buffer, paramRow);
        rowCount = -1;
        fetchDirection = ResultSet.FETCH_FORWARD;
    }

    /**
     * Makes row index current, fetching blocks until it is cached or the result is exhausted; a
     * negative index counts from the end, so it forces fetching up to the last row.
     */
    private void fetchToRow(int index) throws SQLException {
        if (!seekCached(index)) {
            pageOffset = index;
            // Repeats while the target lies past the last fetched row, or is negative, and the
            // total is still unknown.
            do {
                int i;
                // Finds the last occupied slot and restores that block's paging state before
                // fetching; with an empty cache the page offset set above is kept.
                for (i = blockCache.length - 1; i >= 0 && blockCache[i] == null; i--)
                    ;
                loadBlock(i < 0 ? null : blockCache[i]);
                // Once a block is cached its buffer belongs to that block, so every later fetch
                // takes a fresh buffer with a new fetch request and row buffer, writing the column
                // header when isAtLeast80 holds.
                if (blockCache[0] != null) {
                    buffer = statement.connection.reuseBuffer(null, fetchSize + 100);
                    buffer.createFetchRequest();
                    rowCursor = buffer.newRowBuffer();
                    if (rowCursor.isAtLeast80()) {
                        RowLayout.writeHeader(metaData.projectedColumns, rowCursor);
                    }
                }
                super.fetchRowData(rowCursor);
                // When no more rows remain, the last row of this block is the row total.
                if (!moreRows && rowCount == -1) {
                    rowCount = lastPageRow();
                }
                int j;
                // Finds the first free slot; when none is free the array grows to twice its size
                // plus ten, so 2 slots become 14, then 38.
                for (j = 0; j < blockCache.length && blockCache[j] != null && j < blockCache.length; j++)
                    ;
                if (j >= blockCache.length) {
                    FetchWindow newBlockCache[] = new FetchWindow[(blockCache.length << 1) + 10];
                    System.arraycopy(blockCache, 0, newBlockCache, 0,
                            blockCache.length);
                    blockCache = newBlockCache;
                }
                blockCache[j] = new FetchWindow(this);
                blockCache[j].buffer = buffer;
                blockCache[j].request = rowCursor;
                blockCache[j].first = pageOffset;
                blockCache[j].count = pageRowCount;
            } while (((index > lastPageRow()) || (index < 0)) && (rowCount == -1));
        }
        if (index < 0) {
            assert rowCount != -1;
            // Translates from the end: with 50 rows, -1 becomes row 50 and -60 becomes -9, clamped
            // to row 1; the total is known here because the loop runs until it is.
            index = rowCount + 1 + index;
            if (index <= 0) {
                index = 1;
            }
            boolean found = seekCached(index);
            assert found;
        }
        // Tracks the highest row number reached by this statement's results.
        if (statement.largestResultSet < lastPageRow()) {
            statement.largestResultSet = lastPageRow();
        }
    }

    /**
     * Returns true after loading the cached block that holds index and placing the cursor on that
     * row, false if no block covers it; in forward-only mode it also frees blocks ending at or
     * before index.
     */
    private boolean seekCached(int index)
    {
        for (int i = 0; i < blockCache.length; i++) {
            if (blockCache[i] == null) {
                continue;
            }
            if (blockCache[i].first <= index && blockCache[i].getLastIndex() >= index) {
                loadBlock(blockCache[i]);
                if (rowCursor.isAtLeast80()) {
                    // variable-length rows: walk row by row from the start of the block
                    rowIndex = pageOffset;
                    // Row data starts at offset 4, and each row's computed length, turned into a
                    // word count, advances to the next row.
                    int offset = 4;
                    for (rowCursor.setRowPos(offset); rowIndex < index; rowCursor
                            .setRowPos(offset)) {
                        offset += SelnerioErrors.wordCount(RowLayout.computeLength(metaData.columnList, rowCursor));
                        rowIndex++;
                    }

                } else {
                    // Fixed-size rows: the offset is found directly, each row taking its length
                    // rounded up to whole 4-byte words; a 10-byte row takes 3, so row 5 in a block
                    // starting at row 3 sits at 4 + 2 × 3 = 10.
                    rowIndex = index;
                    rowCursor
                            .setRowPos(4 + (rowIndex - pageOffset)
                                    * ((RowLayout.computeLength(metaData.columnList, rowCursor) + 3) / 4));
                }
                return true;
            } else if (resultSetType == ResultSet.TYPE_FORWARD_ONLY && blockCache[i].getLastIndex() <= index) {
                blockCache[i] = null;
            }
        }
        return false;
    }

    /**
     * Copies a cached block's buffer, row cursor, first row and count into the current paging
     * state; null leaves the state unchanged.
     */
    private void loadBlock(FetchWindow block)
    {
        if (block != null) {
            buffer = block.buffer;
            rowCursor = block.request;
            pageOffset = block.first;
            pageRowCount = block.count;
        }
    }

    public boolean next()
            throws SQLException
    {
        // When the base class finds no further row, forward-only mode first tries the cached block
        // holding the next row and otherwise asks the base class again, while scrollable mode
        // closes open column streams and moves on through moveTo.
        synchronized (statement.connection) {
            boolean result;
            if ((result = super.next()) == false) {
                if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
                    if (!seekCached(rowIndex + 1)) {
                        result = super.next();
                    }
                    else {
                        result = true;
                    }
                }
                else {
                    closeStreams(columnMessage);
                    result = moveTo(rowIndex + 1);
                }
            }
            return result;
        }
    }

    public boolean previous() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            return super.previous();
        }
        synchronized (statement.connection) {
            closeStreams(columnMessage);
            // Moving before row 1 leaves the cursor before the first row and returns false.
            if (rowIndex - 1 <= 0) {
                rowIndex = 0;
                return false;
            }
            else {
                return moveTo(rowIndex - 1);
            }
        }
    }

    public boolean absolute(int index) throws SQLException {
        boolean moved;
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            return super.absolute(index);
        }
        synchronized (statement.connection) {
            closeStreams(columnMessage);
            // With a known total a negative index counts from the end: 20 rows and -3 give row 18,
            // while -25 gives -4 and leaves the cursor before the first row; with the total
            // unknown, moveTo gets the negative index and fetches to the end.
            if (index < 0 && rowCount != -1) {
                if (rowCount + index + 1 <= 0) {
                    rowIndex = 0;
                    return false;
                }
                moved = moveTo(rowCount + index + 1);
            } else if (index == 0) {
                beforeFirst();
                return false;
            } else {
                moved = moveTo(index);
            }
        }
        return moved;
    }

    public boolean relative(int offset)
            throws SQLException
    {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            return super.relative(offset);
        } else {
            synchronized (statement.connection) {
                int index = rowIndex + offset;
                closeStreams(columnMessage);
                // A target at or before row 0 leaves the cursor before the first row instead of
                // failing.
                if (index <= 0) {
                    rowIndex = 0;
                    return false;
                }
                else {
                    return moveTo(index);
                }
            }
        }
    }

    public void afterLast() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            super.afterLast();
            return;
        }
        synchronized (statement.connection) {
            closeStreams(columnMessage);
            // An unknown total is settled first by moving to the last row, which fetches to the
            // end; total + 1 then lands after the last row.
            if (rowCount == -1) {
                moveTo(-1);
            }
            moveTo(rowCount + 1);
        }
    }

    public void beforeFirst()
            throws SQLException
    {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            super.beforeFirst();
            return;
        } else {
            synchronized (statement.connection) {
                closeStreams(columnMessage);
                rowIndex = 0;
            }
            return;
        }
    }

    public boolean first() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            return super.first();
        }
        synchronized (statement.connection) {
            closeStreams(columnMessage);
            if (rowCount == -1) {
                return moveTo(1);
            }
            // An empty result has no first row.
            if (rowCount == 0) {
                rowIndex = 0;
                return false;
            }
            else {

                return moveTo(1);
            }
        }
    }

    public boolean last() throws SQLException {
        boolean moved;
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            return super.last();
        }
        // Without a known total, absolute(-1) fetches to the end and lands on the last row.
        if (rowCount == -1) {
            return absolute(-1);
        }
        synchronized (statement.connection) {
            closeStreams(columnMessage);
            moved = moveTo(rowCount);
        }
        return moved;
    }

    /**
     * Places the cursor on 1-based row index, counting from the end when negative, and returns
     * whether a row is current; if not, the cursor is left before the first or after the last row.
     */
    private boolean moveTo(int index)
            throws SQLException
    {
        checkOpen();
        clearWarnings();
        // Past a known total, or in an empty result, the cursor goes after the last row.
        if ((index > rowCount && rowCount != -1) || rowCount == 0) {
            rowCursor.setRowPos(rowCursor.getTotalSize() + 1);
            rowIndex = rowCount + 1;
            return false;
        }
        int target;
        int back = 0;
        // With maxRows set, a negative index counts back from maxRows: maxRows 100 and -1 give row
        // 100, while -150 gives 0 and leaves the cursor before the first row; back keeps the
        // original index.
        if (maxRows > 0 && index < 0) {
            back = index;
            index = Math.max(0, maxRows + 1 + index);
            if (index <= 0) {
                rowCursor.setRowPos(4);
                rowIndex = 0;
                return false;
            }
        }
        target = index;
        // Fetches only when the target is outside the current block; fetchSize 50, maxRows 100 and
        // target 80 give min(50, 21) = 21, and a known total of 90 lowers it to min(21, 11) = 11.
        if (index > lastPageRow() || index < pageOffset) {
            fetchLimit = fetchSize;
            if (maxRows > 0) {
                fetchLimit = Math.min(fetchLimit, (maxRows - Math
                        .abs(target)) + 1);
            }
            if (target < 0) {
                fetchLimit = Math.min(fetchSize, -target);
            } else if (rowCount != -1) {
                fetchLimit = Math.min(fetchLimit, (rowCount - target) + 1);
            }
            if (fetchLimit > 0) {
                fetchToRow(target);
                rowCursor.setRowPos(4);
                rowIndex = pageOffset;
                // A negative target needs the total, which fetching to the end should provide;
                // without it error -22046 is thrown.
                if (target < 0) {
                    if (rowCount == -1) {
                        throw SelnerioErrors.createException(-22046, "moveCursor");
                    }
                    index = rowCount + 1 + index;
                }
                // An unknown total, or one above maxRows, is taken as maxRows.
                if (maxRows > 0 && (rowCount == -1 || rowCount > maxRows)) {
                    rowCount = maxRows;
                }
                // Counting back from maxRows holds only for a result that reaches it; a shorter
                // one counts back from its own last row.
                if (back < 0 && rowCount < maxRows) {
                    // For example maxRows 100 and -1 first aim at row 100; if only 30 rows exist,
                    // absolute(-1) then lands on row 30.
                    return absolute(back);
                }
            }
        }
        // The target lies in the current block, so the cursor is placed on it and the move
        // succeeds.
        if (index <= lastPageRow() && index >= pageOffset) {
            if (rowCursor.isAtLeast80()) {
                // variable-length rows: continue from the current row, or restart at the block start
                int offset = rowCursor.currentRowIndex();
                // Walking only goes forward, so a target behind the current row, or a cursor
                // before the first row, restarts from the row data at offset 4.
                if (index < rowIndex || rowIndex <= 0) {
                    offset = 4;
                    rowIndex = pageOffset;
                    rowCursor.setRowPos(4);
                }
                for (; rowIndex < index; rowCursor.setRowPos(offset)) {
                    offset += SelnerioErrors.wordCount(RowLayout.computeLength(metaData.columnList, rowCursor));
                    rowIndex++;
                }

            }
            else {
                // Fixed-size rows: the target's offset is its distance from the block's first row
                // times the row size rounded up to a multiple of 4.
                rowCursor.setIntPos(4, (index - pageOffset) * (
                        (RowLayout.computeLength(metaData.columnList, rowCursor) + 3) / 4 << 2));
                rowIndex = index;
            }
            return true;
        }
        // An unreachable target leaves the cursor before the first row when it is at or below 0,
        // otherwise after the last.
        if (index <= 0) {
            rowIndex = 0;
        }
        else {
            rowIndex = rowCount + 1;
        }
        rowCursor.setRowPos(rowCursor.getTotalSize() + 1);
        return false;
    }

    public void setFetchDirection(int direction) throws SQLException {
        // Only the three JDBC fetch-direction constants are accepted; any other value raises
        // -22081.
        if (direction != ResultSet.FETCH_FORWARD
                && direction != ResultSet.FETCH_REVERSE
                && direction != ResultSet.FETCH_UNKNOWN) {
            throw SelnerioErrors.createException(-22081, String.valueOf(direction));
        }
        fetchDirection = direction;
    }

    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    public int getType() throws SQLException {
        // Reports TYPE_FORWARD_ONLY once close has cleared the cache and
        // TYPE_BUFFERED_FORWARD_ONLY before that, whatever resultSetType holds.
        return blockCache == null ? ResultSet.TYPE_FORWARD_ONLY : TYPE_BUFFERED_FORWARD_ONLY;
    }

    /**
     * Does nothing, so buffers referenced by cached blocks are left as they are.
     */
    protected final void releaseBuffer() throws SQLException {
    }

    public void close() throws SQLException {
        synchronized (statement.connection) {
            super.close();
            // Drops every cached block after the base class has closed.
            blockCache = null;
        }
    }

    final void resetCursor() throws SQLException {
        // Positions on row 1, from the cache when its block is held, otherwise by fetching.
        fetchToRow(1);
    }
}
