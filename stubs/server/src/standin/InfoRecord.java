/*
 * Stand-in for the database server: the info record (request 70, flag 22).
 */
package standin;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The numbered entries the driver's StringTable reads for DatabaseMetaData. The record is a map:
 * slot 1 its size in words, slot 2 the number of fixed slots U, slot 3 again the size. Entry n is
 * slot n: a number, or for a string the byte offset (slot n) and byte length (slot n+1) of its
 * ISO-8859-1 text in the data that starts at slot U+1.
 */
final class InfoRecord {

    private final Map<Integer, Integer> numbers = new TreeMap<>();
    private final Map<Integer, String> strings = new TreeMap<>();

    /** The entries, taken from H2's own metadata where it has the value. */
    static InfoRecord of(DatabaseMetaData md) throws SQLException {
        InfoRecord r = new InfoRecord();
        r.numbers.put(23, md.getDefaultTransactionIsolation());
        r.strings.put(86, md.getCatalogSeparator());
        r.strings.put(88, md.getCatalogTerm());
        // The driver writes '!' as the escape of its LIKE patterns.
        r.strings.put(110, "!");
        r.strings.put(114, md.getSchemaTerm());
        r.strings.put(116, md.getProcedureTerm());
        r.strings.put(149, md.getIdentifierQuoteString());
        r.strings.put(153, Session.PRODUCT_NAME);
        r.strings.put(159, md.getExtraNameCharacters());
        r.strings.put(161, md.getSQLKeywords());
        // The rest of the entries DatabaseMetaData reads go here.
        return r;
    }

    private int used() {
        int used = 3;
        for (int n : numbers.keySet())
            used = Math.max(used, n);
        for (int n : strings.keySet())
            used = Math.max(used, n + 1);
        return used;
    }

    private int textBytes() {
        int bytes = 0;
        for (String s : strings.values())
            bytes += Packet.latin1(s).length;
        return bytes;
    }

    /** The record's size in words. */
    int words() {
        return used() + Packet.words(textBytes());
    }

    /** Writes the record as the map whose slot 1 is word base of the packet. */
    void writeTo(Packet p, int base) {
        int used = used();
        p.setInt(base, words());
        p.setInt(base + 1, used);
        p.setInt(base + 2, words());
        for (Map.Entry<Integer, Integer> e : numbers.entrySet())
            p.setInt(base + e.getKey() - 1, e.getValue());
        int textPos = (base - 1 + used) << 2;
        int offset = 0;
        for (Map.Entry<Integer, String> e : strings.entrySet()) {
            byte[] b = Packet.latin1(e.getValue());
            p.setInt(base + e.getKey() - 1, offset);
            p.setInt(base + e.getKey(), b.length);
            p.putBytes(textPos + offset, b);
            offset += b.length;
        }
    }
}
