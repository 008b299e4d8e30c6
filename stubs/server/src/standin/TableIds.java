/*
 * Stand-in for the database server: the ids of tables named in column descriptors.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * H2 numbers no tables, so the server gives each table (catalog, schema, name) an id the first
 * time a column of it is described, the same id to every session while the server runs. Ids
 * start at 1; 0 means no table.
 */
final class TableIds {

    private static final Map<List<String>, Integer> ids = new HashMap<>();
    private static final List<List<String>> names = new ArrayList<>();

    private TableIds() {
    }

    static synchronized int of(String catalog, String schema, String table) {
        List<String> key = List.of(catalog, schema, table);
        Integer id = ids.get(key);
        if (id == null) {
            names.add(key);
            id = names.size();
            ids.put(key, id);
        }
        return id;
    }

    /** Catalog, schema and table name of an id, or null for an id never given. */
    static synchronized List<String> names(int id) {
        return id >= 1 && id <= names.size() ? names.get(id - 1) : null;
    }
}
