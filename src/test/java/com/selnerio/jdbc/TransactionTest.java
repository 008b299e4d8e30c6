/*
 * Checks transaction control on database TX against table PUBLIC.TX, which is created once before
 * the class. Tests that write use separate ID ranges (1 to 3, 10 to 15 and 20), so one test's rows
 * never change another's counts. Most tests pair the connection under test with a second
 * connection whose reads show what has been committed. The count helper appends its argument as
 * the WHERE clause of a COUNT(*) over PUBLIC.TX.
 */
package com.selnerio.jdbc;

import static com.selnerio.jdbc.StandIn.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/** Commit, rollback, isolation, read-only and holdability against the stand-in server. */
public class TransactionTest {

	@BeforeClass
	public static void createTable() throws Exception {
		try (Connection c = connect("TX"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE PUBLIC.TX (ID INT PRIMARY KEY, NAME VARCHAR(20))");
		}
	}

	@Test
	public void rollbackDropsARowAndCommitShowsItToOthers() throws Exception {
		try (Connection c = connect("TX"); Statement s = c.createStatement();
				Connection other = connect("TX"); Statement o = other.createStatement()) {
			// With autocommit off, changes wait for commit or rollback.
			c.setAutoCommit(false);
			assertFalse(c.getAutoCommit());
			s.executeUpdate("INSERT INTO PUBLIC.TX VALUES (1, 'gone')");
			// The writing connection sees its own uncommitted row.
			assertEquals(1, count(s, "ID = 1"));
			c.rollback();
			assertEquals(0, count(s, "ID = 1"));
			s.executeUpdate("INSERT INTO PUBLIC.TX VALUES (2, 'kept')");
			// The other connection does not see row 2 before the commit.
			assertEquals(0, count(o, "ID = 2"));
			c.commit();
			assertEquals(1, count(o, "ID = 2"));
			// Back in autocommit, each statement is committed at once.
			c.setAutoCommit(true);
			s.executeUpdate("INSERT INTO PUBLIC.TX VALUES (3, 'auto')");
			assertEquals(1, count(o, "ID = 3"));
		}
	}

	@Test
	public void sqlCommitRollbackAndStartTransaction() throws Exception {
		try (Connection c = connect("TX"); Statement s = c.createStatement();
				Connection other = connect("TX"); Statement o = other.createStatement()) {
			c.setAutoCommit(false);
			s.executeUpdate("INSERT INTO PUBLIC.TX VALUES (10, 'gone')");
			// The SQL ROLLBACK statement works like Connection.rollback.
			s.execute("ROLLBACK");
			assertEquals(0, count(s, "ID = 10"));
			s.executeUpdate("INSERT INTO PUBLIC.TX VALUES (11, 'kept')");
			// Lower case and the optional WORK keyword are accepted too.
			s.execute("commit work");
			assertEquals(1, count(o, "ID = 11"));

			// In autocommit, START TRANSACTION holds the following statements until ROLLBACK.
			c.setAutoCommit(true);
			s.execute("START TRANSACTION");
			// Inside the transaction the connection reports autocommit as off.
			assertFalse(c.getAutoCommit());
			s.executeUpdate("INSERT INTO PUBLIC.TX VALUES (12, 'gone')");
			assertEquals(0, count(o, "ID = 12"));
			s.execute("ROLLBACK");
			// After ROLLBACK autocommit is reported as on again.
			assertTrue(c.getAutoCommit());
			assertEquals(0, count(s, "ID = 12"));
			s.executeUpdate("INSERT INTO PUBLIC.TX VALUES (13, 'auto')");
			assertEquals(1, count(o, "ID = 13"));

			// The driver's own startTransaction does the same until commit.
			((com.selnerio.jdbc.Connection) c).startTransaction();
			s.executeUpdate("INSERT INTO PUBLIC.TX VALUES (14, 'kept')");
			assertEquals(0, count(o, "ID = 14"));
			c.commit();
			assertEquals(1, count(o, "ID = 14"));
			// After the commit autocommit holds again, so row 15 is visible at once.
			s.executeUpdate("INSERT INTO PUBLIC.TX VALUES (15, 'auto')");
			assertEquals(1, count(o, "ID = 15"));
		}
	}

	/**
	 * Read-only mode must refuse writes while still allowing reads.
	 */
	@Test
	public void readOnlyConnectionIsRefusedWrites() throws Exception {
		try (Connection c = connect("TX"); Statement s = c.createStatement()) {
			c.setReadOnly(true);
			assertTrue(c.isReadOnly());
			// Reads still work in read-only mode.
			assertEquals(0, count(s, "ID = 20"));
			SQLException e = assertThrows(com.selnerio.jdbc.SQLException.class,
					() -> s.executeUpdate("INSERT INTO PUBLIC.TX VALUES (20, 'refused')"));
			assertEquals("25006", e.getSQLState());
			assertTrue(e.getMessage(), e.getMessage().contains("read-only"));
			// Leaving read-only mode lets the same insert succeed.
			c.setReadOnly(false);
			assertEquals(1, s.executeUpdate("INSERT INTO PUBLIC.TX VALUES (20, 'written')"));
		}
	}

	/**
	 * Sets each JDBC isolation level and reads back the session's level as the server reports it.
	 */
	@Test
	public void isolationLevelsReachTheServer() throws Exception {
		// The two arrays run in parallel: names[i] is the server's text for levels[i].
		int[] levels = {Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED,
				Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE};
		String[] names = {"READ UNCOMMITTED", "READ COMMITTED", "REPEATABLE READ", "SERIALIZABLE"};
		try (Connection c = connect("TX"); Statement s = c.createStatement()) {
			for (int i = 0; i < levels.length; i++) {
				c.setTransactionIsolation(levels[i]);
				assertEquals(levels[i], c.getTransactionIsolation());
				ResultSet rs = s.executeQuery("SELECT ISOLATION_LEVEL FROM INFORMATION_SCHEMA.SESSIONS"
						+ " WHERE SESSION_ID = SESSION_ID()");
				assertTrue(rs.next());
				assertEquals(names[i], rs.getString(1));
			}
			// TRANSACTION_NONE is refused and the previous level, SERIALIZABLE, is kept.
			assertThrows(com.selnerio.jdbc.SQLException.class, () -> c.setTransactionIsolation(Connection.TRANSACTION_NONE));
			assertEquals(Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
		}
	}

	@Test
	public void onlyHoldableRowsOutliveCommit() throws Exception {
		// 1000 rows of over 200 characters each, so the rows cannot all come in the first fetch.
		String query = "SELECT X, REPEAT('h', 200) FROM SYSTEM_RANGE(1, 1000) ORDER BY X";
		try (Connection c = connect("TX")) {
			c.setAutoCommit(false);
			Statement held = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
					ResultSet.HOLD_CURSORS_OVER_COMMIT);
			Statement closed = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
					ResultSet.CLOSE_CURSORS_AT_COMMIT);
			ResultSet h = held.executeQuery(query);
			ResultSet n = closed.executeQuery(query);
			assertTrue(h.next());
			assertTrue(n.next());
			// Each result set has read one row before the commit.
			c.commit();
			// The held rows go on past the first fetch's block.
			int rows = 1;
			while (h.next())
				assertEquals(++rows, h.getInt(1));
			assertEquals(1000, rows);
			// The non-holdable result set fails on its next row, with error code -22044.
			assertEquals(-22044, assertThrows(com.selnerio.jdbc.SQLException.class, n::next).getErrorCode());
		}
	}

	/**
	 * Counts the rows of PUBLIC.TX that match the condition passed in.
	 */
	private static int count(Statement s, String where) throws SQLException {
		ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM PUBLIC.TX WHERE " + where);
		assertTrue(rs.next());
		return rs.getInt(1);
	}
}
