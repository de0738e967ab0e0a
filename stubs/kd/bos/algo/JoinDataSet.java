/*
 * Stand-in for the host platform's join builder of DataSets: join/leftJoin(right[, type]).on(l, r)...
 * .select(leftFields, rightFields).finish(). Keys match by value (null matches nothing); without select
 * the result has all columns of the left, then all of the right.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.Expr;
import kd.bos.stub.Values;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;
    private String[] anyFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** Fields found by name in the left, else in the right. */
    public JoinDataSet select(String[] fields) {
        this.anyFields = fields;
        return this;
    }

    private static final class Col {
        final boolean fromLeft;
        final int index;
        final Field field;

        Col(boolean fromLeft, int index, Field field) {
            this.fromLeft = fromLeft;
            this.index = index;
            this.field = field;
        }
    }

    private static Col col(RowMeta meta, boolean fromLeft, String item) {
        Expr.Item it = Expr.item(item);
        String src = it.expr.column();
        if (src == null) {
            throw new IllegalArgumentException("join select takes fields: " + item);
        }
        int i = meta.getFieldIndex(src);
        return new Col(fromLeft, i, new Field(it.name(), meta.getField(i).getDataType()));
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Col> cols = new ArrayList<>();
        if (anyFields != null) {
            for (String f : anyFields) {
                String src = Expr.item(f).expr.column();
                boolean inLeft = src != null && lm.getFieldIndex(src, false) >= 0;
                cols.add(col(inLeft ? lm : rm, inLeft, f));
            }
        } else {
            String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
            String[] rf = rightFields != null ? rightFields : leftFields != null ? new String[0] : rm.getFieldNames();
            for (String f : lf) {
                cols.add(col(lm, true, f));
            }
            for (String f : rf) {
                cols.add(col(rm, false, f));
            }
        }
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int k = 0; k < on.size(); k++) {
            li[k] = lm.getFieldIndex(on.get(k)[0]);
            ri[k] = rm.getFieldIndex(on.get(k)[1]);
        }
        List<Object[]> lrows = new ArrayList<>(left.rest());
        List<Object[]> rrows = new ArrayList<>(right.rest());
        left.close();
        right.close();
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : lrows) {
            boolean matched = false;
            for (Object[] r : rrows) {
                if (matches(l, li, r, ri)) {
                    matched = true;
                    out.add(row(cols, l, r));
                }
            }
            if (!matched && type == JoinType.LEFT) {
                out.add(row(cols, l, null));
            }
        }
        Field[] fields = new Field[cols.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = cols.get(i).field;
        }
        return Algo.build(new RowMeta(fields), out);
    }

    private static boolean matches(Object[] l, int[] li, Object[] r, int[] ri) {
        for (int k = 0; k < li.length; k++) {
            Object a = l[li[k]];
            Object b = r[ri[k]];
            if (a == null || b == null || !Values.key(a).equals(Values.key(b))) {
                return false;
            }
        }
        return true;
    }

    private static Object[] row(List<Col> cols, Object[] l, Object[] r) {
        Object[] o = new Object[cols.size()];
        for (int i = 0; i < o.length; i++) {
            Col c = cols.get(i);
            o[i] = c.fromLeft ? l[c.index] : r == null ? null : r[c.index];
        }
        return o;
    }
}
