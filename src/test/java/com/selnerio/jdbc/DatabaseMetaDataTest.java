/*
 * Tests the driver's DatabaseMetaData over a live connection. Each test creates tables, domains or
 * schemas with DDL through a Statement, then reads the catalog result sets and compares their
 * columns with expected values. The static rows helper turns a result set into an ordered list of
 * dotted strings, one per row, and closes it, so most assertions compare whole lists. Some calls
 * with a null table name are expected to fail with a driver error code.
 */
package com.selnerio.jdbc;

import static com.selnerio.jdbc.StandIn.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** DatabaseMetaData against the stand-in server: the info record and the catalog queries. */
public class DatabaseMetaDataTest {

	/** Column label of each row, joined by "." between the given columns. */
	static List<String> rows(ResultSet rs, String... labels) throws SQLException {
		// Builds one string per row by reading each requested label in order, so the label order
		// sets the field order of the result.
		List<String> out = new ArrayList<>();
		while (rs.next()) {
			StringBuilder sb = new StringBuilder();
			for (String l : labels)
				sb.append(sb.length() == 0 ? "" : ".").append(rs.getString(l));
			out.add(sb.toString());
		}
		// Closes the result set it was given, so a caller must not read it again after this
		// returns.
		rs.close();
		return out;
	}

	@Test
	public void twoTablesWithAForeignKeyAndAnIndexAreListed() throws Exception {
		try (Connection c = connect("META"); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE DEPT (ID INT PRIMARY KEY, NAME VARCHAR(20) NOT NULL)");
			s.execute("CREATE TABLE EMP (ID INT PRIMARY KEY, DEPT_ID INT REFERENCES DEPT(ID) ON DELETE CASCADE,"
					+ " SALARY DECIMAL(10,2) DEFAULT 1.5, HIRED TIMESTAMP(3))");
			s.execute("CREATE INDEX EMP_SALARY ON EMP (SALARY DESC, HIRED)");
			DatabaseMetaData md = c.getMetaData();

			// Both tables come back ordered by name, and with the empty schema only DEMO's tables
			// are listed.
			assertEquals(List.of("DEMO.DEPT.TABLE", "DEMO.EMP.TABLE"),
					rows(md.getTables(null, "", "%", null), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
			ResultSet rs = md.getColumns(null, "", "EMP", "%");
			// DATA_TYPE is a java.sql.Types code: 4 INTEGER, 3 DECIMAL, 93 TIMESTAMP. The
			// COLUMN_SIZE of TIMESTAMP(3) is 23, which is 19 characters for date and time plus the
			// point and three fraction digits. ID is the only NO, because the primary key makes it
			// NOT NULL.
			assertEquals(List.of("ID.4.INTEGER.10.NO", "DEPT_ID.4.INTEGER.10.YES", "SALARY.3.DECIMAL.10.YES",
					"HIRED.93.TIMESTAMP.23.YES"), rows(rs, "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
					"IS_NULLABLE"));
			// A column pattern with no wildcard selects exactly the SALARY column. Its
			// ORDINAL_POSITION counts from 1, so third in the CREATE TABLE gives 3.
			rs = md.getColumns(null, "", "EMP", "SALARY");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
			assertEquals("1.5", rs.getString("COLUMN_DEF"));
			assertEquals(3, rs.getInt("ORDINAL_POSITION"));
			rs.close();
			// KEY_SEQ starts at 1 for the first column of the key.
			assertEquals(List.of("EMP.ID.1"), rows(md.getPrimaryKeys(null, "", "EMP"), "TABLE_NAME", "COLUMN_NAME",
					"KEY_SEQ"));
			rs = md.getImportedKeys(null, "", "EMP");
			assertTrue(rs.next());
			assertEquals("DEPT.ID", rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME"));
			assertEquals("EMP.DEPT_ID", rs.getString("FKTABLE_NAME") + "." + rs.getString("FKCOLUMN_NAME"));
			assertEquals(DatabaseMetaData.importedKeyCascade, rs.getInt("DELETE_RULE"));
			// Exactly one imported key is expected. A second row would mean some other constraint
			// on EMP is also being reported as a foreign key.
			assertFalse(rs.next());
			rs.close();
			// DEPT's exported key is the same relation seen from the other end, keyed by the
			// referenced table.
			assertEquals(List.of("EMP.DEPT_ID"), rows(md.getExportedKeys(null, "", "DEPT"), "FKTABLE_NAME",
					"FKCOLUMN_NAME"));
			// The index H2 makes for the foreign key by itself is not listed.
			List<String> index = rows(md.getIndexInfo(null, "", "EMP", false, true), "NON_UNIQUE", "INDEX_NAME",
					"ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC");
			// Three rows are expected: the primary key's single column, then the two columns of
			// EMP_SALARY in index order. The primary key index has a generated name, so a regex
			// matches it. "D" shows that SALARY DESC is reported as descending.
			assertEquals(3, index.size());
			assertTrue(index.get(0), index.get(0).matches("0\\.PRIMARY_KEY_\\w+\\.1\\.ID\\.A"));
			assertEquals(List.of("1.EMP_SALARY.1.SALARY.D", "1.EMP_SALARY.2.HIRED.A"), index.subList(1, 3));
			// With unique set to true, only the primary key index remains, and it has one row.
			assertEquals(1, rows(md.getIndexInfo(null, "", "EMP", true, true), "INDEX_NAME").size());
		}
	}

	@Test
	public void typeInfoListsEachTypeAsColumnsOfItAreServed() throws Exception {
		try (Connection c = connect("META_TYPES"); Statement s = c.createStatement()) {
			// One column per SQL type, so each type goes through both getColumns and getTypeInfo.
			s.execute("CREATE TABLE TYPED (I INT, BI BIGINT, SI SMALLINT, TI TINYINT, DE DECIMAL(9,2), NU NUMERIC(5),"
					+ " R REAL, D DOUBLE PRECISION, B BOOLEAN, CH CHAR(3), VC VARCHAR(9), DT DATE, TM TIME,"
					+ " TS TIMESTAMP, BN BINARY(4), VB VARBINARY(8), U UUID, IV INTERVAL DAY, CL CLOB, BL BLOB)");
			DatabaseMetaData md = c.getMetaData();
			Map<String, Integer> typeInfo = new HashMap<>();
			ResultSet rs = md.getTypeInfo();
			while (rs.next())
				typeInfo.put(rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"));
			// SELECT * serves the columns in the same order as getColumns lists them, so the
			// counter i walks both in step.
			ResultSetMetaData served = s.executeQuery("SELECT * FROM TYPED").getMetaData();
			rs = md.getColumns(null, "", "TYPED", "%");
			int i = 0;
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME");
				assertEquals(column, served.getColumnType(++i), rs.getInt("DATA_TYPE"));
				// A TYPE_NAME missing from getTypeInfo gives null from the map, and the comparison
				// then fails for that column.
				assertEquals(column, typeInfo.get(rs.getString("TYPE_NAME")), (Integer) rs.getInt("DATA_TYPE"));
			}
			// Fails if getColumns listed fewer columns than the query serves.
			assertEquals(served.getColumnCount(), i);
			assertEquals(Types.INTEGER, (int) typeInfo.get("INTEGER"));
		}
	}

	@Test
	public void aDomainOverRowIsAStructuredTypeWithItsFieldsAsAttributes() throws Exception {
		try (Connection c = connect("META_UDT"); Statement s = c.createStatement()) {
			s.execute("CREATE DOMAIN PERSON_T AS ROW(ID INT, BORN DATE)");
			s.execute("CREATE DOMAIN MONEY AS DECIMAL(10,2)");
			s.execute("CREATE TABLE PEOPLE (K INT, WHO PERSON_T)");
			DatabaseMetaData md = c.getMetaData();
			// A column of a ROW domain is reported as Types.STRUCT (2002).
			assertEquals(List.of("K.4", "WHO.2002"), rows(md.getColumns(null, "", "PEOPLE", "%"), "COLUMN_NAME",
					"DATA_TYPE"));
			// A domain over DECIMAL is a Types.DISTINCT (2001) whose BASE_TYPE is DECIMAL (3). A
			// STRUCT has no base type, so its BASE_TYPE is NULL.
			assertEquals(List.of("MONEY.2001.3", "PERSON_T.2002.null"),
					rows(md.getUDTs(null, null, "%", null), "TYPE_NAME", "DATA_TYPE", "BASE_TYPE"));
			// A null type name pattern lists the same types as "%".
			assertEquals(List.of("MONEY", "PERSON_T"), rows(md.getUDTs(null, null, null, null), "TYPE_NAME"));
			// The types filter keeps only STRUCT entries, so MONEY drops out even without the name
			// pattern.
			assertEquals(List.of("DEMO.PERSON_T"),
					rows(md.getUDTs(null, null, "PERSON%", new int[] {Types.STRUCT}), "TYPE_SCHEM", "TYPE_NAME"));
			// The fields of the ROW are listed as attributes in their declared order, numbered
			// from 1.
			assertEquals(List.of("ID.4.INTEGER.1", "BORN.91.DATE.2"), rows(md.getAttributes(null, null, "PERSON_T", "%"),
					"ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ORDINAL_POSITION"));
		}
	}

	@Test
	public void patternsEscapesAndTheEmptySchema() throws Exception {
		try (Connection c = connect("META_PATTERNS"); Statement s = c.createStatement()) {
			// Quoted names keep the underscore as a literal character in the stored name.
			for (String t : new String[] {"A_B", "AXB", "AB"})
				s.execute("CREATE TABLE \"" + t + "\" (X INT)");
			s.execute("CREATE SCHEMA OTHER");
			s.execute("CREATE TABLE OTHER.AZ (X INT)");
			DatabaseMetaData md = c.getMetaData();
			assertEquals("!", md.getSearchStringEscape());
			// '_' is any one character, "!_" a plain '_', a trailing '%' a prefix (BEGINS).
			assertEquals(List.of("AXB", "A_B"), rows(md.getTables(null, "", "A_B", null), "TABLE_NAME"));
			assertEquals(List.of("A_B"), rows(md.getTables(null, "", "A!_B", null), "TABLE_NAME"));
			assertEquals(List.of("AB", "AXB", "A_B"), rows(md.getTables(null, "", "A%", null), "TABLE_NAME"));
			// An empty schema is the user's own; null is every schema.
			assertEquals(List.of("DEMO.AB", "DEMO.AXB", "DEMO.A_B", "OTHER.AZ"),
					rows(md.getTables(null, null, "A%", new String[] {"TABLE"}), "TABLE_SCHEM", "TABLE_NAME"));
			// A schema pattern also narrows getColumns, here to the single column of OTHER.AZ.
			assertEquals(List.of("OTHER.AZ.X"), rows(md.getColumns(null, "OTH%", "%", "%"), "TABLE_SCHEM",
					"TABLE_NAME", "COLUMN_NAME"));
			// Checks only that both schemas are present, so other schemas on the server do not
			// break the test.
			assertTrue(rows(md.getSchemas(), "TABLE_SCHEM").containsAll(List.of("DEMO", "OTHER")));
			// A table is required here: the driver's own error, before the server is asked.
			for (ThrowingRunnable call : new ThrowingRunnable[] {() -> md.getImportedKeys(null, "", null),
					() -> md.getExportedKeys(null, "", null), () -> md.getBestRowIdentifier(null, "", null, 0, true),
					() -> md.getCrossReference(null, "", null, null, "", null)})
				assertEquals(-22041, assertThrows(com.selnerio.jdbc.SQLException.class, call).getErrorCode());
		}
	}

	@Test
	public void scalarAnswersComeFromTheInfoRecord() throws Exception {
		try (Connection c = connect("META")) {
			DatabaseMetaData md = c.getMetaData();
			// These scalar checks need no tables.
			assertEquals(Connection.TRANSACTION_READ_COMMITTED, md.getDefaultTransactionIsolation());
			assertTrue(md.supportsTransactionIsolationLevel(Connection.TRANSACTION_SERIALIZABLE));
			assertTrue(md.storesUpperCaseIdentifiers());
			assertTrue(md.nullsAreSortedLow());
			assertFalse(md.nullsAreSortedAtEnd());
			assertTrue(md.dataDefinitionCausesTransactionCommit());
			assertTrue(md.supportsConvert(Types.INTEGER, Types.VARCHAR));
			assertEquals("\"", md.getIdentifierQuoteString());
			assertEquals("schema", md.getSchemaTerm());
			assertTrue(md.getSQLKeywords().contains("LIMIT"));
			// The driver's JDBC names, each set where H2 lists the function (CEIL for CEILING).
			assertTrue(md.getNumericFunctions().startsWith("ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,"));
			// JDBC defines 0 from getMaxColumnsInTable as no limit, or a limit that is not known.
			assertEquals(0, md.getMaxColumnsInTable());
		}
	}
}
