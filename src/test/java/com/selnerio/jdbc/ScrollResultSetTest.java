/*
 * Checks scrollable and buffered result sets by running queries whose values follow from the row
 * number. Each test moves the cursor with next, previous, absolute, relative, first and last, and
 * compares rows through assertRow. The tests cover scroll-insensitive statements and prepared
 * statements, positions before the first and after the last row, and maxRows limits. They also
 * cover a scroll-sensitive request that is downgraded with a warning, and the driver's buffered
 * forward-only types, including across a commit. Finally, they check the errors a plain
 * forward-only cursor gives when moved backwards.
 */
package com.selnerio.jdbc;

import static com.selnerio.jdbc.StandIn.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/** Scrollable and buffered result sets against the stand-in server. */
public class ScrollResultSetTest {

	/** 1000 rows of varying width, filling several of the driver's 64 KB fetch buffers. */
	static final String ROWS = "SELECT X, REPEAT('r', MOD(X, 200)) || X FROM SYSTEM_RANGE(1, 1000) ORDER BY X";

	/** The current row is row x of ROWS. */
	static void assertRow(ResultSet rs, int x) throws SQLException {
		assertEquals(x, rs.getInt(1));
		// Row x holds (x mod 200) copies of 'r' followed by x's digits. Row 203, for example,
		// reads "rrr203", and row 200 reads just "200".
		assertEquals("r".repeat(x % 200) + x, rs.getString(2));
	}

	@Test
	public void scrollInsensitiveMovesToAnyRow() throws Exception {
		try (Connection c = connect("SCROLL");
				Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			ResultSet rs = s.executeQuery(ROWS);
			assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
			// On a fresh cursor, last reaches row 1000 even though the rows span several fetches.
			assertTrue(rs.last());
			assertEquals(1000, rs.getRow());
			assertTrue(rs.isLast());
			assertRow(rs, 1000);
			// absolute counts from the end for negative values: -1 is row 1000, so -2 is row 999.
			assertTrue(rs.absolute(-2));
			assertEquals(999, rs.getRow());
			assertRow(rs, 999);
			assertTrue(rs.previous());
			assertEquals(998, rs.getRow());
			assertRow(rs, 998);
			assertTrue(rs.absolute(500));
			assertRow(rs, 500);
			// 500 - 499 = 1, landing on the first row.
			assertTrue(rs.relative(-499));
			assertTrue(rs.isFirst());
			assertRow(rs, 1);
			assertTrue(rs.relative(3));
			assertRow(rs, 4);
			rs.afterLast();
			assertTrue(rs.isAfterLast());
			// A full backward sweep and then a forward one check that every row can be reread in
			// either direction.
			for (int x = 1000; x >= 1; x--) {
				assertTrue(rs.previous());
				assertRow(rs, x);
			}
			assertFalse(rs.previous());
			assertTrue(rs.isBeforeFirst());
			for (int x = 1; x <= 1000; x++) {
				assertTrue(rs.next());
				assertRow(rs, x);
			}
			assertFalse(rs.next());
		}
	}

	@Test
	public void scrollablePreparedStatementFetchesAtAPositionWithItsParameters() throws Exception {
		try (Connection c = connect("SCROLL"); PreparedStatement p = c.prepareStatement(
				"SELECT X FROM SYSTEM_RANGE(?, ?) ORDER BY X", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			p.setInt(1, 11);
			p.setInt(2, 1010);
			ResultSet rs = p.executeQuery();
			// The range 11..1010 has 1000 rows; the last is row 1000, holding 1010.
			assertTrue(rs.absolute(-1));
			assertEquals(1000, rs.getRow());
			assertEquals(1010, rs.getInt(1));
			// With the upper bound 17, the range 11..17 has 7 rows, and the row before the last
			// holds 16.
			p.setInt(2, 17);
			rs = p.executeQuery();
			assertTrue(rs.last());
			assertEquals(7, rs.getRow());
			assertTrue(rs.previous());
			assertEquals(16, rs.getInt(1));
		}
	}

	@Test
	public void movingPastEitherEndLeavesNoCurrentRow() throws Exception {
		try (Connection c = connect("SCROLL");
				Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			ResultSet rs = s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 3)");
			assertTrue(rs.isBeforeFirst());
			// absolute(0) leaves the cursor before the first row and returns false.
			assertFalse(rs.absolute(0));
			assertTrue(rs.isBeforeFirst());
			// Row 4 of 3 puts the cursor after the last row, where getRow is 0 and reading a value
			// fails with -22030.
			assertFalse(rs.absolute(4));
			assertTrue(rs.isAfterLast());
			assertEquals(0, rs.getRow());
			assertEquals(-22030, assertThrows(com.selnerio.jdbc.SQLException.class, () -> rs.getInt(1)).getErrorCode());
			// From after the last row, relative(-1) lands on row 3.
			assertTrue(rs.relative(-1));
			assertEquals(3, rs.getInt(1));
			assertFalse(rs.next());
			assertTrue(rs.isAfterLast());
			// absolute(-4) points before row 1 of 3, so the cursor goes before the first row.
			assertFalse(rs.absolute(-4));
			assertTrue(rs.isBeforeFirst());
			assertTrue(rs.first());
			assertFalse(rs.previous());
			assertTrue(rs.isBeforeFirst());
			// From before the first row, relative(-5) keeps the cursor there and returns false.
			assertFalse(rs.relative(-5));
			assertTrue(rs.isBeforeFirst());

			ResultSet empty = s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 0)");
			// On an empty result, isBeforeFirst is false because there is no row to be before.
			assertFalse(empty.isBeforeFirst());
			assertFalse(empty.first());
			assertFalse(empty.last());
			assertFalse(empty.absolute(1));
			assertEquals(0, empty.getRow());
		}
	}

	@Test
	public void withMaxRowsANegativePositionCountsBackFromTheLastRowThereIs() throws Exception {
		// Rows of 24 KB, two to a fetch: the row count is not known yet when the cursor moves.
		String big = "SELECT X, REPEAT('r', 8000) FROM SYSTEM_RANGE(1, 20)";
		// Both types run the same checks, and the driver's buffered forward-only type also allows
		// absolute positioning.
		for (int type : new int[] {ResultSet.TYPE_SCROLL_INSENSITIVE, com.selnerio.jdbc.ResultSet.TYPE_BUFFERED_FORWARD_ONLY}) {
			try (Connection c = connect("SCROLL"); Statement s = c.createStatement(type, ResultSet.CONCUR_READ_ONLY)) {
				// With maxRows 5, only rows 1 to 5 exist, so absolute(-10) points before the first
				// row and the cursor goes there.
				s.setMaxRows(5);
				ResultSet rs = s.executeQuery(big);
				assertFalse(rs.absolute(-10));
				assertTrue(rs.isBeforeFirst());
				// maxRows 50 is above the 20 rows, so nothing is cut: last holds 20, and on a
				// fresh result absolute(-3) holds 18.
				s.setMaxRows(50);
				rs = s.executeQuery(big);
				assertTrue(rs.last());
				assertEquals(20, rs.getInt(1));
				rs = s.executeQuery(big);
				assertTrue(rs.absolute(-3));
				assertEquals(18, rs.getInt(1));
			}
		}
	}

	@Test
	public void scrollSensitiveIsAcceptedWithAWarning() throws Exception {
		try (Connection c = connect("SCROLL");
				Statement s = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
			// Asking for TYPE_SCROLL_SENSITIVE puts warning -22063 on the connection, and the
			// result set reports the insensitive type instead.
			assertEquals(-22063, c.getWarnings().getErrorCode());
			ResultSet rs = s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 3)");
			assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
			assertTrue(rs.absolute(-1));
			assertEquals(3, rs.getInt(1));
		}
	}

	@Test
	public void bufferedTypeReadsEveryRowInOrderAndGoesBack() throws Exception {
		int type = com.selnerio.jdbc.ResultSet.TYPE_BUFFERED_FORWARD_ONLY;
		try (Connection c = connect("SCROLL"); Statement s = c.createStatement(type, ResultSet.CONCUR_READ_ONLY);
				PreparedStatement p = c.prepareStatement(ROWS.replace("1000", "?"), type, ResultSet.CONCUR_READ_ONLY)) {
			p.setInt(1, 1000);
			for (ResultSet rs : new ResultSet[] {s.executeQuery(ROWS), p.executeQuery()}) {
				for (int x = 1; x <= 1000; x++) {
					assertTrue(rs.next());
					assertEquals(x, rs.getRow());
					assertRow(rs, x);
				}
				// After reading forward to the end, the buffered type can still go back to any
				// row.
				assertFalse(rs.next());
				assertTrue(rs.absolute(5));
				assertRow(rs, 5);
				assertTrue(rs.previous());
				assertRow(rs, 4);
				// From row 4, relative(600) reaches row 604.
				assertTrue(rs.relative(600));
				assertRow(rs, 604);
				assertTrue(rs.last());
				assertEquals(1000, rs.getRow());
				assertRow(rs, 1000);
				assertTrue(rs.first());
				assertRow(rs, 1);
			}
		}
	}

	@Test
	public void onlyTheHoldableBufferedTypeReadsOnAfterACommit() throws Exception {
		try (Connection c = connect("SCROLL"); Statement s = c.createStatement()) {
			// With autocommit off, the commit below ends a transaction during which both results
			// are open.
			c.setAutoCommit(false);
			s.execute("CREATE TABLE HELD (ID INT)");
			// These are two cursors over ROWS, one of the holdable buffered type and one of the
			// plain buffered type.
			ResultSet held = c.createStatement(com.selnerio.jdbc.ResultSet.TYPE_HOLDABLE_BUFFERED_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY).executeQuery(ROWS);
			ResultSet buffered = c.createStatement(com.selnerio.jdbc.ResultSet.TYPE_BUFFERED_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY).executeQuery(ROWS);
			assertTrue(held.next());
			assertTrue(held.next());
			assertTrue(buffered.next());
			s.executeUpdate("INSERT INTO HELD VALUES (1)");
			c.commit();
			// After the commit, the held cursor keeps its position at row 2 and reads on to row
			// 1000.
			assertEquals(2, held.getRow());
			assertRow(held, 2);
			for (int x = 3; x <= 1000; x++) {
				assertTrue(held.next());
				assertRow(held, x);
			}
			assertFalse(held.next());
			// The other is closed by the commit; the driver notices when a value is read.
			assertEquals(-22044, assertThrows(com.selnerio.jdbc.SQLException.class, () -> {
				buffered.next();
				buffered.getInt(1);
			}).getErrorCode());
		}
	}

	@Test
	public void forwardOnlyRefusesToGoBack() throws Exception {
		try (Connection c = connect("SCROLL"); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 3)");
			assertTrue(rs.next());
			// A default statement is forward-only, so previous, absolute and first each fail with
			// -22057. The cursor stays where it was, and next still reaches row 2.
			assertEquals(-22057, assertThrows(com.selnerio.jdbc.SQLException.class, () -> rs.previous()).getErrorCode());
			assertEquals(-22057, assertThrows(com.selnerio.jdbc.SQLException.class, () -> rs.absolute(1)).getErrorCode());
			assertEquals(-22057, assertThrows(com.selnerio.jdbc.SQLException.class, () -> rs.first()).getErrorCode());
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
	}
}
