/*
 * Stand-in for the database server: the ids of tables and structured types named in descriptors.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * H2 numbers no tables or types, so the server gives each name an id the first time a descriptor
 * names it, the same id to every session while the server runs: a table (catalog, schema, name)
 * in column descriptors, a structured type (name, schema) in those of {@link Structs}. Each has
 * ids of its own from 1; 0 means none.
 */
final class Ids {

    static final Ids TABLES = new Ids();
    static final Ids TYPES = new Ids();

    private final Map<List<String>, Integer> ids = new HashMap<>();
    private final List<List<String>> names = new ArrayList<>();

    private Ids() {
    }

    synchronized int of(String... name) {
        List<String> key = List.of(name);
        Integer id = ids.get(key);
        if (id == null) {
            names.add(key);
            id = names.size();
            ids.put(key, id);
        }
        return id;
    }

    /** The names of an id, or null for an id never given. */
    synchronized List<String> names(int id) {
        return id >= 1 && id <= names.size() ? names.get(id - 1) : null;
    }
}
