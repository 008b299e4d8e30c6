/*
 * Stand-in for the database server: the statement kind of each SQL text, in one place, and the
 * scanning of SQL texts.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The kind sent in word 1 of each result header of a 139 reply. The driver
 * (ResultSetMetaData.typeGroup) only tells kinds apart by group, so each class of statement gets
 * one kind here, and every kind the server sends is listed here:
 *
 * <pre>
 * kind  group  statements                          what the driver does next
 *    1    1    SELECT, VALUES, TABLE, WITH ... and  opens a result set: 137 with w3 = 1
 *              anything else H2 runs as a query
 *    3    5    DELETE                              the update count from the extra info
 *    5    2    DELETE ... WHERE CURRENT OF c       145 on the cursor's row ({@link Positioned})
 *    6    5    UPDATE                                   "
 *    8    2    UPDATE ... WHERE CURRENT OF c       145 on the cursor's row
 *    9    5    INSERT                                   "
 *   10    5    MERGE, REPLACE                           "
 *   11    4    every other statement (DDL, SET,    nothing more
 *              GRANT, SAVEPOINT, ...)
 *   12    9    COMMIT [WORK]                       47 with w3 = 0 ({@link Transactions})
 *   13   10    ROLLBACK [WORK]                     47 with w3 = 1
 *   14   11    START TRANSACTION, BEGIN [WORK |    nothing (the server begins the transaction
 *              TRANSACTION]                        at 139)
 *   42    7    ENTER '<ident>' USING '<password>'  128 with the ident and the scrambled password,
 *              (descriptors named ident, password) {@link ProgramIdents}
 *   47    8    LEAVE                               51 with w3 = 0
 *   48    8    LEAVE KEEP                          51 with w3 = 1
 *   77    3    CALL of a procedure (a routine that  140 with the IN values ({@link Calls})
 *              declares its parameter modes), and
 *              ? = CALL f(...)
 * </pre>
 *
 * Kinds the driver knows that this server does not send yet, each to be taken from group 4 into
 * its own kind when its request is served: 43 SET PASSWORD (group 7, request 128). Group 6
 * kinds are refused by the driver.
 */
final class Kinds {

    static final int QUERY = 1;
    static final int DELETE = 3;
    static final int POSITIONED_DELETE = 5;
    static final int UPDATE = 6;
    static final int POSITIONED_UPDATE = 8;
    static final int INSERT = 9;
    static final int MERGE = 10;
    static final int OTHER = 11;
    static final int COMMIT = 12;
    static final int ROLLBACK = 13;
    static final int START_TRANSACTION = 14;
    static final int ENTER = 42;
    static final int LEAVE = 47;
    static final int LEAVE_KEEP = 48;
    static final int CALL = 77;

    /** A name in an SQL text, plain or quoted. */
    static final String NAME = "\"(?:[^\"]|\"\")+\"|[\\p{L}_][\\p{L}\\p{N}_$]*";

    private Kinds() {
    }

    /** The kind of a statement, given whether H2 prepared it as a query. */
    static int of(String sql, boolean query) {
        if (query)
            return QUERY;
        switch (firstWord(sql)) {
        case "DELETE":
            return DELETE;
        case "UPDATE":
            return UPDATE;
        case "INSERT":
            return INSERT;
        case "MERGE":
        case "REPLACE":
            return MERGE;
        default:
            return OTHER;
        }
    }

    /** True for the kinds whose update count the driver reads (group 5). */
    static boolean isUpdate(int kind) {
        return kind == DELETE || kind == UPDATE || kind == INSERT || kind == MERGE;
    }

    /** The first word of the text, upper-cased, after blanks, comments and opening brackets. */
    static String firstWord(String sql) {
        int i = skipBlanks(sql, 0);
        while (i < sql.length() && sql.charAt(i) == '(')
            i = skipBlanks(sql, i + 1);
        int start = i;
        while (i < sql.length() && Character.isLetter(sql.charAt(i)))
            i++;
        return sql.substring(start, i).toUpperCase(Locale.ROOT);
    }

    private static int skipBlanks(String sql, int i) {
        while (i < sql.length()) {
            if (Character.isWhitespace(sql.charAt(i)))
                i++;
            else if (sql.startsWith("--", i))
                i = end(sql, sql.indexOf('\n', i), 1);
            else if (sql.startsWith("/*", i))
                i = end(sql, sql.indexOf("*/", i + 2), 2);
            else
                break;
        }
        return i;
    }

    /**
     * The index after the quoted text, quoted name or comment that starts at i, or i if none
     * starts there.
     */
    static int skipQuotedOrComment(String sql, int i) {
        char c = sql.charAt(i);
        if (c == '\'' || c == '"')
            return end(sql, sql.indexOf(c, i + 1), 1);
        if (sql.startsWith("--", i))
            return end(sql, sql.indexOf('\n', i), 1);
        if (sql.startsWith("/*", i))
            return end(sql, sql.indexOf("*/", i + 2), 2);
        return i;
    }

    private static int end(String sql, int found, int length) {
        return found < 0 ? sql.length() : found + length;
    }

    /**
     * The statements of a batch text: split at each ';' outside quotes, quoted names, $$ strings
     * and comments, blank pieces left out.
     */
    static List<String> split(String sql) {
        List<String> statements = new ArrayList<>();
        int start = 0, i = 0;
        while (i < sql.length()) {
            int skipped = skipQuotedOrComment(sql, i);
            if (skipped > i)
                i = skipped;
            else if (sql.startsWith("$$", i))
                i = end(sql, sql.indexOf("$$", i + 2), 2);
            else if (sql.charAt(i) == ';') {
                add(statements, sql.substring(start, i));
                start = ++i;
            } else
                i++;
        }
        add(statements, sql.substring(start));
        return statements;
    }

    private static void add(List<String> statements, String s) {
        if (!s.isBlank())
            statements.add(s.strip());
    }

    // -- Names --

    /** A name matched by {@link #NAME} as H2 keeps it: a quoted one unquoted, a plain one upper-cased. */
    static String identifier(String name) {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1).replace("\"\"", "\"")
                : name.toUpperCase(Locale.ROOT);
    }

    /** The identifier as a quoted name. */
    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
