/*
 * Stand-in for the database server: one TCP connection from the driver.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads one request, writes exactly one reply, and loops until the driver closes the socket.
 * A reply has the layout of its request: word 1 its length, word 2 the request code, word 3 the
 * status (0 is success, negative an error whose texts request 120 then fetches), and the maps
 * the driver reads at the word positions where it built them.
 */
final class Session implements Runnable {

    static final int PRODUCT_CODE = 0x56;
    static final String PRODUCT_NAME = "Selnerio SQL Experience";
    static final int MIN_PROTOCOL = 35;
    static final int MAX_PROTOCOL = 81;

    // Request codes
    private static final int HANDSHAKE = -32;
    private static final int CANCEL = -184;
    private static final int PING = 56;
    private static final int INFO = 70;
    private static final int SESSION_OPTIONS = 87;
    private static final int END_SESSION = 88;
    private static final int ERROR_TEXTS = 120;
    private static final int LOGIN_START = 141;
    private static final int LOGIN_FINISH = 142;

    private static final AtomicInteger userIds = new AtomicInteger();

    private final Socket socket;
    private final Users users;
    /** The handshake reply's word 7 is 1, so every packet after it is big-endian too. */
    final boolean bigEndian = true;

    /** The database named in the handshake. */
    private String databaseName;
    /** What request 141 offered, until request 142 answers it. */
    private Login login;
    /** The session's H2 connection while a user is logged in. */
    private Connection sql;
    private int userId;
    /** The texts of the last error status given, for request 120. */
    private List<ServerError> texts = List.of();
    /** The statement handles of the logged-in user. */
    private final Statements statements = new Statements(this);
    /** The cancel of a running request and the counters of request 71. */
    private final SessionServices services = new SessionServices(this);
    /** The program idents entered. */
    final ProgramIdents idents = new ProgramIdents(statements);
    /** Positioned UPDATE and DELETE through the cursors of the statement handles. */
    final Positioned positioned = new Positioned(this, statements);
    /** Procedure calls with OUT and INOUT parameters (request 140). */
    final Calls calls = new Calls(this, statements);
    /** The commit mode, the read-only flag and the transaction of the logged-in user. */
    final Transactions transactions = new Transactions(this);
    /** The BLOB and CLOB values handed out or sent, under their locators. */
    final Lobs lobs = new Lobs(this, statements);
    /** The XA branch the session works in, if any (requests 114 and 113). */
    private final Xa xa = new Xa();

    private static final class Login {
        String name;
        Users.User user;
        int method;
        Srp srp;
    }

    Session(Socket socket, Users users) {
        this.socket = socket;
        this.users = users;
    }

    public void run() {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            Packet request;
            services.listen(in, Thread.currentThread().getName());
            lobs.bind();
            while ((request = services.next()) != null) {
                Packet reply = services.run(request, this::handle);
                if (reply != null)
                    reply.write(out);
            }
        } catch (IOException e) {
            // The driver went away or sent something that is not a packet: the session ends.
        } finally {
            logout();
            // The XA branches belong to the connection, not to one login on it: a pooled
            // connection logs in again on the same socket while its branch goes on.
            xa.ended();
        }
    }

    private Packet handle(Packet request) {
        int code = request.getInt(2);
        // The driver reads no reply to a cancel; one that arrives between requests has nothing
        // to stop.
        if (code == CANCEL)
            return null;
        try {
            switch (code) {
            case HANDSHAKE:
                return handshake(request);
            case LOGIN_START:
                return loginStart(request);
            case LOGIN_FINISH:
                return loginFinish(request);
            case ERROR_TEXTS:
                return errorTexts(request);
            case SESSION_OPTIONS:
                return sessionOptions(request);
            case PING:
                requireLogin();
                return status(code, 0);
            case END_SESSION:
                logout();
                return status(code, 0);
            case INFO:
                return info(request);
            case Statements.COMPILE:
                return statements.compile(request);
            case Statements.FETCH:
                return statements.fetch(request);
            case Prepared.EXECUTE:
                return statements.execute(request);
            case Positioned.EXECUTE:
                return positioned.execute(request);
            case Calls.EXECUTE:
                return calls.execute(request);
            case Statements.CLOSE:
                lobs.closing(statements.prepared(request.getInt(5)));
                return statements.close(request);
            case Statements.CLOSE_ROWS:
                return statements.closeRows(request);
            case Statements.NAMES:
                if (request.getInt(3) == SqlServices.NATIVE_SQL)
                    return SqlServices.nativeSql(this, request);
                return statements.names(request);
            case SessionServices.PERF:
                return services.perf(request);
            case ProgramIdents.ENTER:
                return idents.enter(this, request);
            case ProgramIdents.LEAVE:
                return idents.leave(this, request);
            case Transactions.END: {
                Packet ended = transactions.end(request);
                lobs.ended();
                return ended;
            }
            case Xa.XA:
                return xa.request(this, request, sql, databaseName);
            case Xa.RECOVER:
                return xa.recover(this, request, sql);
            case Lobs.READ:
            case Lobs.READ_UTF8:
                return lobs.read(request);
            case Lobs.WRITE:
            case Lobs.WRITE_UTF8:
                return lobs.write(request);
            // Metadata, transactions and LOBs are added here.
            default:
                throw new ServerError(ServerError.UNSUPPORTED_REQUEST, "0A000",
                        "Request " + code + " is not supported by this server");
            }
        } catch (ServerError e) {
            return error(code, e);
        } catch (SQLException e) {
            return error(code, ServerError.from(e));
        } catch (RuntimeException e) {
            return error(code, new ServerError(ServerError.INTERNAL, "HY000", "Internal server error: " + e));
        }
    }

    // -- Replies --

    /** A reply of 16 words, so that the words the driver reads from it are not left over. */
    Packet status(int code, int status) {
        Packet reply = Packet.reply(code, 64, bigEndian);
        reply.setInt(3, status);
        return reply;
    }

    Packet error(int code, ServerError e) {
        texts = List.of(e);
        Packet reply = status(code, e.code);
        // The driver checks the handshake's version range before its status.
        if (code == HANDSHAKE) {
            reply.setInt(4, MIN_PROTOCOL);
            reply.setInt(5, MAX_PROTOCOL);
        }
        return reply;
    }

    /**
     * Status -19053 with the words needed in the slot where the request gave its capacity; the
     * driver grows its buffer and asks again.
     */
    Packet tooSmall(int code, int capacityWord, int needed, boolean keepTexts) {
        Packet reply = status(code, ServerError.BUFFER_TOO_SMALL);
        reply.setInt(capacityWord, needed);
        if (!keepTexts)
            texts = List.of(new ServerError(ServerError.BUFFER_TOO_SMALL, "HY000",
                    "The reply needs " + needed + " words of buffer"));
        return reply;
    }

    // -- Handshake and login --

    /**
     * -32: the driver's protocol range in words 4 and 5 and the upper-cased database name, NCHAR
     * at byte 44 (a range up to 65 or more) or ISO-8859-1 at byte 40, word 10 its length.
     */
    private Packet handshake(Packet request) {
        logout();
        int length = request.getInt(10);
        String name = request.getInt(5) >= 65 ? request.getNchar(44, length) : request.getLatin1(40, length);
        if (name.isEmpty())
            throw new ServerError(ServerError.NO_DATABASE, "HY000", "No database name given");
        databaseName = name;
        int[] version = Database.engineVersion();
        Packet reply = status(HANDSHAKE, 0);
        reply.setInt(4, MIN_PROTOCOL);
        reply.setInt(5, MAX_PROTOCOL);
        reply.setInt(6, PRODUCT_CODE << 24 | (version[0] & 0x1F) << 11 | (version[1] & 0x7) << 8);
        reply.setInt(7, 1);
        return reply;
    }

    /**
     * 141: the user name, NCHAR at byte 60 with word 10 its length. The reply offers a method in
     * word 14: 4 (SRP) with the identity and the SRP blob after the map that starts at word 4
     * (word 5 its fixed slots, word 10 the identity's chars, word 11 the blob's bytes), or 2 (no
     * password). An unknown user is offered SRP all the same and fails at 142.
     */
    private Packet loginStart(Packet request) {
        logout();
        if (databaseName == null)
            throw new ServerError(ServerError.NOT_LOGGED_IN, "08003", "Login before the handshake");
        Login l = new Login();
        l.name = request.getNchar(60, request.getInt(10));
        l.user = users.find(l.name);
        Packet reply;
        if (l.user != null && l.user.noPassword) {
            l.method = 2;
            reply = Packet.reply(LOGIN_START, 60, bigEndian);
        } else {
            l.method = 4;
            l.srp = new Srp(l.user != null ? l.user.verifier
                    : Srp.unknown(Packet.nchar(l.name.toUpperCase(Locale.ROOT))));
            byte[] identity = l.srp.identity();
            byte[] blob = l.srp.blob();
            reply = Packet.reply(LOGIN_START, 60 + identity.length + blob.length, bigEndian);
            reply.setInt(10, identity.length / 3);
            reply.setInt(11, blob.length);
            reply.putBytes(60, identity);
            reply.putBytes(60 + identity.length, blob);
        }
        reply.setInt(4, (reply.length() - 12) >> 2);
        reply.setInt(5, 12);
        reply.setInt(6, (reply.length() - 12) >> 2);
        reply.setInt(14, l.method);
        login = l;
        return reply;
    }

    /**
     * 142: access code words 6-8 (refused unless -1, 0, 0), the name at byte 80 (word 15 its
     * chars), then word 16 bytes of answer: M1 and A for SRP; word 18 the isolation, word 19 the
     * method, word 20 the autocommit mode. The reply carries the user id in word 4.
     */
    private Packet loginFinish(Packet request) throws SQLException {
        Login l = login;
        login = null;
        if (request.getInt(6) != -1 || request.getInt(7) != 0 || request.getInt(8) != 0)
            throw new ServerError(ServerError.ACCESS_CODE_REFUSED, "28000",
                    "Login with an access code is refused: this server has no key for it");
        int chars = request.getInt(15);
        String name = request.getNchar(80, chars);
        byte[] answer = request.getBytes(80 + 3 * chars, request.getInt(16));
        int method = request.getInt(19);
        if (l == null || l.user == null || !name.equals(l.name) || method != l.method
                || (method == 4 && !l.srp.check(answer)))
            throw ServerError.loginFailed();
        Connection c = Database.get(databaseName).connect(l.user.name);
        try {
            setIsolation(c, request.getInt(18));
            transactions.loggedIn(c, request.getInt(20));
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        sql = c;
        userId = userIds.incrementAndGet();
        Packet reply = status(LOGIN_FINISH, 0);
        reply.setInt(4, userId);
        return reply;
    }

    /** The logged-in user's H2 connection. */
    Connection connection() {
        requireLogin();
        return xa.inBranch(sql);
    }

    /**
     * Makes the reply's status the first warning's code (or the error of a row that failed in a
     * 138), whose texts request 120 then hands back.
     */
    void warn(Packet reply, List<ServerError> warnings) {
        reply.setInt(3, warnings.get(0).code);
        texts = warnings;
    }

    private void requireLogin() {
        if (sql == null)
            throw new ServerError(ServerError.NOT_LOGGED_IN, "08003", "No user is logged in on this connection");
    }

    /** Ends the logged-in session, if any; H2 rolls back what was not committed. */
    private void logout() {
        login = null;
        if (sql != null) {
            statements.dropAll();
            lobs.ended();
            idents.clear();
            try {
                sql.close();
            } catch (SQLException e) {
                // The connection is dropped all the same.
            }
            sql = null;
            userId = 0;
        }
    }

    // -- Session settings --

    /** Isolation 5 to 8 is JDBC's 1, 2, 4, 8. */
    private static void setIsolation(Connection c, int level) throws SQLException {
        if (level >= 5 && level <= 8)
            c.setTransactionIsolation(1 << (level - 5));
    }

    /**
     * 87: a map at word 5 (its slot 1 the size in words) holding pairs from slot 4: 11 isolation,
     * 12 read-only (31) or not (0), 10 autocommit mode, 15 the XA timeout.
     */
    private Packet sessionOptions(Packet request) throws SQLException {
        requireLogin();
        int size = request.getInt(5);
        for (int slot = 4; slot < size; slot += 2) {
            int value = request.getInt(slot + 5);
            switch (request.getInt(slot + 4)) {
            case 11:
                setIsolation(sql, value);
                break;
            case 12:
                transactions.setReadOnly(value);
                break;
            case 10:
                transactions.setMode(sql, value);
                break;
            case Xa.TIMEOUT_OPTION:
                xa.setTimeout(value);
                break;
            default:
                break;
            }
        }
        return status(SESSION_OPTIONS, 0);
    }

    // -- Info record and error texts --

    /** 70 with flag 22 in word 3: the info record as the map at word 5 (word 7 its capacity). */
    private Packet info(Packet request) throws SQLException {
        requireLogin();
        int flag = request.getInt(3);
        if (flag == Xa.TIMEOUT_INFO)
            return xa.timeout(this);
        if (flag != 22)
            throw new ServerError(ServerError.UNSUPPORTED_REQUEST, "0A000",
                    "Info request " + flag + " is not supported by this server");
        InfoRecord record = InfoRecord.of(sql.getMetaData());
        int words = record.words();
        if (words > request.getInt(7))
            return tooSmall(INFO, 7, words, false);
        Packet reply = Packet.reply(INFO, 16 + 4 * words, bigEndian);
        record.writeTo(reply, 5);
        return reply;
    }

    /**
     * 120: the texts of the last error status, as the map at word 5 (word 7 its capacity). Slot 2
     * is S, where the text data starts at slot S+1; slots 4 to S-1 hold entities of three words:
     * '!' code, 0; '&' offset, chars of the SQLSTATE; '$' offset, chars of the message. Offsets
     * are in bytes into the NCHAR text data.
     */
    private Packet errorTexts(Packet request) {
        List<byte[]> strings = new ArrayList<>();
        int bytes = 0;
        for (ServerError e : texts) {
            byte[] state = Packet.nchar(e.sqlState), message = Packet.nchar(String.valueOf(e.getMessage()));
            strings.add(state);
            strings.add(message);
            bytes += state.length + message.length;
        }
        int start = 4 + 9 * texts.size();
        int words = start + Packet.words(bytes);
        if (words > request.getInt(7))
            return tooSmall(ERROR_TEXTS, 7, words, true);
        Packet reply = Packet.reply(ERROR_TEXTS, 16 + 4 * words, bigEndian);
        reply.setInt(5, words);
        reply.setInt(6, start);
        reply.setInt(7, words);
        int word = 8, offset = 0, textPos = (4 + start) << 2;
        for (int i = 0; i < texts.size(); i++) {
            reply.setInt(word++, '!');
            reply.setInt(word++, texts.get(i).code);
            reply.setInt(word++, 0);
            for (int k = 0; k < 2; k++) {
                byte[] s = strings.get(2 * i + k);
                reply.setInt(word++, k == 0 ? '&' : '$');
                reply.setInt(word++, offset);
                reply.setInt(word++, s.length / 3);
                offset += reply.putBytes(textPos + offset, s);
            }
        }
        return reply;
    }
}
