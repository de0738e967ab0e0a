/*
 * Stand-in for the host platform's group-reduce function of a DataSetX: called once per group with the group's
 * rows (read by index, or by name through the source RowMeta), it collects the result rows of getResultRowMeta().
 */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {

    private RowMeta sourceRowMeta;

    public abstract void reduce(Iterable<RowX> values, Collector coll);

    public abstract RowMeta getResultRowMeta();

    /** The columns of the rows given to reduce; set by the DataSetX before it calls reduce. */
    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }
}
