/* Stand-in for the host platform's JoinType: how a DataSet join keeps unmatched rows. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
