/*
 * Stand-in for the database server: SQL text services (JDBC escapes, explain texts, generated
 * sequence values and events for the driver's callbacks).
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.h2.jdbc.JdbcConnection;
import org.h2.message.DbException;

/**
 * The services around a statement's text, all done by H2's own means:
 * <ul>
 * <li>Request 112 with record 30 translates JDBC escapes as H2's JDBC driver does (nativeSQL).
 * <li>Request 139 with bit 0x80 in word 14 (escape processing) runs the statement so translated;
 * without it the text goes to H2 unchanged, so an escape in it is H2's syntax error.
 * <li>Bit 0 of word 6 of 139 asks for the explain text: H2's EXPLAIN of the statement, for the
 * statements H2 explains (queries and INSERT, UPDATE, DELETE, MERGE); others have none.
 * <li>An INSERT or MERGE reports the last identity value H2 generated as the statement's
 * sequence value: in the extra info of its 139 reply, or in a link record of its 138 reply.
 * <li>SQL raises an event for the driver's callbacks with the function
 * SELNERIO.RAISE_EVENT(name, string, ...), which returns TRUE; the events a prepared statement
 * raised ride on its 138 reply as link records (the name in ISO-8859-1, the strings as
 * NATIONAL CHARACTER values). Events raised by other requests are dropped at the next 138.
 * </ul>
 */
public final class SqlServices {

    /** Word 3 of request 112 that asks for the translation of an SQL text. */
    static final int NATIVE_SQL = 30;
    /** Bit of word 14 of request 139: escape processing. */
    static final int ESCAPES = 0x80;
    /** Bit of word 6 of request 139: explain. */
    static final int EXPLAIN = 1;

    /** The events raised in each H2 session and not yet handed to the driver. */
    private static final Map<Object, List<Event>> raised = new WeakHashMap<>();

    /** One event: its name and its strings. */
    static final class Event {
        final String name;
        final String[] strings;

        Event(String name, String[] strings) {
            this.name = name;
            this.strings = strings;
        }
    }

    private SqlServices() {
    }

    /** Creates the event function in a new database. */
    static void install(Connection sa) throws SQLException {
        try (Statement s = sa.createStatement()) {
            s.execute("CREATE ALIAS SELNERIO.RAISE_EVENT FOR 'standin.SqlServices.raiseEvent'");
        }
    }

    // -- 112, record 30 --

    /**
     * 112 with word 3 = 30: the map at word 5 (slot s is word 4 + s, slot 3 its capacity) holds
     * the SQL's length in chars in slot 4 and the SQL as NCHAR from slot 5 (byte 32). The reply's
     * map at the same place holds the translation the same way.
     */
    static Packet nativeSql(Session session, Packet request) throws SQLException {
        Connection sql = session.connection();
        int chars = Math.min(request.getInt(8), (request.length() - 32) / 3);
        String text = sql.nativeSQL(request.getNchar(32, Math.max(chars, 0)));
        byte[] translated = Packet.nchar(text);
        int words = 4 + Packet.words(translated.length);
        if (words > request.getInt(7))
            return session.tooSmall(Statements.NAMES, 7, words, false);
        Packet reply = Packet.reply(Statements.NAMES, 16 + 4 * words, session.bigEndian);
        reply.setInt(5, words);
        reply.setInt(6, 4);
        reply.setInt(7, words);
        reply.setInt(8, translated.length / 3);
        reply.putBytes(32, translated);
        return reply;
    }

    // -- 139 --

    /**
     * The text H2 runs: with escape processing translated as nativeSQL does; without it, a text
     * with escapes is given to H2's parser unchanged, which refuses it.
     */
    static String translate(Connection sql, String text, boolean escapes) throws SQLException {
        if (escapes)
            return sql.nativeSQL(text);
        // H2's JDBC driver translates every text it prepares, so its parser is asked directly,
        // for each statement of a batch.
        for (String s : Kinds.split(text)) {
            if (s.indexOf('{') >= 0) {
                try {
                    sql.unwrap(JdbcConnection.class).getSession().prepareCommand(s, Integer.MAX_VALUE).close();
                } catch (DbException e) {
                    throw e.getSQLException();
                }
            }
        }
        return text;
    }

    /** H2's EXPLAIN of the statement, or null for a statement H2 does not explain. */
    static String explain(Connection sql, String text) throws SQLException {
        switch (Kinds.firstWord(text)) {
        case "DELETE":
        case "INSERT":
        case "MERGE":
        case "UPDATE":
        case "SELECT":
        case "TABLE":
        case "VALUES":
        case "WITH":
            break;
        default:
            return null;
        }
        try (PreparedStatement ps = sql.prepareStatement("EXPLAIN " + text);
                ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Prepares the statement; an INSERT or MERGE so that H2 hands back what it generated. */
    static PreparedStatement prepare(Connection sql, String text) throws SQLException {
        int kind = Kinds.of(text, false);
        return kind == Kinds.INSERT || kind == Kinds.MERGE
                ? sql.prepareStatement(text, Statement.RETURN_GENERATED_KEYS)
                : sql.prepareStatement(text);
    }

    /**
     * After an INSERT or MERGE, the last value H2 generated for an identity column of the table;
     * 0 if it generated none.
     */
    static long lastSequence(PreparedStatement ps) throws SQLException {
        long value = 0;
        try (ResultSet keys = ps.getGeneratedKeys()) {
            ResultSetMetaData md = keys.getMetaData();
            int column = 0;
            for (int i = 1; i <= md.getColumnCount() && column == 0; i++)
                if (md.isAutoIncrement(i))
                    column = i;
            while (column > 0 && keys.next())
                value = keys.getLong(column);
        }
        return value;
    }

    /** The value lastSequence gives, or the earlier one if that is 0. */
    static long lastSequence(PreparedStatement ps, long earlier) throws SQLException {
        long value = lastSequence(ps);
        return value != 0 ? value : earlier;
    }

    // -- Events --

    /** SELNERIO.RAISE_EVENT(name, string, ...): raises the event in the caller's session. */
    public static boolean raiseEvent(Connection c, String name, String... strings) throws SQLException {
        if (name == null || name.isEmpty())
            throw new SQLException("An event needs a name", "22023");
        Object session = c.unwrap(JdbcConnection.class).getSession();
        synchronized (raised) {
            raised.computeIfAbsent(session, k -> new ArrayList<>()).add(new Event(name, strings.clone()));
        }
        return true;
    }

    /** A positive status (a warning): events did not fit the reply. */
    static final int EVENTS_LEFT_OUT = 105;
    /** The link record of the last generated value: head (2 words follow), low, high word. */
    static final int SEQUENCE_LINK = 2 << 24 | 201;
    /** The link record of an event: head, then the bytes of its name (ISO-8859-1). */
    static final int EVENT_LINK = -1001;
    /**
     * The link record of one of the event's strings: head, the bytes of its value, then the value's
     * three-word descriptor (type 39 nullable, its chars, 0).
     */
    static final int STRING_LINK = -(3 << 24 | 1002);

    /**
     * The reply of a prepared DML request with the last generated value and the events appended
     * to its map (at word mapWord, slot 2 the slots used): the link records follow the used slots
     * and the names and values fill the map's body after them, the first record's data at the
     * body's end and each next one's just before it (the driver counts each record's bytes back
     * from the end). A reply without either is returned as it is. Events that would make the map
     * larger than the capacity (in words) are left out, with a warning if the reply has none.
     */
    static Packet attach(Session session, Packet reply, int mapWord, int capacity, long sequence, List<Event> events) {
        if (sequence == 0 && events.isEmpty())
            return reply;
        List<int[]> links = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        int used = reply.getInt(mapWord + 1);
        int slot = used, bodyBytes = 0;
        if (sequence != 0) {
            links.add(new int[] {SEQUENCE_LINK, (int) sequence, (int) (sequence >>> 32)});
            slot += 3;
        }
        for (Event e : events) {
            List<int[]> eventLinks = new ArrayList<>();
            List<byte[]> eventData = new ArrayList<>();
            byte[] name = Packet.latin1(e.name);
            eventLinks.add(new int[] {EVENT_LINK, name.length});
            eventData.add(name);
            for (String v : e.strings) {
                byte[] nchar = Packet.nchar(v == null ? "" : v);
                byte[] value = new byte[1 + nchar.length];
                value[0] = v == null ? (byte) 0xFF : 1;
                System.arraycopy(nchar, 0, value, 1, nchar.length);
                eventLinks.add(new int[] {STRING_LINK, value.length, -39, nchar.length / 3, 0});
                eventData.add(value);
            }
            int eventSlot = slot, eventBytes = bodyBytes;
            for (int[] link : eventLinks)
                eventSlot += link.length;
            for (byte[] d : eventData)
                eventBytes += d.length;
            if (eventSlot + Packet.words(eventBytes) > capacity) {
                if (reply.getInt(3) == 0)
                    session.warn(reply, List.of(new ServerError(EVENTS_LEFT_OUT, "01000",
                            "Events left out: the reply holds at most " + capacity + " words")));
                break;
            }
            links.addAll(eventLinks);
            data.addAll(eventData);
            slot = eventSlot;
            bodyBytes = eventBytes;
        }
        int total = slot + Packet.words(bodyBytes);
        int base = 4 * (mapWord - 1);
        Packet bigger = Packet.reply(reply.getInt(2), base + 4 * total, session.bigEndian);
        System.arraycopy(reply.data, 8, bigger.data, 8, base + 4 * used - 8);
        slot = used;
        for (int[] link : links)
            for (int word : link)
                bigger.setInt(mapWord - 1 + ++slot, word);
        int end = base + 4 * total;
        for (byte[] d : data) {
            end -= d.length;
            bigger.putBytes(end, d);
        }
        bigger.setInt(mapWord, total);
        bigger.setInt(mapWord + 1, slot);
        bigger.setInt(mapWord + 2, total);
        return bigger;
    }

    /** The events raised in the session's H2 connection since the last call. */
    static List<Event> takeEvents(Connection sql) throws SQLException {
        Object session = sql.unwrap(JdbcConnection.class).getSession();
        synchronized (raised) {
            List<Event> events = raised.remove(session);
            return events != null ? events : List.of();
        }
    }
}
