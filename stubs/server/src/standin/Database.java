/*
 * Stand-in for the database server: the databases, each an H2 in-memory database.
 */
package standin;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * One database name the driver asks for: the H2 in-memory database jdbc:h2:mem:NAME, kept while
 * the server runs and shared by every session that names it. Login users become H2 admin users
 * with one internal password; the driver's password is checked by the server, not by H2.
 */
final class Database {

    private static final Map<String, Database> databases = new HashMap<>();
    private static final String secret = HexFormat.of().formatHex(new SecureRandom().generateSeed(16));
    private static final org.h2.Driver h2 = new org.h2.Driver();

    private final String url;
    /** The first connection, as SA; it creates the users. */
    private final Connection keeper;
    private final Set<String> users = new HashSet<>();

    private Database(String name) throws SQLException {
        // A name that is not a plain word is hex-encoded, so nothing in it reaches H2's settings.
        String h2name = name.matches("[A-Za-z0-9_]+") ? name : "X-" + HexFormat.of().formatHex(Packet.utf8(name));
        url = "jdbc:h2:mem:" + h2name + ";DB_CLOSE_DELAY=-1";
        keeper = open("SA");
        Catalog.create(keeper);
        SqlServices.install(keeper);
    }

    static synchronized Database get(String name) throws SQLException {
        Database db = databases.get(name);
        if (db == null) {
            db = new Database(name);
            databases.put(name, db);
        }
        return db;
    }

    /** H2's major and minor version. */
    static int[] engineVersion() {
        return new int[] {h2.getMajorVersion(), h2.getMinorVersion()};
    }

    /**
     * A new H2 connection logged in as the user, who is created first if need be, with a schema
     * of the user's name (the user's own, where the driver's empty schema pattern looks). The
     * session starts in that schema and searches PUBLIC and SELNERIO after it.
     */
    synchronized Connection connect(String user) throws SQLException {
        String name = Kinds.quote(user);
        if (!users.contains(user)) {
            try (PreparedStatement ps = keeper.prepareStatement(
                    "CREATE USER IF NOT EXISTS " + name + " PASSWORD ? ADMIN")) {
                ps.setString(1, secret);
                ps.execute();
            }
            try (Statement s = keeper.createStatement()) {
                s.execute("CREATE SCHEMA IF NOT EXISTS " + name + " AUTHORIZATION " + name);
            }
            users.add(user);
        }
        Connection c = open(user);
        try (Statement s = c.createStatement()) {
            s.execute("SET SCHEMA " + name);
            s.execute("SET SCHEMA_SEARCH_PATH " + name + ", PUBLIC, SELNERIO");
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        return c;
    }

    private Connection open(String user) throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", user);
        p.setProperty("password", secret);
        return h2.connect(url, p);
    }
}
