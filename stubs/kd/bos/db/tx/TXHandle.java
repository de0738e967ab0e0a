/* Stand-in for the host platform's TXHandle: a transaction scope; the stand-in's store keeps no undo log. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
