/* Stand-in for the host platform's MaccTaskType: the pool a background task of cost accounting runs in. */
package kd.bos.ext.macc.thread;

public enum MaccTaskType {
    CAD_PROCESS
}
