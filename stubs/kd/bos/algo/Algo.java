/* Stand-in for the host platform's Algo: the factory of DataSets built from rows. */
package kd.bos.algo;

import java.util.List;

public class Algo {

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    /** A DataSet over rows already typed as the RowMeta says. */
    static DataSet build(RowMeta meta, List<Object[]> rows) {
        return new DataSet(meta, rows);
    }
}
