/*
 * Stand-in for the database server: BLOB and CLOB values, their locators, and requests 115, 116,
 * 143 and 144.
 */
package standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The large values of one session. A BLOB (code 57) or CLOB (code 58) column, as the driver's
 * LobType2 reads it, is relocatable and holds a flag, the value's length in bytes as an 8-byte
 * binary integer (top bit flipped), and a 12-byte locator; a CLOB's bytes are its text in UTF-8.
 * The driver reads a value through its locator with request 116 (143 for UTF-8 text) and sends a
 * parameter's value ahead of its row with request 115 (144 for UTF-8 text), one chunk at a time:
 * the first chunk gets a new locator, which the driver puts in the parameter row. A value small
 * enough to ride in the row is sent there instead, as the flag and its bytes.
 *
 * <p>Request words (116/143 and 115/144 alike): 5 the statement's handle, 9-10 the value's length
 * (low word first), 11 4 for UTF-8 text, 12-13 the 1-based offset, 14-15 the bytes asked for
 * (115/144: word 14 0, word 15 the chunk's bytes), 16 the column, and the locator at byte 64
 * (zeros on the first chunk written); a written chunk's bytes follow at byte 76. The read reply is 76 bytes (word 14 0, word 15 the
 * bytes that follow) and then the bytes; the write reply has the locator at byte 64.
 *
 * <p>A locator lasts as long as its transaction: until the driver commits or rolls back (request
 * 47) or the session ends; outside a transaction (H2's autocommit), until the statement it came
 * from is closed (request 60).
 */
final class Lobs {

    static final int WRITE = 115;
    static final int READ = 116;
    static final int READ_UTF8 = 143;
    static final int WRITE_UTF8 = 144;

    static final int BLOB = 57;
    static final int CLOB = 58;
    /** The length a LOB column or parameter is described with (catalog.sql's COLUMN_SIZE). */
    static final int MAX_LENGTH = 1000000000;

    static final int NO_SUCH_LOCATOR = -10570;
    static final int TOO_LONG = -10571;

    /** Bytes of the value's header in a row: the flag and the 8-byte length. */
    private static final int HEADER = 9;
    private static final int LOCATOR = 12;
    private static final int VALUE = HEADER + LOCATOR;

    private static final ThreadLocal<Lobs> CURRENT = new ThreadLocal<>();
    private static final SecureRandom random = new SecureRandom();

    /** One value: its bytes and the H2 statement it belongs to (null if none is known). */
    private static final class Lob {
        byte[] data = new byte[0];
        int length;
        final Object owner;

        Lob(Object owner) {
            this.owner = owner;
        }
    }

    private final Session session;
    private final Statements statements;
    private final Map<ByteBuffer, Lob> lobs = new HashMap<>();
    private final byte[] salt = new byte[8];
    private int next;

    Lobs(Session session, Statements statements) {
        this.session = session;
        this.statements = statements;
        random.nextBytes(salt);
    }

    /** Makes these the values that rows and parameters on this thread (the session's) refer to. */
    void bind() {
        CURRENT.set(this);
    }

    private static Lobs current() {
        Lobs l = CURRENT.get();
        if (l == null)
            throw new IllegalStateException("no session's LOBs on this thread");
        return l;
    }

    /** Whether a column code is a LOB's. */
    static boolean isLob(int code) {
        return code == BLOB || code == CLOB;
    }

    // -- Rows and parameters --

    /** Column i of H2's current row as the row holds it: a locator to its bytes, or NULL. */
    static byte[] encode(Column c, ResultSet rs, int i) throws SQLException {
        byte[] data = c.code == CLOB ? Packet.utf8(rs.getString(i)) : rs.getBytes(i);
        if (data == null)
            return Encoding.nullValue(1);
        Lobs l = current();
        Lob lob = new Lob(rs.getStatement());
        lob.data = data;
        lob.length = data.length;
        byte[] locator = l.keep(lob);
        byte[] b = Arrays.copyOf(Encoding.bigEndian(data.length ^ Long.MIN_VALUE, 8), VALUE);
        System.arraycopy(locator, 0, b, HEADER, LOCATOR);
        return b;
    }

    /**
     * A parameter's value from its bytes in the row (not NULL): the flag and the length with a
     * locator of this session (its last 8 bytes are the session's), or else the flag and the
     * value's own bytes. A String for a CLOB, bytes for a BLOB.
     */
    static Object value(Column c, byte[] b) {
        Lobs l = current();
        byte[] data;
        if (b.length == VALUE && Arrays.equals(b, VALUE - l.salt.length, VALUE, l.salt, 0, l.salt.length)) {
            Lob lob = l.find(Arrays.copyOfRange(b, HEADER, VALUE));
            long n = (b[1] ^ 0x80) & 0xFF;
            for (int k = 2; k < HEADER; k++)
                n = n << 8 | b[k] & 0xFF;
            data = Arrays.copyOf(lob.data, (int) Math.max(0, Math.min(n, lob.length)));
        } else {
            data = Arrays.copyOfRange(b, 1, b.length);
        }
        return c.code == CLOB ? new String(data, StandardCharsets.UTF_8) : data;
    }

    private byte[] keep(Lob lob) {
        ByteBuffer key = ByteBuffer.allocate(LOCATOR).putInt(++next).put(salt);
        lobs.put(key.flip(), lob);
        return key.array();
    }

    private Lob find(byte[] locator) {
        Lob lob = lobs.get(ByteBuffer.wrap(locator));
        if (lob == null)
            throw new ServerError(NO_SUCH_LOCATOR, "0F001",
                    "No large object under this locator: its transaction or statement has ended");
        return lob;
    }

    private static long longAt(Packet p, int word) {
        return (long) p.getInt(word + 1) << 32 | p.getInt(word) & 0xFFFFFFFFL;
    }

    // -- 116 and 143 --

    /** 116/143: the bytes from the offset, at most as many as asked for, after a 76-byte header. */
    Packet read(Packet request) {
        session.connection();
        Lob lob = find(request.getBytes(64, LOCATOR));
        long offset = longAt(request, 12) - 1;
        long wanted = longAt(request, 14);
        if (offset < 0 || wanted < 0)
            throw new ServerError(ServerError.BAD_REQUEST, "08P01", "Bad offset or length in a LOB read");
        int n = (int) Math.max(0, Math.min(wanted, lob.length - offset));
        Packet reply = Packet.reply(request.getInt(2), 76 + n, session.bigEndian);
        // The driver reads exactly the bytes it is told of: no padding to a whole word.
        reply.setInt(1, 76 + n);
        reply.setInt(14, 0);
        reply.setInt(15, n);
        System.arraycopy(lob.data, (int) Math.min(offset, lob.length), reply.data, 76, n);
        return reply;
    }

    // -- 115 and 144 --

    /** 115/144: one chunk of a parameter's value; a new value (and locator) on the first chunk. */
    Packet write(Packet request) {
        session.connection();
        byte[] locator = request.getBytes(64, LOCATOR);
        Lob lob;
        if (Arrays.equals(locator, new byte[LOCATOR])) {
            lob = new Lob(statements.prepared(request.getInt(5)));
            locator = keep(lob);
        } else {
            lob = find(locator);
        }
        long offset = longAt(request, 12) - 1;
        int n = request.getInt(15);
        if (offset < 0 || n < 0 || offset + n > MAX_LENGTH)
            throw new ServerError(TOO_LONG, "22001", "A large object may hold at most " + MAX_LENGTH + " bytes");
        int end = (int) offset + n;
        if (end > lob.data.length)
            lob.data = Arrays.copyOf(lob.data, Math.max(end, Math.min(MAX_LENGTH, 2 * lob.data.length)));
        System.arraycopy(request.data, 76, lob.data, (int) offset, n);
        lob.length = Math.max(lob.length, end);
        Packet reply = Packet.reply(request.getInt(2), 76, session.bigEndian);
        reply.putBytes(64, locator);
        return reply;
    }

    // -- Their end --

    /** The transaction ended, or the session: no locator lasts beyond it. */
    void ended() {
        lobs.clear();
    }

    /**
     * The statement under a handle is being closed: outside a transaction, the values that came
     * from it or were written for it go with it.
     */
    void closing(Object statement) throws SQLException {
        if (statement == null || !session.connection().getAutoCommit())
            return;
        for (Iterator<Lob> it = lobs.values().iterator(); it.hasNext();)
            if (it.next().owner == statement)
                it.remove();
    }
}
