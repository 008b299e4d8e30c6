/*
 * Exercises prepared statements end to end over connections from connect("PREP"). Each test
 * creates its own table with plain SQL, binds values through the JDBC setters, executes, and reads
 * the rows back to check what the driver sent. The tests cover every column type in COLUMNS,
 * batches with and without a failing row, a batch of very wide rows, and re-running statements
 * with new values. They also cover parameter and result metadata, and the errors the driver raises
 * for unset or oversized values. Connections and statements are opened in try-with-resources, so
 * each test closes its own.
 */
package com.selnerio.jdbc;

import static com.selnerio.jdbc.StandIn.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** Prepared statements against the stand-in server: parameters of every type, batches, metadata. */
public class PreparedStatementTest {

	/**
	 * Sixteen columns in the order of the insert's sixteen placeholders, so parameter n binds
	 * column n. CH is fixed-width CHAR(4), so a two-character value reads back padded to four. TS
	 * keeps three fractional digits, enough for the .789 seconds set later.
	 */
	private static final String COLUMNS = "ID INT PRIMARY KEY, S VARCHAR(20), CH CHAR(4), SM SMALLINT, TI TINYINT, "
			+ "BI BIGINT, D DECIMAL(10,2), R REAL, DB DOUBLE, B BOOLEAN, DT DATE, TM TIME, TS TIMESTAMP(3), "
			+ "VB VARBINARY(10), BN BINARY(4), T VARCHAR(10)";

	@Test
	public void valuesOfEveryTypeGoInThroughPreparedInsertsAndComeBackThroughAPreparedSelect() throws Exception {
		try (Connection c = connect("PREP"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE EVERY (" + COLUMNS + ")");
			// One statement serves both rows, and the second row rebinds all sixteen parameters. A
			// value left over from the first row would therefore show up as a mismatch when the
			// second row is read back.
			PreparedStatement ins = c.prepareStatement("INSERT INTO EVERY VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			// Later parameters first: setting a text parameter must not overwrite the ones after it.
			ins.setString(16, "last");
			ins.setBytes(15, new byte[] {9, 8, 7, 6});
			// (byte) 0xFF is -1 as a Java byte, which checks that a high-bit byte survives the
			// round trip through VARBINARY(10).
			ins.setBytes(14, new byte[] {1, 2, (byte) 0xFF});
			// The .789 fraction needs TS's TIMESTAMP(3) precision to come back unchanged.
			ins.setTimestamp(13, Timestamp.valueOf("2024-01-31 12:34:56.789"));
			ins.setTime(12, Time.valueOf("12:34:56"));
			ins.setDate(11, Date.valueOf("2024-01-31"));
			ins.setBoolean(10, true);
			ins.setDouble(9, -2.25e10);
			ins.setFloat(8, 1.5f);
			ins.setBigDecimal(7, new BigDecimal("-123.45"));
			ins.setLong(6, -1234567890123L);
			ins.setByte(5, (byte) 7);
			ins.setShort(4, (short) -123);
			ins.setString(3, "ab");
			// The e-acute and the euro sign check that non-ASCII text is encoded and decoded
			// without loss. The string is 7 characters, within VARCHAR(20).
			ins.setString(2, "h\u00e9llo \u20ac");
			ins.setInt(1, 1);
			assertEquals(1, ins.executeUpdate());

			// The other forms: setObject's three, setNull, the Calendar variants and streams with a length.
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// An Integer through setObject binds the INT key 2. The calls that follow each replace
			// a first-row value through a different setter form.
			ins.setObject(1, 2);
			// Two ASCII bytes go into CHAR(4) and read back as "ab  ", the same padding as the
			// first row.
			ins.setAsciiStream(3, new ByteArrayInputStream("ab".getBytes(StandardCharsets.US_ASCII)), 2);
			// The length 6 covers the whole reader, so all of "reader" is stored.
			ins.setCharacterStream(2, new StringReader("reader"), 6);
			ins.setObject(4, (short) 5, Types.SMALLINT);
			// The fourth argument is the scale, 0 here, and -1 fits TINYINT.
			ins.setObject(5, (byte) -1, Types.TINYINT, 0);
			// The read-back checks this NULL with getLong followed by wasNull, because getLong
			// alone returns 0 for SQL NULL.
			ins.setNull(6, Types.BIGINT);
			ins.setObject(7, new BigDecimal("0.05"));
			// A null object stores NULL in R, which reads back through getObject as null.
			ins.setObject(8, null);
			ins.setNull(9, Types.DOUBLE, "DOUBLE");
			ins.setObject(10, Boolean.FALSE);
			// The UTC Calendar decides how the date is converted. Reading it back through getDate
			// with the same Calendar must give the same leap day.
			ins.setDate(11, Date.valueOf("2024-02-29"), utc);
			ins.setTime(12, Time.valueOf("00:00:00"), utc);
			// The .5 seconds is 500 milliseconds, within TIMESTAMP(3).
			ins.setTimestamp(13, Timestamp.valueOf("2000-01-01 23:59:59.5"), utc);
			ins.setBinaryStream(14, new ByteArrayInputStream(new byte[] {5, 6}), 2);
			ins.setObject(15, new byte[] {0, 0, 0, 1});
			// setUnicodeStream takes UTF-16BE bytes. "uv" is 2 characters of 2 bytes each, hence
			// the length 4.
			ins.setUnicodeStream(16, new ByteArrayInputStream("uv".getBytes(StandardCharsets.UTF_16BE)), 4);
			assertEquals(1, ins.executeUpdate());

			// The same prepared select reads row 1, then row 2 after ID is rebound.
			PreparedStatement q = c.prepareStatement("SELECT * FROM EVERY WHERE ID = ?");
			q.setInt(1, 1);
			ResultSet rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals("h\u00e9llo \u20ac", rs.getString(2));
			// CHAR(4) pads "ab" with two trailing spaces on read-back.
			assertEquals("ab  ", rs.getString(3));
			assertEquals(-123, rs.getShort(4));
			assertEquals(7, rs.getByte(5));
			assertEquals(-1234567890123L, rs.getLong(6));
			assertEquals(new BigDecimal("-123.45"), rs.getBigDecimal(7));
			// The delta is 0 because 1.5 and -2.25e10 are exact in float and double, so the values
			// must match exactly.
			assertEquals(1.5f, rs.getFloat(8), 0);
			assertEquals(-2.25e10, rs.getDouble(9), 0);
			assertTrue(rs.getBoolean(10));
			assertEquals(Date.valueOf("2024-01-31"), rs.getDate(11));
			assertEquals(Time.valueOf("12:34:56"), rs.getTime(12));
			assertEquals(Timestamp.valueOf("2024-01-31 12:34:56.789"), rs.getTimestamp(13));
			assertArrayEquals(new byte[] {1, 2, (byte) 0xFF}, rs.getBytes(14));
			assertArrayEquals(new byte[] {9, 8, 7, 6}, rs.getBytes(15));
			assertEquals("last", rs.getString(16));
			// ID is the primary key, so exactly one row matches.
			assertFalse(rs.next());

			q.setInt(1, 2);
			rs = q.executeQuery();
			assertTrue(rs.next());
			assertEquals("reader", rs.getString(2));
			assertEquals("ab  ", rs.getString(3));
			assertEquals(5, rs.getInt(4));
			assertEquals(-1, rs.getInt(5));
			// The value is discarded; only wasNull afterwards tells NULL apart from 0.
			rs.getLong(6);
			assertTrue(rs.wasNull());
			assertEquals(new BigDecimal("0.05"), rs.getBigDecimal(7));
			assertNull(rs.getObject(8));
			assertNull(rs.getObject(9));
			assertFalse(rs.getBoolean(10));
			assertEquals(Date.valueOf("2024-02-29"), rs.getDate(11, utc));
			assertEquals(Time.valueOf("00:00:00"), rs.getTime(12, utc));
			assertEquals(Timestamp.valueOf("2000-01-01 23:59:59.5"), rs.getTimestamp(13, utc));
			assertArrayEquals(new byte[] {5, 6}, rs.getBytes(14));
			assertArrayEquals(new byte[] {0, 0, 0, 1}, rs.getBytes(15));
			assertEquals("uv", rs.getString(16));
			assertFalse(rs.next());
		}
	}

	/**
	 * Two batches run on one statement: three good rows, then three rows where the second repeats
	 * key 1.
	 */
	@Test
	public void aBatchOfThreeRowsReportsThreeCountsAndAFailingRowGivesBatchUpdateException() throws Exception {
		try (Connection c = connect("PREP"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE BATCHED (ID INT PRIMARY KEY, NAME VARCHAR(10))");
			PreparedStatement ps = c.prepareStatement("INSERT INTO BATCHED VALUES (?, ?)");
			for (int i = 1; i <= 3; i++) {
				ps.setInt(1, i);
				ps.setString(2, "n" + i);
				ps.addBatch();
			}
			// Each queued row inserts one row, giving one count per addBatch call.
			assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
			// After executeBatch, getUpdateCount reports the batch's total, 1 + 1 + 1 = 3.
			assertEquals(3, ps.getUpdateCount());

			// The second row repeats a key: the first stays done and is the only count reported.
			for (int id : new int[] {4, 1, 5}) {
				// The ids are 4, 1 and 5: 4 is new, 1 already exists from the first batch, and 5
				// is never inserted.
				ps.setInt(1, id);
				ps.setString(2, "m" + id);
				ps.addBatch();
			}
			BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
			// 23505 is the SQLSTATE for a unique-constraint violation.
			assertEquals("23505", e.getSQLState());
			// The counts cover only the rows before the failing one, here row 4's single insert.
			assertArrayEquals(new int[] {1}, e.getUpdateCounts());
			// Exactly ids 1 to 4 remain: row 4 of the failed batch stays and row 5 is absent.
			ResultSet rs = s.executeQuery("SELECT ID FROM BATCHED ORDER BY ID");
			for (int id : new int[] {1, 2, 3, 4})
				assertTrue(rs.next() && rs.getInt(1) == id);
			assertFalse(rs.next());
		}
	}

	/**
	 * Each row carries six 4000-character strings, 24,000 characters, so the two-row batch holds
	 * 48,000 characters of parameter data.
	 */
	@Test
	public void aBatchOfRowsLargerThanTheRequestBufferIsSentWhole() throws Exception {
		try (Connection c = connect("PREP"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE WIDE (ID INT, A VARCHAR(4000), B VARCHAR(4000), C VARCHAR(4000), "
					+ "D VARCHAR(4000), E VARCHAR(4000), F VARCHAR(4000))");
			PreparedStatement ps = c.prepareStatement("INSERT INTO WIDE VALUES (?, ?, ?, ?, ?, ?, ?)");
			for (int id = 1; id <= 2; id++) {
				ps.setInt(1, id);
				for (int i = 2; i <= 7; i++)
					ps.setString(i, String.valueOf(id).repeat(4000));
				ps.addBatch();
			}
			assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
			// This counts rows whose F is exactly its ID's digit repeated 4000 times. A truncated
			// or shifted value in either row would drop the count below 2.
			ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM WIDE WHERE F = REPEAT(CAST(ID AS VARCHAR), 4000)");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	public void reExecutionWithNewValuesUpdatesDeletesAndDdl() throws Exception {
		try (Connection c = connect("PREP"); Statement s = c.createStatement()) {
			PreparedStatement ddl = c.prepareStatement("CREATE TABLE AGAIN (K INT, V VARCHAR(30), W INT)");
			// DDL run through executeUpdate returns 0 because it touches no rows.
			assertEquals(0, ddl.executeUpdate());
			// From a char buffer only the given length is the SQL.
			String sql = "CREATE TABLE AGAIN2 (K INT)";
			// The driver's own overload takes a char array, a length and a third int, passed as 0.
			// With the length sql.length(), the trailing "junk" is ignored and AGAIN2 is created.
			PreparedStatement fromChars = ((com.selnerio.jdbc.Connection) c).prepareStatement((sql + "junk").toCharArray(), sql.length(), 0);
			assertEquals(0, fromChars.executeUpdate());
			PreparedStatement ins = c.prepareStatement("INSERT INTO AGAIN VALUES (?, ?, ?)");
			// Each new value is shorter than the one before; the value after it moves along.
			String[] values = {"a rather long value", "x", ""};
			// Rows 1 to 3 get W = 10, 20 and 30. The shrinking V values, down to the empty string,
			// check that W is still read correctly after the value before it gets shorter.
			for (int i = 0; i < values.length; i++) {
				ins.setInt(1, i + 1);
				ins.setString(2, values[i]);
				ins.setInt(3, 10 * (i + 1));
				assertEquals(1, ins.executeUpdate());
			}
			PreparedStatement upd = c.prepareStatement("UPDATE AGAIN SET W = W + ? WHERE K >= ?");
			upd.setInt(1, 1);
			upd.setInt(2, 2);
			// W = W + 1 where K >= 2 hits rows 2 and 3, so their W becomes 21 and 31.
			assertEquals(2, upd.executeUpdate());
			upd.setInt(2, 3);
			// K >= 3 now matches only row 3, taking its W from 31 to 32 and giving the 10, 21, 32
			// checked below.
			assertEquals(1, upd.executeUpdate());

			PreparedStatement q = c.prepareStatement("SELECT K, V, W FROM AGAIN WHERE K <= ? ORDER BY K");
			q.setInt(1, 3);
			ResultSet rs = q.executeQuery();
			int[] w = {10, 21, 32};
			for (int i = 0; i < 3; i++) {
				assertTrue(rs.next());
				// values[i] must come back exactly, including the empty string of row 3.
				assertEquals(values[i], rs.getString(2));
				assertEquals(w[i], rs.getInt(3));
			}
			assertFalse(rs.next());

			PreparedStatement del = c.prepareStatement("DELETE FROM AGAIN WHERE K = ?");
			del.setInt(1, 2);
			assertEquals(1, del.executeUpdate());
			// The same key again: row 2 is gone, so 0 rows are changed.
			assertEquals(0, del.executeUpdate());
			// 02000 is the SQLSTATE for no data. It arrives as a warning on the statement rather
			// than being thrown.
			assertEquals("02000", del.getWarnings().getSQLState());
			// q still has 3 bound from before, so rerunning it without setInt reads the remaining
			// rows 1 and 3.
			rs = q.executeQuery();
			assertTrue(rs.next() && rs.getInt(1) == 1);
			assertTrue(rs.next() && rs.getInt(1) == 3);
			assertFalse(rs.next());

			// Rows over several fetches, then the same query again with a new value.
			PreparedStatement range = c.prepareStatement("SELECT X, REPEAT('r', 100) FROM SYSTEM_RANGE(1, ?)");
			// This gives 2000 rows, each with a 100-character string. The loop checks that X runs
			// from 1 to 2000 without gaps or repeats across fetches.
			range.setInt(1, 2000);
			rs = range.executeQuery();
			int n = 0;
			while (rs.next())
				assertEquals(++n, rs.getInt(1));
			assertEquals(2000, n);
			// After rebinding to 2, the new result has exactly two rows.
			range.setInt(1, 2);
			rs = range.executeQuery();
			assertTrue(rs.next() && rs.next());
			assertFalse(rs.next());
		}
	}

	@Test
	public void parameterAndResultMetaDataOfAPreparedQuery() throws Exception {
		try (Connection c = connect("PREP"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE DESCRIBED (ID INT PRIMARY KEY, NAME VARCHAR(20), PRICE DECIMAL(8,2))");
			PreparedStatement q = c.prepareStatement("SELECT ID, NAME FROM DESCRIBED WHERE NAME = ? AND PRICE > ?");
			ParameterMetaData pmd = q.getParameterMetaData();
			assertEquals(2, pmd.getParameterCount());
			// Parameter 1 is compared with NAME, so it is described as NAME's VARCHAR(20).
			// Parameter 2 takes PRICE's DECIMAL(8,2), with precision 8 and scale 2.
			assertEquals(Types.VARCHAR, pmd.getParameterType(1));
			assertEquals(20, pmd.getPrecision(1));
			assertEquals(Types.DECIMAL, pmd.getParameterType(2));
			assertEquals(8, pmd.getPrecision(2));
			assertEquals(2, pmd.getScale(2));
			assertEquals(ParameterMetaData.parameterModeIn, pmd.getParameterMode(1));
			// A DECIMAL parameter maps to the Java class BigDecimal.
			assertEquals("java.math.BigDecimal", pmd.getParameterClassName(2));
			// Result metadata is available before execution and covers only the two selected
			// columns.
			ResultSetMetaData md = q.getMetaData();
			assertEquals(2, md.getColumnCount());
			assertEquals("NAME", md.getColumnName(2));
			assertEquals(Types.VARCHAR, md.getColumnType(2));
		}
	}

	@Test
	public void aMissingParameterAndValuesThatDoNotFitGiveTheDriversErrors() throws Exception {
		try (Connection c = connect("PREP"); Statement s = c.createStatement()) {
			// Narrow columns make each overflow easy to hit: 3 characters, 5 digits with 2 after
			// the point, and SMALLINT.
			s.execute("CREATE TABLE FITS (S VARCHAR(3), D DECIMAL(5,2), SM SMALLINT)");
			PreparedStatement ps = c.prepareStatement("INSERT INTO FITS VALUES (?, ?, ?)");
			ps.setString(1, "abc");
			ps.setInt(3, 1);
			// Parameter 2 has no value, and executeUpdate fails with -22031.
			assertEquals(-22031, assertThrows(com.selnerio.jdbc.SQLException.class, ps::executeUpdate).getErrorCode());
			ps.setBigDecimal(2, new BigDecimal("1.5"));
			// clearParameters drops the value just set for parameter 2 along with the rest. After
			// 1 and 3 are rebound, parameter 2 is unset again.
			ps.clearParameters();
			ps.setString(1, "abc");
			ps.setInt(3, 1);
			assertEquals(-22031, assertThrows(com.selnerio.jdbc.SQLException.class, ps::executeUpdate).getErrorCode());
			// These errors come from the setters themselves, before any execution. "abcd" is 4
			// characters for VARCHAR(3).
			assertEquals(-22048, assertThrows(com.selnerio.jdbc.SQLException.class,
					() -> ps.setString(1, "abcd")).getErrorCode());
			// 1234.5 has four digits before the point, one more than DECIMAL(5,2) allows (5 - 2 =
			// 3).
			assertEquals(-22047, assertThrows(com.selnerio.jdbc.SQLException.class,
					() -> ps.setBigDecimal(2, new BigDecimal("1234.5"))).getErrorCode());
			// 1.125 needs three decimal places, but the column keeps two.
			assertEquals(-22047, assertThrows(com.selnerio.jdbc.SQLException.class,
					() -> ps.setDouble(2, 1.125)).getErrorCode());
			// 100000 is above the SMALLINT maximum of 32767.
			assertEquals(-22047, assertThrows(com.selnerio.jdbc.SQLException.class,
					() -> ps.setInt(3, 100000)).getErrorCode());
			// A refused value leaves its parameter unset.
			assertEquals(-22031, assertThrows(com.selnerio.jdbc.SQLException.class, ps::executeUpdate).getErrorCode());
			// All three are rebound with values that fit; 999.99 is the largest DECIMAL(5,2)
			// value.
			ps.setString(1, "abc");
			ps.setBigDecimal(2, new BigDecimal("999.99"));
			ps.setInt(3, 1);
			assertEquals(1, ps.executeUpdate());
			ResultSet rs = s.executeQuery("SELECT S, D, SM FROM FITS");
			assertTrue(rs.next());
			assertEquals("abc", rs.getString(1));
			assertEquals(new BigDecimal("999.99"), rs.getBigDecimal(2));
			assertEquals(1, rs.getInt(3));
		}
	}
}
