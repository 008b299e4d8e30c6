/*
 * Callback given a close reason text; it may throw SQLException.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

interface CloseReasonHandler {
  void closeReason(String reason) throws SQLException;
}
