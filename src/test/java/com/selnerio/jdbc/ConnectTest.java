package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/** Connecting to the stand-in server through DriverManager, and the refusals. */
public class ConnectTest {

	static SQLException refusal(String url) {
		return assertThrows("connected: " + url, com.selnerio.jdbc.SQLException.class,
				() -> DriverManager.getConnection(url).close());
	}

	@Test
	public void connectsPingsAndCloses() throws Exception {
		java.sql.Connection c = StandIn.connect("DEMO");
		assertTrue(c.isValid(2));
		assertEquals("Selnerio SQL Experience", c.getMetaData().getDatabaseProductName());
		c.close();
		assertTrue(c.isClosed());
	}

	@Test
	public void userAndPasswordInTheUrl() throws Exception {
		DriverManager.getConnection("jdbc:selnerio://DEMO:demo@[127.0.0.1]:" + StandIn.port() + "/DEMO").close();
		DriverManager.getConnection("jdbc:selnerio://localhost:" + StandIn.port() + "/DEMO?user=DEMO&password=demo").close();
	}

	@Test
	public void userWithAnEmptyPasswordLogsInWithoutAProof() throws Exception {
		assertTrue(DriverManager.getConnection(StandIn.url("DEMO"), "GUEST", "").isValid(2));
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersText() {
		SQLException wrong = refusal("jdbc:selnerio://DEMO:wrong@localhost:" + StandIn.port() + "/DEMO");
		assertEquals("28000", wrong.getSQLState());
		assertEquals("Invalid user name or password", wrong.getMessage());
	}

	@Test
	public void accessCodeLoginIsRefused() {
		assertEquals("28000", refusal("jdbc:selnerio://DEMO:demo@localhost:" + StandIn.port() + "/DEMO?VAR=1&VAC=2").getSQLState());
	}

	@Test
	public void emptyDatabaseNameIsTheDriversError() {
		assertEquals(-22091, refusal("jdbc:selnerio://DEMO:demo@localhost:" + StandIn.port() + "/").getErrorCode());
	}

	@Test
	public void pingCommandPrintsProductAndTimes() throws Exception {
		String out = DriverCommandLineTest.run("-ping", "jdbc:selnerio://DEMO:demo@localhost:" + StandIn.port() + "/DEMO");
		assertTrue(out, out.contains("getDatabaseProductName():    Selnerio SQL Experience"));
		assertTrue(out, out.contains("  9 "));
		assertTrue(out, out.contains("avg"));
	}
}
