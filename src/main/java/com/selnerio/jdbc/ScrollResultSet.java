/*
 * Scroll-insensitive result set that moves its cursor to any row, either by stepping through the
 * page of rows already loaded or by asking the server for a new page. Each public move locks the
 * statement's connection and closes open column streams before it hands the target row to moveTo.
 * moveTo either walks within the page or calls fetchRows to refill the row buffer. rowIndex is the
 * current row counted from 1, with 0 before the first row and rowCount + 1 after the last.
 * pageOffset is the row number of the page's first row.
 */
package com.selnerio.jdbc;

public final class ScrollResultSet extends PagedResultSet
{
	private int fetchDirection;
	/**
	 * Set to -1 when the count is unknown; fetchRows sets it from the server's total, capped at
	 * maxRows.
	 */
	private int rowCount;
	
	ScrollResultSet(Statement statement)
	{
		super(statement);
		typeName = "scrollable";
		messageCode = 217;
		resultSetType = java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	final void initialize(ResultSetMetaData metaData, int concurrency, int fetchSize, int maxRows, MimBuf buffer, ColumnValue paramRow)
		throws java.sql.SQLException
	{
		super.initialize(metaData, concurrency, fetchSize, maxRows, buffer, paramRow);
		fetchDirection = statement.getFetchDirection();
		// Starts unknown, so the first moves must fetch pages before any count-based checks apply.
		rowCount = -1;
	}

	public final void setFetchDirection(int fetchDirection)
		throws java.sql.SQLException
	{
		if(fetchDirection != java.sql.ResultSet.FETCH_FORWARD && fetchDirection != java.sql.ResultSet.FETCH_REVERSE
				&& fetchDirection != java.sql.ResultSet.FETCH_UNKNOWN)
			throw SelnerioErrors.createException(-22081, String.valueOf(fetchDirection));
		this.fetchDirection = fetchDirection;
	}

	public final int getFetchDirection()
		throws java.sql.SQLException
	{
		return fetchDirection;
	}

	protected final void releaseBuffer()
		throws java.sql.SQLException
	{
	}

	public final boolean next()
		throws java.sql.SQLException
	{
		synchronized(statement.connection)
		{
			// The parent's forward step is tried first; when it finds no row, moveTo fetches or
			// scans to the next row.
			boolean moved = super.next();
			if(!moved)
				moved = moveTo(rowIndex + 1);
			return moved;
		}
	}

	public final boolean previous()
		throws java.sql.SQLException
	{
		synchronized(statement.connection)
		{
			closeStreams(columnMessage);
			// From row 1 or earlier, previous lands before the first row and reports false.
			if(rowIndex - 1 <= 0)
			{
				rowIndex = 0;
				return false;
			}
			return moveTo(rowIndex - 1);
		}
	}

	public final boolean absolute(int pos)
		throws java.sql.SQLException
	{
		synchronized(statement.connection)
		{
			closeStreams(columnMessage);
			// Negative positions are turned into row numbers only once the count is known: with
			// rowCount 10, -1 gives row 10 and -11 gives before first. With an unknown count the
			// negative value goes on to moveTo.
			if(pos < 0 && rowCount >= 0)
			{
				if(rowCount + pos + 1 <= 0)
				{
					rowIndex = 0;
					return false;
				}
				return moveTo(rowCount + pos + 1);
			}
			if(pos == 0)
			{
				beforeFirst();
				return false;
			}
			return moveTo(pos);
		}
	}

	public final boolean relative(int pos)
		throws java.sql.SQLException
	{
		synchronized(statement.connection)
		{
			// The target is computed from the current rowIndex before closeStreams runs.
			pos = rowIndex + pos;
			closeStreams(columnMessage);
			if(pos <= 0)
			{
				rowIndex = 0;
				return false;
			}
			if(rowCount < 0)
				return moveTo(pos);
			if(pos > rowCount)
			{
				// Parks the buffer past its data; rowIndex becomes rowCount + 1, or 0 for an empty
				// result.
				rowCursor.setRowPos(rowCursor.getTotalSize() + 1);
				rowIndex = rowCount + (rowCount <= 0 ? 0 : 1);
				return false;
			}
			return moveTo(pos);
		}
	}

	public final void afterLast()
		throws java.sql.SQLException
	{
		synchronized(statement.connection)
		{
			closeStreams(columnMessage);
			// With an unknown count, fetching the last row fills rowCount before the after-last
			// index is set.
			if(rowCount < 0)
				moveTo(-1);
			rowCursor.setRowPos(rowCursor.getTotalSize() + 1);
			rowIndex = rowCount + 1;
		}
	}

	public final void beforeFirst()
		throws java.sql.SQLException
	{
		synchronized(statement.connection)
		{
			closeStreams(columnMessage);
			rowIndex = 0;
			// Offset 4 is where the page's first row starts, as the row offset formula in moveTo
			// also assumes.
			rowCursor.setRowPos(4);
		}
	}

	public final boolean first()
		throws java.sql.SQLException
	{
		synchronized(statement.connection)
		{
			closeStreams(columnMessage);
			if(rowCount < 0)
				return moveTo(1);
			if(rowCount == 0)
			{
				rowIndex = 0;
				return false;
			}
			return moveTo(1);
		}
	}

	public final boolean last()
		throws java.sql.SQLException
	{
		// absolute(-1) takes the last row counted from the end.
		if(rowCount < 0)
			return absolute(-1);
		synchronized(statement.connection)
		{
			closeStreams(columnMessage);
			return moveTo(rowCount);
		}
	}

	// Moves the cursor to the given row, fetching a new page of rows when it is not loaded.
	private boolean moveTo(int pos)
		throws java.sql.SQLException
	{
		checkOpen();
		clearWarnings();
		// A target past a known end leaves the cursor after the last row without any fetch.
		if(rowCount >= 0 && pos > rowCount)
		{
			rowCursor.setRowPos(rowCursor.getTotalSize() + 1);
			rowIndex = rowCount + (rowCount <= 0 ? 0 : 1);
			return false;
		}
		int back = 0;
		// With maxRows set, a negative position counts back from maxRows: with maxRows 100, -1
		// gives 100. back keeps the original value for a retry.
		if(maxRows > 0 && pos < 0)
		{
			back = pos;
			pos = Math.max(0, maxRows + 1 + pos);
			if(pos <= 0)
			{
				rowCursor.setRowPos(4);
				rowIndex = 0;
				return false;
			}
		}
		// Rewinds to the page start when the target is behind the cursor or the cursor is outside
		// the page, so the forward walk below can reach it.
		if(rowsFetched && pos >= pageOffset)
			if(pos < rowIndex || rowIndex < pageOffset)
			{
				rowCursor.setRowPos(4);
				rowIndex = pageOffset;
			}
		if(rowsFetched && pos >= pageOffset && pos > rowIndex)
		{
			boolean more;
			// Steps forward within the loaded page; a false nextBufferedRow ends the page and falls
			// through to a server fetch.
			for(more = true; pos > rowIndex && (more = nextBufferedRow()););
			if(more)
				return true;
		}
		int offset = pos;
		if(pos > lastPageRow() || pos < pageOffset)
		{
			// The page size is buffer slots divided by getNextFree, trimmed so the page does not
			// run past maxRows.
			int count = rowCursor.slotCount() / rowCursor.getNextFree();
			if(maxRows > 0)
				count = Math.min(count, (maxRows - Math.abs(offset)) + 1);
			// Picks the page start. Near a known end, the page finishes on the last row.
			// FETCH_REVERSE puts the target at the page end. FETCH_UNKNOWN centres it: pos 50 with
			// count 20 gives 40. Otherwise the page starts at pos.
			if(rowCount > 0 && pos >= (rowCount - count) + 1 && fetchDirection != java.sql.ResultSet.FETCH_REVERSE)
				offset = Math.max(1, (rowCount - count) + 1);
			else
			if(pos > 0 && pos <= count && fetchDirection == java.sql.ResultSet.FETCH_REVERSE)
				offset = 1;
			else
			if(pos > 0 && fetchDirection == java.sql.ResultSet.FETCH_REVERSE)
				offset = (pos - count) + 1;
			else
			if(pos > 0 && fetchDirection == java.sql.ResultSet.FETCH_UNKNOWN)
				offset = pos - count / 2;
			// A negative offset fetches at most fetchSize rows; otherwise count is trimmed to the
			// rows left, so rowCount 10 at offset 8 gives 3.
			if(offset < 0)
				count = Math.min(fetchSize, -offset);
			else
			if(rowCount > 0)
				count = Math.min(count, (rowCount - offset) + 1);
			if(count > 0)
			{
				// After the first fetch, the buffer gets a new fetch request and row header before
				// reuse.
				if(rowsFetched)
				{
					buffer.createFetchRequest();
					rowCursor = buffer.newRowBuffer();
					RowLayout.writeHeader(metaData.projectedColumns, rowCursor);
				}
				fetchRows(rowCursor, offset);
				rowCursor.setRowPos(4);
				// A page fetched from the end can only be placed once the reply has given the
				// count.
				if(offset < 0)
					if(rowCount < 0)
						throw SelnerioErrors.createException(-22046, "moveCursor");
					else
						pos = rowCount + 1 + pos;
				if(maxRows > 0 && (rowCount == -1 || rowCount > maxRows))
					maxLoadedRow = rowCount = maxRows;
				// Counting back from maxRows holds only for a result that reaches it; a shorter
				// one counts back from its own last row.
				if(back < 0 && rowCount < maxRows)
					return absolute(back);
			}
		}
		if(pos <= lastPageRow() && pos >= pageOffset)
		{
			// Without isAtLeast80, rows have a fixed length and are reached by offset; otherwise
			// the page is walked row by row.
			if(!rowCursor.isAtLeast80())
			{
				int rowPos = 4 + (pos - pageOffset) * SelnerioErrors.rowLength(metaData.columnList);
				rowCursor.setRowPos(rowPos);
			} else
			{
				if(pos < rowIndex)
				{
					rowIndex = pageOffset;
					rowCursor.setRowPos(4);
				}
				for(; pos != rowIndex; nextBufferedRow());
			}
			rowIndex = pos;
			return true;
		}
		// A target outside the page leaves the cursor after the last row, or before the first for
		// a non-positive target or an empty result.
		if(pos > 0 && rowCount != 0)
			rowIndex = rowCount + 1;
		else
			rowIndex = 0;
		return false;
	}

	final void resetCursor()
		throws java.sql.SQLException
	{
	}

	public final boolean isAfterLast()
		throws java.sql.SQLException
	{
		if(rowCount != -1)
			if(rowIndex == rowCount + 1)
				return true;
		return false;
	}

	public final boolean isBeforeFirst()
		throws java.sql.SQLException
	{
		// maxLoadedRow > 0 means a reply reported the count. Otherwise the first page is fetched
		// so the parent can tell whether any row exists.
		if(maxLoadedRow > 0)
		{
			if(rowIndex == 0)
				return true;
			else
				return false;
		}
		if(!rowsFetched)
		{
			fetchRows(rowCursor, 1);
			rowIndex = 0;
		}
		return super.isBeforeFirst();
	}

	public final boolean isFirst()
		throws java.sql.SQLException
	{
		if(rowCount != 0)
			if(rowIndex == 1)
				return true;
		return false;
	}

	public final boolean isLast()
		throws java.sql.SQLException
	{
		if(rowCount > 0)
			if(rowIndex == rowCount)
				return true;
		return false;
	}

	public final int getRow()
		throws java.sql.SQLException
	{
		// Past a known end there is no current row, so 0 is returned.
		if(rowCount != -1 && rowIndex > rowCount)
			return 0;
		else
			return rowIndex;
	}

	public final int getRowCount()
		throws java.sql.SQLException
	{
		return rowCount;
	}

	private IntMap fetchRows(ColumnValue cursor, int pos)
		throws java.sql.SQLException
	{
		// The target row, negative when counted from the end, goes into the root column that the
		// statement adds to the projected row of a scrollable result.
		metaData.projectedColumns.getRootColumn().setInt(cursor, pos);
		pageOffset = pos;
		pageRowCount = 0;
		// For fixed-length rows with a known count, the request is shrunk to the rows left:
		// rowCount 10 at pos 8 asks for 3 rows, 3 * slotSize + 3.
		if(!cursor.isAtLeast80())
		{
			int totalSize = cursor.getNextFree();
			int slotSize = SelnerioErrors.rowLength(metaData.columnList);
			int newRows = (rowCount - pos) + 1;
			if(rowCount >= 0 && totalSize > newRows * slotSize)
			{
				int maxSize = slotSize * newRows + 3;
				cursor.setNextFree(maxSize);
			}
		}
		IntMap reply = fetchRowData(cursor);
		// The reply value under key 5 is the total row count, or -1 when it is unknown.
		int total = reply.getInt(5);
		if(total != -1)
		{
			rowCount = total;
			maxLoadedRow = total;
			if(maxRows > 0 && rowCount > maxRows)
				maxLoadedRow = rowCount = maxRows;
		}
		// A page fetched from the end gets its real start row: rowCount 10 with pos -3 gives 8.
		if(pos < 0 && pageOffset <= 0 && pageRowCount > 0)
			pageOffset = rowCount + pos + 1;
		else
		if(rowCount >= 0 && pos > rowCount)
			pageOffset = rowCount + 1;
		else
			pageOffset = pos;
		rowIndex = pageOffset;
		return reply;
	}
}
