/*
 * Stand-in for the database server: the users who may log in.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Users and passwords from users.properties ("NAME=password"), read from the file named by the
 * system property standin.users or else from the class path. Names are kept upper-cased, as SQL
 * sees them; a password is kept only as its SRP verifier, and an empty one means no password.
 */
final class Users {

    static final class User {
        final String name;
        final boolean noPassword;
        final Srp.Verifier verifier;

        User(String name, String password) {
            this.name = name;
            this.noPassword = password.isEmpty();
            this.verifier = Srp.verifier(Packet.nchar(name), Packet.nchar(password));
        }
    }

    private final Map<String, User> users = new HashMap<>();

    static Users load() throws IOException {
        String file = System.getProperty("standin.users");
        try (InputStream in = file != null ? new FileInputStream(file) : Users.class.getResourceAsStream("/users.properties")) {
            if (in == null)
                throw new IOException("users.properties is not on the class path; set standin.users to its path");
            Properties p = new Properties();
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            Users u = new Users();
            for (String key : p.stringPropertyNames()) {
                String name = key.trim().toUpperCase(Locale.ROOT);
                u.users.put(name, new User(name, p.getProperty(key).trim()));
            }
            return u;
        }
    }

    /** The user of a login name, case ignored, or null. */
    User find(String loginName) {
        return users.get(loginName.toUpperCase(Locale.ROOT));
    }
}
