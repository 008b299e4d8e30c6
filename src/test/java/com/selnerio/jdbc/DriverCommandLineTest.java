/*
 * Runs the driver's main class in a separate JVM with the arguments a user would type, and checks
 * the text it prints for the version, the error list as plain text and HTML, and an unknown
 * argument. URL handling is checked on a Driver instance. The static run helper is also called by
 * NativeTransportTest.
 */
package com.selnerio.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.DriverPropertyInfo;

import org.junit.Test;

/** The driver's command line, run as a user runs it, and the URL prefix it accepts. */
public class DriverCommandLineTest {

	static String run(String... args) throws Exception {
		// Uses the class-path entry that Driver was loaded from, so the child JVM runs the same
		// compiled classes as the test.
		String classes = new File(Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Four fixed slots come first: the java launcher, -cp, the class path and the main class.
		// The user arguments follow them.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = classes;
		command[3] = "com.selnerio.jdbc.Driver";
		System.arraycopy(args, 0, command, 4, args.length);
		// Merges stderr into stdout, so error and usage text are captured too.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads all output before waitFor, so a child that prints more than the pipe holds does
		// not block. The exit code is not checked.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	@Test
	public void versionPrintsTheDriverVersion() throws Exception {
		assertTrue(run("-version").startsWith("Selnerio JDBC driver version 3.40"));
	}

	@Test
	public void errorsListEachCodeWithItsStateAndText() throws Exception {
		String text = run("-errors");
		assertTrue(text, text.contains("-22000  0A000  Feature not supported"));
		assertTrue(text, text.contains("-22117"));
		String html = run("-errorshtml");
		assertTrue(html, html.contains("<tr><td>-22000</td><td>0A000</td><td>Feature not supported"));
		assertTrue(html, html.trim().endsWith("</table>"));
	}

	@Test
	public void unknownArgumentPrintsTheUsage() throws Exception {
		String out = run("-bogus");
		assertTrue(out, out.startsWith("-bogus: illegal argument"));
		assertTrue(out, out.contains("Usage:"));
	}

	@Test
	public void urlIsReadAfterTheWholePrefix() throws Exception {
		Driver driver = new Driver();
		// A URL whose prefix is shorter than the driver's full prefix is rejected.
		assertFalse(driver.acceptsURL("jdbc:selner://localhost/db"));
		// The entries are read by index: the first is empty for this URL, then host, port and
		// database as parsed from the URL.
		DriverPropertyInfo[] info = driver.getPropertyInfo("jdbc:selnerio://dbhost:1400/sales", new java.util.Properties());
		assertEquals("", info[0].value);
		assertEquals("dbhost", info[1].value);
		assertEquals("1400", info[2].value);
		assertEquals("sales", info[3].value);
	}
}
