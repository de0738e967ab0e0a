/* Stand-in for the host platform's TraceSpan: a named span of work, closed when it ends. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    private final String name;

    TraceSpan(String type, String name) {
        this.name = type + ":" + name;
    }

    @Override
    public void close() {
    }

    /**
     * Closing records nothing here, unlike the platform's span, which ends and reports itself.
     */
    @Override
    public String toString() {
        return name;
    }
}
