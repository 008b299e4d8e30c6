/*
 * Copies record 22 once into a private IntMap, then resolves strings through an entry offset added
 * to a base slot taken from slot 2.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

final class StringTable {
  private IntMap data;
  private int stringBase;

  StringTable(Connection conn) throws SQLException {
    MimBuf mb = conn.takeDefaultBuffer();
    try {
      // The buffer is returned in finally, even when the fetch fails.
      this.data = mb.fetchRecordRetry(22).copy();
    } finally {
      conn.returnBuffer(mb);
    }
    this.stringBase = data.getInt(2) + 1;
  }

  /**
   * Synchronized because setIntPos moves the shared read position before readStr uses it.
   */
  final synchronized String readString(int pos) {
    data.setIntPos(stringBase, data.getInt(pos));
    return data.readStr(data.getInt(pos + 1));
  }

  final int readInt(int pos) {
    return data.getInt(pos);
  }
}
