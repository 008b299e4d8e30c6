package com.selnerio.jdbc;

import java.sql.Types;

/**
 * The implementation of the {@code java.sql.DatabaseMetaData} interface
 */
public final class DatabaseMetaData implements java.sql.DatabaseMetaData {

	/**
	 * The connection to get meta data for
	 */
	private Connection conn;

	/**
	 * The table to use in "select &lt;value&gt; from &lt;table&gt;"
	 * queries where "table" doesn't really exist. Servers older than
	 * version 30 use "SYSTEM"."ONEROW" instead.
	 */
	private String oneRowTable = "\"INFORMATION_SCHEMA\".\"EXT_ONEROW\"";

	/**
	 * Constructor for a <code>DatabaseMetaData</code> object.
	 *
	 * @param conn JDBC connection.
	 */
	DatabaseMetaData(Connection conn) throws java.sql.SQLException {
		this.conn = conn;
		// The server version is read once, so oneRowTable stays fixed for the life of this object.
		// The methods that return always-empty results select from it.
		if (this.conn.getServerVersion() < 30) {
			oneRowTable = "\"SYSTEM\".\"ONEROW\"";
		}
	}

	/**
	 * Determines whether all the procedures returned by the method
	 * getProcedures can be called by the user.
	 *
	 * @return true if so; false otherwise
	 */
	public final boolean allProceduresAreCallable() throws java.sql.SQLException {

		// A connection that is not standalone gets a fixed answer without asking the server. The
		// other capability methods follow the same rule, though their fixed answer is not always
		// false.
		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(80) == 1)
			return true;
		return false;

	}

	/**
	 * Determines whether all the tables returned by the method
	 * getTables can be selected by the user.
	 *
	 * @return true if so; false otherwise
	 */
	public final boolean allTablesAreSelectable() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(82) == 1)
			return true;
		return false;

	}

	/**
	 * Determines whether a data definition statement within a
	 * transaction forces the transaction to commit.
	 *
	 * @return true if so; false otherwise
	 */
	public final boolean dataDefinitionCausesTransactionCommit() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		// Info 77 is read by four methods. A value of 1 makes
		// supportsDataManipulationTransactionsOnly true, 2 makes
		// supportsDataDefinitionAndDataManipulationTransactions true, 3 this method and 4
		// dataDefinitionIgnoredInTransactions. At most one of the four is true.
		if (conn.getStringTable().readInt(77) == 3)
			return true;
		return false;
	}

	/**
	 * Determines whether a  data definition statement within a
	 * transaction is ignored.
	 *
	 * @return true if so; false otherwise
	 */
	public final boolean dataDefinitionIgnoredInTransactions() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(77) == 4)
			return true;
		return false;

	}

	/**
	 * Determines whether the return value for the method
	 * getMaxRowSize includes SQL data types LONGVARCHAR and
	 * LONGVARBINARY.
	 *
	 * @return true if so; false otherwise
	 */
	public final boolean doesMaxRowSizeIncludeBlobs() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(102) == 1)
			return true;
		return false;
	}

	/**
	 * Retrieves the "row identifier" for a table, i.e. a set of
	 * columns that contains a unique value for each row in a
	 * table.
	 *
	 * @param catalog a catalog name; "" retrieves those without a
	 * 		  catalog; null means that the catalog name should not
	 * 		  be used to narrow down the search
	 * @param schema a schema name pattern; "" retrieves those without
	 * 		  a schema
	 * @param table a table name
	 * @param scope one of bestRowTemporary, bestRowTransaction,
	 * 		  bestRowSession
	 * @param nullable include columns that are nullable
	 * @return a ResultSet object in which each row is a column
	 * 	       description
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getBestRowIdentifier(String catalog,
														 String schema,
														 String table,
														 int scope,
														 boolean nullable)
			throws java.sql.SQLException {
		String condStr;
		// The true flag makes an empty schema mean the current user. table is compared with "=",
		// so '%' or '_' in it is matched literally.
		Object constraints[][] =
				{
						{schema, "table_schem", "=", new Boolean(true)},
						{table, "table_name", "=", new Boolean(false)}
				};

		// table is required: null throws -22041 before any statement is created.
		if (table == null) {
			throw SelnerioErrors.createException(-22041);
		}

		// The type filter always follows, hence "where " or "and " even when no constraint
		// applies.
		condStr = buildWhereClause(constraints, conn.getServerVersion());
		if (condStr.length() == 0) {
			condStr += "where ";
		}
		else {
			condStr += "and ";
		}

		// Restrict the result to the accepted internal type versions,
		// leaving out BOOLEAN.
		condStr += "(\"INTERNAL_VERSION\" in (2,3,6,7) or " +
				"(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or " +
				"(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ";

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(281);
		return stmt.executeQuery("select "
				+ "\"SCOPE\", "
				+ "\"COLUMN_NAME\", "
				+ "\"DATA_TYPE\", "
				+ "\"TYPE_NAME\", "
				+ "\"COLUMN_SIZE\", "
				+ "\"BUFFER_LENGTH\", "
				+ "\"DECIMAL_DIGITS\", "
				+ "\"PSEUDO_COLUMN\" "
				+ "from "
				+ "\"SELNERIO\".\"ODBC3_SPECCOLUMNS\" "
				+ condStr
				+ "order by \"SCOPE\"");
	}

	/**
	 * Gets the character that separates catalog and table in
	 * fully qualified table names.
	 *
	 * @return the separator; "." if the connection is not standalone
	 * @exception java.sql.SQLException if a database access error occurs 
	 */
	public final String getCatalogSeparator() throws java.sql.SQLException {

		// A connection that is not standalone gets "." without a server call.
		if (!conn.isStandalone())
			return ".";

		return conn.getStringTable().readString(86);
	}

	/**
	 * The database vendor's preferred term for "catalog".
	 *
	 * @return the vendor term; "" if the connection is not standalone
	 * @exception java.sql.SQLException if a database access error occurs 
	 */
	public final String getCatalogTerm() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return "";

		return conn.getStringTable().readString(88);
	}

	/**
	 * Retrieves the catalog names available for the database.
	 *
	 * @return an empty ResultSet object with a TABLE_CAT column
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getCatalogs() throws java.sql.SQLException {
		// The result is always empty because 1 = 2 is never true, but the select list still gives
		// callers a varchar(128) TABLE_CAT column.
		String sqlstr;

		// Return an empty result set with a TABLE_CAT column.
		sqlstr = "select "
				+ "cast(null as varchar(128)) "
				+ "as \"TABLE_CAT\" "
				+ "from "
				+ oneRowTable
				+ " "
				+ "where 1 = 2";

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(282);
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves a description of the access rights for a column of
	 * a specific table that is accessible in a given schema.
	 *
	 * @param catalog a catalog name; "" retrieves those without a
	 *            catalog; null means that the catalog name should
	 *            not be used to narrow down the search
	 * @param schema a schema name pattern; "" retrieves those without
	 *               a schema
	 * @param table a table name
	 * @param columnName a column name pattern
	 * @return a ResultSet object in which each row is an access right
	 *         description
	 */
	public final java.sql.ResultSet getColumnPrivileges(String catalog,
														String schema,
														String table,
														String columnName)
			throws java.sql.SQLException {
		String sqlstr;
		// Unlike getBestRowIdentifier, a null table here only removes its condition. columnName is
		// the one pattern, matched with like.
		Object constraints[][] =
				{
						{schema, "table_owner", "=", new Boolean(true)},
						{table, "table_name", "=", new Boolean(false)},
						{columnName, "column_name", "like", new Boolean(false)},
				};

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(283);
		sqlstr = "select "
				+ "\"TABLE_QUALIFIER\" as \"TABLE_CAT\", "
				+ "\"TABLE_OWNER\" as \"TABLE_SCHEM\", "
				+ "\"TABLE_NAME\", "
				+ "\"COLUMN_NAME\", "
				+ "\"GRANTOR\", "
				+ "\"GRANTEE\", "
				+ "\"PRIVILEGE\", "
				+ "\"IS_GRANTABLE\" "
				+ "from "
				+ "\"SELNERIO\".\"ODBC_COLUMNPRIVS\" "
				+ buildWhereClause(constraints, conn.getServerVersion())
				+ " order by \"COLUMN_NAME\", \"PRIVILEGE\"";
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves a description of table columns available
	 * in the specified catalog.
	 *
	 * @param catalog a catalog name; "" retrieves those without a
	 * 		  catalog; null means that the catalog name should not
	 * 		  be used to narrow down the search
	 * @param schemaPattern a schema name pattern; "" retrieves those
	 * 		  without a schema
	 * @param tableNamePattern a table name pattern
	 * @param columnNamePattern a column name pattern
	 * @return a ResultSet object in which each row is a column
	 * 	       description
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getColumns(String catalog,
											   String schemaPattern,
											   String tableNamePattern,
											   String columnNamePattern)
			throws java.sql.SQLException {
		Object constraints[][] =
				{
						{schemaPattern, "table_schem", "like", new Boolean(true)},
						{tableNamePattern, "\"OC\".\"TABLE_NAME\"", "like", new Boolean(false)},
						{columnNamePattern, "\"OC\".\"COLUMN_NAME\"", "like", new Boolean(false)},
				};

		java.sql.Statement stmt = conn.createStatement();

		String columnDefStr;
		// Servers below 30 read COLUMN_DEF. Newer ones read COLUMN_DEF_U under the name
		// COLUMN_DEF, so callers see the same column name either way. remarksColumn splits on the
		// same version for REMARKS.
		if (conn.getServerVersion() < 30)
			columnDefStr = "\"OC\".\"COLUMN_DEF\"";
		else
			columnDefStr = "\"OC\".\"COLUMN_DEF_U\" as \"COLUMN_DEF\"";

		// A type filter always follows, so "where " or "and " is added even when no pattern
		// narrows the search.
		String condStr = buildWhereClause(constraints, conn.getServerVersion());
		if (condStr.length() == 0) {
			condStr += "where ";
		}
		else {
			condStr += "and ";
		}

		// Mapping for client side types,
		// used in Selnerio ODBC3_COLUMNS
		String jdbcTypeStr = "case \"IC\".\"DATA_TYPE\" "
				+ "when \'CHARACTER\' then 1 "
				+ "when \'NUMERIC\' then 2 "
				+ "when \'DECIMAL\' then 3 "
				+ "when \'INTEGER\' then 4 "
				+ "when \'SMALLINT\' then 5 "
				+ "when \'FLOAT\' then 6 "
				+ "when 'Float' then 6 "
				+ "when \'REAL\' then 7 "
				+ "when \'DOUBLE PRECISION\' then 8 "
				+ "when \'DATE\' then 91 "
				+ "when \'TIME\' then 92 "
				+ "when \'TIMESTAMP\' then 93 "
				+ "when \'CHARACTER VARYING\' then 12 "
				+ "when \'BINARY LARGE OBJECT\' then 2004 "
				+ "when \'CHARACTER LARGE OBJECT\' then 2005 "
				+ "when \'BINARY\' then -2 "
				+ "when \'BINARY VARYING\' then -3 "
				+ "when \'BIGINT\' then -5 "
				+ "when \'Integer\' then "
				+ "case "
				+ "when \"OC\".\"COLUMN_SIZE\"<5 then 5 "
				+ "when \"OC\".\"COLUMN_SIZE\"<10 then 4 "
				+ "else -5 "
				+ "end "

				+ "when \'NATIONAL CHARACTER\' then -8 "
				+ "when \'NATIONAL CHARACTER VARYING\' then -9 "

				+ "when \'INTERVAL\' then case \"IC\".\"INTERVAL_TYPE\" "

				// JDBC interval types
				+ "when 'YEAR' then 101 "
				+ "when 'MONTH' then 102 "
				+ "when 'DAY' then 103 "
				+ "when 'HOUR' then 104 "
				+ "when 'MINUTE' then 105 "
				+ "when 'SECOND' then 106 "
				+ "when 'YEAR TO MONTH' then 107 "
				+ "when 'DAY TO HOUR' then 108 "
				+ "when 'DAY TO MINUTE' then 109 "
				+ "when 'DAY TO SECOND' then 110 "
				+ "when 'HOUR TO MINUTE' then 111 "
				+ "when 'HOUR TO SECOND' then 112 "
				+ "when 'MINUTE TO SECOND' then 113 "

				// unspec
				+ "else 0 "
				+ "end "
				+ "else 0 "
				+ "end";

		// Restrict the result to the accepted internal type versions; older
		// servers get the data type computed from the information schema.
		String typeCondStr = "(\"INTERNAL_VERSION\" in (2,3,6,7) or " +
				"(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or " +
				"(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ";
		// Below 35, DATA_TYPE in the filter is replaced by the driver's own mapping over IC, so -1
		// and -4 are tested against the same codes the result reports. In that mapping an
		// 'Integer' column becomes SMALLINT (5) below size 5, INTEGER (4) below 10, and BIGINT
		// (-5) otherwise; COLUMN_SIZE 7 gives 4. Interval qualifiers map to 101 to 113, and
		// unknown types map to 0.
		if (conn.getServerVersion() < 35) {
			typeCondStr = typeCondStr.replace("\"DATA_TYPE\"", jdbcTypeStr);
		}
		condStr += typeCondStr;

		requireStandalone(284);

		// Servers older than version 35 join with the information schema
		String columnsSQLStr = "select "
				+ "\"OC\".\"TABLE_CAT\","
				+ "\"OC\".\"TABLE_SCHEM\","
				+ "\"OC\".\"TABLE_NAME\","
				+"\"OC\".\"COLUMN_NAME\","
				+ (conn.getServerVersion() >= 35 ? "\"OC\".\"DATA_TYPE\"" : jdbcTypeStr)+","
				+ "\"OC\".\"TYPE_NAME\","
				+ "\"OC\".\"COLUMN_SIZE\","
				+ "\"OC\".\"BUFFER_LENGTH\","
				+ "\"OC\".\"DECIMAL_DIGITS\","
				+ "\"OC\".\"NUM_PREC_RADIX\","
				+ "\"OC\".\"NULLABLE\","
				+ remarksColumn()+","
				+ columnDefStr+","
				+ (conn.getServerVersion() >= 35 ? "\"OC\".\"SQL_DATA_TYPE\"" :
				// Calculate the SQL_DATA_TYPE
				("case "+jdbcTypeStr+" "
						+"when 91 then 9 "
						+"when 92 then 9 "
						+"when 93 then 9 "
						+"when 101 then 10 "
						+"when 102 then 10 "
						+"when 103 then 10 "
						+"when 104 then 10 "
						+"when 105 then 10 "
						+"when 106 then 10 "
						+"when 107 then 10 "
						+"when 108 then 10 "
						+"when 109 then 10 "
						+"when 110 then 10 "
						+"when 111 then 10 "
						+"when 112 then 10 "
						+"when 113 then 10 "
						+"when -9 then -1 "

						+"else "+jdbcTypeStr+" end")) + ","
				+ "\"OC\".\"SQL_DATETIME_SUB\","
				+ "\"OC\".\"CHAR_OCTET_LENGTH\","
				+ "\"OC\".\"ORDINAL_POSITION\","
				+ "\"OC\".\"IS_NULLABLE\","

                + "cast(null as varchar(128))as\"SCOPE_CATLOG\","
                + "cast(null as varchar(128))as\"SCOPE_SCHEMA\","
                + "cast(null as varchar(128))as\"SCOPE_TABLE\","
                + "cast(null as smallint)as\"SOURCE_DATA_TYPE\""

				+ "from \"SELNERIO\".\"ODBC3_COLUMNS\" \"OC\" "
				+ (conn.getServerVersion() >= 35 ? "" : ",\"INFORMATION_SCHEMA\".\"COLUMNS\" \"IC\"")
				+ condStr
                + (conn.getServerVersion() < 35 ? (""
                + "and \"TABLE_CATALOG\"=\"OC\".\"TABLE_CAT\" "
                + "and \"IC\".\"TABLE_SCHEMA\"=\"OC\".\"TABLE_SCHEM\" "
                + "and \"IC\".\"TABLE_NAME\"=\"OC\".\"TABLE_NAME\" "
                + "and \"IC\".\"COLUMN_NAME\"=\"OC\".\"COLUMN_NAME\" ") : "")
				+ " order by "
				+ "\"OC\".\"TABLE_SCHEM\", "
				+ "\"OC\".\"TABLE_NAME\", "
				+ "\"OC\".\"ORDINAL_POSITION\"";

		// Below 35 the query joins ODBC3_COLUMNS (OC) with INFORMATION_SCHEMA.COLUMNS (IC). The
		// join conditions come after condStr, which always ends with the type filter, so each one
		// starts with "and". SQL_DATA_TYPE is derived there from the mapped code: 91 to 93 give 9,
		// 101 to 113 give 10, -9 gives -1, and any other code is kept. From 35 both type columns
		// come straight from the view. The three SCOPE columns and SOURCE_DATA_TYPE are always
		// null.
		return stmt.executeQuery(columnsSQLStr);
	}

	/**
	 * Retrieves a description of the foreign key columns in the
	 * foreign table that reference the primary key columns of
	 * the parent table.
	 *
	 * @param catalog a catalog name; "" retrieves those
	 *    without a catalog; null means that the catalog
	 *    name should not be used to narrow down the search
	 * @param parentSchema schema of the table that exports the key
	 * @param parentTable name of the table that exports the key
	 * @param foreignCatalog catalog of the table that imports the key
	 * @param foreignSchema schema of the table that imports the key
	 * @param foreignTable name of the table that imports the key
	 * @return a ResultSet object in which each row is a foreign key
	 *         column description
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getCrossReference(String catalog,
													  String parentSchema,
													  String parentTable,
													  String foreignCatalog,
													  String foreignSchema,
													  String foreignTable)
			throws java.sql.SQLException {

		String sqlstr;
		Object constraints[][] =
				{
						{parentSchema, "pktable_owner", "=", new Boolean(true)},
						{parentTable, "pktable_name", "=", new Boolean(false)},
						{foreignSchema, "fktable_owner", "=", new Boolean(true)},
						{foreignTable, "fktable_name", "=", new Boolean(false)},
				};

		// At least one of parentTable and foreignTable must be non-null, or -22041 is thrown. A
		// null one of the two drops its condition, so the other table alone selects the rows.
		if (parentTable == null && foreignTable == null) {
			throw SelnerioErrors.createException(-22041);
		}

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(285);

		sqlstr = "select "
				+ "\"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", "
				+ "\"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", "
				+ "\"PKTABLE_NAME\", "
				+ "\"PKCOLUMN_NAME\", "
				+ "\"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", "
				+ "\"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", "
				+ "\"FKTABLE_NAME\", "
				+ "\"FKCOLUMN_NAME\", "
				+ "\"KEY_SEQ\", "
				+ "\"UPDATE_RULE\", "
				+ "\"DELETE_RULE\", "
				+ "\"FK_NAME\", "
				+ "\"PK_NAME\", "
				+ "\"DEFERRABILITY\" "
				+ "from \"SELNERIO\".\"ODBC_FOREIGNKEYS\" "
				+ buildWhereClause(constraints, conn.getServerVersion())
				+ "order by \"FKTABLE_CAT\", \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\"";
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves the database product name.
	 *
	 * @return the database product name
	 *         @exception SQLException if a database access error
	 *         occurs.
	 */
	public final String getDatabaseProductName() throws java.sql.SQLException {
		String res;
		// With no product name on the connection, the server's string is returned as is, without
		// the "Selnerio SQL " prefix.
		if ((res = conn.getProductName()) == null)
			return conn.getStringTable().readString(153);
		return "Selnerio SQL " + res;
	}

	/**
	 * Retrieves the database product version, formatted as
	 * "MM.mm.pppp &lt;product name&gt; major.minor.patch" followed by
	 * an optional revision letter.
	 *
	 * @return the database product version
	 * @exception SQLException
	 *                if a database access error occurs.
	 */

	public final String getDatabaseProductVersion() throws java.sql.SQLException {

		// Builds "MM.mm.pppp", then the product name, then the unpadded "major.minor.patch" with
		// an optional revision letter. The padded part takes each digit by division and % 10, so
		// only the low 2, 2 and 4 digits appear there. Example: major 10, minor 1, patch 25 and
		// revision 2 give "10.01.0025 <name> 10.1.25b".
		StringBuffer sb = new StringBuffer(20);
		int major = conn.getMajorVersion();
		int minor = conn.getMinorVersion();
		int patch = conn.getPatchLevel();
		int revision = conn.getRevision();
		// '0' plus one decimal digit gives that digit's character. A value wider than its field
		// loses its high digits here, but not in the unpadded part further on.
		sb.append((char) ('0' + (major / 10) % 10));
		sb.append((char) ('0' + (major) % 10));
		sb.append('.');
		sb.append((char) ('0' + (minor / 10) % 10));
		sb.append((char) ('0' + (minor) % 10));
		sb.append('.');
		sb.append((char) ('0' + (patch / 1000) % 10));
		sb.append((char) ('0' + (patch / 100) % 10));
		sb.append((char) ('0' + (patch / 10) % 10));
		sb.append((char) ('0' + (patch) % 10));
		sb.append(' ');
		// getDatabaseProductName reads from the server when the connection has no product name, so
		// this method can throw for that reason too.
		sb.append(getDatabaseProductName());
		sb.append(' ');
		sb.append(major);
		sb.append('.');
		sb.append(minor);
		sb.append('.');
		sb.append(patch);
		// Revision 1 maps to 'a', 2 to 'b' and so on. A revision of 0 or less appends nothing.
		if (revision > 0)
			sb.append((char) ('a' + revision - 1));
		return sb.toString();
	}

	/**
	 * Retrieves the default transaction isolation level used
	 * by the connection to this database.
	 *
	 * @return the default isolation level
	 * @exception SQLException if a database access error occurs
	 */
	public final int getDefaultTransactionIsolation() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return java.sql.Connection.TRANSACTION_NONE;

		int ti;
		// The server value uses 1, 2, 4 and 8, which map one to one onto the java.sql.Connection
		// constants. Any other value throws -22036 carrying that value. A non-standalone
		// connection gets 0, the value of TRANSACTION_NONE.
		switch (ti = conn.getStringTable().readInt(23)) {
			case 1:
				return java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
			case 2:
				return java.sql.Connection.TRANSACTION_READ_COMMITTED;
			case 4:
				return java.sql.Connection.TRANSACTION_REPEATABLE_READ;
			case 8:
				return java.sql.Connection.TRANSACTION_SERIALIZABLE;
			default:
				throw SelnerioErrors.createException(-22036, ti);
		}

	}

	/**
	 * Retrieves the driver's major version number.
	 * @return the driver's major version
	 *
	 */
	public final int getDriverMajorVersion() {
		return 3;
	}

	/**
	 * Retrieves the driver's minor version number.
	 * @return the driver's minor version
	 *
	 */
	public final int getDriverMinorVersion() {
		return 40;
	}

	/**
	 * Retrieves the name of this JDBC driver
	 *
	 * @return the name of the JDBC driver
	 * @exception SQLException if a database access error occurs
	 */
	public final String getDriverName() throws java.sql.SQLException {
		return "selnerio";
	}

	/**
	 * Retrieves the version number of this JDBC driver
	 *
	 * @return the driver's version as a String on the form
	 * 		  "major_version.minor_version (build) "
	 * @exception SQLException if a database access error occurs
	 */
	public final String getDriverVersion() throws java.sql.SQLException {
		// "3.40" must stay in step with getDriverMajorVersion and getDriverMinorVersion. The
		// string ends in a blank.
		return "3.40" + " (" + "31677" + ") ";
	}

	/**
	 * Retrieves a description of the foreign key columns that
	 * reference a given table's primary key columns (the
	 * foreign keys exported by a table).
	 *
	 * @param catalog a catalog name; "" retrieves those without
	 * 		  a catalog; null means that the catalog name should
	 * 		  not be used to narrow down the search
	 * @param schema schema of the table that exports the key
	 * @param table name of the table that exports the key
	 * @return a ResultSet object in which each row is a foreign
	 * 	       key column description
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getExportedKeys(String catalog,
													String schema,
													String table)
			throws java.sql.SQLException {
		String sqlstr;
		// Exported keys are matched on the primary-key side, so the given table is compared with
		// pktable_owner and pktable_name.
		Object constraints[][] =
				{
						{schema, "pktable_owner", "=", new Boolean(true)},
						{table, "pktable_name", "=", new Boolean(false)},
				};

		// A table name is required: null throws -22041 before any statement is created.
		if (table == null) {
			throw SelnerioErrors.createException(-22041);
		}
		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(286);
		sqlstr = "select "
				+ "\"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", "
				+ "\"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", "
				+ "\"PKTABLE_NAME\", "
				+ "\"PKCOLUMN_NAME\", "
				+ "\"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", "
				+ "\"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", "
				+ "\"FKTABLE_NAME\", "
				+ "\"FKCOLUMN_NAME\", "
				+ "\"KEY_SEQ\", "
				+ "\"UPDATE_RULE\", "
				+ "\"DELETE_RULE\", "
				+ "\"FK_NAME\", "
				+ "\"PK_NAME\", "
				+ "\"DEFERRABILITY\" "
				+ "from "
				+ "\"SELNERIO\".\"ODBC_FOREIGNKEYS\" "
				+ buildWhereClause(constraints, conn.getServerVersion())
				+ "order by \"FKTABLE_CAT\", \"FKTABLE_SCHEM\", \"FKTABLE_NAME\", \"KEY_SEQ\"";
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves all the extra characters that can be used in
	 * unquoted identifier names (those beyond a-z, A-Z, 0-9 and _).
	 *
	 * @return the string containing the extra characters
	 * @exception SQLException if a database access error occurs
	 */
	public final String getExtraNameCharacters() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return "";

		return conn.getStringTable().readString(159);
	}

	/**
	 * Retrieves the quote character used for quoting identifiers.
	 *
	 * @return the quoting character
	 * @exception SQLException if a database access error occurs
	 */
	public final String getIdentifierQuoteString() throws java.sql.SQLException {

		// A connection that is not standalone gets a double quote without a server call.
		if (!conn.isStandalone())
			return "\"";

		return conn.getStringTable().readString(149);
	}

	/**
	 * Retrieves a description of the primary key columns that
	 * are referenced by a given table's foreign key columns
	 * (the primary keys imported by a table).
	 *
	 * @param catalog a catalog name; "" retrieves those without
	 * 		  a catalog; null means that the catalog name should
	 * 		  not be used to narrow down the search
	 * @param schema schema of the table that imports the key
	 * @param table name of the table that imports the key
	 * @return a ResultSet object in which each row is a primary
	 * 	       key column description
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getImportedKeys(String catalog,
													String schema,
													String table)
			throws java.sql.SQLException {
		String sqlstr;
		// Imported keys are matched on the foreign-key side (fktable_*), while the result is
		// ordered by the primary-key table.
		Object constraints[][] =
				{
						{schema, "fktable_owner", "=", new Boolean(true)},
						{table, "fktable_name", "=", new Boolean(false)}
				};

		// A table name is required: null throws -22041 before any statement is created.
		if (table == null) {
			throw SelnerioErrors.createException(-22041);
		}

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(287);
		sqlstr = "select "
				+ "\"PKTABLE_QUALIFIER\" as \"PKTABLE_CAT\", "
				+ "\"PKTABLE_OWNER\" as \"PKTABLE_SCHEM\", "
				+ "\"PKTABLE_NAME\", "
				+ "\"PKCOLUMN_NAME\", "
				+ "\"FKTABLE_QUALIFIER\" as \"FKTABLE_CAT\", "
				+ "\"FKTABLE_OWNER\" as \"FKTABLE_SCHEM\", "
				+ "\"FKTABLE_NAME\", "
				+ "\"FKCOLUMN_NAME\", "
				+ "\"KEY_SEQ\", "
				+ "\"UPDATE_RULE\", "
				+ "\"DELETE_RULE\", "
				+ "\"FK_NAME\", "
				+ "\"PK_NAME\", "
				+ "\"DEFERRABILITY\" "
				+ "from "
				+ "\"SELNERIO\".\"ODBC_FOREIGNKEYS\" "
				+ buildWhereClause(constraints, conn.getServerVersion())
				+ "order by \"PKTABLE_CAT\", \"PKTABLE_SCHEM\", \"PKTABLE_NAME\", \"KEY_SEQ\"";
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves a description of the given table's indices and
	 * statistics.
	 *
	 * @param catalog a catalog name; "" retrieves those without
	 *        a catalog; null means that the catalog name should
	 *        not be used to narrow down the search
	 * @param schema a schema name; "" retrieves those
	 *        without a schema
	 * @param table a table name
	 * @param unique when true, return only indices for unique
	 *        values; when false, return indices regardless of
	 *        whether unique or not
	 * @param approx when true, result is allowed to reflect
	 *        approximate or out of data values; when false,
	 *        results are requested to be accurate
	 * @return a ResultSet object in which each row is an index
	 *         column description
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getIndexInfo(String catalog,
												 String schema,
												 String table,
												 boolean unique,
												 boolean approx)
			throws java.sql.SQLException {
		String sqlstr;
		String whereUnique;
		Object constraints[][] =
				{
						{schema, "table_owner", "=", new Boolean(true)},
						{table, "table_name", "=", new Boolean(false)}
				};

		String condStr =
				buildWhereClause(constraints, conn.getServerVersion());
		// With unique set, rows whose NON_UNIQUE is 0 or null are kept, so an index row without a
		// NON_UNIQUE value counts as unique. The prefix depends on whether the constraints
		// produced a where clause.
		if (unique) {
			String prefix;
			if (condStr.length() == 0) { // No constraints.
				prefix = "where ";
			}
			else
				prefix = "and ";
			whereUnique = prefix + "(non_unique = 0 or non_unique is null) ";
		}
		else {
			whereUnique = "";
		}

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(288);
		sqlstr = "select "
				+ "\"TABLE_QUALIFIER\" as \"TABLE_CAT\", "
				+ "\"TABLE_OWNER\" as \"TABLE_SCHEM\", "
				+ "\"TABLE_NAME\", "
				+ "\"NON_UNIQUE\", "
				+ "\"INDEX_QUALIFIER\", "
				+ "\"INDEX_NAME\", "
				+ "\"TYPE\", "
				+ "\"SEQ_IN_INDEX\" as \"ORDINAL_POSITION\", "
				+ "\"COLUMN_NAME\", "
				+ "\"COLLATION\" as \"ASC_OR_DESC\", "
				+ "\"CARDINALITY\", "
				+ "\"PAGES\", "
				+ "\"FILTER_CONDITION\" "
				+ "from "
				+ "\"SELNERIO\".\"ODBC_STATISTICS\" "
				+ condStr
				+ whereUnique + "order by \"NON_UNIQUE\", \"TYPE\", \"INDEX_NAME\", \"ORDINAL_POSITION\", \"TABLE_SCHEM\", \"TABLE_NAME\"";

		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves the maximum number of hex characters this
	 * database allows in an inline binary literal.
	 *
	 * @return max. number of hex characters allowed in a
	 *         binary literal; 0 means that there is no
	 *         limit or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxBinaryLiteralLength() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(37);
	}

	/**
	 * Retrieves the maximum number of characters this
	 * database allows for a catalog name.
	 *
	 * @return max. number of characters allowed for a
	 *         catalog name; 0 means that there is no
	 *         limit or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxCatalogNameLength() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(38);
	}

	/**
	 * Retrieves the maximum number of characters this database
	 * allows for a character literal.
	 *
	 * @return max. number of characters allowed for a character
	 *         literal; 0 means that there is no limit or the limit
	 *         is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxCharLiteralLength() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(39);
	}

	/**
	 * Retrieves the maximum number of characters this
	 * database allows for a column name.
	 *
	 * @return max. number of characters allowed for a
	 *         column name; 0 means that there is no
	 *         limit or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxColumnNameLength() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(40);
	}

	/**
	 * Retrieves the maximum number of columns this
	 * database allows in a GROUP BY clause.
	 *
	 * @return max. number of columns allowed in a
	 *         GROUP BY clause; 0 means that there
	 *         is no limit or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxColumnsInGroupBy() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(41);
	}

	/**
	 * Retrieves the maximum number of columns this
	 * database allows in an index.
	 *
	 * @return max. number of columns allowed in an
	 *         index; 0 means that there is no limit
	 *         or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxColumnsInIndex() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(42);
	}

	/**
	 * Retrieves the maximum number of columns this
	 * database allows in an ORDER BY clause.
	 *
	 * @return max. number of columns allowed in an
	 *         ORDER BY clause; 0 means that there
	 *         is no limit or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxColumnsInOrderBy() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(43);
	}

	/**
	 * Retrieves the maximum number of columns this
	 * database allows in a SELECT list.
	 *
	 * @return max. number of columns allowed in a
	 *         SELECT list; 0 means that there is
	 *         no limit or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxColumnsInSelect() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(44);
	}

	/**
	 * Retrieves the maximum number of columns this
	 * database allows in a table.
	 *
	 * @return max. number of columns allowed in a
	 *         table; 0 means that there is no limit
	 *         or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxColumnsInTable() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(45);
	}

	/**
	 * Retrieves the maximum number of concurrent connections to
	 * this database that is possible. This method always
	 * returns 0.
	 * @return max. number of connections; 0 means that there
	 *         is no limit or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxConnections() throws java.sql.SQLException {
		return 0;
	}

	/**
	 * Retrieves the maximum number of characters this
	 * database allows in a cursor name.
	 *
	 * @return max. number of characters allowed for
	 *         a cursor name; 0 means that there is
	 *         no limit or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxCursorNameLength() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(46);
	}

	/**
	 * Retrieves the maximum number of bytes this database
	 * allows for an index, including all of the parts of the
	 * index.
	 *
	 * @return max. number of bytes allowed in an index
	 * 	  including all of the parts of the index; 0
	 * 	  means that there is no limit or the limit is
	 * 	  not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxIndexLength() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(48);
	}

	/**
	 * Retrieves the maximum number of characters that
	 * this database allows in a procedure name.
	 *
	 * @return max. number of characters allowed for a
	 * 	       procedure name; 0 means that there is no
	 * 	       limit or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxProcedureNameLength() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(50);
	}

	/**
	 * Retrieves the maximum number of bytes this
	 * database allows for a row.
	 *
	 * @return max. number of bytes allowed for a
	 * 	       row; 0 means that there is no limit
	 * 	       or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxRowSize() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(51);
	}

	/**
	 * Retrieves the maximum number of characters that this
	 * database allows in a schema name.
	 *
	 * @return max. number of characters allowed for a schema
	 *         name; 0 means that there is no limit or the limit
	 *         is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxSchemaNameLength() throws java.sql.SQLException {
		if (!conn.isStandalone())
			return 0;
		return conn.getStringTable().readInt(52);
	}

	/**
	 * Retrieves the maximum number of characters this
	 * database allows in an SQL statement.
	 *
	 * @return max. number of characters allowed for an SQL
	 * 	       statement; 0 means that there is no limit or
	 * 	       the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxStatementLength() throws java.sql.SQLException {

		// Unlike the other limits, which answer 0 on a connection that is not standalone, this one
		// answers 128.
		if (!conn.isStandalone())
			return 128;

		return conn.getStringTable().readInt(53);
	}

	/**
	 * Retrieves the maximum number of active statements
	 * to this database that can be open at the same time.
	 * The method always returns 0.
	 *
	 * @return the number of active statements to this database
	 * 				that can be open at the same time
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxStatements() throws java.sql.SQLException {
		return 0;
	}

	/**
	 * Retrieves the maximum number of characters this
	 * database allows in a table name.
	 *
	 * @return max. number of characters allowed for a
	 *         table name; 0 means that there is no
	 *         limit or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxTableNameLength() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(54);
	}

	/**
	 * Retrieves the maximum number of tables this
	 * database allows in a SELECT statment.
	 *
	 * @return max. number of tables allowed in a
	 *     	   SELECT; 0 means that there is no
	 * 	       limit or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxTablesInSelect() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(55);
	}

	/**
	 * Retrieves the maximum number of characters this
	 * database allows for a user name.
	 *
	 * @return max. number of characters allowed for a
	 *         user name; 0 means that there is no limit
	 *         or the limit is not known
	 * @exception SQLException if a database access error occurs
	 */
	public final int getMaxUserNameLength() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return 0;

		return conn.getStringTable().readInt(56);
	}

	/* Support methods */

	/**
	 * Joins, comma-separated, the values whose bit is set in flags
	 * (bit 0 selects the first value).
	 */
	private static String joinFlagged(int flags, String[] values) {
		// Bit i of flags selects values[i], so array order must follow the bit order of the
		// server's info value. At most 32 bits are tested, and bits past the end of values are
		// ignored. Example: flags 5 (binary 101) with {"ABS","ACOS","ASIN"} gives "ABS,ASIN";
		// flags 0 gives "".
		String res = "";
		int flag = flags;
		int cnt = 0;
		// The shift is arithmetic, but the 32-step limit means only the original bits 0 to 31 are
		// ever tested.
		for (int i = 0; i < 32 && i < values.length; i++, flag >>= 1) {
			if ((flag & 1) == 1) {
				if (cnt > 0) {
					res = res + ",";
				}
				res = res + values[i];
				cnt++;
			}
		}
		return res;
	}

	/**
	 * Retrieves a comma-separated list of math functions
	 * available with this database. These are the Open
	 * Group CLI math function names.
	 *
	 * @return a list of the math functions
	 * @exception SQLException if a database access error occurs
	 */
	public final String getNumericFunctions() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return "";

		// Position in this array is the bit number in info 59: ABS is bit 0 and TRUNCATE is bit
		// 23. Inserting or reordering a name moves every later function onto a different bit.
		String[] values =
				{
						"ABS",
						"ACOS",
						"ASIN",
						"ATAN",
						"ATAN2",
						"CEILING",
						"COS",
						"COT",
						"EXP",
						"FLOOR",
						"LOG",
						"MOD",
						"SIGN",
						"SIN",
						"SQRT",
						"TAN",
						"PI",
						"RAND",
						"DEGREES",
						"LOG10",
						"POWER",
						"RADIANS",
						"ROUND",
						"TRUNCATE"
				};

		return joinFlagged(conn.getStringTable().readInt(59), values);
	}

	/**
	 * Retrieves a description of a table's primary key
	 * columns.
	 *
	 * @param catalog a catalog name; "" retrieves those without
	 *        a catalog; null means that the catalog name should
	 *        not be used to narrow down the search
	 * @param schema a schema name pattern; "" retrieves those
	 *        without a schema
	 * @param table a table name
	 * @return a ResultSet object in which each row is a primary
	 *         key column description
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getPrimaryKeys(String catalog,
												   String schema,
												   String table)
			throws java.sql.SQLException {
		String sqlstr;
		Object constraints[][] =
				{
						{schema, "table_owner", "=", new Boolean(true)},
						{table, "table_name", "=", new Boolean(false)},
				};

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(289);
		sqlstr = "select "
				+ "\"TABLE_QUALIFIER\" as \"TABLE_CAT\", "
				+ "\"TABLE_OWNER\" as \"TABLE_SCHEM\", "
				+ "\"TABLE_NAME\", "
				+ "\"COLUMN_NAME\", "
				+ "\"KEY_SEQ\", "
				+ "\"PK_NAME\" "
				+ "from \"SELNERIO\".\"ODBC_PRIMARYKEYS\" "
				+ buildWhereClause(constraints, conn.getServerVersion())
				+ "order by \"COLUMN_NAME\"";
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves a description of the given catalog's system or user
	 * function parameters and return type.
	 *
	 * @param catalog a catalog name; "" retrieves those without a
	 * 		  catalog; null means that the catalog name should not
	 * 		  be used to narrow down the search
	 * @param schemaPattern a schema name pattern; "" retrieves
	 * 		  those without a schema
	 * @param procedureNamePattern a procedure name pattern
	 * @param columnNamePattern a column name pattern
	 * @return a ResultSet object in which each row is the description
	 *         of a column description
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getProcedureColumns(String catalog,
														String schemaPattern,
														String procedureNamePattern,
														String columnNamePattern)
			throws java.sql.SQLException {
		String sqlstr;
		Object constraints[][] =
				{
						{schemaPattern, "procedure_schem", "like", new Boolean(true)},
						{procedureNamePattern, "procedure_name", "like", new Boolean(false)},
						{columnNamePattern, "column_name", "like", new Boolean(false)},
				};

		// The same condStr is used in both halves of the union, so result columns and parameters
		// are filtered alike. A type filter always follows, hence "where " or "and ".
		String condStr = buildWhereClause(constraints, conn.getServerVersion());

		if (condStr.length() == 0) {
			condStr += "where ";
		}
		else {
			condStr += "and ";
		}

		// Do not return parameters with unknown types in the result set.
		condStr += "(\"INTERNAL_VERSION\" in (2,3,6,7) or " +
				"(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or " +
				"(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ";

		// union drops duplicate rows, and the final order by applies to the combined result.
		sqlstr = "select "
				+ "\"PROCEDURE_CAT\", "
				+ "\"PROCEDURE_SCHEM\", "
				+ "\"PROCEDURE_NAME\", "
				+ "\"COLUMN_NAME\", "
				+ "\"COLUMN_TYPE\", "
				+ "\"DATA_TYPE\", "
				+ "\"TYPE_NAME\", "
				+ "\"PRECISION\", "
				+ "\"BUFFER_LENGTH\" as \"LENGTH\", "
				+ "\"DECIMAL_DIGITS\" as \"SCALE\", "
				+ "\"NUM_PREC_RADIX\" as \"RADIX\", "
				+ "\"NULLABLE\", "
				+ "\"SELNERIO\".\"ODBC3_PROCRESCOLS\".\"REMARKS\" "
				+ "from "
				+ "\"SELNERIO\".\"ODBC3_PROCRESCOLS\" "
				+ condStr
				+ "union "
				+ "select "
				+ "\"PROCEDURE_CAT\", "
				+ "\"PROCEDURE_SCHEM\", "
				+ "\"PROCEDURE_NAME\", "
				+ "\"COLUMN_NAME\", "
				+ "\"COLUMN_TYPE\", "
				+ "\"DATA_TYPE\", "
				+ "\"TYPE_NAME\", "
				+ "\"PRECISION\", "
				+ "\"BUFFER_LENGTH\" as \"LENGTH\", "
				+ "\"DECIMAL_DIGITS\" as \"SCALE\", "
				+ "\"NUM_PREC_RADIX\" as \"RADIX\", "
				+ "\"NULLABLE\", "
				+ "\"SELNERIO\".\"ODBC3_PROCPARAMS\".\"REMARKS\" "
				+ "from \"SELNERIO\".\"ODBC3_PROCPARAMS\" "
				+ condStr
				+ "order by \"PROCEDURE_SCHEM\", \"PROCEDURE_NAME\"";

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(290);
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves the database vendor's preferred term for
	 * "procedure".
	 *
	 * @return the vendor term; "" if the connection is not standalone
	 * @exception SQLException if a database access error occurs
	 */
	public final String getProcedureTerm() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return "";

		return conn.getStringTable().readString(116);
	}

	/**
	 * Retrieves a description of the system or user procedures
	 * available in a specified catalog.
	 *
	 * @param catalog a catalog name; "" retrieves those without a
	 * 		  catalog; null means that the catalog name should not
	 * 		  be used to narrow down the search
	 * @param schemaPattern a schema name pattern; "" retrieves
	 * 		  those without a schema
	 * @param procedureNamePattern a procedure name pattern
	 * @return a ResultSet object in which each row is a procedure
	 * 	       description.
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getProcedures(String catalog,
												  String schemaPattern,
												  String procedureNamePattern)
			throws java.sql.SQLException {

		String sqlstr;
		Object constraints[][] =
				{
						{schemaPattern, "procedure_schem", "like", new Boolean(true)},
						{procedureNamePattern, "procedure_name", "like", new Boolean(false)},
				};

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(291);
		// No type filter follows here, so condStr may stay empty and the query has no where
		// clause.
		String condStr = buildWhereClause(constraints, conn.getServerVersion());

		sqlstr = "select "
				+ "\"PROCEDURE_CAT\", "
				+ "\"PROCEDURE_SCHEM\", "
				+ "\"PROCEDURE_NAME\", "
				+ "\"NUM_INPUT_PARAMS\", "
				+ "\"NUM_OUTPUT_PARAMS\", "
				+ "\"NUM_RESULT_SETS\", "
				+ remarksColumn()+", "
				+ "\"PROCEDURE_TYPE\" "
				+ "from "
				+ "\"SELNERIO\".\"ODBC3_PROCEDURES\" "
				+ condStr
				+ "order by \"PROCEDURE_SCHEM\","
				+ "\"PROCEDURE_NAME\"";
		return stmt.executeQuery(sqlstr);

	}

	/**
	 * Retrieves a comma-separated list of all the SQL keywords
	 * that are specific to Selnerio and not standard SQL or SQL99
	 * keywords.
	 *
	 * @return the string containing the SQL keywords
	 * @exception SQLException if a database access error occurs
	 */
	public final String getSQLKeywords() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return "";

		return conn.getStringTable().readString(161);
	}

	/**
	 * Retrieves the name used in this database for a schema.
	 *
	 * @return the vendor term; "" if the connection is not standalone
	 * @exception SQLException if a database access error occurs
	 */
	public final String getSchemaTerm() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return "";

		return conn.getStringTable().readString(114);
	}

	/**
	 * Retrieves the schema names available in this database. The results
	 * are ordered by schema name.
	 *
	 * @return a ResultSet object in which each row has a single string
	 * 	       column that is a schema name
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getSchemas() throws java.sql.SQLException {
		String sqlstr;

		java.sql.Statement stmt = conn.createStatement();

		// Three server ranges apply. Below 35, schemas come from object usage: a schema row gives
		// its own name and any other object gives its schema. From 35 to 39, EXT_SCHEMAS is read.
		// In both, 'SYSTEM' is added when any table exists in it, and union drops the duplicate if
		// it is already listed. From 40, EXT_SCHEMAS alone is used.
		if (conn.getServerVersion() < 35) {
			sqlstr = "select distinct case when \"OBJECT_TYPE\" = 'SCHEMA' "
					+ "then \"OBJECT_NAME\" "
					+ "else \"OBJECT_SCHEMA\" end "
					+ "as \"TABLE_SCHEM\" "
					+ "from "
					+ "\"INFORMATION_SCHEMA\".\"EXT_OBJECT_IDENT_USAGE\" "
					+ "where "
					+ "\"OBJECT_SCHEMA\" is not null "
					+ "union "
					+ "select 'SYSTEM' "
					+ "from "
					+ "\"SYSTEM\".\"ONEROW\" "
					+ "where "
					+ "exists (select * "
					+ "from \"INFORMATION_SCHEMA\".\"TABLES\" "
					+ "where \"TABLE_SCHEMA\"='SYSTEM') "
					+ "order by \"TABLE_SCHEM\"";
		}
		else {
			if (conn.getServerVersion() < 40) {
				sqlstr = "select distinct \"SCHEMA_NAME\" as \"TABLE_SCHEM\" "
						+ "from \"INFORMATION_SCHEMA\".\"EXT_SCHEMAS\" "
						+ "union "
						+ "select 'SYSTEM' "
						+ "from \"SYSTEM\".\"ONEROW\" "
						+ "where exists (select * "
						+ "from \"INFORMATION_SCHEMA\".\"TABLES\" "
						+ "where \"TABLE_SCHEMA\"='SYSTEM') "
						+ "order by \"TABLE_SCHEM\"";
			}
			else {
				sqlstr = "select distinct \"SCHEMA_NAME\" as \"TABLE_SCHEM\" "
						+ "from \"INFORMATION_SCHEMA\".\"EXT_SCHEMAS\" "
						+ "order by \"TABLE_SCHEM\"";
			}
		}

		requireStandalone(292);
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves the string that can be used to escape occurrences 
	 * of "_" or "%" in an argument to the LIKE operator from
	 * this database.
	 *
	 * @return the string used to escape wildcard characters
	 * @exception SQLException if a database access error occurs
	 */
	public final String getSearchStringEscape() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return "";

		return conn.getStringTable().readString(110);
	}

	/**
	 * Retrieves a comma-separated list of string functions available
	 * with this database.
	 *
	 * @return the list of the available string functions
	 * @exception SQLException if a database access error occurs
	 */
	public final String getStringFunctions() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return "";

		// Same position rule for info 74: CONCAT is bit 0 and POSITION is bit 23.
		String[] values =
				{
						"CONCAT",
						"INSERT",
						"LEFT",
						"LTRIM",
						"LENGTH",
						"LOCATE",
						"LCASE",
						"REPEAT",
						"REPLACE",
						"RIGHT",
						"RTRIM",
						"SUBSTRING",
						"UCASE",
						"ASCII",
						"CHAR",
						"DIFFERENCE",
						"LOCATE_2",
						"SOUNDEX",
						"SPACE",
						"BIT_LENGTH",
						"CHAR_LENGTH",
						"CHARACTER_LENGTH",
						"OCTET_LENGTH",
						"POSITION"
				};

		return joinFlagged(conn.getStringTable().readInt(74), values);
	}

	/**
	 * Retrieves a comma-separated list of functions for
	 * system-specific options.
	 *
	 * @return the list of system functions
	 * @exception SQLException if a database access error occurs
	 */
	public final String getSystemFunctions() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return "";

		// Same position rule for info 76: USER is bit 0 and IFNULL is bit 2.
		String[] values =
				{
						"USER",
						"DATABASE",
						"IFNULL"
				};

		return joinFlagged(conn.getStringTable().readInt(76), values);
	}

	/**
	 * Retrieves a description of the access rights for each
	 * table available in a catalog. Note that a table privilege
	 * applies to one or more columns in the table. It would
	 * be wrong to assume that this privilege applies to all
	 * columns (this may be true for some systems but is not
	 * true for all.)
	 *
	 * @param catalog a catalog name; "" retrieves those without
	 * 		  a catalog; null means that the catalog name should
	 * 		  not be used to narrow down the search
	 * @param schemaPattern a schema name pattern; "" retrieves
	 * 		  those without a schema
	 * @param tableNamePattern a table name pattern
	 * @return a ResultSet object in which each row is a table
	 * 	       privilege description
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getTablePrivileges(String catalog,
													   String schemaPattern,
													   String tableNamePattern)
			throws java.sql.SQLException {

		String sqlstr;
		Object constraints[][] =
				{
						{schemaPattern, "table_owner", "like", new Boolean(true)},
						{tableNamePattern, "table_name", "like", new Boolean(false)},
				};

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(293);
		sqlstr = "select "
				+ "\"TABLE_QUALIFIER\" as \"TABLE_CAT\", "
				+ "\"TABLE_OWNER\" as \"TABLE_SCHEM\", "
				+ "\"TABLE_NAME\", "
				+ "\"GRANTOR\", "
				+ "\"GRANTEE\", "
				+ "\"PRIVILEGE\", "
				+ "\"IS_GRANTABLE\" "
				+ "from "
				+ "\"SELNERIO\".\"ODBC_TABLEPRIVS\" "
				+ buildWhereClause(constraints, conn.getServerVersion())
				+ "order by \"TABLE_SCHEM\", \"TABLE_NAME\", "
				+ "\"PRIVILEGE\"";
		return stmt.executeQuery(sqlstr);

	}

	/**
	 * Retrieves the table types available in this database.
	 *
	 * @return a ResultSet object in which each row has a single
	 *         String column that is a table type
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getTableTypes() throws java.sql.SQLException {
		String sqlstr;

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(294);
		sqlstr = "select "
				+ "\"TABLE_TYPE\" "
				+ "from "
				+ "\"SELNERIO\".\"ODBC_TABLE_TYPES\" "
				+ "order by \"TABLE_TYPE\"";
		return stmt.executeQuery(sqlstr);

	}

	/**
	 * Retrieves a description of the tables available in the
	 * given catalog. Only table descriptions matching the
	 * catalog, schema, table name and type criteria are
	 * returned. They are ordered by tableType, tableSchema,
	 * and tableName
	 *
	 * @param catalog a catalog name
	 * 		  <LI> a catalog name retrieves those without a catalog
	 * 		  <LI> null means that the catalog name should not be
	 * 		  used to narrow down the search
	 * @param schemaPattern a schema name pattern
	 * @param tablePattern a table name pattern
	 * @param types a list of table types to include; null returns
	 * 		  all types
	 * @return a ResultSet object in which each row is a table description
	 * 		  TABLE_CAT String => table catalog (may be null)
	 * 		  TABLE_SCHEM String => table schema (may be null)
	 * 		  TABLE_NAME String => table name
	 * 		  TABLE_TYPE String => table type. 
	 * 		  REMARKS String => explanatory comment on the table
	 * 		  TYPE_CAT String => the types catalog (may be null).  
	 * 		  TYPE_SCHEM String => the types schema (may be null)
	 * 		  TYPE_NAME String => type name (may be null)
	 * 		  SELF_REFERENCING_COL_NAME String => name of the desig-
	 *          nated "identifier" column of a typed table (may be null).  
	 * 		  REF_GENERATION String => specifies how values in 
	 *          SELF_REFERENCING_COL_NAME are created. 
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getTables(String catalog,
											  String schemaPattern,
											  String tablePattern,
											  String[] types)
			throws java.sql.SQLException {
		String sqlstr;
		boolean firstType = true;
		Object constraints[][] =
				{
						{schemaPattern, "table_owner", "like", new Boolean(true)},
						{tablePattern, "table_name", "like", new Boolean(false)}
				};
		String selectStr = new StringBuffer()
				.append("select ")
				.append("\"TABLE_QUALIFIER\" as \"TABLE_CAT\",")
				.append("\"TABLE_OWNER\" as \"TABLE_SCHEM\", ")
				.append("\"TABLE_NAME\",")
				.append("\"TABLE_TYPE\", ")
				.append(remarksColumn()+",")

				.append("cast(null as varchar(128)) as \"TYPE_CAT\" ,")
				.append("cast(null as varchar(128)) as \"TYPE_SCHEM\" ,")
				.append("cast(null as varchar(128)) as \"TYPE_NAME\" ,")
				.append("cast(null as varchar(128)) as \"SELF_REFERENCING_COL_NAME\" ,")
				.append("cast(null as varchar(128)) as \"REF_GENERATION\" ")


				.append("from ")
				.append("\"SELNERIO\".\"ODBC_TABLES\" ")
				.toString();

		String condition = buildWhereClause(constraints, conn.getServerVersion());
		sqlstr = selectStr + condition;

		// Null entries in types are skipped. If every entry is null or the array is empty, no type
		// condition is added, the same as types == null. Example: {"TABLE", null, "VIEW"} adds
		// "table_type in('TABLE','VIEW') ".
		if (types != null) {
			for (int i = 0; i < types.length; i++) {
				if (types[i] == null) continue;
				if (firstType) {
					if (condition.length() == 0) {
						sqlstr += "where ";
					}
					else {
						sqlstr += "and ";
					}
					// "where " or "and " is chosen once, at the first non-null type. Each type is
					// quoted through escapeQuotes.
					sqlstr += "table_type in(\'" + escapeQuotes(types[i]) + "\'";
					firstType = false;
				}
				else {
					sqlstr += ",\'" + escapeQuotes(types[i]) + "\'";
				}
			}
			if (!firstType) {
				sqlstr += ") ";
			}
		}
		// Every piece before this ends with a blank, so no separator is needed.
		sqlstr += "order by table_type, table_schem, table_name";

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(295);
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves a list of SQL time and date
	 * functions available with this database.
	 *
	 * @return the list of the availiable time and date functions
	 * @exception SQLException if a database access error occurs
	 */
	public final String getTimeDateFunctions() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return "";

		// Same position rule for info 148: NOW is bit 0 and EXTRACT is bit 20.
		String[] values =
				{
						"NOW",
						"CURDATE",
						"DAYOFMONTH",
						"DAYOFWEEK",
						"DAYOFYEAR",
						"MONTH",
						"QUARTER",
						"WEEK",
						"YEAR",
						"CURTIME",
						"HOUR",
						"MINUTE",
						"SECOND",
						"TIMESTAMPADD",
						"TIMESTAMPDIFF",
						"DAYNAME",
						"MONTHNAME",
						"CURRENT_DATE",
						"CURRENT_TIME",
						"CURRENT_TIMESTAMP",
						"EXTRACT"
				};

		return joinFlagged(conn.getStringTable().readInt(148), values);
	}

	/**
	 * Retrieves a description of all the standard SQL types supported by
	 * Selnerio. They are ordered by DATA_TYPE and then by how closely
	 * the data type maps to the corresponding JDBC SQL type.
	 *
	 * @return a ResultSet object in which each row is an SQL type
	 * 		  description. Columns are:
	 * 		  TYPE_NAME String=> Type name
	 * 		  DATA_TYPE int => SQL data type from java.sql.Types
	 * 		  PRECISION int=> maximum precision
	 * 		  LITERAL_PREFIX String => prefix used to quote a
	 * 		  literal (may be null)
	 * 		  LITERAL_SUFFIX String => suffix used to quote a
	 * 		  literal (may be null)
	 * 		  CREATE_PARAMS String => parameters used in creating
	 * 		  the type (may be null)
	 * 		  NULLABLE short => can you use NULL for this type?
	 * 		  CASE_SENSITIVE boolean=> is it case sensitive?
	 * 		  SEARCHABLE short=> can you use "WHERE" based on 
	 * 		  this type?
	 * 		  UNSIGNED_ATTRIBUTE boolean=> is it unsigned?
	 * 		  FIXED_PREC_SCALE boolean=> can it be a money value?
	 * 		  AUTO_INCREMENT boolean=> can it be used for an
	 * 		  auto-increment value?
	 * 		  LOCAL_TYPE_NAME String => localized version of type
	 * 		  name (may be null)
	 * 		  MINIMUM_SCALE short=> minimum scale supported
	 * 		  MAXIMUM_SCALE short=> maximum scale supported
	 * 		  SQL_DATA_TYPE int=> unused
	 * 		  SQL_DATETIME_SUB int=> unused
	 * 		  NUM_PREC_RADIX int=> usually 2 or 10
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getTypeInfo() throws java.sql.SQLException {
		String sqlstr = "";
		java.sql.Statement stmt = conn.createStatement();

		// Below 40 the driver supplies the interval literal parts itself. Codes 101 to 113 and -80
		// to -92 get the prefix INTERVAL ' and a suffix that closes the quote and names the
		// qualifier, with the codes paired in literalSuffix. Example: DATA_TYPE 103 gets INTERVAL
		// ' and ' DAY(7), so a literal reads INTERVAL '5' DAY(7).
		String literalPrefix = "case when data_type>=101 and data_type<=113 or data_type>=-92 and data_type<=-80 "
				+"then 'INTERVAL '''"
				+" else \"LITERAL_PREFIX\" end \"LITERAL_PREFIX\"";

		String literalSuffix = "case "
				+ "when data_type=-92 or data_type=113 then ''' MINUTE(10) TO SECOND(9)'"
				+ "when data_type=-91 or data_type=112 then ''' HOUR(8) TO SECOND(9)'"
				+ "when data_type=-90 or data_type=111 then ''' HOUR(8) TO MINUTE'"
				+ "when data_type=-89 or data_type=110 then ''' DAY(7) TO SECOND(9)'"
				+ "when data_type=-88 or data_type=109 then ''' DAY(7) TO MINUTE'"
				+ "when data_type=-87 or data_type=108 then ''' DAY(7) TO HOUR'"
				+ "when data_type=-82 or data_type=107 then ''' YEAR(7) TO MONTH'"
				+ "when data_type=-86 or data_type=106 then ''' SECOND(12,9)'"
				+ "when data_type=-85 or data_type=105 then ''' MINUTE(10)'"
				+ "when data_type=-84 or data_type=104 then ''' HOUR(8)'"
				+ "when data_type=-83 or data_type=103 then ''' DAY(7)'"
				+ "when data_type=-81 or data_type=102 then ''' MONTH(7)'"
				+ "when data_type=-80 or data_type=101 then ''' YEAR(7)'"
				+ "else \"LITERAL_SUFFIX\" end \"LITERAL_SUFFIX\"";

		sqlstr = "select "
				+ "\"TYPE_NAME\", "
				+ "\"DATA_TYPE\", "
				+ "\"COLUMN_SIZE\" as \"PRECISION\", "
				+ (conn.getServerVersion() >= 40 ? "\"LITERAL_PREFIX\"" : literalPrefix)+", "
				+ (conn.getServerVersion() >= 40 ? "\"LITERAL_SUFFIX\"" : literalSuffix)+", "
				+ "\"CREATE_PARAMS\", "
				+ "\"NULLABLE\", "
				+ "\"CASE_SENSITIVE\", "
				+ "\"SEARCHABLE\", "
				+ "\"UNSIGNED_ATTRIBUTE\", "
				+ "\"FIXED_PREC_SCALE\", "
				+ "\"AUTO_UNIQUE_VALUE\" as \"AUTO_INCREMENT\", "
				+ "\"LOCAL_TYPE_NAME\", "
				+ "\"MINIMUM_SCALE\", "
				+ "\"MAXIMUM_SCALE\", "
				+ "\"SQL_DATA_TYPE\", "
				+ "\"SQL_DATETIME_SUB\", "

				+ "\"NUM_PREC_RADIX\", "
				+ "\"INTERNAL_TYPEORDER\" "
				+ "from "
				+ "\"SELNERIO\".\"ODBC3_GETTYPEINFO\" ";

		// Do not return types with unknown internal versions in the result set.
		sqlstr += "where " +
				"(\"INTERNAL_VERSION\" in (2,3,6,7) or " +
				"(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or " +
				"(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ";

		// INTERNAL_TYPEORDER ranks rows that share a DATA_TYPE, ahead of the name. It is also
		// returned as an extra column after NUM_PREC_RADIX.
		sqlstr += " order by \"DATA_TYPE\",\"INTERNAL_TYPEORDER\",\"TYPE_NAME\"";


		requireStandalone(296);
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves the URL for this DBMS.
	 *
	 * @return the URL for this DBMS
	 * @exception SQLException if a database access error occurs
	 */
	public final String getURL() throws java.sql.SQLException {
		return conn.getUrl();
	}

	/**
	 * Retrieves the user name as known to this database.
	 *
	 * @return the database user name
	 * @exception SQLException if a database access error occurs
	 */
	public final String getUserName() throws java.sql.SQLException {
		return conn.getUserName();
	}

	/**
	 * Retrieves a description of a table's columns that are
	 * automatically updated when any value in a row is updated.
	 *
	 * This method always returns an empty result set.
	 *
	 * @param catalog a catalog name; "" retrieves those without a catalog;
	 * 				null means that the catalog name should not be used to 
	 * 				narrow down the search
	 * @param schema a schema name pattern; "" retrieves those without a schema
	 * @param table a table name
	 * @return an empty ResultSet object with the columns
	 * 				SCOPE, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE,
	 * 				BUFFER_LENGTH, DECIMAL_DIGITS and PSEUDO_COLUMN
	 * @exception SQLException if a database access error occurs
	 */

	public final java.sql.ResultSet getVersionColumns(String catalog,
													  String schema,
													  String table)
			throws java.sql.SQLException {
		// The result is always empty because 1 = 2 is never true. Selecting from ODBC3_SPECCOLUMNS
		// gives it the same columns as getBestRowIdentifier.
		String sqlstr = "select "
				+ "\"SCOPE\", "
				+ "\"COLUMN_NAME\", "
				+ "\"DATA_TYPE\", "
				+ "\"TYPE_NAME\", "
				+ "\"COLUMN_SIZE\", "
				+ "\"BUFFER_LENGTH\", "
				+ "\"DECIMAL_DIGITS\", "
				+ "\"PSEUDO_COLUMN\" "
				+ "from "
				+ "\"SELNERIO\".\"ODBC3_SPECCOLUMNS\" "
				+ "where 1 = 2";
		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(297);
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves whether a catalog appears at the start of a fully
	 * qualified table name. If not, the catalog appears at the end.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean isCatalogAtStart() throws java.sql.SQLException {
		// A connection that is not standalone answers true without a server call.
		if (!conn.isStandalone())
			return true;
		if (conn.getStringTable().readInt(10) == 1)
			return true;
		return false;
	}

	/**
	 * Retrieves whether the database is in read-only mode.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean isReadOnly() throws java.sql.SQLException {
		return conn.isReadOnly();
	}

	/**
	 * Retrieves whether a NULL and non-NULL result is NULL.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean nullPlusNonNullIsNull() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(12) == 0)
			return true;
		return false;
	}

	/**
	 * Determines whether NULL values are sorted at end regardless
	 * of sort order.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean nullsAreSortedAtEnd() throws java.sql.SQLException {

		// Of the four NULL-ordering methods, only this one answers true on a connection that is
		// not standalone.
		if (!conn.isStandalone()) {
			return true;
		}


		// Info 58 is shared by the four NULL-ordering methods: 0 means high, 1 low, 2 at start and
		// 4 at end. At most one of them is true on a standalone connection.
		if (conn.getStringTable().readInt(58) == 4)
			return true;

		return false;
	}

	/**
	 * Retrieves whether NULL values are sorted at start regardless
	 * of sort order.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean nullsAreSortedAtStart() throws java.sql.SQLException {
		if (!conn.isStandalone())
			return false;
		if (conn.getStringTable().readInt(58) == 2)
			return true;
		return false;
	}

	/**
	 * Retrieves whether NULL values are sorted high.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean nullsAreSortedHigh() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(58) == 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether NULL values are sorted low.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean nullsAreSortedLow() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(58) == 1)
			return true;
		return false;
	}

	/**
	 * Determines whether this database treats mixed case 
	 * unquoted SQL identifiers as case insensitive and 
	 * stores them in lower case.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean storesLowerCaseIdentifiers() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		// Info 155 describes unquoted identifiers and info 61 quoted ones. In both, 1 means upper
		// case, 2 lower case, and 3 or 4 mixed case.
		if (conn.getStringTable().readInt(155) == 2)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database treats mixed case quoted 
	 * SQL identifiers as case sensitive and as a result 
	 * stores them in lower case.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean storesLowerCaseQuotedIdentifiers() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(61) == 2)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database treats mixed case unquoted
	 * SQL identifiers as case insensitive and stores them in
	 * mixed case.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean storesMixedCaseIdentifiers() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		int caseMode = conn.getStringTable().readInt(155);
		if ((caseMode == 4) || (caseMode == 3))
			return true;
		return false;
	}
	/**
	 * Retrieves whether this database treats mixed case quoted SQL identifiers
	 * as case sensitive and as a result stores them in mixed case.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean storesMixedCaseQuotedIdentifiers() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		int caseMode = conn.getStringTable().readInt(61);
		if ((caseMode == 4) || (caseMode == 3))
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database treats mixed case unquoted
	 * SQL identifiers as case insensitive and stores them
	 * in upper case.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean storesUpperCaseIdentifiers() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(155) == 1)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database treats mixed case quoted
	 * SQL identifiers as case sensitive and as a result stores
	 * them in upper case.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean storesUpperCaseQuotedIdentifiers() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(61) == 1)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports the ANSI92 
	 * entry level SQL grammar.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsANSI92EntryLevelSQL() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		// Info 62 is a level: above 0 gives entry level, 4 and up intermediate, 8 and up full. A
		// higher answer therefore implies the lower ones.
		if (conn.getStringTable().readInt(62) > 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports the ANSI92 
	 * full SQL grammar.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsANSI92FullSQL() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(62) >= 8)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports the ANSI92 
	 * intermediate SQL grammar.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsANSI92IntermediateSQL() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(62) >= 4)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports ALTER TABLE with
	 * add column. 
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsAlterTableWithAddColumn() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		// Info 6 is a bitmap. Add column tests 0x0020, and drop column tests 0x0c00, where either
		// of the two bits is enough.
		if ((conn.getStringTable().readInt(6) & 0x0020) != 0)
			return true;
		return false;

	}

	/**
	 * Retrieves whether this database supports ALTER TABLE with
	 * drop column.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsAlterTableWithDropColumn() throws java.sql.SQLException {
		if (!conn.isStandalone())
			return false;
		if ((conn.getStringTable().readInt(6) & (0x0c00)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether a catalog name can be used in a data
	 * manipulation statement.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsCatalogsInDataManipulation() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		// Info 11 is a bitmap shared by the five catalog methods: 0x01 data manipulation, 0x02
		// procedure calls, 0x04 table definitions, 0x08 index definitions and 0x10 privilege
		// definitions. Info 120 uses the same layout for schemas.
		if ((conn.getStringTable().readInt(11) & (0x0001)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether a catalog name can be used in an index
	 * definition statement. 
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsCatalogsInIndexDefinitions() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if ((conn.getStringTable().readInt(11) & (0x0008)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether a catalog name can be used in a privilege
	 * definition statement. 
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsCatalogsInPrivilegeDefinitions() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if ((conn.getStringTable().readInt(11) & (0x0010)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether a catalog name can be used in a procedure
	 * call statement. 
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsCatalogsInProcedureCalls() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if ((conn.getStringTable().readInt(11) & (0x0002)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether a catalog name can be used in a table
	 * definition statement. 
	 *
	 * @return "true" if so; "false" otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsCatalogsInTableDefinitions() throws java.sql.SQLException {
		if (!conn.isStandalone())
			return false;
		if ((conn.getStringTable().readInt(11) & (0x0004)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports column aliasing.
	 *
	 * If so, the SQL AS clause can be used to provide names
	 * for computed columns or to provide alias names for columns
	 * as required.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsColumnAliasing() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if ((conn.getStringTable().readInt(92) & (0x0001)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports CONVERT.
	 *
	 * @return true if so; false otherwise
	 * @see #supportsConvert
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsConvert() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if ((conn.getStringTable().readInt(130) & (0x0001)) != 0)
			return true;
		return false;
	}

	/**
	 * Returns the info index holding the conversion bitmap for the
	 * given JDBC type, or 0 if the type has none.
	 */
	private static int typeInfoIndex(int fromType) {
		// Maps a JDBC type to the info number of its conversion bitmap. supportsConvert treats 0
		// as "no bitmap", so a type not listed here, such as BLOB, is never reported convertible.
		switch (fromType) {
			case Types.BIT:
				return 121;
			case Types.TINYINT:
				return 129;
			case Types.BIGINT:
				return 138;
			case Types.LONGVARBINARY:
				return 122;
			case Types.VARBINARY:
				return 128;
			case Types.BINARY:
				return 127;
			case Types.LONGVARCHAR:
				return 123;
			case Types.CHAR:
				return 146;
			case Types.NUMERIC:
				return 143;
			case Types.DECIMAL:
				return 139;
			case Types.INTEGER:
				return 142;
			case Types.SMALLINT:
				return 145;
			case Types.FLOAT:
				return 141;
			case Types.REAL:
				return 144;
			case Types.DOUBLE:
				return 140;
			case Types.VARCHAR:
				return 147;
			case Types.DATE:
				return 135;
			case Types.TIME:
				return 136;
			case Types.TIMESTAMP:
				return 137;
		}
		return 0;
	}

	/**
	 * Retrieves whether this database supports CONVERT for
	 * the given type to another.
	 *
	 * @param fromType the type to convert from
	 * @param toType the type to convert to
	 * @return true if so; false otherwise
	 * @see #supportsConvert
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsConvert(int fromType, int toType)
			throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		int conversions;
		boolean supported = false;
		boolean allsupported = false;

		// Check if fromType is supported
		if (fromType == 0 ||
                (typeInfoIndex (fromType) > 0)
                )
        {
			supported = true;
			if (fromType != 0) {
				// Each fromType has its own conversion bitmap, and toType picks one bit of it.
				// Example: fromType INTEGER reads info 142, and toType VARCHAR then tests bit
				// 0x100.
				conversions = conn.getStringTable().readInt(typeInfoIndex(fromType));
			}
			else {
				conversions = 0x7fffffff;
			}
			// toType 0 succeeds for any accepted fromType without looking at the bitmap.
			if (toType == 0) {
				allsupported = true;
			}
			else {
				// A toType not listed here leaves allsupported false, so the method returns false.
				switch (toType) {
					case Types.BIT:
						if ((conversions & 0x0001000) != 0)
							allsupported = true;
						break;
					case Types.TINYINT:
						if ((conversions & 0x0002000) != 0)
							allsupported = true;
						break;
					case Types.BIGINT:
						if ((conversions & 0x0004000) != 0)
							allsupported = true;
						break;
					case Types.LONGVARBINARY:
						if ((conversions & 0x0040000) != 0)
							allsupported = true;
						break;
					case Types.VARBINARY:
						if ((conversions & 0x0000800) != 0)
							allsupported = true;
						break;
					case Types.BINARY:
						if ((conversions & 0x0000400) != 0)
							allsupported = true;
						break;
					case Types.LONGVARCHAR:
						if ((conversions & 0x0000200) != 0)
							allsupported = true;
						break;
					case Types.CHAR:
						if ((conversions & 0x0000001) != 0)
							allsupported = true;
						break;
					case Types.NUMERIC:
						if ((conversions & 0x0000002) != 0)
							allsupported = true;
						break;
					case Types.DECIMAL:
						if ((conversions & 0x0000004) != 0)
							allsupported = true;
						break;
					case Types.INTEGER:
						if ((conversions & 0x0000008) != 0)
							allsupported = true;
						break;
					case Types.SMALLINT:
						if ((conversions & 0x0000010) != 0)
							allsupported = true;
						break;
					case Types.FLOAT:
						if ((conversions & 0x0000020) != 0)
							allsupported = true;
						break;
					case Types.REAL:
						if ((conversions & 0x0000040) != 0)
							allsupported = true;
						break;
					case Types.DOUBLE:
						if ((conversions & 0x0000080) != 0)
							allsupported = true;
						break;
					case Types.VARCHAR:
						if ((conversions & 0x0000100) != 0)
							allsupported = true;
						break;
					case Types.DATE:
						if ((conversions & 0x0008000) != 0)
							allsupported = true;
						break;
					case Types.TIME:
						if ((conversions & 0x0010000) != 0)
							allsupported = true;
						break;
					case Types.TIMESTAMP:
						if ((conversions & 0x0020000) != 0)
							allsupported = true;
						break;
				}
			}
		}
		if (supported == true && allsupported == true) {
			return true;
		}
		else
			return false;
	}
	/**
	 * Retrieves whether this database supports the ODBC 
	 * Core SQL grammar.
	 *
	 * @return true if the connection is standalone; false otherwise
	 */
	public final boolean supportsCoreSQLGrammar() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		return true;
	}

	/**
	 * Retrieves whether this database supports correlated
	 * subqueries.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsCorrelatedSubqueries() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if ((conn.getStringTable().readInt(75) & (0x0010)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports both data definition
	 * and data manipulation statements within a transaction.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsDataDefinitionAndDataManipulationTransactions()
			throws java.sql.SQLException {
		if (!conn.isStandalone())
			return false;
		if (conn.getStringTable().readInt(77) == 2)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports only data
	 * manipulation statements within a transaction.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsDataManipulationTransactionsOnly() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(77) == 1)
			return true;
		return false;
	}

	/**
	 * Retrieves whether, when table correlation names are supported,
	 * they are restricted to being different from the names of
	 * the tables. 
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsDifferentTableCorrelationNames()
			throws java.sql.SQLException {

		return false;

	}

	/**
	 * Retrieves whether this database supports expressions in the
	 * ORDER BY list. 
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsExpressionsInOrderBy() throws java.sql.SQLException {


		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(96) == 1)
			return true;
		return false;

	}

	/**
	 * Retrieves whether this database supports the ODBC Extended SQL 
	 * grammar. 
	 *
	 * @return true
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsExtendedSQLGrammar() throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database supports full nested outer joins.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsFullOuterJoins() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		// For info 60, any non-zero value answers the two plain outer-join methods; bit 4 alone
		// decides full outer joins.
		if ((conn.getStringTable().readInt(60) & 4) != 0)
			return true;
		return false;

	}

	/**
	 * Retrieves whether this database supports some form of
	 * GROUP BY clause.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsGroupBy() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		// For info 33, any non-zero value means GROUP BY is supported; 2 means beyond select and 3
		// means unrelated.
		if (conn.getStringTable().readInt(33) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports using a column
	 * that is not in the SELECT statement in a GROUP BY clause.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsGroupByBeyondSelect() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(33) == 2)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports using a column that
	 * is not in the SELECT statement in a GROUP BY clause.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsGroupByUnrelated() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(33) == 3)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports the SQL Integrity
	 * Enhancement Facility.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsIntegrityEnhancementFacility()
			throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database supports specifying a LIKE
	 * escape clause.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsLikeEscapeClause() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(100) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database provides limited support
	 * for outer joins.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsLimitedOuterJoins() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(60) != 0)
			return true;
		return false;
	}
	/**
	 * Retrieves whether this database supports the ODBC minimum
	 * SQL grammar. This method always returns true.
	 *
	 * @return true if so; false otherwise
	 * @see #supportsCoreSQLGrammar
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsMinimumSQLGrammar() throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database treats mixed case
	 * unquoted SQL identifiers as case sensitive and as a
	 * result stores them in mixed case.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsMixedCaseIdentifiers()
			throws java.sql.SQLException {
		return false;
	}

	/**
	 * Retrieves whether this database treats mixed case quoted
	 * SQL identifiers as case sensitive and as a result stores
	 * them in mixed case.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsMixedCaseQuotedIdentifiers()
			throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether it is possible to have multiple
	 * ResultSets returned from a CallableStatement simultaneously.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsMultipleResultSets() throws java.sql.SQLException {
		return false;
	}

	/**
	 * Retrieves whether this database allows having multiple
	 * transactions open at once (on different connections).
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsMultipleTransactions()
			throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether columns in this database may be defined
	 * as non-nullable.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsNonNullableColumns()
			throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database supports keeping cursors
	 * open across commits.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsOpenCursorsAcrossCommit()
			throws java.sql.SQLException {

		return false;
	}

	/**
	 * Retrieves whether this database supports keeping cursors
	 * open across rollbacks.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsOpenCursorsAcrossRollback()
			throws java.sql.SQLException {

		return false;
	}

	/**
	 * Retrieves whether this database supports keeping statements
	 * open across commits.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 * @see #getMaxStatements
	 */
	public final boolean supportsOpenStatementsAcrossCommit()
			throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database supports keeping statements
	 * open across rollbacks.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsOpenStatementsAcrossRollback()
			throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database supports using a column that
	 * is not in the SELECT statement in an ORDER BY clause.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsOrderByUnrelated() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(106) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether outer joins are supported.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsOuterJoins() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(60) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether the support for a DELETE WHERE ...
	 * CURRENT OF &lt;cursor&gt; SQL Statement is available. Always true.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsPositionedDelete() throws java.sql.SQLException {

		return true;
	}

	/**
	 * Retrieves whether the support for a UPDATE WHERE ...
	 * CURRENT OF &lt;cursor&gt; SQL Statement is available. Always true.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsPositionedUpdate() throws java.sql.SQLException {

		return true;
	}

	/**
	 * Retrieves whether this database supports schemas in data
	 * manipulation statements.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsSchemasInDataManipulation() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if ((conn.getStringTable().readInt(120) & (0x0001)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports schemas in index
	 * definition statements.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsSchemasInIndexDefinitions() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if ((conn.getStringTable().readInt(120) & (0x0008)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports schemas in
	 * privilege definition statements.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsSchemasInPrivilegeDefinitions()
			throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if ((conn.getStringTable().readInt(120) & (0x0010)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports schemas in
	 * procedure calls.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsSchemasInProcedureCalls() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if ((conn.getStringTable().readInt(120) & (0x0002)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports schemas in table
	 * definitions.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsSchemasInTableDefinitions() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if ((conn.getStringTable().readInt(120) & (0x0004)) != 0)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports SELECT FOR UPDATE
	 * statements. Always true.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsSelectForUpdate() throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database supports invoking
	 * procedures with a CallableStatement object (JDBC escape
	 * notation or ODBC CALL notation).
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsStoredProcedures() throws java.sql.SQLException {

		if (!conn.isStandalone())
			return false;

		if (conn.getStringTable().readInt(108) == 1)
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports subqueries in
	 * comparison expressions.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsSubqueriesInComparisons() throws java.sql.SQLException {

		return true;
	}

	/**
	 * Retrieves whether this database supports subqueries in
	 * 'EXISTS' expressions.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsSubqueriesInExists() throws java.sql.SQLException {

		return true;
	}

	/**
	 * Retrieves whether this database supports subqueries in
	 * 'IN' statements.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsSubqueriesInIns() throws java.sql.SQLException {

		return true;
	}

	/**
	 * Retrieves whether this database supports subqueries in
	 * quantified expressions.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsSubqueriesInQuantifieds() throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database supports table correlation
	 * names.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsTableCorrelationNames()
			throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database supports the given 
	 * transaction isolation level.
	 *
	 * @param level one of the transaction isolation
	 * levels defined in {@code java.sql.Connection}
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsTransactionIsolationLevel(int level)
			throws java.sql.SQLException {


		if (!conn.isStandalone())
			return false;

		int levels;
		// Bitmap of the supported isolation levels
		levels = conn.getStringTable().readInt(78);
		// Each JDBC isolation level is a single bit (1, 2, 4, 8), and every bit of level must be
		// set in levels. Level 0, TRANSACTION_NONE, always gives false. Example: levels = 10 (2 | 8)
		// answers true for READ_COMMITTED and SERIALIZABLE and false for READ_UNCOMMITTED.
		if (((level & levels) == level) && (level > 0))
			return true;
		return false;
	}

	/**
	 * Retrieves whether this database supports transactions. If
	 * not, invoking the method commit is a noop, and the isolation
	 * level is TRANSACTION_NONE.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsTransactions() throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database supports the SQL UNION operator.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsUnion() throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database supports the SQL UNION ALL
	 * operator.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsUnionAll() throws java.sql.SQLException {
		return true;
	}

	/**
	 * Retrieves whether this database uses a file for each table.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean usesLocalFilePerTable() throws java.sql.SQLException {
		return false;
	}

	/**
	 * Retrieves whether this database stores tables in a local file.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean usesLocalFiles() throws java.sql.SQLException {
		return false;
	}

	/**
	 * Checks if the type is one of the result set types defined by
	 * the JDBC API.
	 *
	 * @param type the result set type to check
	 * @exception SQLException if the type is not a result set type.
	 */

	private static void checkResultSetType(int type)
			throws java.sql.SQLException {
		// Every "are detected" and "are visible" method validates first, so an unknown type throws
		// -22059 instead of returning false.
		if (!((type == java.sql.ResultSet.TYPE_FORWARD_ONLY)
				|| (type == java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE)
				|| (type == java.sql.ResultSet.TYPE_SCROLL_SENSITIVE)
		))
			throw SelnerioErrors.createException(-22059, type);
	}

	/**
	 * Indicates whether or not a visible row delete can be detected
	 * by calling ResultSet.rowDeleted(). Always false.
	 *
	 * @param type ResultSet type
	 * @return true if deletes are detected for the given
	 * ResultSet type; false otherwise
	 * @exception SQLException if the type is not a result set type
	 */
	public final boolean deletesAreDetected(int type)
			throws java.sql.SQLException {

		checkResultSetType(type);
		return false;
	}

	public final java.sql.Connection getConnection() throws java.sql.SQLException {
		return conn;
	}

	public final java.sql.ResultSet getUDTs(String catalog,
											String typeSchemaPattern,
											String typeNamePattern,
											int[] types)
			throws java.sql.SQLException {

		int dotIndex;
		// A dot in typeNamePattern splits it. The part after the last dot becomes the name
		// pattern, and the segment just before it replaces typeSchemaPattern; anything earlier is
		// dropped. Example: "S1.T%" gives schema "S1" and name "T%", and "C.S1.T%" also gives
		// schema "S1". A null typeNamePattern, like the other patterns, matches every name.
		String prevTypeNamePattern = typeNamePattern;

		// A qualified type name overrides the schema pattern
		if (typeNamePattern != null && (dotIndex = typeNamePattern.lastIndexOf('.')) >= 0) {
			typeSchemaPattern = prevTypeNamePattern
					.substring(0, dotIndex);

			typeNamePattern = prevTypeNamePattern
					.substring(dotIndex + 1);

			if ((dotIndex = typeSchemaPattern.lastIndexOf('.')) >= 0) {
				typeSchemaPattern = typeSchemaPattern
						.substring(dotIndex + 1);
			}
		}

		String sqlstr;
		// Servers below 40 get an empty result that still carries the seven UDT columns, read from
		// oneRowTable with a condition that is never true.
		if (conn.getServerVersion() < 40) {
			sqlstr = ("select "
					+ // Catalog
					"cast(null as varchar(128)) as \"TYPE_CAT\","
					+ // Schema
					"cast(null as varchar(128)) as \"TYPE_SCHEM\","
					+ // Name
					"cast(null as varchar(128)) as \"TYPE_NAME\","
					+ // Class
					"cast(null as varchar(128)) as \"CLASS_NAME\","
					+ // Type
					"cast(null as varchar(128)) as \"DATA_TYPE\","
					+ // Comment
					"cast(null as varchar(128)) as \"REMARKS\","
					+ // Base Data Type
					"cast(null as smallint) as \"BASE_TYPE\" "
					+ "from "
					+ oneRowTable
					+ " "
					+ "where 1=2 ");
		}
		else {
			// Servers 40 to 64 read the information schema. The category becomes a Types code:
			// DISTINCT gives 2001, STRUCTURED gives 2002, and anything else gives 2000
			// (JAVA_OBJECT). BASE_TYPE is looked up only for distinct types. It matches the type
			// name, or for intervals matches "INTERVAL <qualifier>" against the type-info name
			// with "()" removed.
			if (conn.getServerVersion() < 65) {
				final Object[][] constraints = {
						{typeSchemaPattern, "user_defined_type_schema",
						"like", new Boolean(true)},
						{typeNamePattern, "user_defined_type_name",
						"like", new Boolean(false)}
				};

				sqlstr = ("select "
						+ "\"USER_DEFINED_TYPE_CATALOG\" as \"TYPE_CAT\", "
						+ "\"USER_DEFINED_TYPE_SCHEMA\" as \"TYPE_SCHEM\", "
						+ "\"USER_DEFINED_TYPE_NAME\" as \"TYPE_NAME\", "
						+ "cast(null as varchar(128)) as \"CLASS_NAME\", "
						+ "case \"USER_DEFINED_TYPE_CATEGORY\" "
						+ "when 'DISTINCT' then 2001 "
						+ "when 'STRUCTURED' then 2002 "
						+ "else 2000 "
						+ "end as \"DATA_TYPE\", "
						+ "'' as \"REMARKS\", "
						+ "cast(case \"USER_DEFINED_TYPE_CATEGORY\" "
						+ "when 'DISTINCT' then (select \"GTI\".\"DATA_TYPE\" "
						+ "from \"SELNERIO\".\"ODBC3_GETTYPEINFO\" \"GTI\" "
						+ "where \"GTI\".\"TYPE_NAME\"=\"UDT\".\"DATA_TYPE\" or \"UDT\".\"DATA_TYPE\"='INTERVAL' and 'INTERVAL '||\"UDT\".\"INTERVAL_TYPE\"=replace(\"GTI\".\"TYPE_NAME\",'()','')) "
						+ "end as smallint) as \"BASE_TYPE\" "
						+ "from \"INFORMATION_SCHEMA\".\"USER_DEFINED_TYPES\" \"UDT\" ");
				
				String condStr = buildWhereClause(constraints, conn.getServerVersion());
				sqlstr += condStr;

				if (types != null) {
					if (condStr.length() == 0) {
						sqlstr += "where ";
					}
					else {
						sqlstr += "and ";
					}
					// The requested Types codes are turned back into category names, because this
					// view holds names rather than codes. Only JAVA_OBJECT, DISTINCT and STRUCT
					// have a name here.
					sqlstr += "\"USER_DEFINED_TYPE_CATEGORY\" in (";
					for (int i = 0; i < types.length; i++) {
						if (i > 0) {
							sqlstr += ",";
						}
						switch (types[i]) {
							case Types.JAVA_OBJECT:
								sqlstr += "'JAVA_OBJECT'";
								break;
							case Types.DISTINCT:
								sqlstr += "'DISTINCT'";
								break;
							case Types.STRUCT:
								sqlstr += "'STRUCTURED'";
								break;
						}
					}
					sqlstr += ") ";
				}
			}
			else {
				// Servers from 65 read a view whose DATA_TYPE already holds Types codes, so the
				// requested types are listed as numbers. Null remarks come back as "".
				final Object[][] constraints = {
						{typeSchemaPattern, "type_schem", "like", new Boolean(true)},
						{typeNamePattern, "type_name", "like", new Boolean(false)}
				};

				sqlstr = "select \"TYPE_CAT\",\"TYPE_SCHEM\",\"TYPE_NAME\",\"CLASS_NAME\",\"DATA_TYPE\",coalesce(\"REMARKS\",''),\"BASE_TYPE\" from \"SELNERIO\".\"JDBC2_UDTS\" ";
				String condStr = buildWhereClause(constraints, conn.getServerVersion());
				sqlstr += condStr;

				if (types != null) {
					if (condStr.length() == 0) {
						sqlstr += "where ";
					}
					else {
						sqlstr += "and ";
					}
					sqlstr += "\"DATA_TYPE\" in (";
					for (int i = 0; i < types.length; i++) {
						if (i > 0) {
							sqlstr += ",";
						}
						sqlstr += types[i];
					}
					sqlstr += ") ";
				}
			}
			// Both branches from version 40 share this ordering. The empty result below 40 has
			// none.
			sqlstr += "order by \"DATA_TYPE\", \"TYPE_SCHEM\", \"TYPE_NAME\"";
		}

		requireStandalone(298);
		java.sql.Statement stmt = conn.createStatement();
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Indicates whether or not a visible row insert can be detected
	 * by calling ResultSet.rowInserted(). Always false.
	 *
	 * @param type ResultSet type
	 * @return true if inserts are detected for the given
	 * ResultSet type; false otherwise
	 * @exception SQLException if the type is not a result set type
	 */
	public final boolean insertsAreDetected(int type)
			throws java.sql.SQLException {

		checkResultSetType(type);
		return false;
	}

	/**
	 * Indicates whether deletes made by others are visible. Always false.
	 *
	 * @param type ResultSet type
	 * @return true if deletes made by others are visible for the given
	 * ResultSet type; false otherwise
	 * @exception SQLException if the type is not a result set type
	 */
	public final boolean othersDeletesAreVisible(int type)
			throws java.sql.SQLException {

		checkResultSetType(type);
		return false;
	}

	/**
	 * Indicates whether inserts made by others are visible. Always false.
	 *
	 * @param type ResultSet type
	 * @return true if inserts made by others are visible for the given
	 * ResultSet type; false otherwise
	 * @exception SQLException if the type is not a result set type
	 */
	public final boolean othersInsertsAreVisible(int type)
			throws java.sql.SQLException {

		checkResultSetType(type);
		return false;
	}

	/**
	 * Indicates whether updates made by others are visible. Always false.
	 *
	 * @param type ResultSet type
	 * @return true if updates made by others are visible for the given
	 * ResultSet type; false otherwise
	 * @exception SQLException if the type is not a result set type
	 */
	public final boolean othersUpdatesAreVisible(int type)
			throws java.sql.SQLException {

		checkResultSetType(type);
		return false;
	}

	/**
	 * Indicates whether a result set's own deletes are visible.
	 * Always false.
	 *
	 * @param type ResultSet type
	 * @return true if own deletes are visible for the given
	 * ResultSet type; false otherwise
	 * @exception SQLException if the type is not a result set type
	 */
	public final boolean ownDeletesAreVisible(int type)
			throws java.sql.SQLException {

		checkResultSetType(type);
		return false;
	}

	/**
	 * Indicates whether a result set's own inserts are visible.
	 * Always false.
	 *
	 * @param type ResultSet type
	 * @return true if own inserts are visible for the given
	 * ResultSet type; false otherwise
	 * @exception SQLException if the type is not a result set type
	 */
	public final boolean ownInsertsAreVisible(int type)
			throws java.sql.SQLException {

		checkResultSetType(type);
		return false;
	}

	/**
	 * Indicates whether a result set's own updates are visible.
	 * Always false.
	 *
	 * @param type ResultSet type
	 * @return true if own updates are visible for the given
	 * ResultSet type; false otherwise
	 * @exception SQLException if the type is not a result set type
	 */
	public final boolean ownUpdatesAreVisible(int type)
			throws java.sql.SQLException {

		checkResultSetType(type);
		return false;
	}

	/**
	 * Retrieves whether this database supports batch updates. 
	 * This method always returns true.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsBatchUpdates()
			throws java.sql.SQLException {
		return true;
	}


	/**
	 * Retrieves whether this database supports the given concurrency
	 * type in combination with the given result set type.
	 *
	 * @param type ResultSet type
	 * @param concurrency concurrency type
	 * @return true if so; false otherwise
	 * @exception SQLException if the type or concurrency is unknown
	 */
	public final boolean supportsResultSetConcurrency(int type,
													  int concurrency)
			throws java.sql.SQLException {

		// Both known concurrencies defer to supportsResultSetType, so CONCUR_UPDATABLE is accepted
		// with forward-only and scroll-insensitive results. An unknown concurrency throws -22060,
		// and an unknown type throws -22059 from supportsResultSetType.
		switch (concurrency) {
			case java.sql.ResultSet.CONCUR_READ_ONLY:
			case java.sql.ResultSet.CONCUR_UPDATABLE:
				return supportsResultSetType(type);
		}
		throw SelnerioErrors.createException(-22060, concurrency);
	}

	/**
	 * Retrieves whether this database supports the given result
	 * set type. FORWARD ONLY and SCROLL INSENSITIVE are supported,
	 * SCROLL SENSITIVE is not.
	 *
	 * @param type result set type. Must be one of ResultSet.TYPE_FORWARD_ONLY,
	 * ResultSet.TYPE_SCROLL_INSENSITIVE, or ResultSet.TYPE_SCROLL_SENSITIVE
	 * @return true if so; false otherwise
	 * @exception SQLException if the type is unknown
	 */
	public final boolean supportsResultSetType(int type)
			throws java.sql.SQLException {

		switch (type) {
			case java.sql.ResultSet.TYPE_FORWARD_ONLY:
			case java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE:
				return true;
			// SCROLL_SENSITIVE is a known type, so it returns false rather than throwing.
			case java.sql.ResultSet.TYPE_SCROLL_SENSITIVE:
				return false;
			default:
				throw SelnerioErrors.createException(-22059, type);
		}
	}

	/**
	 * Indicates whether or not a visible row update can be detected by
	 * calling ResultSet.rowUpdated(). Always false.
	 *
	 * @param type ResultSet type
	 * @return true if updates are detected for the given
	 * ResultSet type; false otherwise  
	 * @exception SQLException if the type is not a result set type
	 */
	public final boolean updatesAreDetected(int type)
			throws java.sql.SQLException {

		checkResultSetType(type);
		return false;
	}

	/**
	 * Builds a where clause from the given constraints. Each constraint
	 * is {value, column, operator, emptyMeansUser}; constraints with a null
	 * value are skipped. An empty value with emptyMeansUser set compares
	 * the column with the current user.
	 *
	 * @return "" if no constraint applies, otherwise a clause ending
	 *         with a blank
	 */
	private String buildWhereClause(Object constraints[][], int version) {
		// Turns the constraint rows into a where clause. Rows are used in array order, so the
		// first row that applies gets "where " and every later one gets "and ". The result is ""
		// when no row applies, and otherwise ends with a blank, so callers can append "and ..." or
		// "order by ..." directly. Example: {"", "table_owner", "=", TRUE} and {"T1",
		// "table_name", "=", FALSE} give "where table_owner = user and table_name = 'T1' ".
		String constraintStr = "";
		String whereStr;
		int len = constraints.length;
		boolean first = true;

		for (int i = 0; i < len; i++) {
			// Each row must hold three Strings and a Boolean. The Boolean is read only when the
			// value is empty.
			String value = (String) constraints[i][0];
			String field = (String) constraints[i][1];
			String op = (String) constraints[i][2];

			// A null value drops the row entirely, which meets the JDBC rule that null does not
			// narrow the search. It also leaves "where " free for the next row that applies.
			if (value != null) {
				// Only "like" rows are rewritten. Rows built with "=" keep their value as given,
				// so a '%' or '_' in such a value is matched as an ordinary character.
				if (op.equals("like")) {

					// If value="%" then it's not really a constraint. Skip it.
					if (value.equals("%")) {
						// "%" alone matches every name, so the row adds no condition and does not
						// take the leading "where ".
						continue;
					}

					// If the value contains '!' (escape character), '%' or '_',
					// copy it up to the first unescaped '_' or '%', removing
					// any '!' that escapes one of '_', '!' or '%'. If the end of
					// the string is reached there is no wildcard and the value
					// can be compared for equality.
					if ((value.indexOf('!') != -1) ||
							(value.indexOf('%') != -1) ||
							(value.indexOf('_') != -1)) {
						// The scan copies the value onto itself, reading at readPos and writing at
						// writePos. An escape pair is read as two characters but written as one, so
						// writePos never overtakes readPos. chars is a copy, so stopping early leaves
						// value untouched. Example: "A!_B" is read to the end and becomes "A_B"
						// compared with "="; "A%B" stops at '%' and stays a LIKE pattern.
						char[] chars = value.toCharArray();
						int readPos = 0;
						int writePos = 0;
						for (; readPos < chars.length; readPos++, writePos++) {
							assert writePos <= readPos;
							// A '!' in the last position has nothing to escape. It falls to the
							// else branch and is copied as an ordinary character.
							if (chars[readPos] == '!' && readPos + 1 < chars.length) {
								if (chars[readPos + 1] == '_' ||
										chars[readPos + 1] == '!' ||
										chars[readPos + 1] == '%'
								) {
									readPos++;
								}
								else {
									// A '!' before any character other than '_', '!' or '%' stops
									// the scan, so the whole value is kept unchanged as a LIKE
									// pattern.
									break;
								}
							}
							else {
								if (chars[readPos] == '_' ||
										chars[readPos] == '%'
								) {
									break;
								}
							}
							chars[writePos] = chars[readPos];
						}
						// readPos reaches the end only if no unescaped wildcard and no stray escape
						// was found. In that case writePos is the unescaped length, one shorter than
						// the input for each escape removed: "A!_B" reads 4 characters and writes 3.
						if (readPos == chars.length) {
							// Reached the end, there is no wildcard.
							op = "=";
							value = String.valueOf(chars, 0, writePos);
						}

					}
					else {
						// A value with no '!', '%' or '_' can only match itself, so it is compared
						// with "=".
						op = "=";
					}


					// A pattern whose only wildcard is one trailing '%' is a plain prefix search;
					// on servers from version 45 it becomes begins(column, prefix). indexOf finds
					// the first '%', so the test also rules out a second one. The op test skips
					// values already turned into "=". Example: "ABC%" becomes
					// begins(table_name,'ABC'). "A%C%", or any pattern on a server below 45, stays
					// "like '...' escape '!'".
					if (value.length() > 0 &&
							op.equals("like") // We already changed op?
							&& value.indexOf('%') == value.length() - 1 &&
							value.indexOf('_') == -1 &&
							value.indexOf('!') == -1 &&
                            (version >= 45)
                            ) {
						// Use begins(column,string) instead...
						// ...if it's available!
						op = "begins";
						// Drops the trailing '%', which begins does not take.
						value = value.substring(0, value.length() - 1);
					}
				}

				// The prefix is added to the text built so far, so "where " appears once and every
				// later row is joined with "and ".
				if (first) {
					whereStr = constraintStr + "where ";
					first = false;
				}
				else {
					whereStr = constraintStr + "and ";
				}

				// An empty value is compared with the session user only when the row's flag is
				// set, which is the case for the schema and owner rows. Without the flag the empty
				// string is compared literally, e.g. table_name = ''. An empty like value has
				// already become "=", so this branch always gives "column = user".
				if (value.length() == 0 && (((Boolean) constraints[i][3]).booleanValue())) {
					constraintStr = whereStr + field + " " + op + " user ";
				}
				else if (!op.equals("begins")) {
					// Quotes in the value are doubled so the whole value stays inside one SQL
					// literal. Only LIKE gets "escape '!'". Values compared with "=" have already
					// lost their escapes, and any '!' left in them is an ordinary character.
					constraintStr = whereStr + field + " " + op + " '" + escapeQuotes(value) + "' ";
					if (op.equals("like")) {
						constraintStr += ("escape \'!\' ");
					}
				}
				else {
					// begins takes no escape clause. A prefix that reaches this point contains no
					// '!', '%' or '_'.
					constraintStr = whereStr + "begins(" + field + ",'" + escapeQuotes(value) + "') ";
				}
			}

		}
		return constraintStr;
	}

	/**
	 * Doubles each single quote, as required inside an SQL string literal.
	 */
	private static String escapeQuotes(String s) {
		// Doubles every single quote, as SQL string literals require. After each insert, n grows
		// by one and i steps over the new pair, so the quote just added is not doubled again.
		// Example: "O'Brien" becomes "O''Brien", and "''" becomes "''''".
		StringBuffer strb = new StringBuffer(s);
		int n = s.length();
		for (int i = 0; i < n; i++) {
			if (strb.charAt(i) == '\'') { // Single quote
				strb.insert(i, '\'');
				n++;
				i++;
			}
		}
		return strb.toString();
	}

	/**
	 * Returns the select list item for the REMARKS column. Servers
	 * from version 30 provide REMARKS_U. Null remarks are returned
	 * as "".
	 */
	private String remarksColumn() {

		// Null remarks become "" in both forms. The alias keeps the column named REMARKS.
		if (conn.getServerVersion() < 30) {
			return "coalesce(\"REMARKS\",'')";
		}
		else {
			return "coalesce(\"REMARKS_U\",'') as \"REMARKS\"";
		}
	}

	/**
	 * Retrieves whether this database supports savepoints.
	 *
	 * @return false
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsSavepoints()
			throws java.sql.SQLException {
		return false;
	}

	/**
	 * Retrieves whether this database supports named parameters
	 * to callable statements.
	 *
	 * @return false, named parameters are not supported
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsNamedParameters()
			throws java.sql.SQLException {
		return false;
	}

	/**
	 * Retrieves whether it is possible to have multiple ResultSet
	 * objects returned from a CallableStatement object
	 * simultaneously.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsMultipleOpenResults() throws java.sql.SQLException {
		return false;
	}

	/**
	 * Retrieves whether auto-generated keys can be retrieved after
	 * a statement has been executed.
	 *
	 * @return true if so; false otherwise
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsGetGeneratedKeys()
			throws java.sql.SQLException {
		return false;
	}

	/**
	 * Retrieves whether this database supports the given result set
	 * holdability. Only CLOSE_CURSORS_AT_COMMIT is supported.
	 *
	 * @param holdability one of the ResultSet holdability constants
	 * @return true if so; false otherwise
	 * @see #getResultSetHoldability
	 * @exception SQLException if a database access error occurs
	 */
	public final boolean supportsResultSetHoldability(int holdability)
			throws java.sql.SQLException {
		// Only CLOSE_CURSORS_AT_COMMIT is accepted, matching getResultSetHoldability.
		// HOLD_CURSORS_OVER_COMMIT gives false.
		if (holdability == java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			return true;
		}
		else
			return false;
	}

	/**
	 * Retrieves the default holdability of ResultSet objects.
	 *
	 * @return CLOSE_CURSORS_AT_COMMIT
	 * @see #supportsResultSetHoldability
	 * @exception SQLException if a database access error occurs
	 */
	public final int getResultSetHoldability()
			throws java.sql.SQLException {
		return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * Retrieves a description of the user-defined type (UDT) 
	 * hierarchies defined in a particular schema in this database. 
	 * Only the immediate super type/ sub type relationship is modeled.
	 *
	 * @param catalog a UDT's catalog;
	 * 		  <UL>
	 * 		  <LI>"" retrieves those without a catalog;
	 * 		  <LI> null means that the catalog name should not
	 * 		  be used to narrow down the search
	 * 		  </UL>
	 * @param schemaPattern a schema name pattern; 
	 * 		  <UL>
	 * 		  <LI> "" retrieves those without a schema
	 * 		  </UL>
	 * @param typeNamePattern a UDT name pattern
	 * @return a ResultSet object in which a row gives information about
	 * a single supertype
	 * 		  TYPE_CAT = type's catalog (may be null)
	 * 		  TYPE_SCHEM = type's schema (may be null)
	 * 		  TYPE_NAME = type name
	 * 		  SUPERTYPE_CAT = supertype's catalog (may be null)
	 * 		  SUPERTYPE_SCHEM = supertype's schema (may be null)
	 * 		  SUPERTYPE_NAME = supertype name
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getSuperTypes(String catalog,
												  String schemaPattern,
												  String typeNamePattern)
			throws java.sql.SQLException {
		String sqlstr;

		// Below 65 the result is always empty but keeps the six JDBC columns, so callers see the
		// same layout either way.
		if (conn.getServerVersion() < 65) {
			sqlstr = "select "
					+ "cast(null as varchar(128)) as \"TYPE_CAT\", "
					+ "cast(null as varchar(128)) as \"TYPE_SCHEM\", "
					+ "cast(null as varchar(128)) as \"TYPE_NAME\", "
					+ "cast(null as varchar(128)) as \"SUPERTYPE_CAT\", "
					+ "cast(null as varchar(128)) as \"SUPERTYPE_SCHEM\", "
					+ "cast(null as varchar(128)) as \"SUPERTYPE_NAME\" "
					+ "from "
					+ oneRowTable
					+ " "
					+ "where 1 = 2";
		}
		else {
			final Object constraints[][] =
					{
							{schemaPattern, "udt_schema", "like", new Boolean(true)},
							{typeNamePattern, "udt_name", "like", new Boolean(false)}
					};

			sqlstr = "select "
					+ "\"UDT_CATALOG\" as \"TYPE_CAT\", "
					+ "\"UDT_SCHEMA\" as \"TYPE_SCHEM\", "
					+ "\"UDT_NAME\" as \"TYPE_NAME\", "
					+ "\"SUPERTYPE_CATALOG\", "
					+ "\"SUPERTYPE_SCHEMA\", "
					+ "\"SUPERTYPE_NAME\" "
					+ "from \"INFORMATION_SCHEMA\".\"DIRECT_SUPERTYPES\" "
					+ buildWhereClause(constraints, conn.getServerVersion());
		}

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(299);
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves a description of the table hierarchies defined 
	 * in a particular schema in this database.
	 *
	 * @param catalog a table's catalog;
	 * 		  <UL>
	 * 		  <LI>""
	 * 		  retrieves those without a catalog;
	 * 		  <LI>null means that the catalog name should not
	 * 		  be used to narrow down the search
	 * 		  </UL>
	 * 		  @param schemaPattern a schema name pattern;
	 * 		  <UL>
	 * 		  <LI>""  retrieves those without a schema
	 * 		  </UL>
	 * 		  @param tableNamePattern a table name pattern
	 * @return a ResultSet object in which each row is a type description
	 * 		  TABLE_CAT = table catalog (may be null)
	 * 		  TABLE_SCHEM = table schema (may be null)
	 * 		  TABLE_NAME = table name
	 * 		  SUPERTABLE_NAME = supertable name
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getSuperTables(String catalog,
												   String schemaPattern,
												   String tableNamePattern)
			throws java.sql.SQLException {

		String sqlstr;

		// Below 65 the result is always empty but keeps the four JDBC columns, so callers see the
		// same layout either way.
		if (conn.getServerVersion() < 65) {
			sqlstr = "select "
					+ "cast(null as varchar(128)) as \"TABLE_CAT\", "
					+ "cast(null as varchar(128)) as \"TABLE_SCHEM\", "
					+ "cast(null as varchar(128)) as \"TABLE_NAME\", "
					+ "cast(null as varchar(128)) as \"SUPERTABLE_NAME\" "
					+ "from "
					+ oneRowTable
					+ " "
					+ "where 1 = 2 ";
		}
		else {
			final Object constraints[][] =
					{
							{schemaPattern, "table_schema", "like", new Boolean(true)},
							{tableNamePattern, "table_name", "like", new Boolean(false)}
					};

			sqlstr = "select "
					+ "\"TABLE_CATALOG\" as \"TABLE_CAT\" ,"
					+ "\"TABLE_SCHEMA\" as \"TABLE_SCHEM\" ,"
					+ "\"TABLE_NAME\" ,"
					+ "\"SUPERTABLE_NAME\" "
					+ "from \"INFORMATION_SCHEMA\".\"DIRECT_SUPERTABLES\" "
					+ buildWhereClause(constraints, conn.getServerVersion());
		}

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(300);
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves a description of the given attribute of the given type 
	 * for a user-defined type (UDT) that is available in the given schema 
	 * and catalog.
	 *
	 * Descriptions are returned only for attributes of UDTs matching the 
	 * catalog, schema, type, and attribute name criteria. They are ordered 
	 * by TYPE_CAT, TYPE_SCHEM, TYPE_NAME and ORDINAL_POSITION.
	 *
	 * @param catalog a UDT catalog;
	 * <UL>
	 * <LI>"" retrieves those without a catalog;
	 * <LI>null means that the catalog name should not be used to narrow 
	 * the search
	 * </UL>
	 * @param schemaPattern a schema name pattern;
	 * <UL>
	 * <LI>"" retrieves those without a schema
	 * </UL>
	 * @param typeNamePattern a type name pattern
	 * @param attributeNamePattern a attribute name pattern
	 * @return a ResultSet object in which each row has information about 
	 * an attribute in this column order:
	 * <OL>
	 * <LI>TYPE_CAT String=> type catalog (may be null)
	 * <LI>TYPE_SCHEM String=> type schema (may be null)
	 * <LI>TYPE_NAME String=> type name
	 * <LI>ATTR_NAME String=> attribute name
	 * <LI>DATA_TYPE int=> attribute type SQL type from java.sql.Types
	 * <LI>ATTR_TYPE_NAME String => Data source dependent type name. For 
	 * a UDT, the type name is fully qualified.
	 * <LI>ATTR_SIZE int=> column size. For char or date types this is 
	 * the maximum number of characters; for numeric or decimal types this 
	 * is precision.
	 * <LI>DECIMAL_DIGITS int=> the number of fractional digits
	 * <LI>NUM_PREC_RADIX int=> Radix (typically either 10 or 2)
	 * <LI>NULLABLE int => whether NULL is allowed
	 * 		<LI><UL>
	 * 		<LI>attributeNoNulls			 - might not allow NULL values
	 * 		<LI>attributeNullable			 - definitely allows NULL values
	 * 		<LI>attributeNullableUnknown 	 - nullability unknown
	 * 		</UL>
	 * <LI>REMARKS String=> comment describing column (may be null)
	 * <LI>ATTR_DEF String=> default value (may be null)
	 * <LI>SQL_DATA_TYPE int=> unused
	 * <LI>SQL_DATETIME_SUB int=> unused
	 * <LI>CHAR_OCTET_LENGTH int=> for char types the maximum number of 
	 * bytes in the column
	 * <LI>ORDINAL_POSITION int=> index of column in table (starting at 1)
	 * <LI>IS_NULLABLE String=> "NO" means column definitely does not 
	 * allow NULL values; "YES" means the column might allow NULL values. 
	 * An empty string means unknown.
	 * <LI>SCOPE_CATALOG String=> catalog of table that is the scope of a 
	 * reference attribute (null if DATA_TYPE isn't REF)
	 * <LI>SCOPE_SCHEMA String=> schema of table that is the scope of a 
	 * reference attribute (null if DATA_TYPE isn't REF)
	 * <LI>SCOPE_TABLE String=> table name that this the scope of a 
	 * reference attribute (null if the DATA_TYPE isn't REF)
	 * <LI>SOURCE_DATA_TYPE short=> source type of a distinct type or user-generated 
	 * Ref type,SQL type from java.sql.Types (null if DATA_TYPE isn't DISTINCT or REF 
	 * type)
	 * </OL>
	 * @exception SQLException if a database access error occurs
	 */
	public final java.sql.ResultSet getAttributes(String catalog,
												  String schemaPattern,
												  String typeNamePattern,
												  String attributeNamePattern)
			throws java.sql.SQLException {
		String sqlstr;

		// Servers up to and including 45 get an empty result with all 21 JDBC attribute columns,
		// each cast to its expected type.
		if (conn.getServerVersion() <= 45) {
			sqlstr = "select "
					+ "cast(null as varchar(128)) as \"TYPE_CAT\", "
					+ "cast(null as varchar(128)) as \"TYPE_SCHEM\", "
					+ "cast(null as varchar(128)) as \"TYPE_NAME\", "
					+ "cast(null as varchar(128)) as \"ATTR_NAME\", "
					+ "cast(null as smallint) as \"DATA_TYPE\", "
					+ "cast(null as varchar(128)) as \"ATTR_TYPE_NAME\", "
					+ "cast(null as integer) as \"ATTR_SIZE\", "
					+ "cast(null as integer) as \"DECIMAL_DIGITS\", "
					+ "cast(null as integer) as \"NUM_PREC_RADIX\", "
					+ "cast(null as integer) as \"NULLABLE\", "
					+ "cast(null as varchar(128)) as \"REMARKS\", "
					+ "cast(null as varchar(128)) as \"ATTR_DEF\", "
					+ "cast(null as integer) as \"SQL_DATA_TYPE\", "
					+ "cast(null as integer) as \"SQL_DATETIME_SUB\", "
					+ "cast(null as integer) as \"CHAR_OCTET_LENGTH\", "
					+ "cast(null as integer) as \"ORDINAL_POSITION\", "
					+ "cast(null as varchar(128)) as \"IS_NULLABLE\", "
					+ "cast(null as varchar(128)) as \"SCOPE_CATALOG\", "
					+ "cast(null as varchar(128)) as \"SCOPE_SCHEMA\", "
					+ "cast(null as varchar(128)) as \"SCOPE_TABLE\", "
					+ "cast(null as smallint) as \"SOURCE_DATA_TYPE\" "
					+ "from "
					+ oneRowTable
					+ " "
					+ "where 1 = 2";
		}
		else {
			final Object constraints[][] =
					{
							{schemaPattern, "type_schem", "like", new Boolean(true)},
							{typeNamePattern, "type_name", "like", new Boolean(false)},
							{attributeNamePattern, "attr_name", "like", new Boolean(false)}
					};

			sqlstr = "select "
					+ "\"TYPE_CAT\","
					+ "\"TYPE_SCHEM\","
					+ "\"TYPE_NAME\","
					+ "\"ATTR_NAME\","
					+ // Report interval data types as VARCHAR (12)
					"case "
					+ "when \"DATA_TYPE\">=101 and \"DATA_TYPE\"<=113 then 12 "
					+ "else \"DATA_TYPE\" "
					+ "end as \"DATA_TYPE\","
					+ "\"ATTR_TYPE_NAME\","
					+ "\"ATTR_SIZE\","
					+ "\"DECIMAL_DIGITS\","
					+ "\"NUM_PREC_RADIX\", "
					+ "\"NULLABLE\","
					+ "\"REMARKS\","
					+ "\"ATTR_DEF\","
					+ "\"SQL_DATA_TYPE\","
					+ "\"SQL_DATETIME_SUB\", "
					+ "\"CHAR_OCTET_LENGTH\","
					+ "\"ORDINAL_POSITION\","
					+ "\"IS_NULLABLE\", "
					+ "\"SCOPE_CATALOG\","
					+ "\"SCOPE_SCHEMA\","
					+ "\"SCOPE_TABLE\","
					+ "\"SOURCE_DATA_TYPE\" "
					+ "from \"SELNERIO\".\"JDBC3_ATTRIBUTES\" ";

			String condStr = buildWhereClause(constraints, conn.getServerVersion());
			sqlstr += condStr;
			// The type filter always follows, so "where " or "and " is needed even when no pattern
			// narrows the search.
			if (condStr.length() == 0) {
				sqlstr += "where ";
			}
			else {
				sqlstr += "and ";
			}

			// Same type version filter as elsewhere, applied to the
			// attribute type name.
			sqlstr += ("(\"INTERNAL_VERSION\" in (2,3,6,7) or " +
					"(\"INTERNAL_VERSION\"=5 and \"DATA_TYPE\" not in (-1,-4)) or " +
					"(\"INTERNAL_VERSION\"=1 and \"TYPE_NAME\" not in ('BOOLEAN'))) ").replace(
					"\"TYPE_NAME\"", "\"ATTR_TYPE_NAME\"");
		}

		sqlstr += " order by \"TYPE_CAT\",\"TYPE_SCHEM\",\"TYPE_NAME\",\"ORDINAL_POSITION\" ";

		java.sql.Statement stmt = conn.createStatement();
		requireStandalone(301);
		return stmt.executeQuery(sqlstr);
	}

	/**
	 * Retrieves the major version number of the underlying database.
	 *
	 * @return the underlying database's major version
	 * @see #getDatabaseMinorVersion
	 * @exception SQLException if a database access error occurs
	 */
	public final int getDatabaseMajorVersion() throws java.sql.SQLException {
		return conn.getMajorVersion();
	}

	/**
	 * Retrieves the minor version number of the underlying database.
	 *
	 * @return underlying database's minor version
	 * @see #getDatabaseMajorVersion
	 * @exception SQLException if a database access error occurs
	 */
	public final int getDatabaseMinorVersion() throws java.sql.SQLException {
		return conn.getMinorVersion();
	}

	/**
	 * Retrieves the major JDBC version number for this 
	 * driver.
	 *
	 * @return 3 
	 * @exception SQLException if a database access error
	 * occurs
	 */
	public final int getJDBCMajorVersion() throws java.sql.SQLException {
		return 3;
	}
	/**
	 * Retrieves the minor JDBC version number for this 
	 * driver.
	 *
	 * @return 0
	 * @exception SQLException if a database access error occurs
	 */
	public final int getJDBCMinorVersion() throws java.sql.SQLException {
		return 0;
	}

	/**
	 * Indicates whether the SQLSTATE returned by SQLException.getSQLState 
	 * is X/Open (now known as Open Group) SQL/CLI or SQL92.
	 * The driver always returns SQL92 here. 
	 *
	 * @return SQLSTATE_SQL92 (2)
	 * @exception SQLException if a database access error 
	 * occurs
	 */
	public final int getSQLStateType()
			throws java.sql.SQLException {
		return sqlStateSQL99;
	}

	/**
	 * Retrieves whether updates made to a LOB are made on a copy or
	 * directly to the LOB. Not supported.
	 *
	 * @exception SQLException always, since positioned Blob updates
	 * are not supported
	 */
	public final boolean locatorsUpdateCopy() throws java.sql.SQLException {
		// positioned Blob updates is not supported
		throw SelnerioErrors.createException(-22000, "positioned Blob updates");
	}

	/**
	 * Retrieves whether this database supports statement pooling.
	 *
	 * @return true
	 * @exception SQLException no SQLExceptions are thrown
	 */
	public final boolean supportsStatementPooling() throws java.sql.SQLException
	{
		return true;
	}

	/**
	 * Retrieves the schema names matching schemaPattern. Only a null or "%"
	 * pattern is supported; the catalog is ignored.
	 */
	public final java.sql.ResultSet getSchemas(String catalog, String schemaPattern)
			throws java.sql.SQLException {
		if (schemaPattern == null || schemaPattern.equals("%"))
			return getSchemas();
		throw SelnerioErrors.createException(-22000, "DatabaseMetaData.getSchemas with a schema pattern");
	}

	/**
	 * Retrieves whether a generated key is always returned; as generated keys
	 * are not supported, the answer of supportsGetGeneratedKeys.
	 */
	public final boolean generatedKeyAlwaysReturned() throws java.sql.SQLException {
		return supportsGetGeneratedKeys();
	}

	/** Not supported. */
	public final boolean autoCommitFailureClosesAllResultSets() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "DatabaseMetaData.autoCommitFailureClosesAllResultSets");
	}

	/** Not supported. */
	public final boolean supportsStoredFunctionsUsingCallSyntax() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "DatabaseMetaData.supportsStoredFunctionsUsingCallSyntax");
	}

	/** Not supported. */
	public final java.sql.RowIdLifetime getRowIdLifetime() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "DatabaseMetaData.getRowIdLifetime");
	}

	/** Not supported. */
	public final java.sql.ResultSet getClientInfoProperties() throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "DatabaseMetaData.getClientInfoProperties");
	}

	/** Not supported. */
	public final java.sql.ResultSet getFunctions(String catalog, String schemaPattern,
			String functionNamePattern) throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "DatabaseMetaData.getFunctions");
	}

	/** Not supported. */
	public final java.sql.ResultSet getFunctionColumns(String catalog, String schemaPattern,
			String functionNamePattern, String columnNamePattern) throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "DatabaseMetaData.getFunctionColumns");
	}

	/** Not supported. */
	public final java.sql.ResultSet getPseudoColumns(String catalog, String schemaPattern,
			String tableNamePattern, String columnNamePattern) throws java.sql.SQLException {
		throw SelnerioErrors.createException(-22000, "DatabaseMetaData.getPseudoColumns");
	}

	public final boolean isWrapperFor(Class<?> iface) throws java.sql.SQLException {
		return iface.isInstance(this);
	}

	public final <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
		return SelnerioErrors.unwrap(this, iface);
	}

	/**
	 * Throws an exception naming the called method if the connection
	 * is not standalone.
	 */
	private void requireStandalone(int msgID) throws java.sql.SQLException {
		// Every method that returns a result set calls this with its own message number. Those
		// methods therefore throw -22078 on a connection that is not standalone, while the scalar
		// methods return fixed values instead.
		if (!conn.isStandalone()) {
			throw SelnerioErrors.createException(-22078,
					"DatabaseMetaData." + ErrorMessages.getMessage(msgID),
					"Selnerio SQL " + conn.getProductName() + " servers");
		}
	}

}
