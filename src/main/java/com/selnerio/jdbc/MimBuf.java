/*
 * Builds the request messages of a binary client protocol, sends them, and reads their replies,
 * all through the ByteBuf held in buffers. Each operation sets integer slots through IntMap or
 * ColumnValue maps bound to this object. It then passes an end position and an opcode to
 * connection.execute. Afterwards it reads a status from slot 1 of a map based at 3, and usually
 * hands that status to checkError. The layout and the opcode often depend on
 * connection.getServerVersion(), with thresholds at 30, 45, 65 and 80. Several reads retry on
 * status -19053 after growing the buffer with setLength, and maps written before execute are read
 * again afterwards for the reply.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * MimBuf contains protocol primitives used by {@link Connection Connection}.
 */

public class MimBuf implements Cloneable {

  /**
   * Shared with every map created from this object. The copy constructor and clone() share it,
   * while cloneWithCopy replaces it.
   */
  protected ByteBuf buffers;
  /**
   * Each cached map in buffers.maps also holds its own connection reference, so setConnection has
   * to update all of them.
   */
  Connection connection;

  MimBuf(Connection conn, int size) {
    // Takes the byte order from the connection, so the buffer is laid out the way conn reports.
    this(conn, size, conn.isBigEndian());
  }

  MimBuf(Connection conn, int size, boolean bigEndian) {
      // The private constructor first attaches a default ByteBuf. That is replaced here by one
      // created with the requested size, which is then attached in turn.
      this(conn, bigEndian);
      buffers = new ByteBuf(size, bigEndian);
      buffers.attach(this);
  }

  MimBuf(MimBuf buf) {
    copyFrom(buf);
  }

  final byte[] getPayload() {
    return buffers.getBuf();
  }

  protected void copyFrom(MimBuf from) {
    connection = from.connection;
    // The ByteBuf reference is shared, not copied, so writes through either object land in the
    // same buffer.
    buffers = from.buffers;
  }

  private MimBuf(Connection conn, boolean bigEndian) {
    super();
    connection = conn;
    buffers = new ByteBuf(bigEndian);
    buffers.attach(this);
  }

  void setLength(int len) {
    buffers.reserve(len);
  }

  final void setConnection(Connection conn) {
    connection = conn;
    // A null check guards against a buffer that was never set, such as after copyFrom from an
    // object without one.
    if (buffers != null) {
        if (buffers.maps.headerMap != null)
          buffers.maps.headerMap.connection = conn;
        if (buffers.maps.requestMap != null)
            buffers.maps.requestMap.connection = conn;
        if (buffers.maps.dataMap != null)
            buffers.maps.dataMap.connection = conn;
        if (buffers.maps.resultMap != null)
            buffers.maps.resultMap.connection = conn;
      }
  }

  final void setBigEndian(boolean bigEndian) {
    buffers.bigEndian = bigEndian;
  }

  final Connection getConnection() {
    return connection;
  }

  /**
   * Sends the first connect message with opcode -32. Slot 4 gets 0x23, and slot 5 gets 0x51 on the
   * first try and 0x37 otherwise. Slot 10 records the position returned by the name append.
   */
  final IntMap buildConnectRequest(int v52, String databaseName, boolean firstTry) throws SQLException {
    IntMap buf = getHeaderMap();
    buf.setBigEndian(true);
    buf.setInt(4, 0x23);
    if (firstTry)
      buf.setInt(5, 0x51);
    else
      buf.setInt(5, 0x37);
    // Maps a trailing letter A-O to 1-15, otherwise 0
    int ctype = 0;
    int index;
    if ("3.40 (31677) ".length() > 0 && (index = Character.toUpperCase(" ".charAt(0)) - 65) >= 0 && index < 15)
      ctype = index + 1;
    buf.setInt(6, 0x40001800 + Math.min(40, 127) * 16 + ctype);
    buf.setInt(8, 1);
    // On the first try, slot 11 is zeroed and the upper-cased database name goes in as nchar from
    // row 12. On a retry, it goes in as a plain string from row 11.
    if (firstTry) {
      buf.setInt(11, 0x0000);
      buf.setRowPos(12);
      buf.setInt(10, buf.appendNchar(databaseName.toUpperCase()));
    } else {
      buf.setRowPos(11);
      buf.setInt(10, buf.appendString(databaseName.toUpperCase()));
    }
    int endPos = buf.offset();
    connection.execute(this, null, endPos, -32);
    return buf;
  }

  /**
   * Fills slots 4 to 7 of map. Servers before version 65 get s as a plain string, and later ones
   * get it as nchar. Slot 7 keeps the position returned by the append.
   */
  private void writeColumnDef(IntMap map, int length, int ctype, String s) throws SQLException {
    map.setInt(4, length);
    map.setInt(5, 0);
    map.setInt(6, ctype);
    if (connection.getServerVersion() < 65)
      map.setInt(7, map.appendString(s));
    else
      map.setInt(7, map.appendNchar(s));
  }

  /**
   * With a null pass, slot 8 is 0 and nothing is appended. Otherwise, the user name and the
   * password are each padded to 0x12 characters, and the password bytes are mixed with the name
   * bytes by scramble. Slot 8 records where the mixed bytes were appended.
   */
  private void writePassword(IntMap map, String userName, String pass) throws SQLException {
    int offB = 0;
    if (pass != null) {
      byte[] nidb = SelnerioErrors.toBytes(SelnerioErrors.pad(userName, 0x12));
      byte[] nplain;
      try
      {
          nplain = SelnerioErrors.passwordBytes(SelnerioErrors.pad(pass, 0x12));
      }
      catch(SQLException ioe)
      {
          // Error -22052 from passwordBytes is reported as -14006 instead, and every other
          // SQLException is rethrown unchanged.
          if(ioe.getErrorCode() == -22052)
              throw SelnerioErrors.createException(-14006);
          throw ioe;
      }
      scramble(nplain, nidb);
      offB = map.appendBytes(nplain);
    }
    map.setInt(8, offB);
  }

  /**
   * Builds and sends a login-style request. Map a at 6 carries transId, ssid and svcId, and map b
   * at 9 carries the column def, the password and the command. It returns a map at 3 for the
   * caller to read the reply status.
   */
  final IntMap buildPrepareRequest(int transId, int ssid, int svcId, int isResult, int length, String userName, String pass, String cmd) throws SQLException {
    int offset = 0x09;
    IntMap a = intMap(6);
    IntMap b = intMap(9);
    a.setInt(1, transId);
    a.setInt(2, ssid);
    a.setInt(3, svcId);
    String upperName = userName.toUpperCase();
    // When the connection supportsNewProtocol, slot 10 is set to 1 and the data start moves from
    // row 10 to row 11.
    if (connection.supportsNewProtocol()) {
      b.setInt(10, 1);
      offset++;
    }
    b.setRowPos(offset + 1);
    writeColumnDef(b, 1, length, upperName);
    writePassword(b, upperName, pass);
    b.setInt(9, b.appendString(cmd));
    // The end position drives slots 1 and 3 as a word count and is then extended by 0x24 to give
    // the length passed to execute.
    int eflag = b.offset();
    b.setInt(1, SelnerioErrors.wordCount(eflag));
    b.setInt(2, offset);
    b.setInt(3, SelnerioErrors.wordCount(eflag));
    eflag += 0x0024;
    if (connection.getServerVersion() < 65)
      connection.execute(this, null, eflag, 95);
    else
      connection.execute(this, null, eflag, 127);
    return intMap(3);
  }

  /**
   * Sends a short opcode-56 request carrying type, user id and mode in slots 1 to 3. Slot 4 of a
   * map at 6 is set to -4, and the reply status is read back from slot 1.
   */
  final void ping(int type, int mode) throws SQLException {
    IntMap resp = newIntMap(null, 3);
    IntMap req = intMap(6);
    resp.setInt(1, type);
    resp.setInt(2, connection.getUserId());
    resp.setInt(3, mode);
    req.setSizes(4, 4, 4);
    req.setInt(4, -4);
    connection.execute(this, null, req.endPosition(), 56);
    connection.checkError(resp.getInt(1));
  }

  /**
   * Sends a program identity with a padded, scrambled password. After checkError accepts the
   * status, it calls enableRegistry with slot 3 of the reply.
   */
  final void enterProgramIdent(StatementContext locator, boolean explain, String identName, String password) throws SQLException {
    IntMap resp = newIntMap(null, 3);
    IntMap req = intMap(6);
    String upperName = identName.toUpperCase();
    // The name is padded to 0x80 characters, and the password to 0x12 characters before mixing.
    byte[] nidb = SelnerioErrors.toBytes(SelnerioErrors.pad(upperName, 0x80));
    byte[] nplain = SelnerioErrors.passwordBytes(SelnerioErrors.pad(password, 0x12));
    scramble(nplain, nidb);
    // Before version 65 the length counts the padded name bytes. Later versions count three bytes
    // per character of the unpadded name. For a 10-character name and 18 password bytes, that
    // gives wordCount(20 + 30 + 18) = wordCount(68).
    if (connection.getServerVersion() < 65) {
      req.setInt(1, SelnerioErrors.wordCount(20 + nidb.length + nplain.length));
      req.setInt(4, nidb.length);
    } else {
      req.setInt(1, SelnerioErrors.wordCount(20 + upperName.length() * 3 + nplain.length));
      req.setInt(4, upperName.length());
    }
    req.setInt(2, 5);
    req.setInt(5, nplain.length);
    // The name and password payload starts at offset 20, right after the five slots written above.
    req.setOffset(20);
    if (connection.getServerVersion() < 65)
      req.appendBytes(nidb);
    else
      req.appendNchar(upperName);
    req.appendBytes(nplain);
    resp.setInt(1, 1);
    resp.setInt(2, connection.getUserId());
    if (connection.getServerVersion() < 65)
      connection.execute(this, locator, req.endPosition(), 99);
    else
      connection.execute(this, locator, req.endPosition(), 128);
    connection.checkError(resp.getInt(1), locator);
    connection.enableRegistry(explain, resp.getInt(3));
  }

  /**
   * Sends keep as 1 or 0 in a fixed 0x10-byte message with opcode 51. Once the status passes
   * checkError, it calls disableRegistry with slot 3 and keep.
   */
  final void leaveProgramIdent(StatementContext locator, boolean keep) throws SQLException {
    IntMap resp = newIntMap(null, 3);
    resp.setInt(1, keep ? 1 : 0);
    resp.setInt(2, connection.getUserId());
    connection.execute(this, locator, 0x09 + 0x07, 51);
    connection.checkError(resp.getInt(1), locator);
    connection.disableRegistry(resp.getInt(3), keep);
  }
  final IntMap createHeader() {
    IntMap a = intMap(5);

    a.initHeader(3, 3);
    a.setRowPos(4);
    return a;
  }

  /**
   * A single attempt. On status -19053 the buffer is first grown to (slot 3 << 2) + 100 bytes, for
   * example 400 + 100 = 500 when slot 3 is 100, and the status still goes to checkError.
   */
  final IntMap fetchRecord(int flags) throws SQLException {
    IntMap buf = newIntMap(null, 3);
    IntMap ergbuf = intMap(5);

    buf.setInt(1, flags);
    buf.setInt(2, connection.getUserId());
    connection.execute(this, null, ergbuf.endPosition(), 112);
    int status = buf.getInt(1);
    if (status == -19053)
      setLength((ergbuf.getInt(3) << 2) + 100);
    connection.checkError(status);
    return ergbuf;
  }

  /**
   * Tries at most twice. If the second attempt also returns -19053, that status reaches
   * checkError.
   */
  final IntMap fetchRecordRetry(int flags) throws SQLException {
    IntMap buf = newIntMap(null, 3);
    IntMap ergbuf = intMap(5);
    int status = 0;

    for (int i = 0; i < 2; ++i) {
      buf.setInt(1, flags);
      buf.setInt(2, connection.getUserId());
      // Reset before each send, because a failed attempt leaves reply data in the result map.
      ergbuf.resetDefault();
      connection.execute(this, null, ergbuf.endPosition(), 70);
      status = buf.getInt(1);
      if (status != -19053) break;
      // Grows by (slot 3 << 2) + 500, for example 250 gives 1500. The maps are then rebuilt, so
      // they are bound to the resized buffer before the retry.
      setLength((ergbuf.getInt(3) << 2) + 500);
      buf = intMap(3);
      ergbuf = intMap(5);
    }
    connection.checkError(status);
    return ergbuf;
  }

  /**
   * Retries up to five times on -19053. Any other nonzero status ends the loop and becomes a plain
   * SQLException with SQLState HY000, without going through checkError.
   */
  final IntMap fetchErrorRows() throws SQLException {
    IntMap buf = newIntMap(null, 3);
    IntMap ergbuf = intMap(5);
    int status = 0;

    for (int i = 0; i < 5; ++i) {
      buf.setInt(2, connection.getUserId());
      ergbuf.initHeader(5, 5);
      // sz is read right after initHeader and before execute, so the growth step uses the
      // requested size and not the reply's. For example, sz 100 gives 100 << 2 << 2 = 1600.
      int sz = ergbuf.getInt(3);
      ergbuf.setInt(4, 0);
      ergbuf.setInt(5, 0);
      buf.setInt(1, 0);
      connection.execute(this, null, ergbuf.endPosition(), 100);
      status = buf.getInt(1);
      if (status != -19053) break;
      setLength(sz << 2 << 2);
      buf = intMap(3);
      ergbuf = intMap(5);
    }
    if (status != 0)
      throw new SQLException( "", "HY000", status);
    return ergbuf;
  }

  /**
   * Sends rollback or commit with opcode 47. The transaction flags are cleared only after
   * checkError returns. A positive status is then still raised as SQLState 0A000.
   */
  final void endTransaction(int rollback) throws SQLException {
    buffers.maps.prepareRequest(3);
    IntMap buf = buffers.maps.requestMap;
    buf.setInt(1, rollback);
    buf.setInt(2, connection.getUserId());
    connection.execute(this, null, 0x09 + 0x07, 47);
    int status = buf.getInt(1);
    connection.checkError(status);
    connection.transactionActive = false;
    connection.transactionPending = false;
    if (status > 0) {
      throw new SQLException("Aborted by other user", "0A000");
    }
  }

  /**
   * Example: maxSize 100 on a server before version 30 gives (200 + 100) * 3 = 900 bytes. On
   * version 30 or later it gives 200 + 100 * 3 = 500.
   */
  final void setBufferSize(int maxSize) {
    int preLen = 200 + maxSize * (connection.getServerVersion() < 30 ? 1 : 3);
    if (connection.getServerVersion() < 30)
      preLen *= 3;
    buffers.ensureCapacity(preLen);
  }

  final IntMap createExecRequest() {
    // Prepares the request, data and result maps at 3, 10 and 7, which executeQuery later reads
    // from buffers.maps. This call must come first.
    buffers.maps.prepareRequestDataResult(3, 10, 7);
    return buffers.maps.requestMap;
  }

  /**
   * Expects createExecRequest to have run first, because it uses the cached request, data and
   * result maps. It sends the SQL text at most twice, growing the buffer between attempts when the
   * status is -19053.
   */
  final IntMap executeQuery(StatementContext locator, int statementId, boolean includeMetaData, boolean updatable, boolean scrollable, boolean holdable, int maxRows, int maxFieldSize, boolean batch, boolean escapeProcessing,
                            int sessionFlags, char[] sql, int sqlLength) throws SQLException {
    int status;
    int first;

    IntMap buf = buffers.maps.requestMap;
    IntMap contextBuf = buffers.maps.dataMap;
    IntMap ergbuf = buffers.maps.resultMap;

    for (int i = 0; i < 2; ++i) {
      buf.setInt(1, 1);
      buf.setInt(2, connection.getUserId());
      buf.setInt(3, statementId);
      if (connection.getServerVersion() >= 65)
        buf.setInt(4, connection.explainMode | (sessionFlags & 0x40));
      ergbuf.resetDefault();
      contextBuf.setInt(4, 7);
      // Because + binds tighter than |, the escape bit is added to the shifted session bits before
      // the OR. For example, includeMetaData, sessionFlags 1 and escapeProcessing give 2 | (256 +
      // 128) = 386.
      contextBuf.setInt(5, (includeMetaData? 2 : 7) | ((sessionFlags & 3) << 8) + (escapeProcessing? 0x80 : 0));
      contextBuf.setInt(6, (holdable? -4 : -1));
      contextBuf.setInt(7, !updatable? 1 : 0);
      contextBuf.setInt(8, scrollable? 1 : 0);
      contextBuf.setInt(9, maxRows);
      contextBuf.setInt(10, maxFieldSize);
      contextBuf.setInt(11, batch ? 2 : 1);
      contextBuf.setInt(12, -1);
      contextBuf.setRowPos(13);
      // Servers before version 30 get the SQL as plain chars, and later ones as nchar. The
      // returned start position goes into slot 3.
      if (connection.getServerVersion() < 30)
        first = contextBuf.appendChars(sql, sqlLength);
      else
        first = contextBuf.appendNcharChars(sql, sqlLength);
      contextBuf.initRows(12);
      contextBuf.setInt(3, first);
      // The opcode is 139 from version 80 on, 126 from 65, 118 from 30, and 85 below that.
      int opcode;
      if (connection.getServerVersion() < 80)
        opcode = (connection.getServerVersion() >= 65)
            ? 126
            : connection.getServerVersion() >= 30 ? 118 : 85;
      else
        opcode = 139;
      connection.execute(this, locator, contextBuf.endPosition(), opcode);
      status = buf.getInt(1);
      if (status != -19053)
        break;
      setLength((ergbuf.getInt(3) << 2) + 100);
    }

    connection.checkError(buf.getInt(1), locator);
    return ergbuf;
  }

  /**
   * From version 80 on, the data map is at 10 with header (4, 3) and slot 4 set to 4. Before that,
   * it sits at 8 and is reset to its default.
   */
  final IntMap createDescribeRequest() {
    if(isAtLeast80())
      buffers.maps.prepareRequestData(3, 10);
    else
    {
      connection.supportsFastPath();
      buffers.maps.prepareRequestData(3, 8);
    }
    if (isAtLeast80())
    {
      buffers.maps.dataMap.initHeader(4, 3);
      buffers.maps.dataMap.setInt(4, 4);
    }
    else {
      buffers.maps.dataMap.resetDefault();
    }
    return buffers.maps.requestMap;
  }

  final ColumnValue newRowBuffer() {
    return buffers.maps.createRows(true);
  }

  /**
   * Sends the prepared batch rows. If fast-path opcode 136 gets status -18551, it calls
   * disableFastPath and loops once more, so at most two sends take place. It returns slot 5 of the
   * request map.
   */
  final int executeBatch(StatementContext locator, int fastPath, int statementId, int rowCount, boolean raise) throws SQLException {
    IntMap buf = buffers.maps.requestMap;
    ColumnValue contextBuf = buffers.maps.dataMap;
    int opcode;
    int iter = 0;

    do {

      if (isAtLeast80())
        opcode = 138;
      else if (connection.supportsFastPath())
        opcode = 136;
      else
        opcode = 73;
      buf.setInt(1, fastPath);
      buf.setInt(2, connection.getUserId());
      buf.setInt(3, statementId);
      buf.setInt(4, 0);
      buf.setInt(5, rowCount);
      connection.transactionActive = true;
      connection.execute(this, locator, contextBuf.endPosition(), opcode);
      if (opcode != 136 || buf.getInt(1) != -18551)
        break;
      connection.disableFastPath();
    } while (++iter < 2);
    try {
      connection.checkError(buf.getInt(1), locator);
    }
    catch (SQLException e) {
      // For more than one row, slot 5 holds the zero-based failing row. A value of 2 yields the
      // message "On row number 3 in a batch", together with the row counts up to that row.
      if (rowCount > 1) {
        int rowNo = buf.getInt(5);
        e = SelnerioErrors.toBatchUpdateException(e, "On row number " + (rowNo + 1) + " in a batch", contextBuf.getRowCounts(rowNo, raise));
      }
      throw e;
    }
    // The last sequence comes from the row buffer's number id on the fast path, or from a long at
    // 4 + 2 × slot 5 under the new protocol. Otherwise it is not set.
    if (connection.supportsFastPath())
      locator.setLastSequence(contextBuf.getNumberId());
    else if (connection.supportsNewProtocol())
      locator.setLastSequence(contextBuf.getLong(4 + (buf.getInt(5) << 1)));
    if (connection.supportsFastPath() && connection.hasCallbacks()) {
      // Each metadata entry read from the row buffer is passed to fireCallback by name and values,
      // until readMetaData returns null.
      for (ColumnInfo r = contextBuf.getMetaData(); r != null; r = contextBuf.readMetaData())
        connection.fireCallback(r.name, r.values);
    }
    return buf.getInt(5);
  }

  /**
   * Reuses rows when it is given, rebinding it to this buffer through copyFrom, and otherwise
   * creates a new one. Either way it is repositioned to 0x09 with a header (3, 3) and rows from
   * position 4.
   */
  final ColumnValue createBindBuffer(ColumnValue rows) {
    if (rows == null)
      rows = new ColumnValue(this);
    else
      rows.copyFrom(this);
    isAtLeast80();
    rows.reposition(0x09, false);
    rows.setSizes(3, 3, rows.slotCount());
    rows.setRowPos(4);
    return rows;
  }

  /**
   * Sends the call with opcode 140 from version 80 on and 93 before. Once checkError passes, it
   * returns slot 5 of the request map at 3.
   */
  final int executeCall(StatementContext locator, ColumnValue bindBuf, int nBinds, int statementId, int rowCount) throws SQLException {
    IntMap buf = intMap(3);
    buf.setInt(1, 0);
    buf.setInt(2, connection.getUserId());
    buf.setInt(3, statementId);
    isAtLeast80();
    buf.setInt(4, 1);
    connection.transactionActive = true;
    int opcode = isAtLeast80() ? 140 : 93;
    connection.execute(this, locator, bindBuf.endPosition(), opcode);
    connection.checkError(buf.getInt(1), locator);
    return buf.getInt(5);
  }

  final boolean isAtLeast80() {
    return connection.getServerVersion() >= 80;
  }

  /**
   * Both branches prepare the data map at 9. Only version 80 and later add the header (4, 4) and
   * slot 4 value 4, before rows start at position 4.
   */
  final IntMap createFetchRequest() {
    if (isAtLeast80()) {
      buffers.maps.prepareRequestData(3, 9);
      buffers.maps.dataMap.initHeader(4, 4);
      buffers.maps.dataMap.setInt(4, 4);
    }
    else {
      buffers.maps.prepareRequestData(3, 9);
      buffers.maps.dataMap.resetDefault();
    }
    buffers.maps.dataMap.setRowPos(4);
    return buffers.maps.requestMap;
  }

  /**
   * The assert on fetchFlags runs only when assertions are enabled. The request map comes back to
   * the caller, so the reply slots can be read from it.
   */
  final IntMap executeBind(StatementContext locator, ColumnValue rows, int fetchFlags, int statementId, int lockFlags) throws SQLException {
    assert(fetchFlags >= 0);
    IntMap buf = buffers.maps.requestMap;
    buf.setInt(1, fetchFlags);
    buf.setInt(2, connection.getUserId());
    buf.setInt(3, statementId);
    buf.setInt(4, lockFlags);
    buf.setInt(5, 0);
    if(isAtLeast80())
      buf.setInt(6, 0);
    // transactionActive is set before the send and again after checkError, so it stays true as
    // long as checkError returns.
    connection.transactionActive = true;
    int opcode = isAtLeast80() ? 137 : 96;
    connection.execute(this, locator, rows.endPosition(), opcode);
    connection.checkError(buf.getInt(1), locator);
    connection.transactionActive = true;
    return buf;
  }

  /**
   * Each option that is non-negative appends a pair of option code and value, starting at slot 4.
   * For example, isolation 2 and timeout 30 fill slots 4 to 7 with 11, 2, 15, 30, which leaves
   * nrWords at 7.
   */
  final void setConnectionOptions(int isolation, int readOnly, int autoCommit, int timeout) throws SQLException {
    buffers.maps.prepareRequestData(3, 5);
    IntMap dataMap = buffers.maps.dataMap;
    int nrWords = 3;
    if (isolation >= 0) {
      dataMap.setInt(++nrWords, 11);
      dataMap.setInt(++nrWords, isolation);
    }
    if (readOnly >= 0) {
      dataMap.setInt(++nrWords, 12);
      dataMap.setInt(++nrWords, readOnly);
    }
    if (autoCommit >= 0) {
      dataMap.setInt(++nrWords, 10);
      dataMap.setInt(++nrWords, autoCommit);
    }
    if (timeout >= 0) {
      dataMap.setInt(++nrWords, 15);
      dataMap.setInt(++nrWords, timeout);
    }
    // When every option is negative, nrWords stays 3 and nothing is sent.
    if (nrWords > 3) {
      dataMap.setSizes(nrWords, nrWords, nrWords);
      buffers.maps.requestMap.setInt(1, 0);
      buffers.maps.requestMap.setInt(2, connection.getUserId());
      connection.execute(this, null, dataMap.endPosition(), 87);
      connection.checkError(buffers.maps.requestMap.getInt(1));
    }
  }

  final void freeStatement(int statementId, int value) throws SQLException {
    IntMap sbuf = newIntMap(null, 3);
    sbuf.setInt(1, value);
    sbuf.setInt(2, connection.getUserId());
    sbuf.setInt(3, statementId);
    connection.execute(this, null, SelnerioErrors.slotsToBytes(5), 119);
    connection.checkError((sbuf.getInt(1)));
  }

  final void endSession() throws SQLException {
    IntMap sbuf = newIntMap(null, 3);
    sbuf.setInt(1, 0);
    sbuf.setInt(2, connection.getUserId());
    connection.execute(this, null, 0x09 + 0x07, 88);
    connection.checkError((sbuf.getInt(1)));
  }

  final void closeStatement(int statementId) throws SQLException {
    buffers.maps.prepareRequest(3);
    IntMap buf = buffers.maps.requestMap;
    buf.setInt(1, 0);
    buf.setInt(2, connection.getUserId());
    buf.setInt(3, statementId);
    connection.execute(this, null, 0x09 + 0x07 + 4, 0x00003c);
    connection.checkError(buf.getInt(1));
  }

  /**
   * Created lazily and cached in buffers.maps, so that later calls and setConnection reach the
   * same map.
   */
  final IntMap getHeaderMap() {
    if (buffers.maps.headerMap == null)
      buffers.maps.headerMap = intMap(1);
    return buffers.maps.headerMap;
  }

  final IntMap newIntMap(IntMap old, int pos) {
    IntMap map = new IntMap(this);
    map.resetBase(pos);
    return map;
  }

  public IntMap intMap(int pos) { return newIntMap(null, pos); }

  final ColumnValue copyParams(ColumnValue from, ColumnValue source) {
    ColumnValue to = new ColumnValue(this);
    to.copyFrom(source);
    return to;
  }

  /**
   * Twelve zero bytes. writeLob sends them as the locator when writeSize is 0.
   */
  static final byte[] ZEROS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  public Object clone() {
    try {
      // MimBuf implements Cloneable, so this is a shallow field copy: the clone shares connection
      // and buffers.
      return super.clone();
    }
    catch (CloneNotSupportedException cloneNotSupportedException) {
      throw new Error(cloneNotSupportedException.getMessage());
    }
  }

  final MimBuf cloneWithCopy(int length) {
    MimBuf clone = (MimBuf) clone();
    // Replaces the shared ByteBuf reference with the one returned by buffers.copy(length).
    clone.buffers = buffers.copy(length);
    return clone;
  }

  /**
   * Sends a positioned operation with opcode 0x48 before version 80 and 0x91 from 80 on. Once
   * checkError passes, it returns slot 5 of the request map.
   */
  final int executePositioned(StatementContext locator, ColumnValue bindBuf, int rowIndex, int statementId, int cursorStatementId, int op) throws SQLException {
    isAtLeast80();
    IntMap buf = newIntMap(null, 3);
    buf.setInt(1, rowIndex);
    buf.setInt(2, connection.getUserId());
    buf.setInt(3, statementId);
    buf.setInt(4, cursorStatementId);
    buf.setInt(5, 1);
    buf.setInt(6, 0);
    connection.transactionActive = true;
    connection.execute(this, locator, bindBuf.endPosition(), !isAtLeast80() ? 0x48 : 0x91);
    connection.checkError(buf.getInt(1), locator);
    return buf.getInt(5);
  }

  final ColumnValue createBatchBuffer() {
    ColumnValue rows = new ColumnValue(this);
    // From version 80 on, the rows start at 0x0b with block size 1005 and slot 4 set to 4. Before
    // that, they start at 0x09 with block size 5, or 7 when the new protocol is supported.
    int offset = 0x09 + 2;
    int blockSize = 1005;
    if (!isAtLeast80()) {
      offset = 0x09;
      blockSize = 5 + (connection.supportsNewProtocol() ? 2 : 0);
    }
    rows.reposition(offset, false);
    if (isAtLeast80()) {
      rows.setSizes(4, 3, blockSize);
      rows.setInt(4, 4);
    }
    else
      rows.setSizes(3, 3, blockSize);
    rows.setRowPos(4);
    return rows;
  }

  /**
   * Sends one code per column in slots 4 onward with opcode 71. The result array has one entry per
   * column plus a trailing string read after the area that slot 2 describes.
   */
  final Object[] readResultRow(int [] codes) throws SQLException {
    IntMap buf = newIntMap(null, 3);
    int nColumns = codes.length;
    buf.setInt(1, 0);
    buf.setInt(2, connection.getUserId());
    IntMap ergbuf = intMap(5);
    ergbuf.initHeader(nColumns + 3, nColumns + 3);
    int offset = 4;
    for (int i = 0; i < nColumns; ++i)
      ergbuf.setInt(offset++, codes[i]);
    connection.execute(this, null, ergbuf.endPosition(), 71);
    connection.checkError((buf.getInt(1)));
    Object [] values = new Object[nColumns + 1]; 
    offset = 4;
    for (int i = 0; i < nColumns; ++i) {
      // Each column's reply starts with a word count. A count of 0 or less gives null, 1 gives an
      // Integer, and a larger count gives an int[] of that many words.
      int nrWords = ergbuf.getInt(offset++);
      Object value;
      if (nrWords <= 0)
        value = null;
      else if (nrWords == 1)
        value = new Integer(ergbuf.getInt(offset++));
      else {
        int[] ibuf = new int[nrWords];
        for (int j = 0; j < nrWords; ++j)
          ibuf[j] = ergbuf.getInt(offset++);
        value = ibuf;
      }
      values[i] = value;
    }

    ergbuf.setRowPos(ergbuf.getInt(2) + 1);
    values[nColumns] = ergbuf.readStr(0x10);
    // Servers up to version 45 also return a second string one position earlier. It replaces the
    // first when its four-digit prefix is within one of the current year or is 1990, and the
    // first's prefix is not within one of the current year.
    if (connection.getServerVersion() <= 45) {
      String ts1 = (String)values[nColumns];
      ergbuf.setRowPos(ergbuf.getInt(2) - 1 + 1);
      String ts2 = ergbuf.readStr(0x10);
      Calendar cal = Calendar.getInstance();
      int year = cal.get(Calendar.YEAR);
      // Use the second timestamp when only its year is close to the current one
      try {
        int y1 = Integer.parseInt(ts1.substring(0, 4));
        try {
          int y2 = Integer.parseInt(ts2.substring(0, 4));

          if ((y2 == year - 1 || y2 == year || y2 == year + 1 || y2 == 1990) && (y1 != year - 1 && y1 != year && y1 != year + 1))
            values[nColumns] = ts2;
        } catch (NumberFormatException ee) {
          ;
        }
      }
      catch (NumberFormatException ee) {
        values[nColumns] = ts2;
      }
    }

    return values;
  }

  final void releaseDescriptor(int descId) throws SQLException {
    IntMap buf = newIntMap(null, 3);
    buf.setInt(1, descId);
    buf.setInt(2, connection.getUserId());
    connection.execute(this, null, 0x09 + 0x07, 39);
    connection.checkError((buf.getInt(1)));
  }

  /**
   * Sends the caller-built map with opcode 97. On -19053 it grows the buffer to (slot 3 << 2) +
   * 100 bytes before checkError, and then returns the same map.
   */
  final IntMap executeRequest(IntMap ibuf) throws SQLException {
    IntMap buf = newIntMap(null, 3);
    buf.setInt(1, 0);
    buf.setInt(2, connection.getUserId());
    connection.execute(this, null, ibuf.endPosition(), 97);
    int status = buf.getInt(1);
    if (status == -19053)
        setLength((ibuf.getInt(3) << 2) + 100);
    connection.checkError(status);
    return ibuf;
  }

  /**
   * XORs name bytes 0 to 7 into password bytes 7 to 0 in reverse. It then XORs name bytes 8 to 13
   * into password bytes 13 to 8, and folds bytes 16 and 17 into 14 and 15. nplain needs at least
   * 18 bytes and nidb at least 14, otherwise the indexing throws ArrayIndexOutOfBoundsException.
   */
  private static void scramble(byte[] nplain, byte[] nidb) {
    for(int i = 0; i < 8; i++)
      nplain[(7 - i)] ^= nidb[i];

    for(int i = 8; i < 14; i++)
      nplain[21 - i] ^= nidb[i];

    nplain[14] = (byte)(nplain[14] ^ nplain[16]);
    nplain[15] = (byte)(nplain[15] ^ nplain[17]);
  }

  /**
   * Uses the same five-attempt growth loop as fetchErrorRows with opcode 46. The final status goes
   * to checkError instead of being raised directly.
   */
  final IntMap fetchLoginErrors() throws SQLException {
    IntMap buf = newIntMap(null, 3);
    IntMap ergbuf = intMap(6);
    int status = 0;
    for (int i = 0; i < 5; ++i) {
      buf.setInt(2, connection.getUserId());
      buf.setInt(3, 0);
      ergbuf.initHeader(3, 3);
      int sz = ergbuf.getInt(3);
      connection.execute(this, null, ergbuf.endPosition(), 46);
      status = buf.getInt(1);
      if (status != -19053) break;
      setLength(sz << 2 << 2);
      buf = intMap(3);
      ergbuf = intMap(6);
    }
    connection.checkError(status);
    return ergbuf;
  }

  /**
   * Writes the XID with the two byte arrays after eight slots, and returns slot 3 of the reply
   * without checking an error. The header word count is 8 + (g + b − 1) / 4 + 1. For 10 and 6
   * bytes that is 8 + 3 + 1 = 12, and for two empty arrays it is 9, because Java division
   * truncates −1 / 4 to 0.
   */
  final int xaRequest(int operation, int flags, int formatId, byte[] globalTransactionId,
                      byte[] branchQualifier) throws SQLException {
    IntMap buf = newIntMap(null, 3);
    IntMap xidBuf = intMap(7);

    buf.setInt(1, operation);
    buf.setInt(2, connection.getUserId());
    buf.setInt(3, 0);
    buf.setInt(4, 0);
    xidBuf.setInt(4, 3);
    xidBuf.setInt(5, flags);
    xidBuf.setInt(6, formatId);
    xidBuf.setInt(7, globalTransactionId.length);
    xidBuf.setInt(8, branchQualifier.length);
    xidBuf.setOffset(8 * 4);
    xidBuf.appendBytes(globalTransactionId);
    xidBuf.appendBytes(branchQualifier);
    xidBuf.initHeader(8 + (globalTransactionId.length + branchQualifier.length - 1) / 4 + 1, 8);
    connection.transactionActive = true;
    connection.execute(this, null, xidBuf.endPosition(), 114);
    return buf.getInt(3);
  }

  /**
   * Returns both the status map and the data map without any error check, so the caller has to
   * read the status from slot 1.
   */
  final IntMap [] xaRecover(int cursor, int flags) throws SQLException {
    IntMap buf = newIntMap(null, 3);
    IntMap cbuf = intMap(7);
    buf.setInt(1, cursor);
    buf.setInt(2, connection.getUserId());
    buf.setInt(3, 0);
    buf.setInt(4, flags);
    cbuf.setSizes(3, 3, 0x16d);
    connection.transactionActive = true;
    connection.execute(this, null, cbuf.endPosition(), 113);
    return new IntMap[] {buf, cbuf};
  }

  /**
   * A result map at 6 whose header and rows are placed after 14 slots, with rows from position 15.
   */
  final IntMap newResultMap(IntMap old) {
    IntMap ergbuf = new IntMap(this);
    ergbuf.resetBase(6);
    ergbuf.setSizes(14, 14, ergbuf.slotCount());

    ergbuf.setRowPos(15);
    return ergbuf;
  }

  /**
   * Writes writeLen bytes of a LOB. When writeSize is 0, a zero locator is sent and the 12 locator
   * bytes returned by the server are copied into lobInfo at its pos. Later calls with writeSize >
   * 0 send that stored locator.
   */
  final void writeLob(StatementContext locator, int columnIndex, IntMap lobInfo, long totalSize, long writeSize, int writeLen,
                      boolean clob) throws SQLException {

    IntMap head = newIntMap(null, 3);
    IntMap ergbuf = intMap(6);
    int dataOff = 14;
    int statementId = locator.getStatementId();
    if (connection.getServerVersion() < 30)
      throw SelnerioErrors.createException(-22075, "Large objects (BLOB and CLOB)", "8.2");
    assert(writeLen > 0);
    head.setInt(0 + 1, 1);
    head.setInt(0 + 2, connection.getUserId());
    head.setInt(0 + 3, statementId);
    ergbuf.setInt(4 + 2, clob ? 4 : 0);
    ergbuf.setInt(4 + 7, columnIndex);
    ergbuf.setRowPos(3 * 4);
    if (writeSize > 0)
      ergbuf.appendFixed12(lobInfo.buffers.getBuf(), lobInfo.pos, 12);
    else
      ergbuf.appendFixed12(ZEROS, 0, 12);
    ergbuf.setLong(4, totalSize);
    // The start position is one-based, so the first write at writeSize 0 is sent as position 1.
    ergbuf.setLong(7, writeSize + 1);
    ergbuf.setInt(9, 0);
    ergbuf.setInt(10, writeLen);
    ergbuf.setSizes(dataOff + SelnerioErrors.wordCount(writeLen), dataOff, dataOff + SelnerioErrors.wordCount(writeLen));
    int flen = ergbuf.endPosition();
    connection.transactionActive = true;
    // Executed through ergbuf rather than this, with opcode 144 for character data and 115
    // otherwise.
    connection.execute(ergbuf, locator, flen, clob ? 144 : 115);
    connection.checkError(head.getInt(1), locator);

    ergbuf.setRowPos(3 * 4);
    if (writeSize == 0)
      ergbuf.readBytes(3 * 4, lobInfo.buffers.getBuf(), lobInfo.pos);
  }

  /**
   * Uses a separate buffer from allocBuffer, so this object's buffer is left alone. It returns
   * slot 10 as the data size, and throws -22046 when slot 9 is positive.
   */
  final int readLob(StatementContext locator, int statementId, int columnIndex, byte[] lobLocator, int size, long readSize, long startPos, long chunkSize, boolean clob)
      throws SQLException {
    MimBuf buf = connection.allocBuffer();
    IntMap head = buf.newIntMap(null, 3);
    IntMap ergbuf = buf.intMap(6);
    if (connection.getServerVersion() < 30)
      throw SelnerioErrors.createException(-22075, "Large objects (BLOB and CLOB)", "8.2");
    head.setInt(1, 1);
    head.setInt(2, connection.getUserId());
    head.setInt(3, statementId);

    ergbuf.setLong(4, readSize);
    ergbuf.setInt(6, clob ? 4 : 0);
    ergbuf.setLong(7, startPos);
    // The length asked for is capped at the bytes left from startPos. For readSize 100, startPos
    // 91 and chunkSize 60000, that is 10.
    ergbuf.setLong(9, Math.min(chunkSize, readSize - startPos + 1));
    ergbuf.setInt(11, columnIndex);
    ergbuf.setRowPos(3 * 4);
    ergbuf.appendFixed12(lobLocator, 0, 12);
    ergbuf.setSizes(12 + 2, 12 + 2, 12 + 2 + SelnerioErrors.wordCount((int) chunkSize));
    int flen = ergbuf.endPosition();

    connection.executeSimple(ergbuf, null, flen, flen, clob ? 143 : 116);
    connection.endExecution(null);
    connection.checkError(head.getInt(1), null);
    if (ergbuf.getInt(9) > 0) {
      connection.endExecution(null);
      throw SelnerioErrors.createException( -22046);
    }

    return ergbuf.getInt(10);
  }

  /**
   * Reads up to totalSize bytes into buf from bufOffset, in requests of at most 60000 bytes. For
   * example, a total of 150000 bytes goes as 60000, 60000 and 30000 when readSize allows it.
   */
  protected final void readLobChunks(int statementId, int columnIndex, long readSize, byte[] lobLocator, byte[] buf, int bufOffset,
      long startPos, int totalSize, boolean clob) throws SQLException {
    int pos = 0;
    int heapSize = 60000;
    while (pos < totalSize) {
      long chunkSize = Math.min(totalSize - pos, Math.min(readSize - (startPos - 1) - pos, heapSize));
      int dsize = readLob(null, statementId, columnIndex, lobLocator, 0, readSize, startPos + pos, chunkSize, clob);
      int n;
      // Each chunk is drained by repeated readBytes calls until chunkSize bytes have arrived, and
      // pos advances by each count.
      for (int i = 0; i < chunkSize; i += n) {
        n = connection.readBytes(null, buf, bufOffset + pos, dsize - i);
        pos += n;
      }
    }
  }

  /**
   * Uses the same five-attempt growth loop as fetchErrorRows with opcode 120. Any remaining
   * nonzero status becomes an SQLException with SQLState HY000.
   */
  final IntMap fetchErrorTexts() throws SQLException {
    IntMap buf = newIntMap(null, 3);
    IntMap ergbuf = intMap(5);
    int status = 0;
    for (int i = 0; i < 5; ++i) {
      buf.setInt(1, 0);
      buf.setInt(2, connection.getUserId());
      ergbuf.initHeader(3, 3);
      int sz = ergbuf.getInt(3);
      connection.execute(this, null, ergbuf.endPosition(), 120);
      status = buf.getInt(1);
      if (status != -19053) break;
      setLength(sz << 2 << 2);
      buf = intMap(3);
      ergbuf = intMap(5);
    }
    if (status != 0)
      throw new SQLException( "", "HY000", status);
    return ergbuf;
  }

  final int capacity() {
    return buffers.capacity();
  }

  /**
   * Runs two exchanges. Opcode 141 sends the name without a password, and reply slot 11 picks the
   * auth mode. Opcode 142 then sends the proof, the scrambled password or nothing, and a map at 3
   * is returned for the reply.
   */
  final IntMap buildSetRequest(int ver, int size, int ssid, int nid, int isolation, int autoCommit, int len, String cmd, String name, String pass) throws SQLException {
    byte[] nidb = SelnerioErrors.toUnicodeBytes(name);
    byte[] nplain = SelnerioErrors.toUnicodeBytes(pass);
    // Names longer than 0x180 bytes after toUnicodeBytes are rejected with -14006 before anything
    // is sent.
    if (nidb.length > 0x180)
      throw SelnerioErrors.createException(-14006);
    IntMap b = intMap(4);
    b.setRowPos(13);
    writeColumnDef(b, 1, len, name);
    writePassword(b, null, null);
    b.setInt(9, b.appendString(cmd));
    b.setInt(10, isolation);
    b.setInt(11, 7);
    b.setInt(0x0c, autoCommit);
    int eflag = b.offset() - 1;
    b.initHeader(eflag, 0x0c);
    eflag += 16;
    connection.execute(this, null, eflag, 141);
    IntMap buf = intMap(4);
        
    SrpHandshake handshake = null;
    int flags = buf.getInt(11);
    int authMode;

    // Flag bit 4 wins over bit 2, and bit 2 over bit 1. For example, flags 6 choose mode 4, and
    // flags 0 raise error 323 with "0".
    if ((flags & 4) != 0)
    {
        authMode = 4;
        buf.setRowPos(buf.getUsedSize() + 1);
        // The server sends a name of slot 7 × 3 bytes. It replaces the local name bytes whenever
        // the lengths differ, before SrpHandshake receives them.
        int np = buf.getInt(7) * 3;
        if (np != nidb.length)
            nidb = new byte[np];
        buf.readBytes(np, nidb, 0);
        
        buf.setIntPos(buf.getUsedSize() + 1, buf.getInt(7) * 3);
        try {
            // SrpHandshake gets the buffer from buf.pos and the length in slot 8. Any exception it
            // throws is rethrown as -22046 with an SrpHandshake-prefixed message.
            handshake = new SrpHandshake(buffers.getBuf(), buf.pos, buf.getInt(8), nidb, nplain);
        }
       catch(Exception ss_exc){
            throw SelnerioErrors.createException(-22046, "SRPCli: " + ss_exc.getMessage());
        }
    }
    else if ((flags & 2) != 0) {
      authMode = 2;
    }
    else {
      if ((flags & 1) != 0) {
          authMode = 1;
      } else {
          throw SelnerioErrors.createException(323,
                    String.valueOf(flags));
      }
    }
        
    b = intMap(9);
    IntMap b1 = intMap(6);
    b1.setInt(1, ver);
    b1.setInt(2, size);
    b1.setInt(3, ssid);
    b1 = intMap(3);
    b1.setInt(1, 0);
    b.setRowPos(13);
    writeColumnDef(b, 1, len, name);
    int proofLength;
    if (handshake != null) {
      // The proof is copied straight after the column def, and its length goes into slot 8 where
      // writePassword would otherwise put the password offset.
      proofLength = handshake.copyProofTo(b.buffers.getBuf(), b.pos);
      b.pos += proofLength;
      
      b.setInt(8, proofLength);
    }
    else if (authMode == 1)
        writePassword(b, name, pass);
    else
      b.setInt(8, 0);
    
    b.setInt(9, b.appendString(cmd));
    b.setInt(10, isolation);
    b.setInt(11, authMode);
    b.setInt(0x0c, autoCommit);
    eflag = b.offset();
    // The total length is the end offset plus 0x20. The header receives its word count with the
    // data start at 0x0c.
    b.initHeader(SelnerioErrors.wordCount(eflag), 0x0c);
    eflag += 0x20;
    connection.execute(this, null, eflag, 142);
    return intMap(3);

  }

}
