/*
 * Implements the JDBC driver entry point. One instance registers itself with DriverManager when
 * the class loads and accepts URLs by their case-insensitive prefix. parseUrl splits a URL into
 * protocol, user, password, server, port, database and query options, layered over the caller's
 * Properties. connect then looks each setting up through getProperty with those values and
 * defaultProperties to build a Connection, and getPropertyInfo reuses the same parsing to report
 * six settings. A command-line main can print the version, system properties, error codes or
 * native diagnostics, and can time pings against a URL.
 */
package com.selnerio.jdbc;

import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;

/**
 * Supplies Java sql.Driver functionality
 * 
 * @see java.sql.Driver
 */
public final class Driver implements java.sql.Driver {

	/**
	 * Created and registered in the static block; pingDatabase calls it directly instead of going
	 * through DriverManager.
	 */
	private static Driver instance;
	static {
		DriverManager.println("Driver class loaded");
		instance = new Driver();
		try {
			DriverManager.registerDriver(instance);
		} catch (java.sql.SQLException e) {
			// Registration failure is only logged
			DriverManager.println("Unable to register driver: " + e.getMessage());
		}
	}

	public final java.sql.Connection connect(String url, Properties info) throws java.sql.SQLException {
		// Returning null rather than throwing for a foreign URL lets DriverManager go on to other
		// registered drivers.
		if (!acceptsURL(url)) {
			return null;
		}

		// info becomes the defaults layer of p, so a value parsed from the URL wins over the same
		// key given in info.
		java.util.Properties p = parseUrl(url, info);
		java.util.Properties defaultProps = Driver.defaultProperties();
		Connection connection = new Connection(url,
				SelnerioErrors.getProperty("protocol", p, defaultProps),
				SelnerioErrors.getProperty("serverName", p, defaultProps),
				SelnerioErrors.getProperty("portNumber", p, defaultProps),
				SelnerioErrors.getProperty("databaseName", p, defaultProps),
				SelnerioErrors.getProperty("user", p, defaultProps),
				SelnerioErrors.getProperty("password", p, defaultProps),
				SelnerioErrors.getProperty("VAR", p, defaultProps),
				SelnerioErrors.getProperty("VAC", p, defaultProps),
				SelnerioErrors.getProperty("simtim", p, defaultProps),
				SelnerioErrors.getProperty("program", p, defaultProps),
				SelnerioErrors.getProperty("programpwd", p, defaultProps));

		// Accepts a number or the word sqlite, which maps to mode 1; any other text lets the
		// NumberFormatException escape connect, and with no setting at all setSessionMode is not
		// called.
		String compatibility = SelnerioErrors.getProperty("compatibility", p, defaultProps);
		if (compatibility != null) {
			int compatibilityMode;
			try {
				compatibilityMode = Integer.parseInt(compatibility);
			} catch (NumberFormatException e) {
				if (compatibility.equals("sqlite"))
					compatibilityMode = 1;
				else
					throw e;
			}
			connection.setSessionMode(compatibilityMode);
		}

		return connection;
	}

	/**
	 * The 14 checked characters are the whole prefix, and the ignoreCase flag lets JDBC:SELNERIO:
	 * match as well.
	 */
	public final boolean acceptsURL(String url) throws java.sql.SQLException {
		// Check header only
		return url.regionMatches(true, 0, "jdbc:selnerio:", 0, 14);
	}

	public final DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws java.sql.SQLException {
		if (!acceptsURL(url)) {
			return null;
		}

		// Uses the same parsing as connect, so the reported values reflect both the URL and info.
		java.util.Properties p = parseUrl(url, info);
		java.util.Properties defaultProps = Driver.defaultProperties();

		DriverPropertyInfo protocol = new DriverPropertyInfo("protocol", SelnerioErrors.getProperty("protocol", p, defaultProps));
		protocol.required = false;
		protocol.description = "Protocol to use for the connection";

		DriverPropertyInfo serverName = new DriverPropertyInfo("serverName", SelnerioErrors.getProperty("serverName", p, defaultProps));
		serverName.required = false;
		serverName.description = "Host name of Selnerio SQL server";

		DriverPropertyInfo portNumber = new DriverPropertyInfo("portNumber", SelnerioErrors.getProperty("portNumber", p, defaultProps));
		portNumber.required = false;
		portNumber.description = "Port number that the Selnerio SQL server listens to";

		DriverPropertyInfo databaseName = new DriverPropertyInfo("databaseName", SelnerioErrors.getProperty("databaseName", p, defaultProps));
		// Only databaseName, user and password are flagged required, although defaultProperties
		// gives each of them an empty string.
		databaseName.required = true;
		databaseName.description = "Name of the database";

		DriverPropertyInfo user = new DriverPropertyInfo("user", SelnerioErrors.getProperty("user", p, defaultProps));
		user.required = true;
		user.description = "Database user name";

		DriverPropertyInfo password = new DriverPropertyInfo("password", SelnerioErrors.getProperty("password", p, defaultProps));
		password.required = true;
		password.description = "Password for authentication";

		DriverPropertyInfo[] results =
			{ protocol, serverName, portNumber, databaseName, user, password };

		return results;
	}

	public final int getMajorVersion() {
		return 3;
	}

	public final int getMinorVersion() {
		return 40;
	}

	public final boolean jdbcCompliant() {
		return true;
	}

	public final java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		// Message, SQL state and vendor code come from error -22000 and are rewrapped as the
		// standard feature-not-supported exception.
		java.sql.SQLException e = SelnerioErrors.createException(-22000, "Driver.getParentLogger");
		throw new java.sql.SQLFeatureNotSupportedException(e.getMessage(), e.getSQLState(), e.getErrorCode());
	}

	// ---------------------------------------------------------------------

	private static java.util.Properties defaultProperties() {
		// A new Properties object is built on each call, so a caller's changes never leak into
		// later connections.
		Properties defaults = new Properties();
		defaults.put("protocol", "");
		defaults.put("serverName", "localhost");
		defaults.put("portNumber", "1360");
		defaults.put("user", "");
		defaults.put("password", "");
		defaults.put("databaseName", "");
		return defaults;
	}

	private static Properties parseUrl(String url, Properties defaultProps) {
		// Read server part of the URL "jdbc:selnerio://server:port/database?options".
		Properties result = new java.util.Properties(defaultProps);
		SqlLexer lexer = new SqlLexer(url);
		String item;
		String subItem = "";
		boolean hasProtocol, hasDbSpec, hasPassword, hasSubItem;

		// Skips "jdbc:selnerio:", which both callers have already checked with acceptsURL.
		lexer.setPosition(14);
		item = lexer.readUntil(":/?");
		hasProtocol = item.length() > 0;
		// Without a following ':', a non-empty item is already the database name
		hasDbSpec = !hasProtocol;
		if (lexer.accept(':')) {
			result.put("protocol", item);
			if (hasProtocol) {
				// A named protocol clears the default server and port
				result.put("serverName", "");
				result.put("portNumber", "");
			}
			hasDbSpec = true;
		}

		if (hasDbSpec && lexer.accept('/') && lexer.accept('/')) {
			item = lexer.readUntil(":@/?[");
			// A bracketed host may contain ':' characters; the text inside the brackets is kept
			// and everything after it up to ':', '/' or '?' is dropped.
			if (lexer.accept('[')) {
				item = lexer.readUntil("]");
				lexer.readUntil(":/?");
			}
			// The text after ':' is taken as a password only if '@' follows; otherwise it becomes
			// the port further down.
			if (lexer.accept(':')) {
				subItem = lexer.readUntil("@/?[");
				hasPassword = true;
			} else {
				hasPassword = false;
			}

			if (lexer.accept('@')) {
				result.put("user", item);
				if (hasPassword) {
					result.put("password", subItem);
				}
				item = lexer.readUntil(":/?[");
				hasSubItem = false;
				if (lexer.accept('[')) {
					item = lexer.readUntil("]");
					lexer.readUntil(":/?");
				}
				if (lexer.accept(':')) {
					subItem = lexer.readUntil("/?");
					hasSubItem = true;
				}
			} else {
				// No user part: the text after ':' is the port
				hasSubItem = hasPassword;
			}

			result.put("serverName", item);
			if (hasSubItem) {
				result.put("portNumber", subItem);
			}
			lexer.accept('/');
		}

		// For jdbc:selnerio:mydb, hasDbSpec is false and item still holds mydb, so that becomes
		// the database name; in every other form the path is read up to '?'.
		if (hasDbSpec) {
			item = lexer.readUntil("?");
		}
		if (item.length() > 0) {
			result.put("databaseName", item);
		}

		// Read options
		if (lexer.accept('?')) {
			do {
				String key = lexer.readUntil("&=");
				String value;
				// A key with no '=' is stored with an empty value, and an empty key is dropped.
				if (lexer.accept('=')) {
					value = lexer.readUntil("&");
				} else {
					value = "";
				}
				// containsKey ignores the defaults layer, so only keys already set from the URL
				// itself block an option; among repeated options, the first one wins.
				if (key.length() > 0 && !result.containsKey(key)) {
					result.put(key, value);
				}
			} while (lexer.accept('&'));
		}

		return result;
	}

	/**
	 * Exits the JVM with status 0, so any path in main that reaches this call ends there.
	 */
	private static void printUsage() {
		System.out.println("Usage: com.selnerio.jdbc.Driver <options>");
		System.out.println();
		System.out.println("where <options> include:");
		System.out.println("    -version     Display driver version");
		System.out.println("    -sysprop     Display all system properties");
		System.out.println("    -errors      List all JDBC error codes");
		System.out.println("    -ping url    Test the database at the specified url");
		System.out.println("    -mimcomm     Try to load the mimcomm JNI class");
		System.exit(0);
	}

	private static long nowMillis() {
		// Set on first use, which switches formatMillis to plain whole-number output.
		if (!timingStarted) {
			timingStarted = true;
		}
		return System.currentTimeMillis();
	}

	private static boolean timingStarted = false;

	/**
	 * With timing started, the value is padded as whole milliseconds; otherwise it is split by
	 * 1000000 and the remainder is shown in thousandths. For example, 2005000 gives 2 and 5, and
	 * the fraction is zero-padded to 2.005.
	 */
	private static String formatMillis(long value) {
		if (timingStarted) {
			return SelnerioErrors.padLeft(String.valueOf(value), 6);
		} else {
			long whole = value / 1000000;
			long fraction = (value % 1000000) / 1000;
			String fractionText = String.valueOf(fraction);
			return SelnerioErrors.padLeft(String.valueOf(whole), 6) + "." + SelnerioErrors.repeat('0', 3 - fractionText.length()) + fraction;
		}
	}

	private static void pingDatabase(String url, int iterations, PrintStream out) {
		try {
			if (!instance.acceptsURL(url)) {
				out.println("Unrecognized URL prefix");
				return;
			}

			// Passes no extra properties, so the settings come only from the URL and
			// defaultProperties.
			Connection c = (Connection)instance.connect(url, null);
			java.sql.DatabaseMetaData md = c.getMetaData();
			out.println("Database connection established.");
			out.println("getDatabaseProductName():    " + md.getDatabaseProductName());
			out.println("getDatabaseProductVersion(): " + md.getDatabaseProductVersion());
			out.println();
			out.println("Ping tests:");

			long total = 0;
			long fastest = Long.MAX_VALUE;
			long slowest = 0;
			// Each round trip is timed on its own, and the average below uses integer division of
			// the total.
			for (int i = 0; i < iterations; i++) {
				long start = nowMillis();
				c.ping(0, 0);
				long current = nowMillis() - start;
				if (current < fastest) fastest = current;
				if (current > slowest) slowest = current;
				total += current;
				out.println(SelnerioErrors.padLeft(String.valueOf(i), 3) + formatMillis(current) + " ms");
			}
			out.println("avg" + formatMillis(total / iterations) + " ms      " +
					"min" + formatMillis(fastest) + " ms      " +
					"max" + formatMillis(slowest) + " ms");

			c.close();
		} catch (Exception e) {
			out.println(e);
		}
	}

	/**
	 * Driver command-line main entry. Provides driver version and installed error codes printout.
	 *
	 * @param args Command-line arguments
	 */
	public static void main(String[] args) {
		boolean version = false;
		boolean errors = false;
		boolean sysprop = false;
		boolean mimcomm = false;
		// 0 selects text and 1 selects HTML; if both -errors and -errorshtml are given, the later
		// one decides.
		int html = 0;
		String pingUrl = "";

		// Parse args.
		for (int i = 0; i < args.length; i++) {
			// -version: print version information
			if (args[i].equalsIgnoreCase("-version")) {
				version = true;
				continue;
			}
			if (args[i].equalsIgnoreCase("-sysprop")) {
				sysprop = true;
				continue;
			}

			// -mimcomm: try to load the mimcomm JNI class
			if (args[i].equalsIgnoreCase("-mimcomm")) {
				mimcomm = true;
				continue;
			}

			// -errors: list all JDBC error codes and format as text
			if (args[i].equalsIgnoreCase("-errors")) {
				errors = true;
				html = 0;
				continue;
			}

			// -errorshtml: list all JDBC error codes and format as html
			if (args[i].equalsIgnoreCase("-errorshtml")) {
				errors = true;
				html = 1;
				continue;
			}

			if (args[i].equalsIgnoreCase("-ping")) {
				// The argument after -ping is taken as its URL; if none is left, printUsage exits.
				i++;
				if (i < args.length) {
					pingUrl = args[i];
				} else {
					System.out.println("-ping: missing url argument");
					printUsage();
				}
				continue;
			}

			// If we reach this far, the argument is illegal.
			// And if the argument is illegal, that's it. Print usage() and exit.
			System.out.println(args[i] + ": illegal argument");
			printUsage();
		}

		// If we get here, the arguments are all valid. Just need to see what they are.
		if (!version && !errors && !sysprop && !mimcomm && pingUrl.length() == 0) {
			// No actions were selected. Print usage
			printUsage();
		}

		// Version first...
		if (version) {
			// Actions run in this fixed order no matter how the arguments were ordered.
			SelnerioErrors.printVersion(System.out);
		}

		if (sysprop) {
			System.getProperties().list(System.out);
		}

		// ...then errors...
		if (errors) {
			SelnerioErrors.printErrorCodes(System.out, html);
		}

		if (mimcomm) {
			NativeConnection.printDiagnostics();
		}

		if (pingUrl.length() > 0) {
			// The ping test always runs ten iterations.
			pingDatabase(pingUrl, 10, System.out);
		}
	}
}
