/*
 * Stand-in for the host platform's RowX: a row of a DataSetX, read and written by column index
 * (by name too when it comes with a RowMeta, as the rows given to a function do).
 */
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.RowMeta;
import kd.bos.stub.Expr;
import kd.bos.stub.Values;

public class RowX {

    private final Object[] values;
    private final RowMeta meta;

    public RowX(int size) {
        this(new Object[size], null);
    }

    public RowX(Object[] values) {
        this(values, null);
    }

    public RowX(Object[] values, RowMeta meta) {
        this.values = values;
        this.meta = meta;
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

    public void set(int i, Object value) {
        values[i] = value;
    }

    public Object get(String name) {
        if (meta == null) {
            throw new IllegalStateException("RowX without RowMeta is read by index");
        }
        return values[meta.getFieldIndex(name)];
    }

    public String getString(int i) {
        return Values.toStr(values[i]);
    }

    public Long getLong(int i) {
        return Values.toLong(values[i]);
    }

    public Integer getInteger(int i) {
        Long l = Values.toLong(values[i]);
        return l == null ? null : l.intValue();
    }

    public BigDecimal getBigDecimal(int i) {
        return Values.toBigDecimal(values[i]);
    }

    public Boolean getBoolean(int i) {
        return Values.toBool(values[i]);
    }

    public Date getDate(int i) {
        return (Date) Expr.cast(values[i], "date");
    }

    public RowX copy() {
        return new RowX(values.clone(), meta);
    }

    public Object[] values() {
        return values.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
