/*
 * Contract for objects that collect SQL warnings, letting callers add, read and clear them.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;

interface WarningHolder {
  void clearWarnings() throws SQLException;

  SQLWarning getWarnings() throws SQLException;

  void addWarning(SQLWarning warning);
}
