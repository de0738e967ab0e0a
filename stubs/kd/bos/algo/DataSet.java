/*
 * Stand-in for the host platform's DataSet: rows held in memory with a RowMeta, read once through a cursor
 * (hasNext/next, or as an Iterable). Every operation works on the rows not read yet and gives a new DataSet;
 * copy() gives an independent one. Expressions are those of kd.bos.stub.Expr.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import kd.bos.stub.Expr;
import kd.bos.stub.Values;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(pos++));
    }

    /** Reads the same cursor as hasNext/next. */
    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    /** The rows not read yet. */
    List<Object[]> rest() {
        return rows.subList(pos, rows.size());
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rest()));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /** The number of rows (of distinct values of field when distinct is true); reads them all. */
    public int count(String field, boolean distinct) {
        List<Object[]> rest = rest();
        int n = rest.size();
        if (distinct) {
            int i = meta.getFieldIndex(field);
            Set<Object> seen = new HashSet<>();
            for (Object[] r : rest) {
                seen.add(key(r[i]));
            }
            n = seen.size();
        }
        close();
        return n;
    }

    Function<String, Object> columns(Object[] row) {
        return name -> row[meta.getFieldIndex(name)];
    }

    Class<?> columnType(String name) {
        int i = meta.getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("No field " + name + " in " + meta);
        }
        Class<?> c = meta.getField(i).getDataType().getJavaType();
        return c == Object.class ? null : c;
    }

    public DataSet filter(String expression) {
        return filter(expression, (Object[]) null);
    }

    /** Keeps the rows where the condition is true; '?' in it take params in order. */
    public DataSet filter(String expression, Object... params) {
        Expr e = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (Expr.truth(e.eval(columns(r), params))) {
                out.add(r);
            }
        }
        close();
        return new DataSet(meta, out);
    }

    /** A select list, items separated by commas: "a, b x, cast(c as Long) as c, 1 n". */
    public DataSet select(String selectList) {
        return project(Expr.items(selectList));
    }

    public DataSet select(String[] items) {
        List<Expr.Item> list = new ArrayList<>();
        for (String item : items) {
            list.add(Expr.item(item));
        }
        return project(list);
    }

    private DataSet project(List<Expr.Item> items) {
        List<Object[]> src = rest();
        int n = items.size();
        List<Object[]> out = new ArrayList<>(src.size());
        for (Object[] r : src) {
            Object[] o = new Object[n];
            Function<String, Object> cols = columns(r);
            for (int i = 0; i < n; i++) {
                o[i] = items.get(i).expr.eval(cols);
            }
            out.add(o);
        }
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            Expr.Item it = items.get(i);
            Class<?> type = it.expr.type(this::columnType);
            if (type == null) {
                for (Object[] o : out) {
                    if (o[i] != null) {
                        type = o[i].getClass();
                        break;
                    }
                }
            }
            fields[i] = new Field(it.name(), DataType.of(type));
        }
        close();
        return Algo.build(new RowMeta(fields), out);
    }

    public DataSet addField(String expression, String alias) {
        return addFields(new String[] {expression}, new String[] {alias});
    }

    public DataSet addFields(String[] expressions, String[] aliases) {
        List<Expr.Item> items = new ArrayList<>();
        for (String name : meta.getFieldNames()) {
            items.add(new Expr.Item(Expr.columnExpr(name), null, name));
        }
        for (int i = 0; i < expressions.length; i++) {
            Expr e = Expr.parse(expressions[i]);
            items.add(new Expr.Item(e, aliases[i], expressions[i]));
        }
        return project(items);
    }

    public DataSet removeFields(String... names) {
        Set<String> drop = new HashSet<>();
        for (String name : names) {
            drop.add(name.toLowerCase());
        }
        List<Expr.Item> keep = new ArrayList<>();
        for (String name : meta.getFieldNames()) {
            if (!drop.contains(name.toLowerCase())) {
                keep.add(new Expr.Item(Expr.columnExpr(name), null, name));
            }
        }
        return project(keep);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    /** Rows of this, then of the others, matched by column position and typed as this. */
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rest());
        close();
        int n = meta.getFieldCount();
        for (DataSet other : others) {
            if (other.meta.getFieldCount() != n) {
                throw new IllegalArgumentException("union of DataSets with different column counts: " + meta + " / "
                        + other.meta);
            }
            for (Object[] r : other.rest()) {
                Object[] o = new Object[n];
                for (int i = 0; i < n; i++) {
                    o[i] = meta.getField(i).getDataType().convert(r[i]);
                }
                out.add(o);
            }
            other.close();
        }
        return new DataSet(meta, out);
    }

    /** Sorts by items "field", "field asc" or "field desc"; nulls first in ascending order. */
    public DataSet orderBy(String[] items) {
        Comparator<Object[]> cmp = null;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (a, b) -> compare(a[i], b[i]);
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rest());
        close();
        if (cmp != null) {
            out.sort(cmp);
        }
        return new DataSet(meta, out);
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return Values.compare(a, b);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (seen.add(keys(r))) {
                out.add(r);
            }
        }
        close();
        return new DataSet(meta, out);
    }

    public DataSet top(int n) {
        List<Object[]> rest = rest();
        List<Object[]> out = new ArrayList<>(rest.subList(0, Math.min(n, rest.size())));
        close();
        return new DataSet(meta, out);
    }

    static List<Object> keys(Object[] r) {
        List<Object> k = new ArrayList<>(r.length);
        for (Object v : r) {
            k.add(key(v));
        }
        return k;
    }

    /** A value made comparable by equals/hashCode: numbers by their value, dates by their time, chars as text. */
    static Object key(Object v) {
        if (v instanceof BigDecimal || v instanceof Number && !(v instanceof Long || v instanceof Integer)) {
            BigDecimal d = Values.toBigDecimal(v).stripTrailingZeros();
            return d.scale() <= 0 && d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0
                    && d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0 ? (Object) d.longValue() : d;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v == null ? Arrays.asList() : v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(meta.toString());
        for (Object[] r : rest()) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
