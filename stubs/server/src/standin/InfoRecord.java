/*
 * Stand-in for the database server: the info record (request 70, flag 22).
 */
package standin;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The numbered entries the driver's StringTable reads for DatabaseMetaData. The record is a map:
 * slot 1 its size in words, slot 2 the number of fixed slots U, slot 3 again the size. Entry n is
 * slot n: a number, or for a string the byte offset (slot n) and byte length (slot n+1) of its
 * ISO-8859-1 text in the data that starts at slot U+1.
 */
final class InfoRecord {

    private final Map<Integer, Integer> numbers = new TreeMap<>();
    private final Map<Integer, String> strings = new TreeMap<>();

    /** The entries, taken from H2's own metadata where it has the value. */
    static InfoRecord of(DatabaseMetaData md) throws SQLException {
        InfoRecord r = new InfoRecord();
        r.numbers.put(23, md.getDefaultTransactionIsolation());
        r.strings.put(86, md.getCatalogSeparator());
        r.strings.put(88, md.getCatalogTerm());
        // The driver writes '!' as the escape of its LIKE patterns.
        r.strings.put(110, "!");
        r.strings.put(114, md.getSchemaTerm());
        r.strings.put(116, md.getProcedureTerm());
        r.strings.put(149, md.getIdentifierQuoteString());
        r.strings.put(153, Session.PRODUCT_NAME);
        r.strings.put(159, md.getExtraNameCharacters());
        r.strings.put(161, md.getSQLKeywords());

        r.numbers.put(6, (md.supportsAlterTableWithAddColumn() ? 0x20 : 0)
                | (md.supportsAlterTableWithDropColumn() ? 0xc00 : 0));
        r.numbers.put(10, md.isCatalogAtStart() ? 1 : 0);
        r.numbers.put(11, bits(md.supportsCatalogsInDataManipulation(), md.supportsCatalogsInProcedureCalls(),
                md.supportsCatalogsInTableDefinitions(), md.supportsCatalogsInIndexDefinitions(),
                md.supportsCatalogsInPrivilegeDefinitions()));
        r.numbers.put(120, bits(md.supportsSchemasInDataManipulation(), md.supportsSchemasInProcedureCalls(),
                md.supportsSchemasInTableDefinitions(), md.supportsSchemasInIndexDefinitions(),
                md.supportsSchemasInPrivilegeDefinitions()));
        // 0 means that NULL plus a value is NULL.
        r.numbers.put(12, md.nullPlusNonNullIsNull() ? 0 : 1);
        r.numbers.put(33, md.supportsGroupByUnrelated() ? 3 : md.supportsGroupByBeyondSelect() ? 2
                : md.supportsGroupBy() ? 1 : 0);

        r.numbers.put(37, md.getMaxBinaryLiteralLength());
        r.numbers.put(38, md.getMaxCatalogNameLength());
        r.numbers.put(39, md.getMaxCharLiteralLength());
        r.numbers.put(40, md.getMaxColumnNameLength());
        r.numbers.put(41, md.getMaxColumnsInGroupBy());
        r.numbers.put(42, md.getMaxColumnsInIndex());
        r.numbers.put(43, md.getMaxColumnsInOrderBy());
        r.numbers.put(44, md.getMaxColumnsInSelect());
        r.numbers.put(45, md.getMaxColumnsInTable());
        r.numbers.put(46, md.getMaxCursorNameLength());
        r.numbers.put(48, md.getMaxIndexLength());
        r.numbers.put(50, md.getMaxProcedureNameLength());
        r.numbers.put(51, md.getMaxRowSize());
        r.numbers.put(52, md.getMaxSchemaNameLength());
        r.numbers.put(53, md.getMaxStatementLength());
        r.numbers.put(54, md.getMaxTableNameLength());
        r.numbers.put(55, md.getMaxTablesInSelect());
        r.numbers.put(56, md.getMaxUserNameLength());

        // NULL sorts high 0, low 1, first 2, last 4.
        r.numbers.put(58, md.nullsAreSortedHigh() ? 0 : md.nullsAreSortedLow() ? 1
                : md.nullsAreSortedAtStart() ? 2 : 4);
        r.numbers.put(59, functions(md.getNumericFunctions(), NUMERIC_FUNCTIONS));
        r.numbers.put(74, functions(md.getStringFunctions(), STRING_FUNCTIONS));
        r.numbers.put(76, functions(md.getSystemFunctions(), SYSTEM_FUNCTIONS));
        r.numbers.put(148, functions(md.getTimeDateFunctions(), TIME_DATE_FUNCTIONS));
        // Any value is outer joins; bit 4 full outer joins.
        r.numbers.put(60, (md.supportsOuterJoins() || md.supportsLimitedOuterJoins() ? 1 : 0)
                | (md.supportsFullOuterJoins() ? 4 : 0));
        r.numbers.put(61, identifierCase(md.storesUpperCaseQuotedIdentifiers(),
                md.storesLowerCaseQuotedIdentifiers(), md.supportsMixedCaseQuotedIdentifiers(),
                md.storesMixedCaseQuotedIdentifiers()));
        r.numbers.put(155, identifierCase(md.storesUpperCaseIdentifiers(), md.storesLowerCaseIdentifiers(),
                md.supportsMixedCaseIdentifiers(), md.storesMixedCaseIdentifiers()));
        r.numbers.put(62, md.supportsANSI92FullSQL() ? 8 : md.supportsANSI92IntermediateSQL() ? 4
                : md.supportsANSI92EntryLevelSQL() ? 1 : 0);
        // Subqueries: in comparisons 1, EXISTS 2, IN 4, quantified 8, correlated 0x10.
        r.numbers.put(75, bits(md.supportsSubqueriesInComparisons(), md.supportsSubqueriesInExists(),
                md.supportsSubqueriesInIns(), md.supportsSubqueriesInQuantifieds(),
                md.supportsCorrelatedSubqueries()));
        // Transactions: DML only 1, DDL and DML 2, DDL commits 3, DDL ignored 4.
        r.numbers.put(77, md.dataDefinitionCausesTransactionCommit() ? 3
                : md.dataDefinitionIgnoredInTransactions() ? 4
                : md.supportsDataDefinitionAndDataManipulationTransactions() ? 2
                : md.supportsDataManipulationTransactionsOnly() ? 1 : 0);
        int isolations = 0;
        for (int level = 1; level <= 8; level <<= 1)
            if (md.supportsTransactionIsolationLevel(level))
                isolations |= level;
        r.numbers.put(78, isolations);
        r.numbers.put(80, md.allProceduresAreCallable() ? 1 : 0);
        r.numbers.put(82, md.allTablesAreSelectable() ? 1 : 0);
        r.numbers.put(92, md.supportsColumnAliasing() ? 1 : 0);
        r.numbers.put(96, md.supportsExpressionsInOrderBy() ? 1 : 0);
        r.numbers.put(100, md.supportsLikeEscapeClause() ? 1 : 0);
        r.numbers.put(102, md.doesMaxRowSizeIncludeBlobs() ? 1 : 0);
        r.numbers.put(106, md.supportsOrderByUnrelated() ? 1 : 0);
        r.numbers.put(108, md.supportsStoredProcedures() ? 1 : 0);
        r.numbers.put(130, md.supportsConvert() ? 1 : 0);
        for (int[] from : CONVERT_ENTRIES) {
            int toBits = 0;
            for (int[] to : CONVERT_BITS)
                if (md.supportsConvert(from[1], to[0]))
                    toBits |= to[1];
            r.numbers.put(from[0], toBits);
        }
        return r;
    }

    /** Bit i set for the i-th true flag. */
    private static int bits(boolean... flags) {
        int b = 0;
        for (int i = 0; i < flags.length; i++)
            if (flags[i])
                b |= 1 << i;
        return b;
    }

    /** Identifier case: upper 1, lower 2, case-sensitive 3, mixed 4. */
    private static int identifierCase(boolean upper, boolean lower, boolean sensitive, boolean mixed) {
        return upper ? 1 : lower ? 2 : sensitive ? 3 : mixed ? 4 : 0;
    }

    /**
     * The bitmap of the driver's list of function names (bit i for names[i]) that H2's list
     * holds, under the name or under H2's name for it (names[i] "A=B": the driver's A is H2's B).
     */
    private static int functions(String h2List, String[] names) {
        Set<String> h2 = new HashSet<>(Arrays.asList(h2List.toUpperCase(Locale.ROOT).split(",")));
        int b = 0;
        for (int i = 0; i < names.length; i++) {
            String[] name = names[i].split("=");
            if (h2.contains(name[0]) || name.length > 1 && h2.contains(name[1]))
                b |= 1 << i;
        }
        return b;
    }

    // The driver's function lists, in its bit order.
    private static final String[] NUMERIC_FUNCTIONS = {"ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING=CEIL",
        "COS", "COT", "EXP", "FLOOR", "LOG", "MOD", "SIGN", "SIN", "SQRT", "TAN", "PI", "RAND", "DEGREES",
        "LOG10", "POWER", "RADIANS", "ROUND", "TRUNCATE=TRUNC"};
    private static final String[] STRING_FUNCTIONS = {"CONCAT", "INSERT", "LEFT", "LTRIM", "LENGTH=CHAR_LENGTH",
        "LOCATE", "LCASE=LOWER", "REPEAT", "REPLACE", "RIGHT", "RTRIM", "SUBSTRING", "UCASE=UPPER", "ASCII",
        "CHAR", "DIFFERENCE", "LOCATE_2=LOCATE", "SOUNDEX", "SPACE", "BIT_LENGTH", "CHAR_LENGTH",
        "CHARACTER_LENGTH=CHAR_LENGTH", "OCTET_LENGTH", "POSITION=LOCATE"};
    private static final String[] SYSTEM_FUNCTIONS = {"USER=CURRENT_USER", "DATABASE=CURRENT_CATALOG",
        "IFNULL=COALESCE"};
    private static final String[] TIME_DATE_FUNCTIONS = {"NOW=CURRENT_TIMESTAMP", "CURDATE=CURRENT_DATE",
        "DAYOFMONTH=DAY_OF_MONTH", "DAYOFWEEK=DAY_OF_WEEK", "DAYOFYEAR=DAY_OF_YEAR", "MONTH", "QUARTER", "WEEK",
        "YEAR", "CURTIME=CURRENT_TIME", "HOUR", "MINUTE", "SECOND", "TIMESTAMPADD=DATEADD",
        "TIMESTAMPDIFF=DATEDIFF", "DAYNAME", "MONTHNAME", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP",
        "EXTRACT"};

    /** The entry of each type's conversion bitmap, and the type. */
    private static final int[][] CONVERT_ENTRIES = {{121, Types.BIT}, {122, Types.LONGVARBINARY},
        {123, Types.LONGVARCHAR}, {127, Types.BINARY}, {128, Types.VARBINARY}, {129, Types.TINYINT},
        {135, Types.DATE}, {136, Types.TIME}, {137, Types.TIMESTAMP}, {138, Types.BIGINT}, {139, Types.DECIMAL},
        {140, Types.DOUBLE}, {141, Types.FLOAT}, {142, Types.INTEGER}, {143, Types.NUMERIC}, {144, Types.REAL},
        {145, Types.SMALLINT}, {146, Types.CHAR}, {147, Types.VARCHAR}};
    /** A target type and its bit in a conversion bitmap. */
    private static final int[][] CONVERT_BITS = {{Types.CHAR, 0x1}, {Types.NUMERIC, 0x2}, {Types.DECIMAL, 0x4},
        {Types.INTEGER, 0x8}, {Types.SMALLINT, 0x10}, {Types.FLOAT, 0x20}, {Types.REAL, 0x40},
        {Types.DOUBLE, 0x80}, {Types.VARCHAR, 0x100}, {Types.LONGVARCHAR, 0x200}, {Types.BINARY, 0x400},
        {Types.VARBINARY, 0x800}, {Types.BIT, 0x1000}, {Types.TINYINT, 0x2000}, {Types.BIGINT, 0x4000},
        {Types.DATE, 0x8000}, {Types.TIME, 0x10000}, {Types.TIMESTAMP, 0x20000},
        {Types.LONGVARBINARY, 0x40000}};

    private int used() {
        int used = 3;
        for (int n : numbers.keySet())
            used = Math.max(used, n);
        for (int n : strings.keySet())
            used = Math.max(used, n + 1);
        return used;
    }

    private int textBytes() {
        int bytes = 0;
        for (String s : strings.values())
            bytes += Packet.latin1(s).length;
        return bytes;
    }

    /** The record's size in words. */
    int words() {
        return used() + Packet.words(textBytes());
    }

    /** Writes the record as the map whose slot 1 is word base of the packet. */
    void writeTo(Packet p, int base) {
        int used = used();
        p.setInt(base, words());
        p.setInt(base + 1, used);
        p.setInt(base + 2, words());
        for (Map.Entry<Integer, Integer> e : numbers.entrySet())
            p.setInt(base + e.getKey() - 1, e.getValue());
        int textPos = (base - 1 + used) << 2;
        int offset = 0;
        for (Map.Entry<Integer, String> e : strings.entrySet()) {
            byte[] b = Packet.latin1(e.getValue());
            p.setInt(base + e.getKey() - 1, offset);
            p.setInt(base + e.getKey(), b.length);
            p.putBytes(textPos + offset, b);
            offset += b.length;
        }
    }
}
