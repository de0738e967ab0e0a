/*
 * Stand-in for the host platform's DataSet: rows held in memory with a RowMeta, read once through a cursor
 * (hasNext/next, or as an Iterable). Every operation works on the rows not read yet and gives a new DataSet;
 * copy() gives an independent one. Expressions are those of kd.bos.stub.Expr.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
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
                seen.add(Values.key(r[i]));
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
        Class<?> c = meta.getField(name).getDataType().getJavaType();
        return c == Object.class ? null : c;
    }

    /** Keeps the rows where the condition is true. */
    public DataSet filter(String expression) {
        Expr e = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (e.test(columns(r))) {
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
            fields[i] = new Field(it.name(), DataType.of(type != null ? type : Values.classOf(out, i)));
        }
        close();
        return Algo.build(new RowMeta(fields), out);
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

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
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
        List<String[]> order = Values.orderItems(items);
        List<Object[]> out = new ArrayList<>(rest());
        close();
        out.sort(Values.order(order, k -> {
            int i = meta.getFieldIndex(order.get(k)[0]);
            return r -> r[i];
        }));
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            if (seen.add(Values.keys(r))) {
                out.add(r);
            }
        }
        close();
        return new DataSet(meta, out);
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
