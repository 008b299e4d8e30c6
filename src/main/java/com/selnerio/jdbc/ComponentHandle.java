package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Common base of the Blob and Clob handles. It holds the connection and statement of origin. The
 * handle's locator lives as long as the server keeps it, its transaction; a handle that is freed
 * refuses use.
 */
abstract class ComponentHandle {
	protected Connection connection;
	protected StatementContext context;

	/**
	 * Why the handle was closed; null while it is open.
	 */
	private String closeMessage;

	ComponentHandle(Connection connection, StatementContext context) {
		this.connection = connection;
		this.context = context;
	}

	/**
	 * Blob.free and Clob.free.
	 */
	public void free() throws SQLException {
		closeMessage = "free() was called";
	}

	/**
	 * Fails with -22088, naming the kind of handle and the close reason, once the handle is
	 * closed.
	 */
	protected final void checkNotClosed(String kind) throws SQLException {
		if (closeMessage != null) {
			throw SelnerioErrors.createException(-22088, kind, "because " + closeMessage);
		}
	}
}
