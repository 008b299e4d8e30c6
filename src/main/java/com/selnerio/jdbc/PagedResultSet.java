/*
 * Tracks which rows of a result set are in the page now fetched. Each fetchRowData call moves
 * pageOffset past the previous page and counts the rows in the new buffer. It then clamps that
 * count to maxRows and raises the maxLoadedRow and largestResultSet high-water marks, which next
 * and hasMoreRows rely on.
 */
package com.selnerio.jdbc;

class PagedResultSet extends ResultSet {

	protected int pageOffset; // index of the first row on the current page
	protected int pageRowCount; // rows on page
	protected int maxLoadedRow; // largest row number of rows loaded so far

	PagedResultSet(Statement statement) {
		super(statement);
	}

	void initialize(ResultSetMetaData metaData, int concurrency, int fetchSize,
			int maxRows, MimBuf buffer, ColumnValue paramRow)
			throws java.sql.SQLException {
		super.initialize(metaData, concurrency, fetchSize, maxRows, buffer, paramRow);
		pageRowCount = 0;
		maxLoadedRow = 0;
		pageOffset = 0;
	}

	/**
	 * Gives the index of the last row on the page; with pageOffset 10 and 5 rows it is 14.
	 */
	protected final int lastPageRow() {
		return pageOffset - 1 + pageRowCount;
	}
	
	protected final IntMap fetchRowData(ColumnValue rdb) throws java.sql.SQLException {
		IntMap map = super.fetchRowData(rdb);
		pageOffset += pageRowCount;
		
		final RowLayout meta = metaData.columnList;
		int rowcount = 0;
		// Older buffers are split into fixed-size rows: three header words are removed and the
		// rest is divided by the words in one row.
		if (!rdb.isAtLeast80())
			rowcount += 
					// compute rowcount 
					(rdb.getTotalSize() - 3)/ 
					// available data / (byte size per row)
					SelnerioErrors.wordCount(
				RowLayout.computeLength(meta, rdb));
			else {
				int bakIndex;
				// Newer buffers are counted by stepping over each row's own length. The row
				// position is restored to bakIndex afterwards, so reading starts again at the
				// first row.
				int index = bakIndex = rdb.currentRowIndex();
				int max = rdb.getTotalSize();
				while (index < max) {
					++rowcount;
					index += SelnerioErrors.wordCount(RowLayout.computeLength(meta, rdb));
					rdb.setRowPos(index);
				}
				rdb.setRowPos(bakIndex);
			};
		
		
		
		pageRowCount = rowcount;
		
		
		if (maxRows > 0 && maxRows < lastPageRow()
				&& lastPageRow() > maxRows) {
			// With maxRows 12, pageOffset 10 and 5 buffered rows, the page keeps 12 - 9 = 3 rows,
			// so lastPageRow equals maxRows.
			pageRowCount = maxRows - (pageOffset - 1);
		}
		if (maxLoadedRow < lastPageRow())
			maxLoadedRow = lastPageRow();

		if (statement.largestResultSet < lastPageRow()) {
			statement.largestResultSet = lastPageRow();
		}
		return map;
	}

	public boolean next() throws java.sql.SQLException {
		boolean ok = false;
		closeStreams(rowMessage);
		clearWarnings();
		// Rows are taken only after a fetch has happened and once the cursor has reached the
		// current page.
		if (rowsFetched && rowIndex + 1 >= pageOffset) {
			ok = nextBufferedRow();
		}
		return ok;
	}

	protected final boolean hasMoreRows() {
		if (rowIndex + 1 <= maxLoadedRow)
			return true;
		else
			return super.hasMoreRows();
	}

}
