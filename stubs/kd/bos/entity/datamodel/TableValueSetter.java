// Stand-in for the host platform: column names plus rows of values for a batch of new entry rows. Written from this project's calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> columns = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) addField(f);
    }

    /** Adds a column; the given values fill that column row by row. */
    public void addField(String field, Object... values) {
        fields.add(field);
        columns.add(new ArrayList<>(Arrays.asList(values)));
    }

    /** Adds a row whose values follow the order of the fields. */
    public void addRow(Object... values) { rows.add(values); }

    public int getCount() {
        int n = rows.size();
        for (List<Object> c : columns) n = Math.max(n, c.size());
        return n;
    }

    public List<String> getFields() { return fields; }

    public Object get(String field, int row) {
        int col = fields.indexOf(field);
        if (col < 0) return null;
        if (row < rows.size()) {
            Object[] r = rows.get(row);
            if (col < r.length) return r[col];
        }
        List<Object> c = columns.get(col);
        return row < c.size() ? c.get(row) : null;
    }
}
