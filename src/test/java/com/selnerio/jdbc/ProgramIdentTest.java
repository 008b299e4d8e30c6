/*
 * Checks program idents through the driver. A connection can enter an ident from the URL's program
 * and programpwd options, or with ENTER ... USING and LEAVE statements. The tests check that a
 * wrong password is refused and that LEAVE without an entered ident fails. They also check that
 * entering nests, and what happens to statements made inside an ident when it is left with LEAVE
 * or with LEAVE KEEP.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/** Program idents (ENTER / LEAVE and the program / programpwd options) against the stand-in. */
public class ProgramIdentTest {

	/**
	 * Every connection in these tests uses this URL, with options appended after a question mark.
	 */
	static final String url = StandIn.url("IDENTS");

	@Test
	public void connectsInsideTheProgramIdentOfTheOptions() throws Exception {
		// With the program options in the URL, the connection starts inside APP.
		try (Connection c = DriverManager.getConnection(url + "?program=APP&programpwd=app-secret", "DEMO", "demo");
				Statement s = c.createStatement()) {
			// The connection is inside the ident, so there is one to leave.
			s.executeUpdate("LEAVE");
		}
		// A wrong programpwd makes the connect itself fail with -22101.
		SQLException e = assertThrows(com.selnerio.jdbc.SQLException.class,
				() -> DriverManager.getConnection(url + "?program=APP&programpwd=wrong", "DEMO", "demo"));
		assertEquals(-22101, e.getErrorCode());
	}

	@Test
	public void entersAndLeaves() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "DEMO", "demo"); Statement s = c.createStatement()) {
			// The driver sends the ident upper-cased.
			assertEquals(0, s.executeUpdate("ENTER 'app' USING 'app-secret'"));
			assertEquals(0, s.executeUpdate("LEAVE"));
			// A second LEAVE finds no ident to leave.
			SQLException e = assertThrows(com.selnerio.jdbc.SQLException.class, () -> s.executeUpdate("LEAVE"));
			assertEquals("No program ident has been entered", e.getMessage());
			// This password differs from the accepted one only in the case of its last letter, and
			// entering fails with -14006.
			e = assertThrows(com.selnerio.jdbc.SQLException.class, () -> s.executeUpdate("ENTER 'APP' USING 'app-secreT'"));
			assertEquals(-14006, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().startsWith("Program ident APP cannot be entered"));
		}
	}

	@Test
	public void leaveKeepLocksTheIdentsStatementsUntilItIsEnteredAgain() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "DEMO", "demo"); Statement s = c.createStatement()) {
			s.executeUpdate("ENTER 'REPORTS' USING 'reports'");
			// APP is entered on top of REPORTS, so the LEAVE that follows returns to REPORTS, not
			// to no ident.
			s.executeUpdate("ENTER 'APP' USING 'app-secret'");
			s.executeUpdate("LEAVE");
			// Back inside REPORTS: statements prepared or run now belong to it.
			PreparedStatement prepared = c.prepareStatement("SELECT 42");
			Statement plain = c.createStatement();
			plain.executeQuery("SELECT 1");
			// LEAVE KEEP keeps REPORTS's statements but makes them unusable until REPORTS is
			// entered again. Executing them, and even closing them, fails with -22071.
			s.executeUpdate("LEAVE KEEP");
			assertEquals(-22071, assertThrows(com.selnerio.jdbc.SQLException.class, prepared::executeQuery).getErrorCode());
			assertEquals(-22071, assertThrows(com.selnerio.jdbc.SQLException.class, prepared::close).getErrorCode());
			assertEquals(-22071, assertThrows(com.selnerio.jdbc.SQLException.class, plain::close).getErrorCode());
			// Re-entering REPORTS makes both kept statements work again, and they can now be
			// closed.
			s.executeUpdate("ENTER 'REPORTS' USING 'reports'");
			ResultSet rs = prepared.executeQuery();
			assertTrue(rs.next());
			assertEquals(42, rs.getInt(1));
			prepared.close();
			plain.close();
		}
	}

	@Test
	public void leaveClosesTheIdentsPreparedStatements() throws Exception {
		try (Connection c = DriverManager.getConnection(url, "DEMO", "demo"); Statement s = c.createStatement()) {
			s.executeUpdate("ENTER 'APP' USING 'app-secret'");
			PreparedStatement prepared = c.prepareStatement("SELECT 42");
			// Plain LEAVE, unlike LEAVE KEEP, closes APP's prepared statements, so using one
			// afterwards fails with -22088.
			s.executeUpdate("LEAVE");
			SQLException e = assertThrows(com.selnerio.jdbc.SQLException.class, prepared::executeQuery);
			assertEquals(-22088, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().endsWith("because the program ident was left"));
		}
	}
}
