/*
 * Stand-in for the database server: distributed (XA) transaction branches, requests 114 and 113.
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The XA branches of one session. A branch is an H2 connection of its own, opened by start with
 * autocommit off; while the session is associated with it, its statements run there (see
 * {@link #inBranch}). Prepare runs H2's PREPARE COMMIT under a name that spells the xid and closes
 * the connection: the transaction is then in doubt in H2 itself (INFORMATION_SCHEMA.IN_DOUBT),
 * outlives the session that prepared it, and any session of the database lists it (recover) and
 * ends it with COMMIT TRANSACTION or ROLLBACK TRANSACTION. A branch not yet prepared is rolled
 * back when the last connection that worked on it closes (a login again on the same connection,
 * as a pooled connection does, keeps it).
 *
 * Request 114: word 3 the operation (1 start, 2 resume, 3 join, 4 end, 5 prepare, 6 commit,
 * 7 rollback, 10 forget), word 4 the user id, then a map at word 7 whose slots 5 to 8 (words 11
 * to 14) hold the flags, the format id and the byte lengths of the global id and the branch
 * qualifier; the two ids follow back to back at byte 56. The reply's word 5 is the XA result:
 * 0 (XA_OK), 3 (XA_RDONLY, from prepare), 100 (XA_RBROLLBACK) or a negative XAER code.
 */
final class Xa {

    static final int XA = 114;
    static final int RECOVER = 113;
    /** The flag of info request 70 that asks for the XA timeout. */
    static final int TIMEOUT_INFO = 28;
    /** The pair code of session options request 87 that sets the XA timeout. */
    static final int TIMEOUT_OPTION = 15;

    private static final int START = 1, RESUME = 2, JOIN = 3, END = 4, PREPARE = 5, COMMIT = 6,
            ROLLBACK = 7, FORGET = 10;

    private static final int TMSUCCESS = 0x04000000, TMSUSPEND = 0x02000000, TMFAIL = 0x20000000,
            TMONEPHASE = 0x40000000;

    private static final int XA_OK = 0, XA_RDONLY = 3, XA_RBROLLBACK = 100;
    private static final int XAER_RMERR = -3, XAER_NOTA = -4, XAER_INVAL = -5, XAER_PROTO = -6,
            XAER_RMFAIL = -7, XAER_DUPID = -8;

    /** H2's "transaction not found" of COMMIT/ROLLBACK TRANSACTION. */
    private static final int H2_NO_TRANSACTION = 90129;

    /** The branches not yet prepared, of every database; guarded by Xa.class. */
    private static final Map<List<String>, Branch> branches = new HashMap<>();

    private static final class Branch {
        final List<String> key;
        final Connection sql;
        /** The sessions associated with the branch now. */
        final List<Xa> joined = new ArrayList<>();
        /** The session that last worked on it; when it ends, so does an unprepared branch. */
        Xa last;
        boolean suspended;
        boolean rollbackOnly;

        Branch(List<String> key, Connection sql) {
            this.key = key;
            this.sql = sql;
        }
    }

    /** One XA result. */
    private static final class Result extends Exception {
        final int code;

        Result(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    /** The branch this session is associated with, or null. */
    private Branch current;
    /** The timeout the driver last set (request 87, pair 15); kept and reported back. */
    private int timeout;

    /**
     * The session's statements run in the branch it is associated with, else in its own
     * connection. Only the session's own thread changes its association.
     */
    Connection inBranch(Connection own) {
        Branch b = current;
        return b != null ? b.sql : own;
    }

    void setTimeout(int value) {
        timeout = value;
    }

    /** 70 with flag 28: the XA timeout in slot 4 of the map at word 5 (word 8). */
    Packet timeout(Session session) {
        Packet reply = Packet.reply(70, 32, session.bigEndian);
        reply.setInt(5, 4);
        reply.setInt(6, 4);
        reply.setInt(7, 4);
        reply.setInt(8, timeout);
        return reply;
    }

    // -- 114 --

    /**
     * 114 on the session's own connection (null if nobody is logged in) in the database. The
     * result goes in word 5, the only word the driver reads; word 3 stays 0.
     */
    Packet request(Session session, Packet request, Connection own, String database) {
        int rc;
        try {
            if (own == null)
                throw new Result(XAER_RMFAIL);
            int op = request.getInt(3);
            int flags = request.getInt(11);
            int gLength = request.getInt(13), bLength = request.getInt(14);
            if (gLength < 0 || gLength > 64 || bLength < 0 || bLength > 64)
                throw new Result(XAER_INVAL);
            String name = name(request.getInt(12), request.getBytes(56, gLength),
                    request.getBytes(56 + gLength, bLength));
            List<String> key = List.of(database, name);
            synchronized (Xa.class) {
                switch (op) {
                case START:
                case RESUME:
                case JOIN:
                    rc = start(op, key, own, database);
                    break;
                case END:
                    rc = end(key, flags, own);
                    break;
                case PREPARE:
                    rc = prepare(key, own);
                    break;
                case COMMIT:
                    rc = commit(key, (flags & TMONEPHASE) != 0, own);
                    break;
                case ROLLBACK:
                    rc = rollback(key, own);
                    break;
                case FORGET:
                    // No branch is ever completed heuristically, so none is there to forget.
                    rc = absent(key, own);
                    break;
                default:
                    rc = XAER_INVAL;
                }
            }
        } catch (Result r) {
            rc = r.code;
        } catch (SQLException | RuntimeException e) {
            rc = XAER_RMERR;
        }
        Packet reply = session.status(XA, 0);
        reply.setInt(5, rc);
        return reply;
    }

    private int start(int op, List<String> key, Connection own, String database) throws SQLException {
        if (current != null)
            return XAER_PROTO;
        Branch b = branches.get(key);
        if (op == START) {
            if (b != null || inDoubt(own, key.get(1)))
                return XAER_DUPID;
            Connection c = Database.get(database).connect(own.getMetaData().getUserName());
            try {
                c.setAutoCommit(false);
                c.setTransactionIsolation(own.getTransactionIsolation());
            } catch (SQLException e) {
                c.close();
                throw e;
            }
            b = new Branch(key, c);
            branches.put(key, b);
        } else {
            if (b == null)
                return absent(key, own);
            if (b.suspended != (op == RESUME))
                return XAER_PROTO;
            b.suspended = false;
        }
        b.joined.add(this);
        b.last = this;
        current = b;
        return XA_OK;
    }

    private int end(List<String> key, int flags, Connection own) throws SQLException {
        Branch b = branches.get(key);
        if (b == null)
            return absent(key, own);
        if (current != b)
            return XAER_PROTO;
        if (flags != TMSUCCESS && flags != TMSUSPEND && flags != TMFAIL)
            return XAER_INVAL;
        leave();
        if (flags == TMSUSPEND)
            b.suspended = true;
        if (flags == TMFAIL)
            b.rollbackOnly = true;
        return XA_OK;
    }

    /**
     * PREPARE COMMIT, then the branch's connection closes and H2 holds the transaction in doubt.
     * A branch that wrote nothing leaves nothing in doubt: XA_RDONLY, and it is over.
     */
    private int prepare(List<String> key, Connection own) throws SQLException {
        Branch b = branches.get(key);
        if (b == null)
            return absent(key, own);
        if (!b.joined.isEmpty() || b.suspended)
            return XAER_PROTO;
        if (b.rollbackOnly) {
            finish(b, false);
            return XA_RBROLLBACK;
        }
        try (Statement s = b.sql.createStatement()) {
            s.execute("PREPARE COMMIT " + Kinds.quote(key.get(1)));
        } catch (SQLException e) {
            finish(b, false);
            return XAER_RMERR;
        }
        branches.remove(key);
        b.sql.close();
        return inDoubt(own, key.get(1)) ? XA_OK : XA_RDONLY;
    }

    private int commit(List<String> key, boolean onePhase, Connection own) throws SQLException {
        Branch b = branches.get(key);
        if (b == null) {
            if (onePhase)
                return absent(key, own);
            return resolve(own, "COMMIT TRANSACTION ", key.get(1));
        }
        // A branch not prepared commits in one phase only, once no session works on it.
        if (!onePhase || !b.joined.isEmpty() || b.suspended)
            return XAER_PROTO;
        if (b.rollbackOnly) {
            finish(b, false);
            return XA_RBROLLBACK;
        }
        try {
            b.sql.commit();
        } catch (SQLException e) {
            finish(b, false);
            return XA_RBROLLBACK;
        }
        finish(b, true);
        return XA_OK;
    }

    private int rollback(List<String> key, Connection own) throws SQLException {
        Branch b = branches.get(key);
        if (b == null)
            return resolve(own, "ROLLBACK TRANSACTION ", key.get(1));
        if (!b.joined.isEmpty())
            return XAER_PROTO;
        finish(b, false);
        return XA_OK;
    }

    /** COMMIT or ROLLBACK TRANSACTION of a branch in doubt, from the session's own connection. */
    private static int resolve(Connection own, String command, String name) throws SQLException {
        try (Statement s = own.createStatement()) {
            s.execute(command + Kinds.quote(name));
            return XA_OK;
        } catch (SQLException e) {
            if (e.getErrorCode() == H2_NO_TRANSACTION)
                return XAER_NOTA;
            throw e;
        }
    }

    /** Ends a branch not prepared: commit or roll back its work and close its connection. */
    private static void finish(Branch b, boolean commit) {
        branches.remove(b.key);
        try {
            if (commit)
                b.sql.commit();
            else
                b.sql.rollback();
        } catch (SQLException e) {
            // The connection closes all the same; H2 rolls back what it did not commit.
        } finally {
            try {
                b.sql.close();
            } catch (SQLException e) {
                // Dropped.
            }
        }
    }

    private void leave() {
        if (current != null) {
            current.joined.remove(this);
            if (current.last == this && !current.joined.isEmpty())
                current.last = current.joined.get(0);
            current = null;
        }
    }

    /**
     * The connection closes: it leaves its branch, and the branches it last worked on that nobody
     * else works on and that are not prepared are rolled back.
     */
    void ended() {
        synchronized (Xa.class) {
            leave();
            for (Branch b : new ArrayList<>(branches.values()))
                if (b.last == this && b.joined.isEmpty())
                    finish(b, false);
        }
    }

    /**
     * The result for a branch the operation cannot take: XAER_PROTO if it is known all the same
     * (not prepared, or in doubt), else XAER_NOTA.
     */
    private static int absent(List<String> key, Connection own) throws SQLException {
        return branches.containsKey(key) || inDoubt(own, key.get(1)) ? XAER_PROTO : XAER_NOTA;
    }

    private static boolean inDoubt(Connection own, String name) throws SQLException {
        try (PreparedStatement ps = own.prepareStatement(
                "SELECT 1 FROM INFORMATION_SCHEMA.IN_DOUBT WHERE TRANSACTION_NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    // -- 113 --

    /**
     * 113: word 3 the cursor (0 to start, else the count of xids already handed out), word 6 the
     * scan state, word 9 the capacity in words of the map at word 7. The reply lists the prepared
     * branches in that map: slot 2 (word 8) is 6 + 4n, the four slots of xid k from slot 7 + 4k
     * hold its format id and the lengths of its two ids, and the ids follow back to back from
     * slot 7 + 4n. Word 3 is the next cursor (0 when the list is done), word 5 the XA result,
     * word 6 the scan state given.
     */
    Packet recover(Session session, Packet request, Connection own) {
        int cursor = request.getInt(3);
        int capacity = request.getInt(9);
        List<Xid> xids = new ArrayList<>();
        int bytes = 0;
        int rc = XA_OK;
        int next = 0;
        try {
            if (own == null)
                throw new Result(XAER_RMFAIL);
            List<Xid> all = new ArrayList<>();
            try (Statement s = own.createStatement();
                    ResultSet rs = s.executeQuery("SELECT TRANSACTION_NAME FROM INFORMATION_SCHEMA.IN_DOUBT"
                            + " ORDER BY TRANSACTION_NAME")) {
                while (rs.next()) {
                    Xid xid = xid(rs.getString(1));
                    if (xid != null)
                        all.add(xid);
                }
            }
            for (int i = Math.max(cursor, 0); i < all.size(); i++) {
                Xid xid = all.get(i);
                int more = bytes + xid.global().length + xid.branch().length;
                if (6 + 4 * (xids.size() + 1) + Packet.words(more) > capacity) {
                    next = i;
                    break;
                }
                xids.add(xid);
                bytes = more;
            }
        } catch (Result r) {
            rc = r.code;
        } catch (SQLException | RuntimeException e) {
            rc = XAER_RMERR;
        }
        int used = 6 + 4 * xids.size();
        int total = used + Packet.words(bytes);
        Packet reply = Packet.reply(RECOVER, 24 + 4 * total, session.bigEndian);
        reply.setInt(3, rc == XA_OK ? next : 0);
        reply.setInt(5, rc);
        reply.setInt(6, request.getInt(6));
        reply.setInt(7, total);
        reply.setInt(8, used);
        reply.setInt(9, total);
        reply.setInt(10, xids.size());
        int pos = 24 + 4 * used;
        for (int k = 0; k < xids.size(); k++) {
            Xid xid = xids.get(k);
            reply.setInt(13 + 4 * k, xid.formatId());
            reply.setInt(14 + 4 * k, xid.global().length);
            reply.setInt(15 + 4 * k, xid.branch().length);
            pos += reply.putBytes(pos, xid.global());
            pos += reply.putBytes(pos, xid.branch());
        }
        return reply;
    }

    // -- Transaction names --

    /**
     * The H2 transaction name of an xid: "XA.", the format id in hex, and the two ids in
     * URL-safe base64, joined by dots (within H2's 256 chars for ids of up to 64 bytes).
     */
    private static String name(int formatId, byte[] global, byte[] branch) {
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        return "XA." + String.format("%08x", formatId) + "." + e.encodeToString(global) + "."
                + e.encodeToString(branch);
    }

    /** An xid: its format id, global id and branch qualifier. */
    private record Xid(int formatId, byte[] global, byte[] branch) {
    }

    /** The xid spelt by a name, or null for a name that is not an xid's. */
    private static Xid xid(String name) {
        String[] parts = name.split("\\.", -1);
        if (parts.length != 4 || !parts[0].equals("XA") || parts[1].length() != 8)
            return null;
        try {
            Base64.Decoder d = Base64.getUrlDecoder();
            return new Xid(Integer.parseUnsignedInt(parts[1], 16), d.decode(parts[2]), d.decode(parts[3]));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
