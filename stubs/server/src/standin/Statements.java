/*
 * Stand-in for the database server: SQL statements, their handles and their rows.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The statement requests of one session. Request 139 compiles an SQL text with H2 and describes
 * it; a statement without a result is run there, a query is run when request 137 opens it, which
 * then, like every later 137, returns as many whole rows as the driver's buffer holds. Each
 * compiled statement gets a handle that the driver gives back with request 60 (or in word 5 of
 * its next 139); 119 closes a handle's rows; 112 names the tables of described columns. The
 * statement kinds are chosen in {@link Kinds}, the columns and values in {@link Column}. An
 * INSERT, UPDATE, DELETE or MERGE that changes no rows gets status 100 (SQLSTATE 02000, no data),
 * which the driver adds to the statement as a warning.
 */
final class Statements {

    static final int CLOSE = 60;
    static final int NAMES = 112;
    static final int CLOSE_ROWS = 119;
    static final int FETCH = 137;
    static final int COMPILE = 139;

    /** The most statement handles one session may hold at a time. */
    static final int MAX_HANDLES = 1000;

    static final int NO_SUCH_HANDLE = -10510;
    static final int TOO_MANY_HANDLES = -10511;
    static final int ROW_TOO_LONG = -10512;
    /** A positive status: a statement that changed data changed no rows. */
    static final int NO_DATA = 100;

    // The 139 reply: its result map starts at word 7 (R slot s is word 6 + s); the result headers
    // follow slot P, each H words, and the descriptors of the last result follow its header.
    private static final int P = 9;
    private static final int H = 12;
    private static final int D = Column.DESCRIPTOR_WORDS;
    /** Words of each result's entry in the extra info. */
    private static final int ENTRY = 4;

    /** One compiled statement. */
    private static final class Handle {
        final int id;
        PreparedStatement prepared;
        int kind;
        List<Column> columns = List.of();
        List<Column> parameters = List.of();
        /** The open rows of a query, and whether they stand on a row not yet sent. */
        ResultSet rows;
        boolean onRow;
        /** A scrollable cursor (139 word 17): each 137 names its row, see {@link Cursors}. */
        boolean scroll;
        /**
         * What the request that runs a statement kept by {@link Statements#keep} needs: a call or
         * a positioned change.
         */
        Object deferred;

        Handle(int id) {
            this.id = id;
        }

        void closeRows() {
            if (rows != null) {
                try {
                    rows.close();
                } catch (SQLException e) {
                    // The rows are dropped all the same.
                }
                rows = null;
                onRow = false;
            }
        }

        void close() {
            closeRows();
            if (prepared != null) {
                try {
                    prepared.close();
                } catch (SQLException e) {
                    // As above.
                }
                prepared = null;
            }
        }
    }

    /** One result header of a 139 reply, with the update count for statements without rows. */
    private static final class Result {
        final int kind;
        final List<Column> columns;
        final List<Column> parameters;
        int count;
        /** H2's EXPLAIN of the statement, if asked for (SqlServices); its last generated value. */
        String explain;
        long sequence;
        /** The cursor a positioned statement names ({@link Positioned}), the first of the names. */
        String cursor;
        /** No extra info: the statement is run by a later request ({@link Statements#keep}). */
        boolean noExtraInfo;

        Result(int kind, List<Column> columns, List<Column> parameters, int count) {
            this.kind = kind;
            this.columns = columns;
            this.parameters = parameters;
            this.count = count;
        }
    }

    private final Session session;
    private final Map<Integer, Handle> handles = new HashMap<>();
    private int lastHandle;

    Statements(Session session) {
        this.session = session;
    }

    /** Closes every handle: the session ends. */
    void dropAll() {
        for (Handle h : handles.values())
            h.close();
        handles.clear();
    }

    void drop(int id) {
        Handle h = handles.remove(id);
        if (h != null)
            h.close();
    }

    // -- 139 --

    /**
     * 139: word 5 a handle the driver gives back (0 if none), word 9 the capacity in words from
     * byte 24, word 12 the SQL's length in chars and the SQL as NCHAR at byte 84; word 14 holds
     * the mode in its low 3 bits (7 run, 2 only describe) and the call in bits 8-9 (0 execute, 1
     * executeQuery, 2 executeUpdate), word 18 the most rows, word 20 2 for a batch.
     */
    Packet compile(Packet request) throws SQLException {
        Connection sql = session.connection();
        drop(request.getInt(5));
        int capacity = request.getInt(9);
        int chars = Math.min(request.getInt(12), (request.length() - 84) / 3);
        String text = request.getNchar(84, Math.max(chars, 0));
        int mode = request.getInt(14);
        text = SqlServices.translate(sql, text, (mode & SqlServices.ESCAPES) != 0);
        if (request.getInt(20) == 2)
            return batch(sql, text, capacity);
        // ENTER and LEAVE are described here and done by the request the driver sends next.
        if (ProgramIdents.isProgramIdent(text)) {
            List<Result> results = List.of(new Result(ProgramIdents.kind(text), ProgramIdents.names(text), List.of(), 0));
            Packet small = tooSmall(replyWords(results), capacity);
            return small != null ? small : reply(results, 0);
        }
        // COMMIT and ROLLBACK are done by the 47 the driver sends next; see Transactions.
        int tx = Transactions.kind(text);
        if (tx != 0)
            return reply(List.of(new Result(session.transactions.statement(tx), List.of(), List.of(), 0)), 0);
        if (handles.size() >= MAX_HANDLES)
            throw new ServerError(TOO_MANY_HANDLES, "54000",
                    "Too many open statements: a session may hold " + MAX_HANDLES);
        // WHERE CURRENT OF is described here and done by the 145 the driver sends next; see Positioned.
        Packet positioned = session.positioned.compile(sql, text, capacity);
        if (positioned != null)
            return positioned;
        // A CALL of a procedure is described here and run by the 140 the driver sends next; see Calls.
        Packet call = session.calls.compile(sql, text, capacity);
        if (call != null)
            return call;

        Handle h = new Handle(nextHandle());
        try {
            h.scroll = request.getInt(17) == 1;
            h.prepared = Positioned.withRowIds(sql, text, h.scroll);
            if (h.prepared == null)
                h.prepared = h.scroll ? Cursors.prepare(sql, text) : SqlServices.prepare(sql, text);
            ResultSetMetaData md = h.prepared.getMetaData();
            h.kind = Kinds.of(text, md != null);
            if (md != null)
                h.columns = describe(sql, md);
            h.parameters = parameters(sql, h.prepared.getParameterMetaData());
            Result result = new Result(h.kind, h.columns, h.parameters, 0);
            if ((request.getInt(6) & SqlServices.EXPLAIN) != 0)
                result.explain = SqlServices.explain(sql, text);
            List<Result> results = List.of(result);
            Packet small = tooSmall(replyWords(results), capacity);
            if (small != null) {
                h.close();
                return small;
            }
            // A statement with parameter markers waits for their values.
            boolean run = (mode & 7) != 2 && h.parameters.isEmpty();
            if (run) {
                session.transactions.checkWrite(text);
                result.count = execute(h, (mode >> 8) & 3, request.getInt(18));
            }
            if (run && Kinds.isUpdate(h.kind))
                result.sequence = SqlServices.lastSequence(h.prepared);
            Packet reply = reply(results, h.id);
            if (run && Kinds.isUpdate(h.kind) && result.count == 0)
                session.warn(reply, List.of(noData()));
            handles.put(h.id, h);
            session.idents.compiled(h.id);
            return reply;
        } catch (SQLException | RuntimeException e) {
            h.close();
            throw e;
        }
    }

    /** The reply that asks for a larger buffer if a 139 reply of the words exceeds the capacity, else null. */
    private Packet tooSmall(int words, int capacity) {
        return words > capacity ? session.tooSmall(COMPILE, 9, words, false) : null;
    }

    private int nextHandle() {
        do {
            lastHandle = lastHandle == Integer.MAX_VALUE ? 1 : lastHandle + 1;
        } while (handles.containsKey(lastHandle));
        return lastHandle;
    }

    /**
     * Runs a statement without rows and returns its update count; a query waits for 137. H2
     * itself refuses executeQuery of a statement without rows and executeUpdate of a query.
     */
    private static int execute(Handle h, int call, int maxRows) throws SQLException {
        if (maxRows > 0)
            h.prepared.setMaxRows(maxRows);
        if (h.kind == Kinds.QUERY) {
            if (call == 2)
                h.prepared.executeUpdate();
            return 0;
        }
        if (call == 1)
            h.prepared.executeQuery();
        return h.prepared.executeUpdate();
    }

    /**
     * A batch: the statements joined by ';'. Each runs in turn; the reply has one header and one
     * update count each. The first that fails fails the batch, the ones before it stay done.
     */
    private Packet batch(Connection sql, String text, int capacity) throws SQLException {
        List<String> statements = Kinds.split(text);
        int n = statements.size();
        if (n == 0)
            throw new ServerError(ServerError.BAD_REQUEST, "42000", "The batch holds no statement");
        Packet small = tooSmall(P + H * n + 3 + ENTRY * n, capacity);
        if (small != null)
            return small;
        List<Result> results = new ArrayList<>();
        List<ServerError> warnings = new ArrayList<>();
        for (String s : statements) {
            try (PreparedStatement ps = sql.prepareStatement(s)) {
                int kind = Kinds.of(s, ps.getMetaData() != null);
                session.transactions.checkWrite(s);
                int count = ps.executeUpdate();
                results.add(new Result(kind, List.of(), List.of(), count));
                if (Kinds.isUpdate(kind) && count == 0)
                    warnings.add(noData());
            }
        }
        Packet reply = reply(results, 0);
        if (!warnings.isEmpty())
            session.warn(reply, warnings);
        return reply;
    }

    static ServerError noData() {
        return new ServerError(NO_DATA, "02000", "No data: the statement changed no rows");
    }

    /** The result columns, those of tables with the table's id and their number in it. */
    private static List<Column> describe(Connection sql, ResultSetMetaData md) throws SQLException {
        List<Column> columns = new ArrayList<>();
        Map<Integer, Map<String, Integer>> numbers = new HashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Column c = Structs.of(sql, md, i);
            String table = md.getTableName(i);
            if (table != null && !table.isEmpty()) {
                String catalog = md.getCatalogName(i), schema = md.getSchemaName(i);
                c.tableId = Ids.TABLES.of(catalog, schema, table);
                Map<String, Integer> n = numbers.get(c.tableId);
                if (n == null) {
                    n = columnNumbers(sql, catalog, schema, table);
                    numbers.put(c.tableId, n);
                }
                c.columnNumber = n.getOrDefault(md.getColumnName(i), 0);
            }
            columns.add(c);
        }
        return columns;
    }

    private static Map<String, Integer> columnNumbers(Connection sql, String catalog, String schema, String table)
            throws SQLException {
        Map<String, Integer> numbers = new HashMap<>();
        try (PreparedStatement ps = sql.prepareStatement("SELECT COLUMN_NAME, ORDINAL_POSITION"
                + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_CATALOG = ? AND TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
            ps.setString(1, catalog);
            ps.setString(2, schema);
            ps.setString(3, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    numbers.put(rs.getString(1), rs.getInt(2));
            }
        }
        return numbers;
    }

    private static List<Column> parameters(Connection sql, ParameterMetaData md) throws SQLException {
        List<Column> parameters = new ArrayList<>();
        for (int i = 1; i <= md.getParameterCount(); i++)
            if (Structs.isRow(md.getParameterTypeName(i)))
                parameters.add(Structs.column(sql, "", md.getParameterTypeName(i), null, true));
            else
                parameters.add(Column.parameter(md, i));
        return parameters;
    }

    /** The words of a 139 reply from byte 24 (the result map's slot 1 on). */
    private static int replyWords(List<Result> results) {
        Result last = results.get(results.size() - 1);
        int words = P + H * results.size() + D * (last.columns.size() + last.parameters.size()
                + Structs.attributes(last.columns).size() + Structs.attributes(last.parameters).size());
        if (hasCounts(results))
            words += 3 + ENTRY * results.size();
        return words + Packet.words(nameBytes(last) + explainBytes(results));
    }

    private static int explainBytes(List<Result> results) {
        int bytes = 0;
        for (Result r : results)
            if (r.explain != null)
                bytes += 3 * r.explain.codePointCount(0, r.explain.length());
        return bytes;
    }

    private static boolean hasCounts(List<Result> results) {
        Result last = results.get(results.size() - 1);
        return last.kind != Kinds.QUERY && !last.noExtraInfo;
    }

    private static int nameBytes(Result r) {
        int bytes = r.cursor == null ? 0 : 3 * r.cursor.codePointCount(0, r.cursor.length());
        for (Column c : r.columns)
            bytes += 3 * c.name.codePointCount(0, c.name.length());
        for (Column c : r.parameters)
            bytes += 3 * c.name.codePointCount(0, c.name.length());
        for (Column c : Structs.attributes(r.columns))
            bytes += 3 * c.name.codePointCount(0, c.name.length());
        for (Column c : Structs.attributes(r.parameters))
            bytes += 3 * c.name.codePointCount(0, c.name.length());
        return bytes;
    }

    /**
     * The 139 reply: word 5 the handle; the result map R at word 7: R1 its words, R2 B where the
     * names start (at word 6 + B + 1), R4 the results, R5 P, R6 H, R7 D, R8 E and R9 L of the
     * extra info. Result i's header is at slots P + i H + 1 to + 12: kind, 0, 0, columns,
     * parameters, cursor name (offset, chars), 0, 0, 0, explain text (offset, chars). The extra
     * info, if any, holds an error (0), the last generated value (if it fits a word), 0, then an
     * entry of ENTRY words a result: its update count, 0, its last generated value (low, high word).
     */
    private Packet reply(List<Result> results, int handle) {
        int words = replyWords(results);
        Packet reply = Packet.reply(COMPILE, 24 + 4 * words, session.bigEndian);
        reply.setInt(5, handle);
        int n = results.size();
        Result last = results.get(n - 1);
        int pos = P + H * n;
        int nameOffset = 0;
        int textPos = 24 + 4 * (words - Packet.words(nameBytes(last) + explainBytes(results)));
        if (last.cursor != null) {
            int header = 6 + P + H * (n - 1);
            reply.setInt(header + 6, nameOffset);
            reply.setInt(header + 7, last.cursor.codePointCount(0, last.cursor.length()));
            nameOffset += reply.putBytes(textPos + nameOffset, Packet.nchar(last.cursor));
        }
        List<Column> descriptors = new ArrayList<>(last.columns);
        descriptors.addAll(last.parameters);
        Structs.layout(descriptors, pos);
        for (Column c : descriptors) {
            c.writeDescriptor(reply, 7, pos, nameOffset);
            nameOffset += reply.putBytes(textPos + nameOffset, Packet.nchar(c.name));
            pos += D;
        }
        int e = 0, l = 0;
        if (hasCounts(results)) {
            e = pos;
            l = 3 + ENTRY * n;
            for (int i = 0; i < n; i++) {
                Result r = results.get(i);
                reply.setInt(6 + e + 4 + ENTRY * i, r.count);
                reply.setInt(6 + e + 6 + ENTRY * i, (int) r.sequence);
                reply.setInt(6 + e + 7 + ENTRY * i, (int) (r.sequence >>> 32));
                if (r.sequence != 0 && r.sequence == (int) r.sequence)
                    reply.setInt(6 + e + 2, (int) r.sequence);
            }
            pos += l;
        }
        for (int i = 0; i < n; i++) {
            int header = 6 + P + H * i;
            reply.setInt(header + 1, results.get(i).kind);
            reply.setInt(header + 4, i == n - 1 ? last.columns.size() : 0);
            reply.setInt(header + 5, i == n - 1 ? last.parameters.size() : 0);
            String explain = results.get(i).explain;
            if (explain != null) {
                reply.setInt(header + 11, nameOffset);
                reply.setInt(header + 12, explain.codePointCount(0, explain.length()));
                nameOffset += reply.putBytes(textPos + nameOffset, Packet.nchar(explain));
            }
        }
        reply.setInt(7, words);
        reply.setInt(8, pos);
        reply.setInt(10, n);
        reply.setInt(11, P);
        reply.setInt(12, H);
        reply.setInt(13, D);
        reply.setInt(14, e);
        reply.setInt(15, l);
        return reply;
    }

    // -- 137 --

    /**
     * 137: word 3 1 to run the query and start at its first row, 0 to go on; word 5 the handle;
     * word 11 the capacity in words from byte 32. The reply holds whole rows from byte 44, each
     * on a word boundary: word 6 is 1 while rows remain, word 7 the total (-1, not known), word 9
     * 3 + the words of rows.
     */
    Packet fetch(Packet request) throws SQLException {
        session.connection();
        Handle h = handle(request.getInt(5));
        if (request.getInt(3) == 1) {
            h.closeRows();
            // A prepared statement's parameter values arrive here, in the row from word 9 on.
            Prepared.bind(h.prepared, h.parameters, h.scroll ? Cursors.ROOT_BYTES : 0, request, 44);
            h.rows = h.prepared.executeQuery();
            h.onRow = h.rows.next();
        }
        if (h.scroll)
            return Cursors.fetch(session, h.columns, h.rows, request);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        h.onRow = fillPage(page, h.columns, h.rows, h.onRow, 32 + 4 * request.getInt(11));
        if (!h.onRow)
            h.closeRows();
        return fetchReply(session, page, h.onRow, -1);
    }

    /**
     * Fills the page with whole rows from the one the rows stand on (if onRow), each padded to a
     * word boundary, as many as fit a 137 reply of limit bytes; returns whether the rows stand on a
     * row not sent.
     */
    static boolean fillPage(ByteArrayOutputStream page, List<Column> columns, ResultSet rows, boolean onRow, int limit)
            throws SQLException {
        while (onRow) {
            byte[] row = Rows.encode(columns, rows);
            int size = 4 * Packet.words(row.length);
            if (44 + page.size() + size > limit) {
                if (page.size() == 0)
                    throw new ServerError(ROW_TOO_LONG, "54000", "A row of " + row.length
                            + " bytes does not fit the driver's fetch buffer of " + (limit - 44) + " bytes");
                break;
            }
            page.write(row, 0, row.length);
            page.write(new byte[size - row.length], 0, size - row.length);
            onRow = rows.next();
        }
        return onRow;
    }

    /** The 137 reply with the page: word 6 1 if rows follow it, word 7 the total (-1, not known). */
    static Packet fetchReply(Session session, ByteArrayOutputStream page, boolean more, int total) {
        Packet reply = Packet.reply(FETCH, 44 + page.size(), session.bigEndian);
        reply.setInt(6, more ? 1 : 0);
        reply.setInt(7, total);
        reply.setInt(9, 3 + page.size() / 4);
        reply.setInt(10, 3);
        reply.putBytes(44, page.toByteArray());
        return reply;
    }

    private Handle handle(int id) {
        Handle h = handles.get(id);
        if (h == null)
            throw new ServerError(NO_SUCH_HANDLE, "24000", "No statement is open under handle " + id);
        return h;
    }

    /**
     * The 139 reply on a statement that a later request runs ({@link Calls}, {@link Positioned}):
     * one result of the kind without columns, the parameters' descriptors, their names after the
     * cursor's (if any), and no extra info, as nothing has run. The statement is kept under a new
     * handle, which 60 then drops, with what that request needs; or closed, if the reply does not
     * fit the capacity.
     */
    Packet keep(PreparedStatement prepared, int kind, Object deferred, String cursor, List<Column> parameters,
            int capacity) throws SQLException {
        Result result = new Result(kind, List.of(), parameters, 0);
        result.cursor = cursor;
        result.noExtraInfo = true;
        List<Result> results = List.of(result);
        Packet small = tooSmall(replyWords(results), capacity);
        if (small != null) {
            prepared.close();
            return small;
        }
        Handle h = new Handle(nextHandle());
        h.prepared = prepared;
        h.kind = kind;
        h.deferred = deferred;
        handles.put(h.id, h);
        session.idents.compiled(h.id);
        return reply(results, h.id);
    }

    /** The H2 statement under a handle, or null if none is open under it. */
    PreparedStatement prepared(int id) {
        Handle h = handles.get(id);
        return h == null ? null : h.prepared;
    }

    /** What {@link #keep} kept with the statement under a handle, if of the type; else null. */
    <T> T deferred(int id, Class<T> type) {
        Handle h = handles.get(id);
        return h != null && type.isInstance(h.deferred) ? type.cast(h.deferred) : null;
    }

    // -- 138 --

    /** 138: the prepared statement under the handle in word 5 run with its rows of values, see {@link Prepared}. */
    Packet execute(Packet request) throws SQLException {
        session.connection();
        Handle h = handle(request.getInt(5));
        return Prepared.execute(session, h.prepared, h.kind, h.parameters, request);
    }

    // -- 60 and 119 --

    /** 60: the driver is done with the handle in word 5. An unknown handle is no error. */
    Packet close(Packet request) {
        drop(request.getInt(5));
        return session.status(CLOSE, 0);
    }

    /** 119: the rows of the handle in word 5 are closed; the statement stays compiled. */
    Packet closeRows(Packet request) {
        Handle h = handles.get(request.getInt(5));
        if (h != null)
            h.closeRows();
        return session.status(CLOSE_ROWS, 0);
    }

    // -- 112 --

    /**
     * 112 with word 3 = 32: the map at word 5 (slot s is word 4 + s, slot 2 its used slots, slot
     * 3 its capacity) holds from slot 4 one entry per described table column: 147464, table id,
     * column number, and 69642, domain id if it has a domain. The reply's map at the same place
     * gives each entry's names as NCHAR after slot Q (its slot 2): walking slot i from 3, the
     * start of its first name at slot i (not read for the first entry), the ends of the
     * catalog, schema and table names at slots i + 1 to i + 3, then for a domain the end of its
     * name at slot i + 5; the next entry starts at i + 4, or i + 5 with a domain. Ends are byte
     * offsets into the names; -1 is no name. The driver's ResultSetMetaData takes the first of
     * the three as the catalog and the third as the table. A structured column's entry 73739, type
     * id (after its table entry, before its attributes' entries) gives its type's name and schema:
     * the start of the name at slot i, the ends of the two at slots i + 1 and i + 2, the next
     * entry starting at i + 2.
     */
    Packet names(Packet request) {
        session.connection();
        int used = request.getInt(6);
        List<int[]> entries = new ArrayList<>();
        for (int s = 4; s <= used;) {
            if (request.getInt(4 + s) == Structs.TYPE_ENTRY) {
                entries.add(new int[] {request.getInt(4 + s + 1)});
                s += 2;
                continue;
            }
            if (request.getInt(4 + s) != 147464)
                throw new ServerError(ServerError.BAD_REQUEST, "08P01", "Malformed request 112 at slot " + s);
            int[] entry = {request.getInt(4 + s + 1), 0};
            s += 3;
            if (s <= used && request.getInt(4 + s) == 69642) {
                entry[1] = request.getInt(4 + s + 1);
                s += 2;
            }
            entries.add(entry);
        }
        List<Integer> slots = new ArrayList<>();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 3;
        for (int[] entry : entries) {
            if (entry.length == 1) {
                // A structured type's name and schema, the name starting at slot i (Structs).
                set(slots, i, text.size());
                List<String> type = Ids.TYPES.names(entry[0]);
                for (int k = 0; k < 2; k++) {
                    text.writeBytes(Packet.nchar(type == null ? "" : type.get(k)));
                    set(slots, i + 1 + k, text.size());
                }
                i += 2;
                continue;
            }
            List<String> names = Ids.TABLES.names(entry[0]);
            set(slots, i, text.size());
            for (int k = 0; k < 3; k++) {
                if (names == null) {
                    set(slots, i + 1 + k, -1);
                } else {
                    text.writeBytes(Packet.nchar(names.get(k)));
                    set(slots, i + 1 + k, text.size());
                }
            }
            i += 4;
            if (entry[1] != 0) {
                // Domains are not described (domain id 0), so none is named.
                set(slots, i + 1, -1);
                i++;
            }
        }
        int q = Math.max(3, slots.size() - 1);
        int words = q + Packet.words(text.size());
        if (words > request.getInt(7)) {
            // The driver grows its map over the reply and reads its total and used slots again.
            Packet small = session.tooSmall(NAMES, 7, words, false);
            small.setInt(5, request.getInt(5));
            small.setInt(6, used);
            return small;
        }
        Packet reply = Packet.reply(NAMES, 16 + 4 * words, session.bigEndian);
        reply.setInt(5, words);
        reply.setInt(6, q);
        for (int s = 4; s < slots.size(); s++)
            reply.setInt(4 + s, slots.get(s));
        reply.putBytes(16 + 4 * q, text.toByteArray());
        return reply;
    }

    /** Sets slot s of a list of slots that grows as needed; slots not set hold -1. */
    private static void set(List<Integer> slots, int s, int value) {
        while (slots.size() <= s)
            slots.add(-1);
        slots.set(s, value);
    }
}
