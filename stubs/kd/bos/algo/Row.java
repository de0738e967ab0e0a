/* Stand-in for the host platform's Row: one row of a DataSet, read by column name (any case) or index. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.stub.Values;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public int size() {
        return values.length;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public String getString(int i) {
        return Values.toStr(get(i));
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public Long getLong(int i) {
        return Values.toLong(get(i));
    }

    public Integer getInteger(String name) {
        Long l = getLong(name);
        return l == null ? null : l.intValue();
    }

    public Integer getInteger(int i) {
        Long l = getLong(i);
        return l == null ? null : l.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int i) {
        return Values.toBigDecimal(get(i));
    }

    public Boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Boolean getBoolean(int i) {
        return Values.toBool(get(i));
    }

    public Date getDate(String name) {
        return (Date) kd.bos.stub.Expr.cast(get(name), "date");
    }

    public Date getDate(int i) {
        return (Date) kd.bos.stub.Expr.cast(get(i), "date");
    }

    public Double getDouble(String name) {
        BigDecimal d = getBigDecimal(name);
        return d == null ? null : d.doubleValue();
    }

    /** The values in column order (a copy). */
    public Object[] values() {
        return values.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
