/*
 * Stand-in for the host platform's JobSession: DataSetX plans made from inputs run when the session is
 * committed; their outputs are then read back as DataSets by the output's id.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {

    private final String name;
    private final List<Object[]> pending = new ArrayList<>();
    private final Map<String, List<Object[]>> results = new HashMap<>();
    private final Map<String, DataSetOutput> outputs = new HashMap<>();

    JobSession(String name) {
        this.name = name;
    }

    /** Reads the input now (an ORM query through the query engine). */
    public DataSetX fromInput(OrmInput input) {
        DataSet ds = input.read();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row.values());
        }
        return new DataSetX(this, ds.getRowMeta(), () -> rows);
    }

    void addOutput(DataSetX source, DataSetOutput output) {
        pending.add(new Object[] {source, output});
    }

    /** Runs every planned output; the wait limit is not needed in memory. */
    public void commit(int timeout, TimeUnit unit) {
        for (Object[] p : pending) {
            DataSetX source = (DataSetX) p[0];
            DataSetOutput output = (DataSetOutput) p[1];
            results.put(output.getId(), source.run());
            outputs.put(output.getId(), output);
        }
        pending.clear();
    }

    public DataSet readDataSet(String outputId) {
        List<Object[]> rows = results.get(outputId);
        if (rows == null) {
            throw new IllegalStateException("No committed output " + outputId + " in session " + name);
        }
        DataSetBuilder b = Algo.create(name).createDataSetBuilder(outputs.get(outputId).getRowMeta());
        for (Object[] r : rows) {
            b.append(r);
        }
        return b.build();
    }
}
