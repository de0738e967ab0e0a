/* Stand-in for the host platform's Row: one row of a DataSet, read by column name (any case). */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.stub.Expr;
import kd.bos.stub.Values;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public Integer getInteger(String name) {
        return (Integer) Expr.cast(get(name), "integer");
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public Boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return (Date) Expr.cast(get(name), "date");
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
