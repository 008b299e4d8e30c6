package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Common base of the Blob and Clob handles. It holds the connection and statement of origin. A
 * result set tells its current handle why it is closed when the next column or row is read or
 * the result set closes; from then on the handle refuses use.
 */
abstract class ComponentHandle implements CloseReasonHandler {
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

	public void closeReason(String reason) {
		closeMessage = reason;
	}

	/**
	 * Blob.free and Clob.free: the handle is closed like any other.
	 */
	public void free() throws SQLException {
		closeReason("free() was called");
	}

	/**
	 * Fails with -22088, naming the kind of handle and the close reason, once the handle is
	 * closed.
	 */
	protected final void checkCompatible(String kind) throws SQLException {
		if (closeMessage != null) {
			throw SelnerioErrors.createException(-22088, kind, "because " + closeMessage);
		}
	}
}
