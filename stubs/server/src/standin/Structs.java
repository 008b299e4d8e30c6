/*
 * Stand-in for the database server: structured types (H2 ROW values), their descriptors, values and names.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.h2.value.Value;
import org.h2.value.ValueBigint;
import org.h2.value.ValueBinary;
import org.h2.value.ValueChar;
import org.h2.value.ValueDecfloat;
import org.h2.value.ValueInteger;
import org.h2.value.ValueNull;
import org.h2.value.ValueNumeric;
import org.h2.value.ValueRow;
import org.h2.value.ValueSmallint;
import org.h2.value.ValueTinyint;
import org.h2.value.ValueUuid;

/**
 * A structured type is an H2 ROW type, named by the domain over it (CREATE DOMAIN PERSON AS
 * ROW(ID INT, NAME CHAR(10))). A column or parameter of a ROW type is described as the driver's
 * type 36 (StructType): descriptor field 9 the slot of its first attribute descriptor, field 10
 * the number of attributes, field 11 a type id; the attribute descriptors follow all the others
 * of the reply ({@link #layout}). Its value in a row is one flag byte, then the attributes back to
 * back in their own encodings; so every attribute must have a fixed size (no CHARACTER VARYING).
 *
 * <p>The type id ({@link Ids#TYPES}) stands for a type name, which the driver asks for with
 * request 112: its entry 73739, type id gives the name and the schema as two names. A column of a
 * table takes the domain it is declared with; any other ROW type (a parameter, an expression) the
 * first domain, by schema and name, whose ROW type is the same, else its own text as its name,
 * without schema.
 */
final class Structs {

    static final int CODE = 36;
    /** The driver's entry for a structured type in request 112: 73739, type id. */
    static final int TYPE_ENTRY = 73739;
    static final int VARYING_ATTRIBUTE = -10570;

    private Structs() {
    }

    static boolean isRow(String h2Type) {
        return h2Type != null && h2Type.startsWith("ROW(");
    }

    // -- Describing --

    /** Result column i: a structured column if H2 gives it a ROW type, otherwise as {@link Column#of}. */
    static Column of(Connection sql, ResultSetMetaData md, int i) throws SQLException {
        String type = md.getColumnTypeName(i);
        if (!isRow(type))
            return Column.of(md, i);
        String[] domain = null;
        String table = md.getTableName(i);
        if (table != null && !table.isEmpty())
            domain = columnDomain(sql, md.getCatalogName(i), md.getSchemaName(i), table, md.getColumnName(i));
        return column(sql, md.getColumnLabel(i), type, domain, md.isNullable(i) != ResultSetMetaData.columnNoNulls);
    }

    /**
     * The structured column of a ROW type (H2's text of it), named by the domain {schema, name} if
     * known; its attributes are described by H2 from field references, (CAST(NULL AS type))."F".
     */
    static Column column(Connection sql, String name, String type, String[] domain, boolean nullable)
            throws SQLException {
        List<String> fields = fieldNames(type);
        StringBuilder q = new StringBuilder("SELECT ");
        for (int k = 0; k < fields.size(); k++)
            q.append(k == 0 ? "" : ", ").append("(CAST(NULL AS ").append(type).append(")).").append(Kinds.quote(fields.get(k)));
        List<Column> attributes = new ArrayList<>();
        try (PreparedStatement ps = sql.prepareStatement(q.toString())) {
            ResultSetMetaData md = ps.getMetaData();
            for (int k = 1; k <= md.getColumnCount(); k++) {
                String field = fields.get(k - 1), t = md.getColumnTypeName(k);
                Column a = isRow(t) ? column(sql, field, t, null, true)
                        : Column.of(field, t, md.getPrecision(k), md.getScale(k), true);
                if (a.relocatable())
                    throw new ServerError(VARYING_ATTRIBUTE, "0A000", "Attribute " + field + " of " + type
                            + " has a varying length (" + t + "); a structured type's attributes need a fixed one");
                attributes.add(a);
            }
        }
        if (domain == null)
            domain = rowDomain(sql, type);
        if (domain == null)
            domain = new String[] {"", type};
        Column c = new Column(name, CODE, 0, 0, nullable, Ids.TYPES.of(domain[1], domain[0]));
        c.attributes = attributes;
        return c;
    }

    /** {schema, name} of the domain a table column is declared with, or null. */
    private static String[] columnDomain(Connection sql, String catalog, String schema, String table, String column)
            throws SQLException {
        try (PreparedStatement ps = sql.prepareStatement("SELECT DOMAIN_SCHEMA, DOMAIN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_CATALOG = ? AND TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
            ps.setString(1, catalog);
            ps.setString(2, schema);
            ps.setString(3, table);
            ps.setString(4, column);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getString(2) != null ? new String[] {rs.getString(1), rs.getString(2)} : null;
            }
        }
    }

    /** {schema, name} of the first domain whose ROW type H2 writes as type, or null. */
    private static String[] rowDomain(Connection sql, String type) throws SQLException {
        List<String[]> domains = new ArrayList<>();
        try (PreparedStatement ps = sql.prepareStatement("SELECT DOMAIN_SCHEMA, DOMAIN_NAME FROM INFORMATION_SCHEMA.DOMAINS"
                + " WHERE DATA_TYPE = ? ORDER BY DOMAIN_SCHEMA, DOMAIN_NAME")) {
            ps.setString(1, "ROW");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    domains.add(new String[] {rs.getString(1), rs.getString(2)});
            }
        }
        for (String[] d : domains)
            try (PreparedStatement ps = sql.prepareStatement("SELECT CAST(NULL AS " + Kinds.quote(d[0]) + "." + Kinds.quote(d[1]) + ")")) {
                if (type.equals(ps.getMetaData().getColumnTypeName(1)))
                    return d;
            }
        return null;
    }

    /**
     * The field names of H2's text of a ROW type, ROW("A" INTEGER, "B" ROW("C" DATE)): the quoted
     * name that starts each field at the outer level.
     */
    static List<String> fieldNames(String type) {
        List<String> names = new ArrayList<>();
        int depth = 0;
        boolean name = true;
        for (int i = 4; i < type.length(); i++) {
            char ch = type.charAt(i);
            if (ch == '"' || ch == '\'') {
                StringBuilder s = new StringBuilder();
                int j = i + 1;
                for (; j < type.length(); j++) {
                    if (type.charAt(j) == ch) {
                        if (j + 1 < type.length() && type.charAt(j + 1) == ch) {
                            s.append(ch);
                            j++;
                            continue;
                        }
                        break;
                    }
                    s.append(type.charAt(j));
                }
                if (ch == '"' && depth == 0 && name)
                    names.add(s.toString());
                name = false;
                i = j;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                if (depth-- == 0)
                    break;
            } else if (ch == ',' && depth == 0) {
                name = true;
            }
        }
        return names;
    }

    // -- The reply's descriptors --

    /**
     * Appends to the descriptors (the reply's columns and parameters, written D words apart from
     * slot pos on) the attributes of each structured one, level by level, and gives each
     * structured one the slot of its first attribute.
     */
    static void layout(List<Column> descriptors, int pos) {
        int next = pos + Column.DESCRIPTOR_WORDS * descriptors.size();
        for (int k = 0; k < descriptors.size(); k++) {
            Column c = descriptors.get(k);
            if (c.code == CODE) {
                c.attributePos = next;
                descriptors.addAll(c.attributes);
                next += Column.DESCRIPTOR_WORDS * c.attributes.size();
            }
        }
    }

    /** The attributes of the structured columns among these, at every level. */
    static List<Column> attributes(List<Column> columns) {
        List<Column> all = new ArrayList<>();
        for (Column c : columns) {
            all.addAll(c.attributes);
            all.addAll(attributes(c.attributes));
        }
        return all;
    }

    // -- Values --

    /** The bytes of a structured value: the flag, then the attributes. */
    static int size(Column c) {
        int size = 1;
        for (Column a : c.attributes)
            size += a.fixedSize();
        return size;
    }

    /** The value of column i of H2's current row: H2 gives a ROW as a result set of one row. */
    static byte[] encode(Column c, ResultSet rs, int i) throws SQLException {
        ResultSet row = (ResultSet) rs.getObject(i);
        if (row == null || !row.next())
            return Encoding.nullValue(size(c));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(Encoding.PRESENT);
        for (int k = 0; k < c.attributes.size(); k++)
            b.writeBytes(c.attributes.get(k).encode(row, k + 1));
        return b.toByteArray();
    }

    /**
     * A structured parameter's value (not NULL) as an H2 ROW. Each attribute is given in the
     * exact H2 type of its field: H2 2.3.232 converts the fields of a ROW assigned to a ROW type
     * after the first one that needs a conversion to that one's type.
     */
    static Value value(Column c, byte[] b) {
        Value[] values = new Value[c.attributes.size()];
        int at = 1;
        for (int k = 0; k < values.length; k++) {
            Column a = c.attributes.get(k);
            Object v = Prepared.value(a, java.util.Arrays.copyOfRange(b, at, at + a.fixedSize()));
            values[k] = exact(a, v);
            at += a.fixedSize();
        }
        return ValueRow.get(values);
    }

    private static Value exact(Column a, Object v) {
        if (v == null)
            return ValueNull.INSTANCE;
        try {
            switch (a.code) {
            case CODE:
                return (Value) v;
            case 39:
                return ValueChar.get((String) v);
            case 34:
                return a.extra == 8104 ? ValueUuid.get((UUID) v) : ValueBinary.get((byte[]) v);
            case 6:
                return ValueInteger.get(((BigDecimal) v).intValueExact());
            case 30:
                return a.length == 3 ? ValueTinyint.get(((BigDecimal) v).byteValueExact())
                        : ValueSmallint.get(((BigDecimal) v).shortValueExact());
            case 32:
                return ValueBigint.get(((BigDecimal) v).longValueExact());
            case 2:
            case 31:
                return ValueNumeric.get(((BigDecimal) v).setScale(a.scale, RoundingMode.HALF_UP));
            case 4:
                return ValueDecfloat.get((BigDecimal) v);
            default:
                // The intervals 15 to 27 in the order of H2's own, from INTERVAL YEAR on.
                if (a.code >= 15 && a.code <= 27)
                    return org.h2.value.ValueToObjectConverter.objectToValue(null, v, Value.UNKNOWN)
                            .convertTo(Value.INTERVAL_YEAR + a.code - 15);
                break;
            }
        } catch (ArithmeticException e) {
            // Out of the field's range: H2's conversion reports it.
        }
        return org.h2.value.ValueToObjectConverter.objectToValue(null, v, Value.UNKNOWN);
    }
}
