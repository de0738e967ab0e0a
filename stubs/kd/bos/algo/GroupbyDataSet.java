/*
 * Stand-in for the host platform's group-by builder of a DataSet: groupBy(fields) then sum/max/minP and
 * finish(). The result has the group fields, then one column per aggregate, in the order of the calls.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Expr;
import kd.bos.stub.Values;

public class GroupbyDataSet {

    private static final class Agg {
        final String kind;
        final Expr expr;
        final String name;
        final String projected;

        Agg(String kind, Expr expr, String name, String projected) {
            this.kind = kind;
            this.expr = expr;
            this.name = name;
            this.projected = projected;
        }
    }

    private final DataSet source;
    private final String[] groupFields;
    private final List<Agg> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    private GroupbyDataSet add(String kind, String field, String alias, String projected) {
        aggs.add(new Agg(kind, Expr.parse(field), alias, projected));
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, field, null);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field, field, null);
    }

    /** The value of projectedField from the row where field is least, as column projectedField. */
    public GroupbyDataSet minP(String field, String projectedField) {
        return add("minp", field, projectedField, projectedField);
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIdx = new int[groupFields.length];
        for (int i = 0; i < keyIdx.length; i++) {
            keyIdx[i] = meta.getFieldIndex(groupFields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.rest()) {
            List<Object> key = new ArrayList<>(keyIdx.length);
            for (int i : keyIdx) {
                key.add(Values.key(r[i]));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        source.close();
        int n = keyIdx.length + aggs.size();
        Field[] fields = new Field[n];
        for (int i = 0; i < keyIdx.length; i++) {
            fields[i] = meta.getField(keyIdx[i]);
        }
        for (int a = 0; a < aggs.size(); a++) {
            Agg agg = aggs.get(a);
            DataType type = agg.projected != null ? meta.getField(agg.projected).getDataType()
                    : DataType.of(agg.expr.type(source::columnType));
            fields[keyIdx.length + a] = new Field(agg.name, type);
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (List<Object[]> rows : groups.values()) {
            Object[] o = new Object[n];
            Object[] first = rows.get(0);
            for (int i = 0; i < keyIdx.length; i++) {
                o[i] = first[keyIdx[i]];
            }
            for (int a = 0; a < aggs.size(); a++) {
                o[keyIdx.length + a] = fields[keyIdx.length + a].getDataType().convert(aggregate(aggs.get(a), rows, source));
            }
            out.add(o);
        }
        return Algo.build(new RowMeta(fields), out);
    }

    private static Object aggregate(Agg agg, List<Object[]> rows, DataSet source) {
        Object best = null;
        Object[] bestRow = null;
        BigDecimal sum = null;
        for (Object[] r : rows) {
            Object v = agg.expr.eval(source.columns(r));
            if (v == null) {
                continue;
            }
            if ("sum".equals(agg.kind)) {
                sum = sum == null ? Values.toBigDecimal(v) : sum.add(Values.toBigDecimal(v));
            } else if (best == null || Values.compare(v, best) * ("max".equals(agg.kind) ? 1 : -1) > 0) {
                best = v;
                bestRow = r;
            }
        }
        if ("minp".equals(agg.kind)) {
            return bestRow == null ? null : bestRow[source.getRowMeta().getFieldIndex(agg.projected)];
        }
        return "sum".equals(agg.kind) ? sum : best;
    }
}
