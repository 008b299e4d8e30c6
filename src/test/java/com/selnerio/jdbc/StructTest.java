/*
 * Reads and writes structured values, domains over ROW types in database STRUCTS, both as
 * java.sql.Struct and as SQLData objects chosen through a type map. createTypes defines the two
 * domains once before any test runs. Person and Team read their attributes in declaration order,
 * and Team's nested attribute comes back as whatever the map gives for it. struct builds a Struct
 * that the application made itself, and assertError checks the error code the driver raises when
 * setObject refuses a value for the second parameter.
 */
package com.selnerio.jdbc;

import static com.selnerio.jdbc.StandIn.connect;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Structured types (domains over ROW types) against the stand-in server, with and without a type map. */
public class StructTest {

	/**
	 * Runs once for the class, so every test can use PERSON and TEAM.
	 */
	@BeforeClass
	public static void createTypes() throws Exception {
		try (Connection c = connect("STRUCTS"); Statement s = c.createStatement()) {
			s.execute("CREATE DOMAIN PERSON AS ROW(ID INT, NAME CHAR(5))");
			// LEAD is a nested ROW of the same shape as PERSON.
			s.execute("CREATE DOMAIN TEAM AS ROW(CODE CHAR(2), LEAD ROW(ID INT, NAME CHAR(5)))");
		}
	}

	/** A small SQLData class for DEMO.PERSON. */
	public static class Person implements SQLData {
		int id;
		String name;

		/**
		 * The public no-argument constructor lets the driver create instances for a type map.
		 */
		public Person() {
		}

		Person(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public String getSQLTypeName() {
			return "DEMO.PERSON";
		}

		/**
		 * Reads in attribute order, ID then NAME; swapping the two calls would read the wrong
		 * types.
		 */
		public void readSQL(SQLInput in, String type) throws SQLException {
			id = in.readInt();
			name = in.readString();
		}

		/**
		 * Writes in the same order that readSQL reads.
		 */
		public void writeSQL(SQLOutput out) throws SQLException {
			out.writeInt(id);
			out.writeString(name);
		}
	}

	/** DEMO.TEAM, whose second attribute is itself structured. */
	public static class Team implements SQLData {
		String code;
		/**
		 * Declared as Object because readObject returns whatever the map gives for the nested
		 * type.
		 */
		Object lead;

		public String getSQLTypeName() {
			return "DEMO.TEAM";
		}

		public void readSQL(SQLInput in, String type) throws SQLException {
			code = in.readString();
			// With DEMO.PERSON in the map passed to getObject, the nested row comes back as a
			// Person.
			lead = in.readObject();
		}

		public void writeSQL(SQLOutput out) throws SQLException {
		}
	}

	/** A Struct of the application's own, not one the driver read. */
	static Struct struct(String type, Object... attributes) {
		// Both getAttributes methods return the same array and ignore the map.
		return new Struct() {
			public String getSQLTypeName() {
				return type;
			}

			public Object[] getAttributes() {
				return attributes;
			}

			public Object[] getAttributes(Map<String, Class<?>> map) {
				return attributes;
			}
		};
	}

	/**
	 * Sets parameter 2 to the value and expects the driver to refuse it with the given error code.
	 */
	static void assertError(int code, PreparedStatement ps, Object value) {
		assertEquals(code, assertThrows(com.selnerio.jdbc.SQLException.class, () -> ps.setObject(2, value)).getErrorCode());
	}

	/**
	 * Reads the same rows twice: first without a type map, as Structs, then with one, as Person
	 * objects.
	 */
	@Test
	public void readsRowsAsStructsAndAsMappedObjects() throws Exception {
		try (Connection c = connect("STRUCTS"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE PEOPLE(K INT PRIMARY KEY, P PERSON)");
			s.execute("INSERT INTO PEOPLE VALUES (1, ROW(7, 'Ann')), (2, ROW(8, 'Bob'))");
			try (ResultSet rs = s.executeQuery("SELECT P FROM PEOPLE ORDER BY K")) {
				assertEquals(Types.STRUCT, rs.getMetaData().getColumnType(1));
				assertEquals("DEMO.PERSON", rs.getMetaData().getColumnTypeName(1));
				// CHAR(5) pads each name to five characters, so the attributes come back padded.
				for (Object[] expected : new Object[][] {{7, "Ann  "}, {8, "Bob  "}}) {
					assertTrue(rs.next());
					Struct p = (Struct) rs.getObject(1);
					assertEquals("DEMO.PERSON", p.getSQLTypeName());
					assertArrayEquals(expected, p.getAttributes());
				}
				assertFalse(rs.next());
			}
			// From here on getObject builds a Person for each DEMO.PERSON value.
			c.setTypeMap(Map.of("DEMO.PERSON", Person.class));
			try (ResultSet rs = s.executeQuery("SELECT P FROM PEOPLE ORDER BY K")) {
				for (Object[] expected : new Object[][] {{7, "Ann  "}, {8, "Bob  "}}) {
					assertTrue(rs.next());
					Person p = (Person) rs.getObject(1);
					assertArrayEquals(expected, new Object[] {p.id, p.name});
				}
			}
		}
	}

	/**
	 * Stores one Person through SQLData, one NULL and one Struct read back from the table, then
	 * reads all three rows.
	 */
	@Test
	public void writesSqlDataStructsAndNull() throws Exception {
		try (Connection c = connect("STRUCTS"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE CREW(K INT PRIMARY KEY, P PERSON)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO CREW VALUES (?, ?)")) {
				ps.setInt(1, 1);
				// A SQLData argument is written through its writeSQL.
				ps.setObject(2, new Person(9, "Cy"));
				ps.executeUpdate();
				ps.setInt(1, 2);
				// Types.STRUCT gives the NULL its SQL type.
				ps.setNull(2, Types.STRUCT);
				ps.executeUpdate();
				// A Struct read from this connection is stored as it came, also after the NULL.
				Struct read;
				try (ResultSet rs = s.executeQuery("SELECT P FROM CREW WHERE K = 1")) {
					assertTrue(rs.next());
					read = (Struct) rs.getObject(1);
				}
				ps.setInt(1, 3);
				ps.setObject(2, read);
				ps.executeUpdate();
			}
			try (ResultSet rs = s.executeQuery("SELECT P FROM CREW ORDER BY K")) {
				assertTrue(rs.next());
				// "Cy" comes back padded to five characters by CHAR(5).
				assertArrayEquals(new Object[] {9, "Cy   "}, ((Struct) rs.getObject(1)).getAttributes());
				assertTrue(rs.next());
				assertNull(rs.getObject(1));
				assertTrue(rs.next());
				// Row 3 equals row 1 because the Struct read from row 1 was stored unchanged.
				assertArrayEquals(new Object[] {9, "Cy   "}, ((Struct) rs.getObject(1)).getAttributes());
			}
		}
	}

	/**
	 * Feeds setObject structs of the wrong type, with the wrong attribute count and a non-struct
	 * value, then one that fits.
	 */
	@Test
	public void setObjectChecksTheTypeAndTheAttributes() throws Exception {
		try (Connection c = connect("STRUCTS"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE GUESTS(K INT PRIMARY KEY, P PERSON)");
			try (ResultSet rs = s.executeQuery("SELECT P FROM GUESTS")) {
				// Learns the type's name, by which an application's Struct is then matched.
				rs.getMetaData().getColumnTypeName(1);
			}
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO GUESTS VALUES (?, ?)")) {
				// A Struct named after another domain is refused.
				assertError(-22095, ps, struct("DEMO.TEAM", "AB", null));
				// The right type with only one of its two attributes gets a different code.
				assertError(-22096, ps, struct("PERSON", 1));
				// A plain string is refused with the same code as a Struct of the wrong type.
				assertError(-22095, ps, "not a struct");
				ps.setInt(1, 1);
				// The unqualified name PERSON is accepted once the type has been learned above.
				ps.setObject(2, struct("PERSON", 4, "Dee"));
				ps.executeUpdate();
			}
			try (ResultSet rs = s.executeQuery("SELECT P FROM GUESTS")) {
				assertTrue(rs.next());
				assertArrayEquals(new Object[] {4, "Dee  "}, ((Struct) rs.getObject(1)).getAttributes());
			}
		}
	}

	@Test
	public void namesTypesOfValuesOutsideTablesAndOfAttributes() throws Exception {
		// A fresh connection knows no type names yet, and these columns belong to no table.
		try (Connection c = connect("STRUCTS"); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT CAST(ROW(CAST('AB' AS CHAR(2)), ROW(5, 'Eve')) AS TEAM)")) {
			assertTrue(rs.next());
			// The map is given to this call only; it needs both entries because the nested lead is
			// mapped through the same map.
			Team t = (Team) rs.getObject(1, Map.of("DEMO.TEAM", Team.class, "DEMO.PERSON", Person.class));
			assertEquals("AB", t.code);
			Person lead = (Person) t.lead;
			assertEquals(5, lead.id);
			assertEquals("Eve  ", lead.name);
		}
	}
}
