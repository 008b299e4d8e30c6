/*
 * Stand-in for the database server: rows laid out as the driver's RowLayout reads them.
 */
package standin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A row at protocol 80 and later: a table of little-endian byte offsets from the row's start,
 * then the values in column order. The columns form parts, each ending with a column whose
 * length varies (VARCHAR, VARBINARY); entry 0 is the table's own size (where part 0 starts),
 * entry k the end of part k - 1, and when the last column is fixed one more entry ends the row.
 * A fixed column sits at its offset within its part, a varying one runs to the next entry.
 */
final class Rows {

    private Rows() {
    }

    /** The bytes of H2's current row. */
    static byte[] encode(List<Column> columns, ResultSet rs) throws SQLException {
        byte[][] values = new byte[columns.size()][];
        int bytes = 0;
        for (int i = 0; i < values.length; i++) {
            Column c = columns.get(i);
            values[i] = c.encode(rs, i + 1);
            if (!c.relocatable() && values[i].length != c.fixedSize())
                throw new IllegalStateException("column " + c.name + " encoded in " + values[i].length + " bytes");
            bytes += values[i].length;
        }
        int entries = entries(columns);
        byte[] row = new byte[4 * entries + bytes];
        int pos = 4 * entries, entry = 0;
        putLittleEndian(row, entry++, pos);
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(values[i], 0, row, pos, values[i].length);
            pos += values[i].length;
            if (columns.get(i).relocatable())
                putLittleEndian(row, entry++, pos);
        }
        // A fixed last column: one more entry ends the row.
        if (entry < entries)
            putLittleEndian(row, entry, pos);
        return row;
    }

    /** The entries of the offset table: entry 0, one a varying column, one more if the last is fixed. */
    static int entries(List<Column> columns) {
        int entries = 1;
        for (Column c : columns)
            if (c.relocatable())
                entries++;
        if (!columns.isEmpty() && !columns.get(columns.size() - 1).relocatable())
            entries++;
        return entries;
    }

    private static void putLittleEndian(byte[] row, int entry, int value) {
        for (int i = 0; i < 4; i++)
            row[4 * entry + i] = (byte) (value >> (8 * i));
    }
}
