/* Stand-in for the host platform's RowMeta: the columns of a DataSet, found by name case-insensitively. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The index of a column (the first of that name); fails when there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of a column, or -1 when failIfMissing is false and there is none. */
    public int getFieldIndex(String name, boolean failIfMissing) {
        Integer i = name == null ? null : index.get(name.toLowerCase(Locale.ROOT));
        if (i == null && failIfMissing) {
            throw new IllegalArgumentException("No field " + name + " in " + this);
        }
        return i == null ? -1 : i;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
