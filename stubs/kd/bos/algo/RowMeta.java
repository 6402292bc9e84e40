// Stand-in for the host platform: the ordered fields of a DataSet (names looked up case-insensitively). Written from this project's calls.
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) names[i] = fields[i].getName();
        return names;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** Index of the field, or -1 when it is missing and {@code failIfMissing} is false. */
    public int getFieldIndex(String name, boolean failIfMissing) {
        Integer i = name == null ? null : index.get(name.toLowerCase(Locale.ROOT));
        if (i == null) {
            if (failIfMissing) throw new IllegalArgumentException("Field " + name + " not found in " + java.util.Arrays.toString(getFieldNames()));
            return -1;
        }
        return i;
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
