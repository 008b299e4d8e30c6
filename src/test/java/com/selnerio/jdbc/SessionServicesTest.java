/*
 * Tests per-session services of the driver. A query timeout and a cancel from another thread each
 * end a long sleep on the server and leave the statement usable. The statistics counters are
 * compared with the server's getPerf values. A trace of an abandoned statement is checked on both
 * a socket and standard error. connect registers PAUSE_MS as an alias for Thread.sleep so that a
 * query can block on the server for a chosen time.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.function.Supplier;

import org.junit.Test;

/** Query timeout and cancel, statistics and the server's counters, tracing. */
public class SessionServicesTest {

	/**
	 * This returns the driver's own Connection type, which getPerf and getStatistics need. IF NOT
	 * EXISTS keeps the alias creation from failing when each test connects to SESSIONS again.
	 */
	static Connection connect() throws SQLException {
		java.sql.Connection c = StandIn.connect("SESSIONS");
		try (Statement s = c.createStatement()) {
			s.execute("CREATE ALIAS IF NOT EXISTS PAUSE_MS FOR 'java.lang.Thread.sleep'");
		}
		return (Connection)c;
	}

	/**
	 * The test fails if the result has no row, and the result set is closed before the value is
	 * returned.
	 */
	static int queryInt(Statement s, String sql) throws SQLException {
		try (ResultSet rs = s.executeQuery(sql)) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	@Test(timeout = 20000)
	public void queryTimeoutEndsTheQueryAndTheConnectionGoesOn() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// A 1-second timeout is set against a 10-second sleep, and the check below allows up
			// to 5 seconds.
			s.setQueryTimeout(1);
			long start = System.nanoTime();
			SQLException e = assertThrows(com.selnerio.jdbc.SQLException.class, () -> queryInt(s, "SELECT PAUSE_MS(10000)"));
			// The driver's own error for a timeout, not a text fetched from the server.
			assertEquals(-16229, e.getErrorCode());
			assertEquals("HYT00", e.getSQLState());
			// Elapsed nanoseconds divided by 1,000,000 gives milliseconds.
			assertTrue((System.nanoTime() - start) / 1_000_000 < 5000);
			// The same statement works again after the timeout.
			assertEquals(42, queryInt(s, "SELECT 42"));
		}
	}

	@Test(timeout = 20000)
	public void cancelFromAnotherThreadInterruptsASleep() throws Exception {
		try (Connection c = connect(); Statement s = c.createStatement()) {
			// The sleep is ended by interrupting the server's session thread.
			Thread canceller = new Thread(() -> {
				try {
					Thread.sleep(300);
					// cancel is called 300 ms after start, while execute is meant to be blocked in
					// the sleep.
					s.cancel();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			canceller.start();
			SQLException e = assertThrows(com.selnerio.jdbc.SQLException.class, () -> s.execute("CALL PAUSE_MS(10000)"));
			// This is the same error code as a timeout, told apart by SQLSTATE HY008 instead of
			// HYT00.
			assertEquals(-16229, e.getErrorCode());
			assertEquals("HY008", e.getSQLState());
			// join waits for the canceller to finish before the statement is reused.
			canceller.join();
			assertEquals(7, queryInt(s, "SELECT 7"));
		}
	}

	@Test
	public void statisticsCountTheRequestsTheServerServed() throws Exception {
		Connection c = connect();
		StringWriter log = new StringWriter();
		try {
			int[] sessionRequests = {4};
			// getPerf is asked for index 4, and its first value is the baseline.
			int before = (Integer)c.getPerf(sessionRequests)[0];
			// This call sets the starting point, so the later getStatistics covers only the ten
			// queries and what follows.
			c.getStatistics();
			try (Statement s = c.createStatement()) {
				for (int i = 0; i < 10; i++)
					assertEquals(i, queryInt(s, "SELECT " + i));
			}
			Statistics st = c.getStatistics();
			// The values come back in the order 1, 2, 4, 99: index 99 gives null, and a fifth
			// element holds a 16-character string.
			Object[] perf = c.getPerf(new int[] {1, 2, 4, 99});
			// The server's count includes the second 71 itself.
			assertEquals((Integer)perf[2] - before - 1, st.getRequests());
			// Ten SELECTs were run, so there are at least ten requests.
			assertTrue(st.getRequests() >= 10);
			assertTrue(st.getBytesSent() > 0 && st.getBytesReceived() > 0);
			assertTrue((Integer)perf[0] >= 1 && (Integer)perf[1] >= (Integer)perf[0]);
			assertNull(perf[3]);
			assertEquals(16, ((String)perf[4]).length());
			// Only what happened since the last call: the 71 just sent.
			assertEquals(1, c.getStatistics().getRequests());
			// With a log writer set, closing the connection logs its statistics, which must
			// contain "Requests: ".
			DriverManager.setLogWriter(new PrintWriter(log, true));
			c.close();
		} finally {
			// This resets the global log writer so later code does not log into this test's
			// buffer.
			DriverManager.setLogWriter(null);
			// This second close runs after the one in try, on an already closed connection.
			c.close();
		}
		assertTrue(log.toString(), log.toString().contains("Requests: "));
	}

	@Test(timeout = 30000)
	public void traceReachesTheSocketOrStderr() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address.
		try (ServerSocket sink = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			StringBuffer received = new StringBuffer();
			// This thread collects every trace line sent over the socket. StringBuffer is used
			// because it appends while the test thread reads.
			Thread reader = new Thread(() -> {
				try (Socket s = sink.accept();
						BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"))) {
					for (String line; (line = r.readLine()) != null; )
						received.append(line).append('\n');
				} catch (IOException e) {
					// The trace ends.
				}
			});
			// As a daemon, the reader cannot keep the JVM alive if the trace never closes its
			// socket.
			reader.setDaemon(true);
			reader.start();
			assertTrue(received.toString(), traceOfAbandonedStatement("socket://localhost:" + sink.getLocalPort(), received::toString));
		}
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Standard error goes to a buffer and is restored in finally.
		System.setErr(new PrintStream(err, true, "UTF-8"));
		try {
			assertTrue(traceOfAbandonedStatement("true", () -> new String(err.toByteArray())));
		} finally {
			System.setErr(stderr);
		}
	}

	/**
	 * With the trace property set, loads the driver afresh (Tracer reads the property once), leaves
	 * a statement open and unreferenced, and waits for its finalize trace.
	 */
	private static boolean traceOfAbandonedStatement(String trace, Supplier<String> output) throws Exception {
		// The property is set before the driver class is loaded in the new loader below.
		System.setProperty("selneriotracejdbc", trace);
		URL classes = Driver.class.getProtectionDomain().getCodeSource().getLocation();
		// With the platform loader as parent, Driver is loaded again from its own code location
		// instead of reusing the already loaded class.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
			java.sql.Driver d = (java.sql.Driver)loader.loadClass(Driver.class.getName()).getDeclaredConstructor().newInstance();
			Properties p = new Properties();
			p.setProperty("user", "DEMO");
			p.setProperty("password", "demo");
			// Neither the connection nor the statement is kept or closed, so both become
			// unreachable.
			d.connect(StandIn.url("SESSIONS"), p).createStatement().execute("SELECT 1");
			// This runs up to 200 rounds of gc, finalization and a 50 ms pause, about 10 seconds
			// in all, and stops early once the finalize trace line appears.
			for (int i = 0; i < 200 && !output.get().matches("(?s).*MIMJDBC Statement \\d+ is finalized.*"); i++) {
				System.gc();
				System.runFinalization();
				Thread.sleep(50);
			}
			return output.get().matches("(?s).*MIMJDBC Statement \\d+ is finalized.*");
		} finally {
			System.clearProperty("selneriotracejdbc");
		}
	}
}
