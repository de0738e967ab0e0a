/* Stand-in for the host platform's AlgoX: opens job sessions of the distributed DataSet engine (run here in memory). */
package kd.bos.algox;

public final class AlgoX {

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
