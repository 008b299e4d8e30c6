/*
 * Connects through the "nativetcp" URL form and checks three outcomes: a working connection that
 * answers isValid and reports the product name, the error text when nothing listens on the port,
 * and the driver's error when its native library cannot be loaded. The -mimcomm command is also
 * run in-process with System.out captured, and the report it prints is checked. The port comes
 * from StandIn.port().
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Test;

/**
 * The native transport through the stand-in library (stubs/mimcomm, on java.library.path by the
 * build's surefire settings) to the stand-in server.
 */
public class NativeTransportTest {

	@Test
	public void connectsAndPingsThroughTheLibrary() throws Exception {
		java.sql.Connection c = DriverManager.getConnection("jdbc:selnerio:nativetcp://localhost:" + StandIn.port() + "/DEMO", "DEMO", "demo");
		assertTrue(c.isValid(2));
		assertEquals("Selnerio SQL Experience", c.getMetaData().getDatabaseProductName());
		c.close();
		assertTrue(c.isClosed());
	}

	@Test
	public void aFailedOpenIsReportedWithTheLibrarysText() throws Exception {
		// Binds port 0 to get a free port and closes the socket at once, so no server should be
		// listening on that port.
		java.net.ServerSocket s = new java.net.ServerSocket(0);
		int closedPort = s.getLocalPort();
		s.close();
		SQLException e = assertThrows(com.selnerio.jdbc.SQLException.class, () -> DriverManager.getConnection(
				"jdbc:selnerio:nativetcp://localhost:" + closedPort + "/DEMO", "DEMO", "demo").close());
		assertEquals(-18594, e.getErrorCode());
		assertEquals("08001", e.getSQLState());
		assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot connect to localhost:" + closedPort + " for database DEMO"));
	}

	@Test
	public void mimcommCommandPrintsWhatTheLibraryReports() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer and restored in finally, so a failure in main
		// still leaves later output on the real stream.
		System.setOut(new PrintStream(text, true, "UTF-8"));
		try {
			Driver.main(new String[] { "-mimcomm" });
		} finally {
			System.setOut(out);
		}
		String printed = text.toString(StandardCharsets.UTF_8);
		assertTrue(printed, printed.contains("mimcomm library Version: mimcomm stand-in 1.0"));
		assertTrue(printed, printed.contains("JNI parameter method:    Get/SetByteArrayRegion"));
	}

	@Test
	public void withoutTheLibraryTheConnectionFailsWithTheDriversError() throws Exception {
		// A JVM of its own, started without the library on java.library.path.
		String out = DriverCommandLineTest.run("-ping", "jdbc:selnerio:nativetcp://localhost:" + StandIn.port() + "/DEMO");
		assertEquals(SelnerioErrors.createException(-22092).toString(), out.trim());
	}
}
