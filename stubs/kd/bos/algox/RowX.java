/* Stand-in for the host platform's RowX: a row of a DataSetX, read and written by column index. */
package kd.bos.algox;

import java.util.Arrays;

import kd.bos.stub.Values;

public class RowX {

    private final Object[] values;

    public RowX(int size) {
        this(new Object[size]);
    }

    RowX(Object[] values) {
        this.values = values;
    }

    public int size() {
        return values.length;
    }

    public Object get(int i) {
        return values[i];
    }

    public void set(int i, Object value) {
        values[i] = value;
    }

    public String getString(int i) {
        return Values.toStr(values[i]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
