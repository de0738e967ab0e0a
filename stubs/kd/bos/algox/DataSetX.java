/* Stand-in for the host platform's DataSetX: a planned DataSet of a job session, run when the session commits. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.stub.Values;

public class DataSetX {

    private final JobSession session;
    private final RowMeta meta;
    private final Supplier<List<Object[]>> plan;

    DataSetX(JobSession session, RowMeta meta, Supplier<List<Object[]>> plan) {
        this.session = session;
        this.meta = meta;
        this.plan = plan;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Object[]> run() {
        return plan.get();
    }

    public void output(DataSetOutput output) {
        session.addOutput(this, output);
    }

    public GroupedDataSetX groupBy(String[] fields) {
        return new GroupedDataSetX(fields);
    }

    /** The group step of a DataSetX: rows with equal values of the group fields go to one reduce call. */
    public class GroupedDataSetX {

        private final String[] fields;

        GroupedDataSetX(String[] fields) {
            this.fields = fields;
        }

        public DataSetX reduceGroup(GroupReduceFunction fn) {
            RowMeta out = fn.getResultRowMeta();
            return new DataSetX(session, out, () -> {
                int[] idx = new int[fields.length];
                for (int i = 0; i < idx.length; i++) {
                    idx[i] = meta.getFieldIndex(fields[i]);
                }
                Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
                for (Object[] r : run()) {
                    List<Object> key = new ArrayList<>();
                    for (int i : idx) {
                        key.add(Values.key(r[i]));
                    }
                    groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new RowX(r.clone()));
                }
                fn.setSourceRowMeta(meta);
                List<Object[]> result = new ArrayList<>();
                for (List<RowX> group : groups.values()) {
                    fn.reduce(group, row -> {
                        Object[] v = new Object[out.getFieldCount()];
                        for (int i = 0; i < v.length && i < row.size(); i++) {
                            v[i] = out.getField(i).getDataType().convert(row.get(i));
                        }
                        result.add(v);
                    });
                }
                return result;
            });
        }
    }
}
