/* Stand-in for the host platform's DataSetBuilder: collects rows (converted to the column types) into a DataSet. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        Object[] row = new Object[meta.getFieldCount()];
        for (int i = 0; i < row.length && i < values.length; i++) {
            row[i] = meta.getField(i).getDataType().convert(values[i]);
        }
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return Algo.build(meta, new ArrayList<>(rows));
    }
}
