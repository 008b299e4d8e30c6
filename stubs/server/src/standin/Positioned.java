/*
 * Stand-in for the database server: positioned UPDATE and DELETE (... WHERE CURRENT OF a cursor).
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.command.query.Select;
import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;
import org.h2.table.TableFilter;
import org.h2.table.TableType;

/**
 * H2 has no WHERE CURRENT OF, so the server keeps the row id (H2's _ROWID_) of each row a cursor
 * has read:
 * <ul>
 * <li>A query that reads the rows of one table (no join, grouping or DISTINCT, as H2 itself
 * sees it) is prepared with _ROWID_ added to the end of its select list. Only this class sees
 * that last column: the statement's and its rows' metadata leave it out, and each row H2 reads
 * is noted by its number in the result, which is the driver's row number.</li>
 * <li>139 on {@code UPDATE t SET ... WHERE CURRENT OF c} or {@code DELETE FROM t WHERE CURRENT
 * OF c} prepares the statement with {@code WHERE _ROWID_ = ?} in place of the cursor, keeps it
 * under a handle of its own and describes it as kind 8 or 5 with the cursor name c (upper-cased
 * unless quoted) in header slots P+6 and P+7 and the parameters of its own markers; it runs
 * nothing. The driver finds its open result set by that name and sends 145.</li>
 * <li>145: word 3 the cursor's row number, word 5 the handle of the positioned statement, word
 * 6 the handle of the cursor's query. The change is made to the row id noted for that row, and
 * word 7 of the reply is the update count. A row deleted this way is no longer one the cursor
 * is on.</li>
 * </ul>
 */
final class Positioned {

    static final int EXECUTE = 145;

    static final int NOT_OPEN = -10540;
    static final int NOT_ON_ROW = -10541;
    static final int NOT_UPDATABLE = -10542;
    static final int OTHER_TABLE = -10543;
    static final int SYNTAX = -10544;

    private static final String ROWID = "_ROWID_";

    /** The text before WHERE CURRENT OF, and the cursor name, plain or quoted, at the end. */
    private static final Pattern CURRENT_OF = Pattern.compile(
            "(?is)^(.*\\S)\\s+WHERE\\s+CURRENT\\s+OF\\s+(" + Kinds.NAME + ")\\s*;?\\s*$");
    /** The table, with any alias, of the text before WHERE CURRENT OF. */
    private static final Pattern UPDATE_TABLE = Pattern.compile("(?is)^\\s*UPDATE\\s+(.*?)\\s+SET\\s.*$");
    private static final Pattern DELETE_TABLE = Pattern.compile("(?is)^\\s*DELETE\\s+(?:FROM\\s+)?(.*)$");

    private final Session session;
    private final Statements statements;

    Positioned(Session session, Statements statements) {
        this.session = session;
        this.statements = statements;
    }

    /** A positioned UPDATE or DELETE, as H2 runs it: the row id is the parameter after the others. */
    private static final class Change {
        final String cursor;
        final boolean delete;
        final String sql;
        final List<Column> parameters;
        final String schema;
        final String table;

        Change(String cursor, boolean delete, String sql, List<Column> parameters, String schema, String table) {
            this.cursor = cursor;
            this.delete = delete;
            this.sql = sql;
            this.parameters = parameters;
            this.schema = schema;
            this.table = table;
        }
    }

    // -- The cursor's query --

    /**
     * For a query that reads the rows of one table, the query prepared with their row ids (scroll-
     * insensitive for a scrollable cursor, else forward-only) behind a statement that notes them;
     * null for any other text, which is then prepared as it is.
     */
    static PreparedStatement withRowIds(Connection sql, String text, boolean scroll) throws SQLException {
        String withRowId = Kinds.firstWord(text).equals("SELECT") && oneTable(sql, text) ? withRowId(text) : null;
        if (withRowId == null)
            return null;
        PreparedStatement ps = null;
        try {
            ps = sql.prepareStatement(withRowId, scroll ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            ResultSetMetaData md = ps.getMetaData();
            int last = md.getColumnCount();
            if (ROWID.equalsIgnoreCase(md.getColumnLabel(last)) && !md.getTableName(last).isEmpty()) {
                Cursor cursor = new Cursor(ps, last - 1, md.getSchemaName(last), md.getTableName(last));
                return wrap(PreparedStatement.class, cursor);
            }
        } catch (SQLException e) {
            // Not as expected: the query runs as written.
        }
        if (ps != null)
            ps.close();
        return null;
    }

    /** Whether H2 reads the query from the rows of one table, without grouping or DISTINCT. */
    private static boolean oneTable(Connection sql, String text) {
        try {
            SessionLocal s = (SessionLocal) sql.unwrap(JdbcConnection.class).getSession();
            org.h2.command.Prepared p = s.prepare(text);
            if (!(p instanceof Select))
                return false;
            Select select = (Select) p;
            TableFilter from = select.getTopTableFilter();
            return !select.isGroupQuery() && !select.isAnyDistinct() && select.getTopFilters().size() == 1
                    && from.getJoin() == null && from.getTable().getTableType() == TableType.TABLE
                    && from.getTable().getRowIdColumn() != null;
        } catch (SQLException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The text with ", _ROWID_" at the end of its select list, that is before its first FROM
     * outside brackets, quotes and comments; null if there is none.
     */
    private static String withRowId(String text) {
        int depth = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int skipped = Kinds.skipQuotedOrComment(text, i);
            if (skipped > i) {
                i = skipped;
            } else if (c == '(') {
                depth++;
                i++;
            } else if (c == ')') {
                depth--;
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || text.charAt(i) == '$'))
                    i++;
                if (depth == 0 && text.substring(start, i).equalsIgnoreCase("FROM"))
                    return text.substring(0, start) + ", " + ROWID + " " + text.substring(start);
            } else {
                i++;
            }
        }
        return null;
    }

    /** The cursor behind a statement the server compiled, or null if it notes no row ids. */
    private static Cursor cursorOf(PreparedStatement ps) {
        if (ps != null && Proxy.isProxyClass(ps.getClass()) && Proxy.getInvocationHandler(ps) instanceof Cursor)
            return (Cursor) Proxy.getInvocationHandler(ps);
        return null;
    }

    /**
     * A query prepared with its row ids in column {@code columns + 1}. Its statement, rows and
     * metadata show the other columns only; each row the rows stand on is noted by its number.
     */
    private static final class Cursor implements InvocationHandler {
        final PreparedStatement prepared;
        final int columns;
        final String schema;
        final String table;
        /** The row ids of the last execution: row n's at index n - 1, if noted and not deleted. */
        long[] rowIds = new long[16];
        BitSet noted = new BitSet();

        Cursor(PreparedStatement prepared, int columns, String schema, String table) {
            this.prepared = prepared;
            this.columns = columns;
            this.schema = schema;
            this.table = table;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            switch (m.getName()) {
            case "execute":
            case "executeQuery":
                if (args == null)
                    noted.clear();
                break;
            default:
                break;
            }
            Object result = call(proxy, prepared, m, args);
            if (result instanceof ResultSet)
                return wrap(ResultSet.class, new Rows((ResultSet) result));
            if (result instanceof ResultSetMetaData)
                return metaData((ResultSetMetaData) result);
            return result;
        }

        void note(int row, long rowId) {
            if (row > rowIds.length)
                rowIds = Arrays.copyOf(rowIds, Math.max(row, 2 * rowIds.length));
            rowIds[row - 1] = rowId;
            noted.set(row - 1);
        }

        ResultSetMetaData metaData(ResultSetMetaData md) {
            return wrap(ResultSetMetaData.class, (proxy, m, args) -> m.getName().equals("getColumnCount")
                    ? columns : call(proxy, md, m, args));
        }

        /** The rows of the query: each row they move to is noted. */
        final class Rows implements InvocationHandler {
            final ResultSet rows;

            Rows(ResultSet rows) {
                this.rows = rows;
            }

            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                Object result = call(proxy, rows, m, args);
                switch (m.getName()) {
                case "next":
                case "previous":
                case "first":
                case "last":
                case "absolute":
                case "relative":
                    int row = rows.getRow();
                    if (row > 0)
                        note(row, rows.getLong(columns + 1));
                    return result;
                case "getMetaData":
                    return metaData((ResultSetMetaData) result);
                default:
                    return result;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T wrap(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(Positioned.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** Calls the method on the target; a proxy is equal only to itself. */
    private static Object call(Object proxy, Object target, Method m, Object[] args) throws Throwable {
        if (m.getName().equals("equals") && m.getParameterCount() == 1)
            return proxy == args[0];
        if (m.getName().equals("hashCode") && m.getParameterCount() == 0)
            return System.identityHashCode(proxy);
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    // -- 139 --

    /**
     * 139 on a positioned UPDATE or DELETE: prepares it for H2 and describes it; see the class
     * comment. Returns null for any other text. The capacity is word 9 of the request.
     */
    Packet compile(Connection sql, String text, int capacity) throws SQLException {
        String word = Kinds.firstWord(text);
        if (!word.equals("UPDATE") && !word.equals("DELETE"))
            return null;
        Matcher m = CURRENT_OF.matcher(text);
        if (!m.matches())
            return null;
        String before = m.group(1);
        String cursor = Kinds.identifier(m.group(2));
        boolean delete = word.equals("DELETE");
        Matcher t = (delete ? DELETE_TABLE : UPDATE_TABLE).matcher(before);
        if (!t.matches())
            throw new ServerError(SYNTAX, "42000", "No table found in the positioned statement: " + text);
        String h2 = before + " WHERE " + ROWID + " = ?";
        PreparedStatement ps = sql.prepareStatement(h2);
        try {
            String schema, table;
            // The table as H2 resolves it, to be matched with the cursor's.
            try (PreparedStatement target = sql.prepareStatement("SELECT " + ROWID + " FROM " + t.group(1))) {
                ResultSetMetaData md = target.getMetaData();
                schema = md.getSchemaName(1);
                table = md.getTableName(1);
            }
            ParameterMetaData pmd = ps.getParameterMetaData();
            List<Column> parameters = new ArrayList<>();
            for (int i = 1; i < pmd.getParameterCount(); i++)
                parameters.add(Column.parameter(pmd, i));
            int kind = delete ? Kinds.POSITIONED_DELETE : Kinds.POSITIONED_UPDATE;
            return statements.keep(ps, kind, new Change(cursor, delete, h2, parameters, schema, table), cursor,
                    parameters, capacity);
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
    }

    // -- 145 --

    /** 145: the change is made to the row the cursor is on; see the class comment. */
    Packet execute(Packet request) throws SQLException {
        session.connection();
        PreparedStatement ps = statements.prepared(request.getInt(5));
        Change change = statements.deferred(request.getInt(5), Change.class);
        if (change == null)
            throw new ServerError(ServerError.BAD_REQUEST, "08P01",
                    "Handle " + request.getInt(5) + " is not a positioned UPDATE or DELETE");
        PreparedStatement query = statements.prepared(request.getInt(6));
        if (query == null)
            throw new ServerError(NOT_OPEN, "34000", "Cursor " + change.cursor + " is not open");
        Cursor cursor = cursorOf(query);
        if (cursor == null)
            throw new ServerError(NOT_UPDATABLE, "42000", "Cursor " + change.cursor
                    + " does not read the rows of one table, so none of them can be changed through it");
        if (!Objects.equals(cursor.schema, change.schema) || !Objects.equals(cursor.table, change.table))
            throw new ServerError(OTHER_TABLE, "42000", "Cursor " + change.cursor + " reads table "
                    + cursor.table + ", not " + change.table);
        int row = request.getInt(3);
        if (row < 1 || !cursor.noted.get(row - 1))
            throw new ServerError(NOT_ON_ROW, "24000", "Cursor " + change.cursor + " is not on a row");
        // A prepared statement's values: its row of them, as the driver copied it to the map at
        // word 11, from that map's slot 4 on.
        Prepared.bind(ps, change.parameters, 0, request, 52);
        ps.setLong(change.parameters.size() + 1, cursor.rowIds[row - 1]);
        session.transactions.checkWrite(change.sql);
        int count = ps.executeUpdate();
        if (count == 0)
            throw new ServerError(NOT_ON_ROW, "24000", "The row cursor " + change.cursor + " is on is gone");
        if (change.delete)
            cursor.noted.clear(row - 1);
        Packet reply = session.status(EXECUTE, 0);
        reply.setInt(7, count);
        return reply;
    }
}
