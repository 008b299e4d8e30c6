package com.selnerio.jdbc;

import static com.selnerio.jdbc.StandIn.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.TimeZone;

import org.junit.Test;

/** Plain statements and forward-only result sets against the stand-in server. */
public class StatementTest {

	/**
	 * Walks one table through DDL, insert, update, delete and query, checking each count the
	 * driver reports.
	 */
	@Test
	public void executesDdlUpdatesAndQueries() throws Exception {
		// Try-with-resources closes the statement before the connection.
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			// DDL produces no result set, so execute returns false and the update count is 0
			// rather than -1.
			assertFalse(s.execute("CREATE TABLE FRUIT (ID INT PRIMARY KEY, NAME VARCHAR(20))"));
			assertEquals(0, s.getUpdateCount());
			// One INSERT with three value tuples counts as three rows.
			assertEquals(3, s.executeUpdate("INSERT INTO FRUIT VALUES (1, 'apple'), (2, 'pear'), (3, 'plum')"));
			// Only IDs 2 and 3 match ID > 1, so two rows are upper-cased and the count is 2.
			assertEquals(2, s.executeUpdate("UPDATE FRUIT SET NAME = UPPER(NAME) WHERE ID > 1"));
			assertFalse(s.execute("DELETE FROM FRUIT WHERE ID = 1"));
			assertEquals(1, s.getUpdateCount());
			// With row 1 deleted and ORDER BY ID, the first row read is ID 2.
			assertTrue(s.execute("SELECT ID, NAME FROM FRUIT ORDER BY ID"));
			ResultSet rs = s.getResultSet();
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			// The lower-case label still finds column NAME, so lookup by name ignores case.
			assertEquals("PEAR", rs.getString("name"));
			assertTrue(rs.next());
			assertEquals("PLUM", rs.getString(2));
			assertFalse(rs.next());
			// A query is not an update and an update is not a query.
			assertEquals("90001", assertThrows(com.selnerio.jdbc.SQLException.class,
					() -> s.executeUpdate("SELECT * FROM FRUIT")).getSQLState());
			assertEquals("90002", assertThrows(com.selnerio.jdbc.SQLException.class,
					() -> s.executeQuery("DELETE FROM FRUIT")).getSQLState());
			// The table still holds two rows, so the DELETE passed to executeQuery and refused
			// there removed nothing.
			assertEquals(2, count(s, "SELECT COUNT(*) FROM FRUIT"));
		}
	}

	/**
	 * Each literal is wrapped as '<v>z', which gives statements of 10 to 14 characters.
	 */
	@Test
	public void sqlOfEveryLengthArrivesWhole() throws Exception {
		// The text travels 3 bytes a character; its last word must not be cut off.
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			// Five successive lengths, so a cut that depends on where the encoded text ends would
			// show up as a missing trailing z.
			for (String v : new String[] {"", "a", "ab", "abc", "abcd"}) {
				ResultSet rs = s.executeQuery("SELECT '" + v + "z'");
				assertTrue(rs.next());
				assertEquals(v + "z", rs.getString(1));
			}
		}
	}

	/**
	 * Reads more rows than one fetch returns, then checks that maxRows caps what next() yields.
	 */
	@Test
	public void rowsComeInSeveralFetchesAndMaxRowsLimitsThem() throws Exception {
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			// A fetch size of 7 is only a hint; the loop below must still see all 1000 rows in
			// order.
			s.setFetchSize(7);
			// About 340 KB of rows: several replies of the 64 KB fetch buffer.
			ResultSet rs = s.executeQuery("SELECT X, REPEAT('r', 100) || X FROM SYSTEM_RANGE(1, 1000) ORDER BY X");
			int n = 0;
			while (rs.next()) {
				n++;
				// X equals the row's position, so a row lost or repeated at a fetch boundary fails
				// here.
				assertEquals(n, rs.getInt(1));
				assertEquals("r".repeat(100) + n, rs.getString(2));
			}
			assertEquals(1000, n);
			// Limits the next query to 5 rows although SYSTEM_RANGE produces 100.
			s.setMaxRows(5);
			rs = s.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 100)");
			// The empty loop body only counts rows.
			for (n = 0; rs.next(); n++)
				;
			assertEquals(5, n);
		}
	}

	/**
	 * Rows of uneven length must still be counted once each by the driver's own row count.
	 */
	@Test
	public void rowCountCountsEveryRowOnceWhateverItsLength() throws Exception {
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			// The cast reaches getRowCount, which exists only on the driver's ResultSet class.
			com.selnerio.jdbc.ResultSet rs = (com.selnerio.jdbc.ResultSet) s.executeQuery(
					"SELECT X, REPEAT('r', MOD(X, 7) * 10) FROM SYSTEM_RANGE(1, 10)");
			// Row lengths are MOD(X, 7) * 10 characters, so X = 7 gives an empty string and X = 6
			// gives 60; the count is 10 before the first next() and stays 10 on every row.
			assertEquals(10, rs.getRowCount());
			for (int x = 1; x <= 10; x++) {
				assertTrue(rs.next());
				assertEquals(10, rs.getRowCount());
				assertEquals(x, rs.getInt(1));
			}
		}
	}

	@Test
	public void closingStatementsAndResultsReleasesTheirHandles() throws Exception {
		// The server holds at most 1000 statements a session: each loop fails if handles leak.
		String query = "SELECT REPEAT('x', 1000) FROM SYSTEM_RANGE(1, 100)";
		try (Connection c = connect("STMT")) {
			// 1100 rounds exceed the 1000-statement limit, so this loop passes only if close()
			// frees each statement's handle on the server.
			for (int i = 0; i < 1100; i++) {
				Statement s = c.createStatement();
				assertTrue(s.executeQuery(query).next());
				s.close();
			}
			// One statement runs every query here, so only the result sets are opened and closed.
			Statement s = c.createStatement();
			for (int i = 0; i < 1100; i++) {
				ResultSet rs = s.executeQuery(query);
				assertTrue(rs.next());
				// getMoreResults reports no further result and, as JDBC requires, closes the
				// current one, which closed() then confirms.
				assertFalse(s.getMoreResults());
				assertTrue(closed(rs));
			}
		}
	}

	/**
	 * Inserts one value of each column type and reads it back through several getters, then checks
	 * that the all-null row reads as nulls and zero defaults.
	 */
	@Test
	public void everyTypeReadsBackAsInserted() throws Exception {
		// The caller's default zone is saved and restored in the finally block, so other tests
		// never run in the zone set below.
		TimeZone zone = TimeZone.getDefault();
		// Dates and times must not move with the client's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE ALLTYPES (ID INT PRIMARY KEY, C CHAR(5), V VARCHAR(20), NC NCHAR(4),"
					+ " NV NVARCHAR(10), SI SMALLINT, I INTEGER, BI BIGINT, DE DECIMAL(8,3), NU NUMERIC(10,2),"
					+ " RE REAL, DO DOUBLE, BO BOOLEAN, DA DATE, TI TIME, TS TIMESTAMP(3),"
					+ " IV INTERVAL DAY TO SECOND(3), IY INTERVAL YEAR TO MONTH, BN BINARY(3), VB VARBINARY(8), U UUID)");
			// The literals include text beyond ASCII with a surrogate pair, the largest int and
			// the smallest long, so each conversion runs at its edges.
			s.executeUpdate("INSERT INTO ALLTYPES VALUES (1, 'ab', 'h\u00e9llo w\u00f6rld \u20ac', '\u00f1',"
					+ " '\u65e5\u672c\ud83d\ude00', -12345, 2147483647, -9223372036854775808, -12345.678, 0.05,"
					+ " 1.5, -2.718281828459045, TRUE, DATE '2024-02-29', TIME '23:59:58',"
					+ " TIMESTAMP '1999-12-31 23:59:59.123', INTERVAL '-1 02:03:04.5' DAY TO SECOND,"
					+ " INTERVAL '3-11' YEAR TO MONTH, X'0A0B0C', X'DEADBEEF', '123e4567-e89b-12d3-a456-426614174000')");
			// Row 2 sets only ID, so every other column is NULL.
			s.executeUpdate("INSERT INTO ALLTYPES (ID) VALUES (2)");
			ResultSet rs = s.executeQuery("SELECT * FROM ALLTYPES ORDER BY ID");
			assertTrue(rs.next());
			// CHAR(5) pads 'ab' with three spaces, and the padding comes back.
			assertEquals("ab   ", rs.getString("C"));
			assertEquals("h\u00e9llo w\u00f6rld \u20ac", rs.getObject("V"));
			// NCHAR(4) likewise pads its one character to four.
			assertEquals("\u00f1   ", rs.getString("NC"));
			assertEquals("\u65e5\u672c\ud83d\ude00", rs.getString("NV"));
			assertEquals(-12345, rs.getShort("SI"));
			// assertEquals boxes -12345 to Integer, so this holds only if getObject on SMALLINT
			// returns an Integer.
			assertEquals(-12345, rs.getObject("SI"));
			assertEquals(2147483647, rs.getInt("I"));
			// getBigDecimal on an INT column yields scale 0, which BigDecimal.equals checks.
			assertEquals(new BigDecimal("2147483647"), rs.getBigDecimal("I"));
			assertEquals(Long.MIN_VALUE, rs.getLong("BI"));
			// Long.MIN_VALUE boxes to Long, so getObject on BIGINT must return a Long.
			assertEquals(Long.MIN_VALUE, rs.getObject("BI"));
			assertEquals("-9223372036854775808", rs.getString("BI"));
			assertEquals(new BigDecimal("-12345.678"), rs.getBigDecimal("DE"));
			assertEquals(-12345.678, rs.getDouble("DE"), 0);
			// BigDecimal.equals compares scale too, so NUMERIC(10,2) must come back as 0.05 with
			// scale 2, not 0.050.
			assertEquals(new BigDecimal("0.05"), rs.getObject("NU"));
			assertEquals("0.05", rs.getString("NU"));
			// 1.5f boxes to Float, so REAL must map to Float rather than Double.
			assertEquals(1.5f, rs.getObject("RE"));
			assertEquals(1.5, rs.getDouble("RE"), 0);
			assertEquals(-2.718281828459045, rs.getObject("DO"));
			// getInt truncates -2.718... toward zero, giving -2.
			assertEquals(-2, rs.getInt("DO"));
			assertTrue(rs.getBoolean("BO"));
			assertEquals("TRUE", rs.getString("BO"));
			// A TRUE boolean reads as the integer 1.
			assertEquals(1, rs.getInt("BO"));
			assertEquals("2024-02-29", rs.getDate("DA").toString());
			assertEquals("2024-02-29", rs.getString("DA"));
			// A DATE read as a timestamp lands at midnight of the same day, even with the zone set
			// above.
			assertEquals("2024-02-29 00:00:00.0", rs.getTimestamp("DA").toString());
			assertEquals("23:59:58", rs.getTime("TI").toString());
			assertEquals("23:59:58", rs.getObject("TI").toString());
			assertEquals("1999-12-31 23:59:59.123", rs.getTimestamp("TS").toString());
			assertEquals("1999-12-31 23:59:59.123", rs.getString("TS"));
			// A TIMESTAMP splits into its date part and its time part, and the .123 fraction is
			// dropped from the time.
			assertEquals("1999-12-31", rs.getDate("TS").toString());
			assertEquals("23:59:59", rs.getTime("TS").toString());
			// The interval has SECOND(3) precision, so .5 is printed as .500.
			assertEquals("-1 02:03:04.500", rs.getString("IV"));
			// getObject on a year-to-month interval returns the string form, here 3-11.
			assertEquals("3-11", rs.getObject("IY"));
			assertArrayEquals(new byte[] {10, 11, 12}, rs.getBytes("BN"));
			// Binary values read as strings come back as upper-case hex.
			assertEquals("0A0B0C", rs.getString("BN"));
			assertArrayEquals(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF}, (byte[]) rs.getObject("VB"));
			// The UUID string is upper case, while getBytes gives its 16 raw bytes.
			assertEquals("123E4567-E89B-12D3-A456-426614174000", rs.getString("U"));
			assertEquals(16, rs.getBytes("U").length);
			// The last value read was not null, so wasNull is false.
			assertFalse(rs.wasNull());

			assertTrue(rs.next());
			// Starts at column 2 because ID is the only non-null column; the column name serves as
			// the assertion message.
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
				assertNull(rs.getMetaData().getColumnName(i), rs.getObject(i));
				assertTrue(rs.wasNull());
				assertNull(rs.getString(i));
			}
			// On SQL NULL the primitive getters return 0, false and 0.0, following JDBC.
			assertEquals(0, rs.getInt("I"));
			assertFalse(rs.getBoolean("BO"));
			assertEquals(0.0, rs.getDouble("DO"), 0);
			// getDate on NULL returns null, and wasNull reports it.
			assertNull(rs.getDate("DA"));
			assertTrue(rs.wasNull());
			assertFalse(rs.next());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * 1E-330 is below the smallest positive double (about 4.9E-324), so getDouble must underflow
	 * to 0.0 instead of failing.
	 */
	@Test
	public void aDecimalBelowTheSmallestDoubleReadsAsZero() throws Exception {
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT CAST(1E-330 AS DECFLOAT)");
			assertTrue(rs.next());
			assertEquals(0.0, rs.getDouble(1), 0);
		}
	}

	/**
	 * The row is fetched before any zone change, so only the conversion done in the getters meets
	 * each zone.
	 */
	@Test
	public void datesAndTimestampsReadBackAsStoredOnTheDayTheClockChanges() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT TIMESTAMP '2024-03-31 01:30:00', DATE '2024-03-31'");
			assertTrue(rs.next());
			// Berlin moves from +1 to +2 at 01:00 UTC; Beirut from +2 to +3 at its midnight.
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
			// The stored timestamp must print unchanged after the default zone switches to one
			// that changes its clock that day.
			assertEquals("2024-03-31 01:30:00.0", rs.getTimestamp(1).toString());
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Beirut"));
			// Local midnight of this date is skipped in that zone, so building the date at local
			// midnight must not shift it to another day.
			assertEquals("2024-03-31", rs.getDate(2).toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Checks the column metadata of a query that mixes table columns, an alias and a computed
	 * column.
	 */
	@Test
	public void metaDataDescribesTheColumns() throws Exception {
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			s.execute("CREATE SCHEMA SHOP");
			s.execute("CREATE TABLE SHOP.META (ID INT PRIMARY KEY, NAME VARCHAR(30), PRICE DECIMAL(7,2), T TIMESTAMP(3))");
			// NAME is renamed LABEL, and NEXT is computed, so it belongs to no table.
			ResultSet rs = s.executeQuery("SELECT ID, NAME AS LABEL, PRICE, T, ID + 1 AS NEXT FROM SHOP.META");
			ResultSetMetaData md = rs.getMetaData();
			assertEquals(5, md.getColumnCount());
			assertEquals("LABEL", md.getColumnLabel(2));
			assertEquals(Types.INTEGER, md.getColumnType(1));
			assertEquals(Types.VARCHAR, md.getColumnType(2));
			assertEquals(Types.DECIMAL, md.getColumnType(3));
			assertEquals(Types.TIMESTAMP, md.getColumnType(4));
			// The type name carries precision and scale, while getColumnType gives only the JDBC
			// code.
			assertEquals("DECIMAL(7,2)", md.getColumnTypeName(3));
			assertEquals(7, md.getPrecision(3));
			assertEquals(2, md.getScale(3));
			// VARCHAR(30) reports 30 for both precision and display size.
			assertEquals(30, md.getPrecision(2));
			assertEquals(30, md.getColumnDisplaySize(2));
			// The primary key column is reported as not nullable.
			assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
			assertEquals(ResultSetMetaData.columnNullable, md.isNullable(2));
			assertEquals("java.math.BigDecimal", md.getColumnClassName(3));
			assertEquals("META", md.getTableName(1));
			assertEquals("SHOP", md.getSchemaName(2));
			// The catalog is the database name used in the URL.
			assertEquals("STMT", md.getCatalogName(3));
			// The computed column has an empty table name rather than null.
			assertEquals("", md.getTableName(5));
			// findColumn accepts a schema.table.column name and, on the next line, a label in any
			// case.
			assertEquals(3, rs.findColumn("SHOP.META.PRICE"));
			assertEquals(2, rs.findColumn("label"));
		}
	}

	@Test
	public void displaySizeOfAYearToMonthIntervalCountsItsMonths() throws Exception {
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT CAST(INTERVAL '-99-11' YEAR TO MONTH AS INTERVAL YEAR(2) TO MONTH)");
			// Display size 6 matches the six characters of -99-11: the sign, two year digits, the
			// hyphen and two month digits.
			assertEquals(6, rs.getMetaData().getColumnDisplaySize(1));
			assertTrue(rs.next());
			assertEquals("-99-11", rs.getString(1));
		}
	}

	@Test
	public void errorsCarryTheServersTextAndState() throws Exception {
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			// A misspelled keyword fails with SQLState 42001 and the server's own message.
			SQLException e = assertThrows(com.selnerio.jdbc.SQLException.class, () -> s.executeQuery("SELEC 1"));
			assertEquals("42001", e.getSQLState());
			assertTrue(e.getMessage(), e.getMessage().startsWith("Syntax error in SQL statement"));
			s.execute("CREATE TABLE UNIQ (ID INT PRIMARY KEY)");
			s.executeUpdate("INSERT INTO UNIQ VALUES (1)");
			// The second insert of key 1 breaks the primary key, which gives SQLState 23505.
			e = assertThrows(com.selnerio.jdbc.SQLException.class, () -> s.executeUpdate("INSERT INTO UNIQ VALUES (1)"));
			assertEquals("23505", e.getSQLState());
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unique index or primary key violation"));
			// Only the first insert is stored.
			assertEquals(1, count(s, "SELECT COUNT(*) FROM UNIQ"));
		}
	}

	@Test
	public void anUpdateThatChangesNoRowsWarns() throws Exception {
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE NODATA (ID INT)");
			// Deleting from an empty table counts 0 rows and leaves one warning with the standard
			// no-data state 02000 and code 100.
			assertEquals(0, s.executeUpdate("DELETE FROM NODATA"));
			SQLWarning w = s.getWarnings();
			assertEquals("02000", w.getSQLState());
			assertEquals(100, w.getErrorCode());
			assertNull(w.getNextWarning());
			assertEquals(1, s.executeUpdate("INSERT INTO NODATA VALUES (1)"));
			// After an update that changes a row, getWarnings is null, so the earlier warning does
			// not carry over.
			assertNull(s.getWarnings());
		}
	}

	@Test
	public void batchesGiveACountPerStatementAndFailAsAWhole() throws Exception {
		try (Connection c = connect("STMT"); Statement s = c.createStatement()) {
			s.addBatch("CREATE TABLE BATCH (ID INT PRIMARY KEY, NOTE VARCHAR(10))");
			// The semicolon sits inside a literal, so it must not split the statement.
			s.addBatch("INSERT INTO BATCH VALUES (1, 'a;b')");
			s.addBatch("INSERT INTO BATCH VALUES (2, 'c'), (3, 'd')");
			s.addBatch("UPDATE BATCH SET NOTE = 'x' WHERE ID > 1");
			// One count per statement: 0 for DDL, 1 and 2 for the inserts, 2 for the update of IDs
			// 2 and 3.
			assertArrayEquals(new int[] {0, 1, 2, 2}, s.executeBatch());
			s.addBatch("INSERT INTO BATCH VALUES (4, 'e')");
			// Key 1 already exists, so this statement fails the batch.
			s.addBatch("INSERT INTO BATCH VALUES (1, 'f')");
			s.addBatch("INSERT INTO BATCH VALUES (5, 'g')");
			assertEquals("23505", assertThrows(BatchUpdateException.class, s::executeBatch).getSQLState());
			// Four rows remain: the three from the first batch and one from the second.
			assertEquals(4, count(s, "SELECT COUNT(*) FROM BATCH"));
			// The batch list is empty after the failed run, so executing again returns an empty
			// array.
			assertArrayEquals(new int[0], s.executeBatch());
		}
	}

	/**
	 * Runs the query on the given statement and returns the first column of its first row; the
	 * result set stays open until the statement runs again or is closed.
	 */
	private static int count(Statement s, String sql) throws SQLException {
		ResultSet rs = s.executeQuery(sql);
		assertTrue(rs.next());
		return rs.getInt(1);
	}

	/**
	 * next() throwing SQLException is taken as closed; a normal return, with a row or without one,
	 * counts as open.
	 */
	private static boolean closed(ResultSet rs) {
		try {
			rs.next();
			return false;
		} catch (SQLException e) {
			return true;
		}
	}
}
