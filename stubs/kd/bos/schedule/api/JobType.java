/* Stand-in for the host platform's JobType: how a background job is scheduled. */
package kd.bos.schedule.api;

public enum JobType {
    BIZ, REALTIME
}
