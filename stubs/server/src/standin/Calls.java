/*
 * Stand-in for the database server: procedure calls with IN, OUT and INOUT parameters.
 */
package standin;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * H2 has no OUT parameters, so a procedure here is an H2 routine (an alias, CREATE ALIAS) that
 * declares the mode of each of its parameters in its remarks, and whose result carries the
 * values of its OUT and INOUT parameters:
 *
 * <pre>
 * CREATE ALIAS ADD_NUMS AS $$ int add(int a, int b) { return a + b; } $$;
 * COMMENT ON ALIAS ADD_NUMS IS 'IN IN OUT';
 * CALL ADD_NUMS(?, ?, ?)          -- parameter 3 is OUT: a + b
 * </pre>
 *
 * <ul>
 * <li>The remarks are the modes of the procedure's parameters in order, each IN, OUT or INOUT,
 * separated by blanks or commas, and nothing else. A routine with other remarks, or none, is
 * called as H2 calls it (a query).</li>
 * <li>H2 calls the routine with the arguments of its IN and INOUT parameters, in order; the OUT
 * ones are left out. The routine's result gives the OUT and INOUT values in their order: a
 * single one is its plain value; more come as the columns of the first row of a table (a Java
 * method returning a ResultSet).</li>
 * <li>An OUT or INOUT argument is a parameter marker; an IN one is any expression.</li>
 * <li>{@code ? = CALL f(...)} (the driver's escape {@code {? = call f(...)}}) calls any function,
 * with IN arguments only: the marker before = is OUT and gets its result.</li>
 * </ul>
 *
 * <p>139 on such a call prepares the H2 CALL, keeps it under a handle and describes it as kind 77
 * (group 3) with a descriptor for each marker, in the order of the text: IN and INOUT ones typed
 * as the routine's parameter, OUT ones as the column of its result; the flags (field 8) hold the
 * mode in bits 8-11, 0x100 IN, 0x200 OUT, 0x300 INOUT, as the driver's ResultSetMetaData sorts
 * parameters into its IN row (IN and INOUT) and its OUT row (OUT and INOUT). Nothing runs there.
 *
 * <p>140 runs it: word 5 the handle; the map at word 9 holds the row of IN and INOUT values from
 * byte 44, laid out as {@link Prepared} reads it. The reply puts the row of OUT and INOUT values
 * in the same place: word 9 is 3 + its words, and the row is laid out as {@link Rows} writes
 * one, from byte 44.
 */
final class Calls {

    static final int EXECUTE = 140;

    static final int BAD_CALL = -10560;
    static final int NO_ROW = -10561;

    static final int IN = 0x100;
    static final int OUT = 0x200;
    static final int INOUT = 0x300;

    /** [? =] CALL name (arguments), the name with or without its schema. */
    private static final Pattern CALL = Pattern.compile("(?is)^\\s*(\\?\\s*=\\s*)?CALL\\s+"
            + "((?:" + Kinds.NAME + ")(?:\\s*\\.\\s*(?:" + Kinds.NAME + "))?)\\s*\\((.*)\\)\\s*;?\\s*$");
    private static final Pattern PART = Pattern.compile(Kinds.NAME);

    private final Session session;
    private final Statements statements;

    Calls(Session session, Statements statements) {
        this.session = session;
        this.statements = statements;
    }

    /** A procedure call as H2 runs it. */
    private static final class Call {
        final String sql;
        /** The IN and INOUT parameters, H2's markers in order. */
        final List<Column> inputs;
        /** The OUT and INOUT parameters, the columns of the result in order. */
        final List<Column> outputs;

        Call(String sql, List<Column> inputs, List<Column> outputs) {
            this.sql = sql;
            this.inputs = inputs;
            this.outputs = outputs;
        }
    }

    // -- 139 --

    /**
     * 139 on a procedure call: prepares it for H2 and describes it; see the class comment. Returns
     * null for any other text. The capacity is word 9 of the request.
     */
    Packet compile(Connection sql, String text, int capacity) throws SQLException {
        Matcher m = CALL.matcher(text);
        if (!m.matches())
            return null;
        boolean function = m.group(1) != null;
        String name = m.group(2);
        List<String> args = arguments(m.group(3));
        int[] modes = modes(sql, name);
        if (modes == null && !function)
            return null;
        if (modes == null)
            modes = new int[args.size()];
        if (modes.length != args.size())
            throw new ServerError(BAD_CALL, "07001", "Procedure " + name + " has " + modes.length
                    + " parameters, the call gives " + args.size());
        // The markers in the order of the text, each with its mode and the routine parameter it is.
        List<int[]> markers = new ArrayList<>();
        if (function)
            markers.add(new int[] {OUT, -1});
        StringBuilder h2 = new StringBuilder("CALL ").append(name).append('(');
        int kept = 0;
        for (int k = 0; k < args.size(); k++) {
            String arg = args.get(k);
            int mode = modes[k] == 0 ? IN : modes[k];
            if (function && mode != IN)
                throw new ServerError(BAD_CALL, "42000", "? = CALL takes a function with IN parameters only: " + name);
            if (mode != IN && !arg.equals("?"))
                throw new ServerError(BAD_CALL, "42000", "Argument " + (k + 1) + " of " + name
                        + " is an OUT or INOUT parameter: it takes a parameter marker, not " + arg);
            if (mode != OUT) {
                h2.append(kept == 0 ? "" : ", ").append(arg);
                int n = mode == INOUT ? 1 : markerCount(arg);
                for (int i = 0; i < n; i++)
                    markers.add(new int[] {mode, arg.equals("?") ? kept : -1});
                kept++;
            } else {
                markers.add(new int[] {OUT, -1});
            }
        }
        String call = h2.append(')').toString();
        PreparedStatement ps = sql.prepareStatement(call);
        try {
            List<Column> declared = parameterTypes(sql, name, kept);
            ParameterMetaData pmd = ps.getParameterMetaData();
            ResultSetMetaData md = ps.getMetaData();
            List<Column> parameters = new ArrayList<>();
            List<Column> inputs = new ArrayList<>();
            List<Column> outputs = new ArrayList<>();
            for (int[] marker : markers) {
                Column c;
                if (marker[0] == OUT) {
                    int j = outputs.size() + 1;
                    if (md == null || md.getColumnCount() < j)
                        throw new ServerError(BAD_CALL, "42000", "Procedure " + name
                                + " gives no value for its OUT or INOUT parameter " + j);
                    c = column(md.getColumnTypeName(j), md.getPrecision(j), md.getScale(j),
                            md.isNullable(j) != ResultSetMetaData.columnNoNulls);
                } else if (marker[1] >= 0 && declared != null) {
                    c = declared.get(marker[1]);
                } else {
                    int i = inputs.size() + 1;
                    c = column(pmd.getParameterTypeName(i), pmd.getPrecision(i), pmd.getScale(i), true);
                }
                if (marker[0] != OUT)
                    inputs.add(c);
                if (marker[0] != IN)
                    outputs.add(c);
                c.flags = marker[0];
                parameters.add(c);
            }
            return statements.keep(ps, Kinds.CALL, new Call(call, inputs, outputs), null, parameters, capacity);
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
    }

    /** The arguments: the text split at the commas outside brackets, quotes and comments. */
    private static List<String> arguments(String text) {
        List<String> args = new ArrayList<>();
        int depth = 0, start = 0, i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int skipped = Kinds.skipQuotedOrComment(text, i);
            if (skipped > i) {
                i = skipped;
            } else {
                if (c == '(')
                    depth++;
                else if (c == ')')
                    depth--;
                else if (c == ',' && depth == 0) {
                    args.add(text.substring(start, i).strip());
                    start = i + 1;
                }
                i++;
            }
        }
        String last = text.substring(start).strip();
        if (!last.isEmpty() || !args.isEmpty())
            args.add(last);
        return args;
    }

    /** The parameter markers of an argument, outside quotes and comments. */
    private static int markerCount(String arg) {
        int n = 0, i = 0;
        while (i < arg.length()) {
            int skipped = Kinds.skipQuotedOrComment(arg, i);
            if (skipped > i)
                i = skipped;
            else {
                if (arg.charAt(i) == '?')
                    n++;
                i++;
            }
        }
        return n;
    }

    /** The schema (the session's if none is named) and the name of a routine, as H2 keeps them. */
    private static String[] schemaAndName(Connection sql, String name) throws SQLException {
        List<String> parts = new ArrayList<>();
        Matcher m = PART.matcher(name);
        while (m.find())
            parts.add(Kinds.identifier(m.group()));
        return parts.size() == 2 ? new String[] {parts.get(0), parts.get(1)}
                : new String[] {sql.getSchema(), parts.get(0)};
    }

    /**
     * The modes declared in the remarks of the routine, or null if it declares none (or there is
     * no such routine).
     */
    private static int[] modes(Connection sql, String name) throws SQLException {
        String[] id = schemaAndName(sql, name);
        String remarks = null;
        try (PreparedStatement ps = sql.prepareStatement("SELECT REMARKS FROM INFORMATION_SCHEMA.ROUTINES"
                + " WHERE ROUTINE_SCHEMA = ? AND ROUTINE_NAME = ? AND REMARKS IS NOT NULL")) {
            ps.setString(1, id[0]);
            ps.setString(2, id[1]);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                    remarks = rs.getString(1);
            }
        }
        if (remarks == null || remarks.isBlank())
            return null;
        String[] words = remarks.strip().split("[\\s,]+");
        int[] modes = new int[words.length];
        for (int i = 0; i < words.length; i++) {
            switch (words[i].toUpperCase(Locale.ROOT)) {
            case "IN":
                modes[i] = IN;
                break;
            case "OUT":
                modes[i] = OUT;
                break;
            case "INOUT":
                modes[i] = INOUT;
                break;
            default:
                return null;
            }
        }
        return modes;
    }

    /**
     * The types of the parameters of the routine's variant that takes the given number of them,
     * or null if there is none.
     */
    private static List<Column> parameterTypes(Connection sql, String name, int count) throws SQLException {
        String[] id = schemaAndName(sql, name);
        try (PreparedStatement ps = sql.prepareStatement("SELECT P.DATA_TYPE,"
                + " COALESCE(P.CHARACTER_MAXIMUM_LENGTH, P.NUMERIC_PRECISION, 0),"
                + " COALESCE(P.NUMERIC_SCALE, P.DATETIME_PRECISION, 0)"
                + " FROM INFORMATION_SCHEMA.ROUTINES R JOIN INFORMATION_SCHEMA.PARAMETERS P"
                + " ON P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME"
                + " WHERE R.ROUTINE_SCHEMA = ? AND R.ROUTINE_NAME = ? AND (SELECT COUNT(*)"
                + " FROM INFORMATION_SCHEMA.PARAMETERS Q WHERE Q.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA"
                + " AND Q.SPECIFIC_NAME = R.SPECIFIC_NAME) = ? ORDER BY R.SPECIFIC_NAME, P.ORDINAL_POSITION")) {
            ps.setString(1, id[0]);
            ps.setString(2, id[1]);
            ps.setInt(3, count);
            List<Column> types = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next() && types.size() < count)
                    types.add(column(rs.getString(1), rs.getLong(2), rs.getInt(3), true));
            }
            return types.size() == count ? types : null;
        }
    }

    /** A parameter of an H2 type: text held to the longest a parameter gets, numbers to their digits. */
    private static Column column(String type, long precision, int scale, boolean nullable) {
        if (precision > Column.MAX_DIGITS)
            scale = Math.min(scale, Column.MAX_DIGITS / 2);
        return Column.of("", type, Prepared.length(precision), scale, nullable);
    }

    // -- 140 --

    /** 140: runs the call with its IN values and answers with its OUT values; see the class comment. */
    Packet execute(Packet request) throws SQLException {
        session.connection();
        PreparedStatement ps = statements.prepared(request.getInt(5));
        Call call = statements.deferred(request.getInt(5), Call.class);
        if (call == null)
            throw new ServerError(ServerError.BAD_REQUEST, "08P01",
                    "Handle " + request.getInt(5) + " is not a procedure call");
        Prepared.bind(ps, call.inputs, 0, request, 44);
        session.transactions.checkWrite(call.sql);
        byte[] row = new byte[0];
        if (ps.execute() && !call.outputs.isEmpty()) {
            try (ResultSet rs = ps.getResultSet()) {
                if (!rs.next())
                    throw new ServerError(NO_ROW, "02000", "The procedure gave no row of OUT values: " + call.sql);
                row = Rows.encode(call.outputs, rs);
            }
        } else if (!call.outputs.isEmpty()) {
            throw new ServerError(NO_ROW, "02000", "The procedure gave no OUT values: " + call.sql);
        }
        int words = Packet.words(row.length);
        if (44 + 4 * words > 32 + 4 * request.getInt(11))
            throw new ServerError(Statements.ROW_TOO_LONG, "54000", "The OUT values' " + row.length
                    + " bytes do not fit the driver's buffer");
        Packet reply = Packet.reply(EXECUTE, 44 + 4 * words, session.bigEndian);
        reply.setInt(9, 3 + words);
        reply.setInt(10, 3);
        reply.putBytes(44, row);
        return reply;
    }
}
