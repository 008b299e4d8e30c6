/*
 * Stand-in for the database server: the catalog objects DatabaseMetaData reads.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import org.h2.tools.RunScript;

/**
 * Runs catalog.sql (the file named by the system property standin.catalog, else the one on the
 * class path) on each new database, and holds the BEGINS function that file declares.
 */
public final class Catalog {

    private Catalog() {
    }

    static void create(Connection sa) throws SQLException {
        String file = System.getProperty("standin.catalog");
        try (InputStream in = file != null ? new FileInputStream(file) : Catalog.class.getResourceAsStream("/catalog.sql")) {
            if (in == null)
                throw new IOException("catalog.sql is not on the class path");
            RunScript.execute(sa, new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SQLException("Cannot read the catalog script: " + e.getMessage()
                    + "; set standin.catalog to its path", "58030", e);
        }
    }

    /** BEGINS(s, prefix): s starts with prefix; NULL if either is NULL. */
    public static Boolean begins(String s, String prefix) {
        return s == null || prefix == null ? null : s.startsWith(prefix);
    }
}
