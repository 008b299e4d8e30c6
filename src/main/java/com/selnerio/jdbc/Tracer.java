package com.selnerio.jdbc;

import java.io.PrintWriter;
import java.net.URISyntaxException;

/**
 * Trace-file handler class, handling files/streams and special
 * settings.
 * The trace writer is a static PrintWriter writing to stderr.
 * The special system/environment properties/variables are
 * read here.
 */

final class Tracer
{
	/**
	 * All trace output goes through this one writer: stderr, or the socket the trace property
	 * names. It flushes each line.
	 */
	private static PrintWriter traceWriter =
		new PrintWriter(System.err, true); // Default trace is stderr.
	protected static boolean traceEnabled = false;

	static void trace(String s)
	{
		traceWriter.println(s);
	}

	static
	{
		new PrintWriter(System.out);
		String selnerioTraceJdbc;
		// A malformed socket URI is only reported on stderr, so class initialization still
		// completes.
		if ((selnerioTraceJdbc = System.getProperty(
				 "selneriotracejdbc")) != null) {
			if (selnerioTraceJdbc.startsWith("socket://")) {
				try {
					traceWriter = new PrintWriter(
						new SocketWriter(selnerioTraceJdbc), true);
					traceEnabled = true;
				} catch (URISyntaxException e) {
					System.err.println(
						"Malformed URI, " +
						selnerioTraceJdbc + ": " + e.getMessage());
				}
			}
			else {
				traceEnabled = selnerioTraceJdbc.equals("true");
			}
		}

		// Handle tracing of finalize method.
		String systemEnv;
		// Finalize tracing turns on when either the environment variable or the system property is
		// exactly "true". The match is case-sensitive. The property is read only if the variable
		// did not enable tracing.
		if ((systemEnv = System.getenv(
				 "SELNERIO_JDBC_TRACE_FINALIZE")) != null
			&& systemEnv.equals("true")) {
			traceEnabled = true;
		}
		// Check the system properties as well
		if (!traceEnabled) {
			String systemProperty;
			if ((systemProperty = System.getProperty(
					 "selneriojdbctracefinalize")) != null
				&& systemProperty.equals("true")) {
				traceEnabled = true;
			}
		}

	} // end initialization of the static Tracer class

} // End static class Tracer
