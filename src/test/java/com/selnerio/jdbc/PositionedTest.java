/*
 * Tests positioned UPDATE and DELETE. One Statement keeps a cursor open on a query, and a second
 * statement on the same connection changes the row that cursor is on through WHERE CURRENT OF its
 * name. The table is then read back with the rows helper, which gives "id=name" strings in ID
 * order. Names come from setCursorName or from getCursorName of an updatable result set. Error
 * cases are checked by SQLState.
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
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Positioned UPDATE and DELETE (WHERE CURRENT OF a cursor name) against the stand-in server. */
public class PositionedTest {

	static void table(Connection c, String name) throws SQLException {
		try (Statement s = c.createStatement()) {
			// Table names are spliced into the SQL, so callers pass literal identifiers. Each
			// table starts with rows 1, 2 and 3.
			s.execute("CREATE TABLE " + name + " (ID INT PRIMARY KEY, NAME VARCHAR(20))");
			s.executeUpdate("INSERT INTO " + name + " VALUES (1, 'one'), (2, 'two'), (3, 'three')");
		}
	}

	static List<String> rows(Connection c, String table) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT ID, NAME FROM " + table + " ORDER BY ID")) {
			while (rs.next())
				rows.add(rs.getInt(1) + "=" + rs.getString(2));
		}
		return rows;
	}

	@Test
	public void deletesAndUpdatesTheCursorsRow() throws Exception {
		try (Connection c = connect("POSITIONED")) {
			table(c, "WALK");
			try (Statement cursor = c.createStatement(); Statement change = c.createStatement()) {
				cursor.setCursorName("walker");
				ResultSet rs = cursor.executeQuery("SELECT ID, NAME FROM WALK ORDER BY ID");
				// The name was set in lower case but comes back in upper case. Both spellings work
				// in WHERE CURRENT OF, as the two statements below show.
				assertEquals("WALKER", rs.getCursorName());
				assertTrue(rs.next());
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
				// Deletes row 2, the row the cursor is on. The cursor then moves on to row 3
				// without trouble.
				assertEquals(1, change.executeUpdate("DELETE FROM WALK WHERE CURRENT OF walker"));
				assertTrue(rs.next());
				assertEquals(3, rs.getInt(1));
				assertEquals(1, change.executeUpdate("UPDATE WALK SET NAME = 'THREE' WHERE CURRENT OF WALKER"));
				rs.close();
			}
			assertEquals(List.of("1=one", "3=THREE"), rows(c, "WALK"));
		}
	}

	@Test
	public void preparedChangesThroughAnUpdatableCursorsName() throws Exception {
		try (Connection c = connect("POSITIONED")) {
			table(c, "PREP");
			// No name is set here, so the name is taken from the result set and spliced into both
			// prepared statements.
			try (Statement cursor = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
					ResultSet rs = cursor.executeQuery("SELECT ID, NAME FROM PREP ORDER BY ID")) {
				// The hidden row id column does not show.
				assertEquals(2, rs.getMetaData().getColumnCount());
				String name = rs.getCursorName();
				try (PreparedStatement update = c.prepareStatement("UPDATE PREP SET NAME = ? WHERE CURRENT OF " + name);
						PreparedStatement delete = c.prepareStatement("DELETE FROM PREP WHERE CURRENT OF " + name)) {
					assertTrue(rs.next());
					update.setString(1, "uno");
					// Each execution acts on the cursor's row at that moment: row 1 for this
					// update, row 2 for the delete.
					assertEquals(1, update.executeUpdate());
					assertTrue(rs.next());
					assertEquals(1, delete.executeUpdate());
				}
			}
			assertEquals(List.of("1=uno", "3=three"), rows(c, "PREP"));
		}
	}

	@Test
	public void numbersRowsAcrossFetchesAndOnScrollableCursors() throws Exception {
		try (Connection c = connect("POSITIONED"); Statement s = c.createStatement(); Statement change = c.createStatement()) {
			s.execute("CREATE TABLE LONGWALK (ID INT PRIMARY KEY, NAME VARCHAR(200))");
			// Inserts 2000 rows with 150-char names, so the walk below covers many rows.
			s.executeUpdate("INSERT INTO LONGWALK SELECT X, REPEAT('n', 150) FROM SYSTEM_RANGE(1, 2000)");
			try (Statement cursor = c.createStatement()) {
				cursor.setCursorName("LONGC");
				ResultSet rs = cursor.executeQuery("SELECT ID FROM LONGWALK ORDER BY ID DESC");
				// Walking in descending order, the hits are IDs 1507, 1007, 507 and 7, where ID %
				// 500 is 7.
				while (rs.next())
					if (rs.getInt(1) % 500 == 7)
						assertEquals(1, change.executeUpdate("UPDATE LONGWALK SET NAME = 'hit' WHERE CURRENT OF LONGC"));
			}
			try (Statement cursor = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				cursor.setCursorName("SCROLLC");
				ResultSet rs = cursor.executeQuery("SELECT ID FROM LONGWALK ORDER BY ID");
				// absolute(1900) then previous() leaves the scrollable cursor on ID 1899, which is
				// the row deleted.
				assertTrue(rs.absolute(1900));
				assertTrue(rs.previous());
				assertEquals(1, change.executeUpdate("DELETE FROM LONGWALK WHERE CURRENT OF SCROLLC"));
			}
			List<Integer> hits = new ArrayList<>();
			// ID 1899 is also selected, to show it is gone: the expected list holds only the four
			// updated rows.
			try (ResultSet rs = s.executeQuery("SELECT ID FROM LONGWALK WHERE NAME = 'hit' OR ID = 1899 ORDER BY ID")) {
				while (rs.next())
					hits.add(rs.getInt(1));
			}
			assertEquals(List.of(7, 507, 1007, 1507), hits);
		}
	}

	@Test
	public void refusesCursorsThatAreNotOnARowOfTheTable() throws Exception {
		try (Connection c = connect("POSITIONED"); Statement change = c.createStatement()) {
			table(c, "WRONG");
			table(c, "OTHER");
			// The driver's errors: no cursor of that name, a cursor before its first or after its last row.
			assertEquals("34000", assertThrows(com.selnerio.jdbc.SQLException.class,
					() -> change.executeUpdate("DELETE FROM WRONG WHERE CURRENT OF NOPE")).getSQLState());
			try (Statement cursor = c.createStatement()) {
				cursor.setCursorName("W");
				ResultSet rs = cursor.executeQuery("SELECT ID FROM WRONG WHERE ID < 3");
				// Before the first next(), the cursor is on no row, so SQLState 24000 is expected.
				assertEquals("24000", assertThrows(com.selnerio.jdbc.SQLException.class,
						() -> change.executeUpdate("DELETE FROM WRONG WHERE CURRENT OF W")).getSQLState());
				assertTrue(rs.next());
				// The server's: another table, a row already deleted.
				assertEquals("42000", assertThrows(com.selnerio.jdbc.SQLException.class,
						() -> change.executeUpdate("DELETE FROM OTHER WHERE CURRENT OF W")).getSQLState());
				// Deletes row 1. The update that follows finds that row gone.
				assertEquals(1, change.executeUpdate("DELETE FROM WRONG WHERE CURRENT OF W"));
				assertEquals("24000", assertThrows(com.selnerio.jdbc.SQLException.class,
						() -> change.executeUpdate("UPDATE WRONG SET NAME = 'x' WHERE CURRENT OF W")).getSQLState());
				assertTrue(rs.next());
				// After the last row the cursor is on no row again, so the delete gives 24000.
				assertFalse(rs.next());
				assertEquals("24000", assertThrows(com.selnerio.jdbc.SQLException.class,
						() -> change.executeUpdate("DELETE FROM WRONG WHERE CURRENT OF W")).getSQLState());
			}
			// A join's rows are no one table's rows; grouped and DISTINCT queries still run.
			try (Statement cursor = c.createStatement()) {
				cursor.setCursorName("J");
				// The join's rows belong to no single table, so the delete gives 42000.
				ResultSet rs = cursor.executeQuery("SELECT W.ID, O.NAME FROM WRONG W JOIN OTHER O ON W.ID = O.ID");
				assertTrue(rs.next());
				assertEquals("42000", assertThrows(com.selnerio.jdbc.SQLException.class,
						() -> change.executeUpdate("DELETE FROM WRONG WHERE CURRENT OF J")).getSQLState());
				rs = cursor.executeQuery("SELECT COUNT(*), MAX(ID) FROM OTHER");
				assertTrue(rs.next());
				assertEquals(3, rs.getInt(1));
				// ID / 10 is integer division, which turns 1, 2 and 3 all into 0, so DISTINCT
				// leaves exactly one row.
				rs = cursor.executeQuery("SELECT DISTINCT ID / 10 FROM OTHER");
				assertTrue(rs.next());
				assertFalse(rs.next());
			}
			// Only row 1 was deleted from WRONG; every other attempt was refused.
			assertEquals(List.of("2=two", "3=three"), rows(c, "WRONG"));
		}
	}
}
