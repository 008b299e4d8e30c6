/*
 * Stand-in for the database server: program idents, entered with ENTER and left with LEAVE.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The program idents of one session. The idents and their passwords come from
 * programs.properties ("NAME=password"), read from the file named by the system property
 * standin.programs or else from the class path; each ident's key is its place in name order,
 * from 1.
 * <p>
 * Request 139 only describes the statements: <code>ENTER '&lt;ident&gt;' USING
 * '&lt;password&gt;'</code> is kind 42, whose two descriptors carry the ident and the password
 * as their names; <code>LEAVE</code> is kind 47 and <code>LEAVE KEEP</code> kind 48. The driver
 * then sends request 128 with the ident and its scrambled password, which enters the ident and
 * answers with its key, or request 51, whose word 3 is 1 for kind 48: the ident entered last is
 * left and the key of the one entered before it, or 0, is the answer. Statements compiled inside
 * an ident belong to it; a LEAVE drops them (the driver forgets their handles), a LEAVE KEEP
 * keeps them for when the ident is entered again.
 */
final class ProgramIdents {

    static final int ENTER = 128;
    static final int LEAVE = 51;

    static final int NOT_ENTERED = -10530;
    static final int SYNTAX = -10531;

    private static Map<String, String> passwords;
    private static Map<String, Integer> keys;

    private final Statements statements;
    /** The idents entered and not yet left, the last entered first. */
    private final Deque<String> entered = new ArrayDeque<>();
    /** The handles compiled inside each ident. */
    private final Map<String, Set<Integer>> handles = new HashMap<>();

    ProgramIdents(Statements statements) {
        this.statements = statements;
    }

    // -- 139 --

    /** Whether the text is ENTER or LEAVE. */
    static boolean isProgramIdent(String sql) {
        String word = Kinds.firstWord(sql);
        return word.equals("ENTER") || word.equals("LEAVE");
    }

    /** The kind of an ENTER or LEAVE text. */
    static int kind(String sql) {
        List<String> words = tokens(sql);
        if (words.size() == 4 && words.get(0).equals("ENTER") && words.get(2).equals("USING")
                && words.get(1).startsWith("'") && words.get(3).startsWith("'"))
            return Kinds.ENTER;
        if (words.equals(List.of("LEAVE")))
            return Kinds.LEAVE;
        if (words.equals(List.of("LEAVE", "KEEP")))
            return Kinds.LEAVE_KEEP;
        throw new ServerError(SYNTAX, "42000",
                "Syntax error: ENTER '<ident>' USING '<password>', LEAVE or LEAVE KEEP expected");
    }

    /** The descriptors of the kind: for ENTER the ident and the password as their names. */
    static List<Column> names(String sql) {
        List<String> words = tokens(sql);
        List<Column> names = new ArrayList<>();
        if (kind(sql) == Kinds.ENTER) {
            for (String s : List.of(words.get(1), words.get(3))) {
                s = s.substring(1);
                names.add(Column.of(s, "CHARACTER VARYING", s.length(), 0, false));
            }
        }
        return names;
    }

    /**
     * The words of the text, upper-cased, and its string literals as an opening quote and their
     * text; a ';' at the end is left out.
     */
    private static List<String> tokens(String sql) {
        List<String> tokens = new ArrayList<>();
        String s = sql.strip();
        if (s.endsWith(";"))
            s = s.substring(0, s.length() - 1);
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                // A quote in the text is written twice.
                StringBuilder literal = new StringBuilder("'");
                for (i++; i < s.length() && (s.charAt(i) != '\'' || s.startsWith("''", i)); i++) {
                    literal.append(s.charAt(i));
                    if (s.charAt(i) == '\'')
                        i++;
                }
                if (i++ == s.length())
                    throw new ServerError(SYNTAX, "42000", "Syntax error: a string literal is not closed");
                tokens.add(literal.toString());
            } else {
                int start = i;
                while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '\'')
                    i++;
                tokens.add(s.substring(start, i).toUpperCase(Locale.ROOT));
            }
        }
        return tokens;
    }

    // -- 128 and 51 --

    /**
     * 128: word 9 the ident's chars and word 10 the password's bytes; from byte 40 the
     * upper-cased ident as NCHAR, then the password, scrambled with the ident. The reply gives
     * the ident's key in word 5.
     */
    Packet enter(Session session, Packet request) {
        session.connection();
        int chars = request.getInt(9);
        String ident = request.getNchar(40, chars);
        byte[] scrambled = request.getBytes(40 + 3 * chars, request.getInt(10));
        String password = settings().get(ident.toUpperCase(Locale.ROOT));
        if (password == null || !MessageDigest.isEqual(scrambled, scramble(ident, password)))
            throw new ServerError(ServerError.LOGIN_FAILED, "28000",
                    "Program ident " + ident + " cannot be entered: unknown ident or wrong password");
        ident = ident.toUpperCase(Locale.ROOT);
        entered.push(ident);
        Packet reply = session.status(ENTER, 0);
        reply.setInt(5, keys.get(ident));
        return reply;
    }

    /**
     * 51: word 3 is 1 to keep the statements of the ident left, 0 to drop them. The reply gives
     * in word 5 the key of the ident now entered, 0 if none.
     */
    Packet leave(Session session, Packet request) {
        session.connection();
        if (entered.isEmpty())
            throw new ServerError(NOT_ENTERED, "HY010", "No program ident has been entered");
        String left = entered.pop();
        if (request.getInt(3) == 0) {
            Set<Integer> dropped = handles.remove(left);
            if (dropped != null)
                for (int id : dropped)
                    statements.drop(id);
        }
        Packet reply = session.status(LEAVE, 0);
        reply.setInt(5, entered.isEmpty() ? 0 : keys.get(entered.peek()));
        return reply;
    }

    /** A statement handle was compiled: it belongs to the ident entered last, if any. */
    void compiled(int handle) {
        if (!entered.isEmpty())
            handles.computeIfAbsent(entered.peek(), k -> new HashSet<>()).add(handle);
    }

    /** The session ends: every ident is left. */
    void clear() {
        entered.clear();
        handles.clear();
    }

    /**
     * The password as the driver scrambles it: the password's ISO-8859-1 bytes padded with
     * blanks to 18, bytes 7 to 0 XORed with the ident's bytes 0 to 7 and bytes 13 to 8 with its
     * bytes 8 to 13 (the ident padded with blanks, '?' for a char above 255), then byte 14 XOR
     * byte 16 and byte 15 XOR byte 17.
     */
    static byte[] scramble(String ident, String password) {
        byte[] n = Packet.latin1(pad(ident, 128));
        byte[] p = Packet.latin1(pad(password, 18));
        for (int i = 0; i < 8; i++)
            p[7 - i] ^= n[i];
        for (int i = 8; i < 14; i++)
            p[21 - i] ^= n[i];
        p[14] ^= p[16];
        p[15] ^= p[17];
        return p;
    }

    private static String pad(String s, int n) {
        return s.length() >= n ? s : s + " ".repeat(n - s.length());
    }

    private static synchronized Map<String, String> settings() {
        if (passwords == null) {
            String file = System.getProperty("standin.programs");
            try (InputStream in = file != null ? new FileInputStream(file)
                    : ProgramIdents.class.getResourceAsStream("/programs.properties")) {
                if (in == null)
                    throw new IOException("programs.properties is not on the class path");
                Properties p = new Properties();
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                Map<String, String> m = new TreeMap<>();
                for (String key : p.stringPropertyNames())
                    m.put(key.trim().toUpperCase(Locale.ROOT), p.getProperty(key).trim());
                Map<String, Integer> k = new HashMap<>();
                for (String ident : m.keySet())
                    k.put(ident, k.size() + 1);
                keys = k;
                passwords = m;
            } catch (IOException e) {
                throw new ServerError(ServerError.INTERNAL, "58030",
                        "Cannot read the program idents: " + e.getMessage() + "; set standin.programs to its path");
            }
        }
        return passwords;
    }
}
