/* Stand-in for the host platform's JoinType: whether a DataSet join keeps the unmatched rows of the left. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
