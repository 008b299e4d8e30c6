package com.selnerio.jdbc;

import static com.selnerio.jdbc.StandIn.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Procedure calls through CallableStatement against the stand-in server, where a procedure is an
 * H2 alias whose remarks declare its parameter modes and whose result carries its OUT values.
 */
public class CallableStatementTest {

	@BeforeClass
	public static void createProcedures() throws Exception {
		try (Connection c = connect("CALLS"); Statement s = c.createStatement()) {
			s.execute("CREATE ALIAS ADD_NUMS AS $$ int add(int a, int b) { return a + b; } $$");
			s.execute("COMMENT ON ALIAS ADD_NUMS IS 'IN IN OUT'");
			s.execute("CREATE ALIAS SHOUT AS $$ String shout(String s) { return s.toUpperCase() + \"!\"; } $$");
			s.execute("COMMENT ON ALIAS SHOUT IS 'INOUT'");
			s.execute("CREATE ALIAS ADD_TO AS $$ int add(int a, int b) { return a + b; } $$");
			s.execute("COMMENT ON ALIAS ADD_TO IS 'IN, INOUT'");
			s.execute("CREATE ALIAS ALL_TYPES FOR \"com.selnerio.jdbc.CallableStatementTest.allTypes\"");
			s.execute("COMMENT ON ALIAS ALL_TYPES IS 'IN OUT OUT OUT OUT OUT OUT OUT OUT OUT OUT OUT'");
		}
	}

	/** ALL_TYPES(n): one OUT value of each type, the last one NULL. */
	public static java.sql.ResultSet allTypes(java.sql.Connection c, int n) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("S", Types.VARCHAR, 20, 0);
		rs.addColumn("I", Types.INTEGER, 10, 0);
		rs.addColumn("L", Types.BIGINT, 19, 0);
		rs.addColumn("D", Types.DECIMAL, 10, 2);
		rs.addColumn("F", Types.DOUBLE, 17, 0);
		rs.addColumn("B", Types.BOOLEAN, 1, 0);
		rs.addColumn("DT", Types.DATE, 10, 0);
		rs.addColumn("T", Types.TIME, 8, 0);
		rs.addColumn("TS", Types.TIMESTAMP, 26, 3);
		rs.addColumn("BY", Types.VARBINARY, 10, 0);
		rs.addColumn("NUL", Types.INTEGER, 10, 0);
		if (!c.getMetaData().getURL().equals("jdbc:columnlist:connection"))
			rs.addRow("s" + n, n, 10000000000L + n, new BigDecimal("12.34"), 2.5, true, Date.valueOf("2024-01-31"),
					Time.valueOf("12:34:56"), Timestamp.valueOf("2024-01-31 12:34:56.789"), new byte[] {1, (byte) n}, null);
		return rs;
	}

	@Test
	public void outSumAndChangedInOutString() throws Exception {
		try (Connection c = connect("CALLS"); CallableStatement cs = c.prepareCall("{call ADD_NUMS(?, ?, ?)}");
				CallableStatement s = c.prepareCall("CALL SHOUT(?)")) {
			cs.setInt(1, 2);
			cs.setInt(2, 40);
			cs.registerOutParameter(3, Types.INTEGER);
			assertFalse(cs.execute());
			assertEquals(42, cs.getInt(3));
			s.setString(1, "hello");
			s.registerOutParameter(1, Types.VARCHAR);
			s.execute();
			assertEquals("HELLO!", s.getString(1));
		}
	}

	@Test
	public void gettersReadEachOutTypeAndWasNull() throws Exception {
		try (Connection c = connect("CALLS");
				CallableStatement cs = c.prepareCall("{call ALL_TYPES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}")) {
			int[] types = {Types.VARCHAR, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.DOUBLE, Types.BOOLEAN,
					Types.DATE, Types.TIME, Types.TIMESTAMP, Types.VARBINARY, Types.INTEGER};
			for (int i = 0; i < types.length; i++)
				cs.registerOutParameter(i + 2, types[i]);
			cs.setInt(1, 7);
			cs.execute();
			assertEquals("s7", cs.getString(2));
			assertEquals(7, cs.getInt(3));
			assertEquals(7.0f, cs.getFloat(3), 0);
			assertEquals(10000000007L, cs.getLong(4));
			assertEquals(new BigDecimal("12.34"), cs.getBigDecimal(5));
			assertEquals(2.5, cs.getDouble(6), 0);
			assertTrue(cs.getBoolean(7));
			assertEquals(Date.valueOf("2024-01-31"), cs.getDate(8));
			assertEquals(Time.valueOf("12:34:56"), cs.getTime(9));
			assertEquals(Timestamp.valueOf("2024-01-31 12:34:56.789"), cs.getTimestamp(10));
			assertArrayEquals(new byte[] {1, 7}, cs.getBytes(11));
			assertFalse(cs.wasNull());
			cs.getInt(12);
			assertTrue(cs.wasNull());
			assertEquals(10000000007L, cs.getObject(4));
			assertEquals(new BigDecimal("12.34"), cs.getObject(5));
			// Run again: the new values replace the old ones.
			cs.setInt(1, 8);
			cs.execute();
			assertEquals("s8", cs.getObject(2));
			assertEquals(8, cs.getObject(3));
		}
	}

	@Test
	public void modesLiteralArgumentsAndFunctionResult() throws Exception {
		try (Connection c = connect("CALLS"); Statement s = c.createStatement();
				CallableStatement p = c.prepareCall("CALL ADD_NUMS(?, ?, ?)");
				CallableStatement cs = c.prepareCall("{call ADD_TO(100, ?)}")) {
			ParameterMetaData md = p.getParameterMetaData();
			assertEquals(ParameterMetaData.parameterModeIn, md.getParameterMode(2));
			assertEquals(ParameterMetaData.parameterModeOut, md.getParameterMode(3));
			assertEquals(ParameterMetaData.parameterModeInOut, cs.getParameterMetaData().getParameterMode(1));
			cs.setInt(1, 5);
			cs.registerOutParameter(1, Types.INTEGER);
			assertEquals(-1, cs.executeUpdate());
			assertEquals(105, cs.getInt(1));
			s.execute("CREATE ALIAS TWICE AS $$ long twice(long a) { return 2 * a; } $$");
			try (CallableStatement f = c.prepareCall("{? = call TWICE(?)}")) {
				f.registerOutParameter(1, Types.BIGINT);
				f.setLong(2, 21);
				f.execute();
				assertEquals(42, f.getLong(1));
			}
		}
	}

	@Test
	public void driverErrors() throws Exception {
		try (Connection c = connect("CALLS"); CallableStatement cs = c.prepareCall("{call ADD_NUMS(?, ?, ?)}")) {
			assertEquals(-22070, assertThrows(com.selnerio.jdbc.SQLException.class, () -> cs.getInt(3)).getErrorCode());
			assertEquals(-22024, assertThrows(com.selnerio.jdbc.SQLException.class, () -> cs.setInt(3, 1)).getErrorCode());
			assertEquals(-22024, assertThrows(com.selnerio.jdbc.SQLException.class,
					() -> cs.registerOutParameter(1, Types.INTEGER)).getErrorCode());
			cs.setInt(1, 1);
			cs.setInt(2, 2);
			assertEquals(-22051, assertThrows(com.selnerio.jdbc.SQLException.class, cs::execute).getErrorCode());
			cs.registerOutParameter(3, Types.INTEGER);
			cs.execute();
			assertEquals(-22000, assertThrows(com.selnerio.jdbc.SQLException.class, () -> cs.getInt("C")).getErrorCode());
		}
	}
}
