package com.selnerio.jdbc;

/**
 * HoldableBufferedResultSet class, extends BufferedResultSet to be persistence when transaction is committed.
 */
public class HoldableBufferedResultSet extends BufferedResultSet {

	HoldableBufferedResultSet(Statement statement) {
		super(statement);
		this.typeName = "holdable buffered forward only";
		this.resultSetType = TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY;
		statement.connection.trackResultSet(this);
	}

	public void close() throws java.sql.SQLException {
		statement.connection.untrackResultSet(this);
		super.close();
	}

	/**
	 * last() makes the row count known; absolute(row) then returns to the row that was current
	 * before.
	 */
	final void invalidate() throws java.sql.SQLException {
		if (this.rowCount == -1) {
			// Force the rowCount to become known.
			int row = getRow();
			if (last()) absolute(row);
		}
	}
}
