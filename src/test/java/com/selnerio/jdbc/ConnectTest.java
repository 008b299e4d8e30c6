package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Connecting to the stand-in server through DriverManager, and the refusals. */
public class ConnectTest {

	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		port = standin.Server.start(0);
	}

	static java.sql.Connection connect() throws SQLException {
		return DriverManager.getConnection("jdbc:selnerio://localhost:" + port + "/DEMO", "DEMO", "demo");
	}

	static SQLException refusal(String url) {
		try {
			DriverManager.getConnection(url).close();
		} catch (SQLException e) {
			return e;
		}
		fail("connected: " + url);
		return null;
	}

	@Test
	public void connectsPingsAndCloses() throws Exception {
		java.sql.Connection c = connect();
		assertTrue(c.isValid(2));
		assertEquals("Selnerio SQL Experience", c.getMetaData().getDatabaseProductName());
		c.close();
		assertTrue(c.isClosed());
	}

	@Test
	public void userAndPasswordInTheUrl() throws Exception {
		DriverManager.getConnection("jdbc:selnerio://DEMO:demo@localhost:" + port + "/DEMO").close();
		DriverManager.getConnection("jdbc:selnerio://localhost:" + port + "/DEMO?user=DEMO&password=demo").close();
	}

	@Test
	public void userWithAnEmptyPasswordLogsInWithoutAProof() throws Exception {
		assertTrue(DriverManager.getConnection("jdbc:selnerio://localhost:" + port + "/DEMO", "GUEST", "").isValid(2));
	}

	@Test
	public void wrongPasswordAndUnknownUserAreRefusedWithTheServersText() {
		SQLException wrong = refusal("jdbc:selnerio://DEMO:wrong@localhost:" + port + "/DEMO");
		assertEquals("28000", wrong.getSQLState());
		assertEquals("Invalid user name or password", wrong.getMessage());
		assertEquals("28000", refusal("jdbc:selnerio://NOBODY:x@localhost:" + port + "/DEMO").getSQLState());
	}

	@Test
	public void accessCodeLoginIsRefused() {
		assertEquals("28000", refusal("jdbc:selnerio://DEMO:demo@localhost:" + port + "/DEMO?VAR=1&VAC=2").getSQLState());
	}

	@Test
	public void emptyDatabaseNameIsTheDriversError() {
		assertEquals(-22091, refusal("jdbc:selnerio://DEMO:demo@localhost:" + port + "/").getErrorCode());
	}

	@Test
	public void pingCommandPrintsProductAndTimes() throws Exception {
		String out = DriverCommandLineTest.run("-ping", "jdbc:selnerio://DEMO:demo@localhost:" + port + "/DEMO");
		assertTrue(out, out.contains("getDatabaseProductName():    Selnerio SQL Experience"));
		assertTrue(out, out.contains("  9 "));
		assertTrue(out, out.contains("avg"));
	}
}
