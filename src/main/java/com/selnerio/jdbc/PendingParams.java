package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * Parameter data still held on the client. The connection calls saveToBuffer before it starts
 * the next execution, so the data is kept before the channel is used for another request.
 */
interface PendingParams {
  void saveToBuffer() throws SQLException;
}
