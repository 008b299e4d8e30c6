/*
 * Stand-in for the database server: the transaction control of one session.
 */
package standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import org.h2.command.Command;
import org.h2.command.CommandInterface;
import org.h2.engine.SessionLocal;
import org.h2.jdbc.JdbcConnection;

/**
 * The session's transaction on its H2 connection. The driver sets the commit mode with request 87
 * (pair 10: 90 autocommit, 88 manual commit) and ends a transaction with request 47 (word 3: 0
 * commit, 1 rollback). COMMIT, ROLLBACK and START TRANSACTION sent as SQL are described by 139
 * as kinds 12, 13 and 14 and not run there: the driver commits or rolls back with 47 next, and
 * for START TRANSACTION it only notes that a transaction is pending.
 *
 * <p>In autocommit mode the driver sends 47 only while a transaction it started is pending, and
 * its Connection.startTransaction sends a 47 commit to start one. So in that mode an explicit
 * transaction (H2's autocommit off) is begun by START TRANSACTION or by a 47 commit while none is
 * open, and a 47 ends it and turns H2's autocommit back on.
 *
 * <p>Pair 12 of request 87 makes the session read-only (31) or not (0): while it is, a statement
 * that H2 does not count as read-only is refused, except settings and transaction control.
 */
final class Transactions {

    static final int END = 47;

    static final int READ_ONLY = -10520;

    private static final int AUTOCOMMIT = 90;
    private static final int MANUAL = 88;

    private final Session session;
    private int mode = AUTOCOMMIT;
    /** In autocommit mode: a transaction is open until the next 47. */
    private boolean explicit;
    private boolean readOnly;

    Transactions(Session session) {
        this.session = session;
    }

    /**
     * A user logged in on the H2 connection with the mode of request 142: manual commit for 88,
     * else autocommit; the connection is set as pair 10 of request 87 sets it.
     */
    void loggedIn(Connection c, int mode) throws SQLException {
        this.mode = AUTOCOMMIT;
        explicit = false;
        readOnly = false;
        setMode(c, mode);
    }

    /** 87, pair 10. */
    void setMode(Connection c, int value) throws SQLException {
        if (value != AUTOCOMMIT && value != MANUAL)
            return;
        mode = value;
        explicit = false;
        c.setAutoCommit(value == AUTOCOMMIT);
    }

    /** 87, pair 12. */
    void setReadOnly(int value) {
        readOnly = value == 31;
    }

    /** 47: word 3 0 commits, 1 rolls back. */
    Packet end(Packet request) throws SQLException {
        Connection c = session.connection();
        boolean rollback = request.getInt(3) != 0;
        if (mode == MANUAL || explicit) {
            if (rollback)
                c.rollback();
            else
                c.commit();
            if (explicit) {
                explicit = false;
                c.setAutoCommit(true);
            }
        } else if (!rollback) {
            begin(c);
        }
        return session.status(END, 0);
    }

    /** The kind of COMMIT, ROLLBACK or START TRANSACTION (and BEGIN) as SQL, else 0. */
    static int kind(String sql) {
        String s = sql.strip();
        if (s.endsWith(";"))
            s = s.substring(0, s.length() - 1);
        switch (String.join(" ", s.toUpperCase(Locale.ROOT).split("\\s+"))) {
        case "COMMIT":
        case "COMMIT WORK":
            return Kinds.COMMIT;
        case "ROLLBACK":
        case "ROLLBACK WORK":
            return Kinds.ROLLBACK;
        case "START TRANSACTION":
        case "BEGIN":
        case "BEGIN WORK":
        case "BEGIN TRANSACTION":
            return Kinds.START_TRANSACTION;
        default:
            return 0;
        }
    }

    /** 139 of kind 12, 13 or 14: only START TRANSACTION does something here. */
    int statement(int kind) throws SQLException {
        if (kind == Kinds.START_TRANSACTION && mode == AUTOCOMMIT && !explicit)
            begin(session.connection());
        return kind;
    }

    private void begin(Connection c) throws SQLException {
        c.setAutoCommit(false);
        explicit = true;
    }

    /** Refuses the statement if the session is read-only and H2 says the statement writes. */
    void checkWrite(String sql) {
        if (!readOnly)
            return;
        SessionLocal s = (SessionLocal) ((JdbcConnection) session.connection()).getSession();
        Command command = s.prepareLocal(sql);
        try {
            if (!command.isReadOnly() && !isControl(command.getCommandType()))
                throw new ServerError(READ_ONLY, "25006",
                        "The session is read-only: the statement would change the database");
        } finally {
            command.close();
        }
    }

    private static boolean isControl(int type) {
        switch (type) {
        case CommandInterface.SET:
        case CommandInterface.SET_AUTOCOMMIT_TRUE:
        case CommandInterface.SET_AUTOCOMMIT_FALSE:
        case CommandInterface.COMMIT:
        case CommandInterface.ROLLBACK:
        case CommandInterface.SAVEPOINT:
        case CommandInterface.ROLLBACK_TO_SAVEPOINT:
        case CommandInterface.BEGIN:
        case CommandInterface.NO_OPERATION:
            return true;
        default:
            return false;
        }
    }
}
