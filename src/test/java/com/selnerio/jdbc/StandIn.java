package com.selnerio.jdbc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** The stand-in server that the tests share, started on first use, and connections to it as DEMO. */
final class StandIn {

	private static int port;

	private StandIn() {
	}

	static synchronized int port() {
		if (port == 0) {
			try {
				port = standin.Server.start(0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return port;
	}

	static String url(String database) {
		return "jdbc:selnerio://localhost:" + port() + "/" + database;
	}

	static Connection connect(String database) throws SQLException {
		return DriverManager.getConnection(url(database), "DEMO", "demo");
	}
}
