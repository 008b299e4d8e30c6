package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Told by a Connection when it is closed or has failed, in place of shutting the session down.
 * MimPooledConnection forwards both events to its ConnectionEventListeners.
 */
interface ConnectionListener {
  void connectionClosed();

  void connectionErrorOccurred(SQLException sqle);
}
