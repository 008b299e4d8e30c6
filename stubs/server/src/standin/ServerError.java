/*
 * Stand-in for the database server: an error status and the texts the driver fetches for it.
 */
package standin;

/**
 * A negative status for the reply, with the SQLSTATE and message that request 120 hands back.
 */
final class ServerError extends RuntimeException {

    static final int LOGIN_FAILED = -14006;
    static final int ACCESS_CODE_REFUSED = -14010;
    static final int NOT_LOGGED_IN = -14011;
    static final int INTERRUPTED = -16229;
    static final int BUFFER_TOO_SMALL = -19053;
    static final int NO_DATABASE = -22091;
    static final int UNSUPPORTED_REQUEST = -10501;
    static final int BAD_REQUEST = -10502;
    static final int INTERNAL = -10503;

    final int code;
    final String sqlState;

    ServerError(int code, String sqlState, String message) {
        super(message);
        this.code = code;
        this.sqlState = sqlState;
    }

    /** An H2 error: its code made negative, its SQLSTATE and message. */
    static ServerError from(java.sql.SQLException e) {
        int code = e.getErrorCode() > 0 ? -e.getErrorCode() : INTERNAL;
        String state = e.getSQLState() != null ? e.getSQLState() : "HY000";
        return new ServerError(code, state, String.valueOf(e.getMessage()));
    }

    static ServerError loginFailed() {
        return new ServerError(LOGIN_FAILED, "28000", "Invalid user name or password");
    }
}
