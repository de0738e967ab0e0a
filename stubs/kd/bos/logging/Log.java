/*
 * Stand-in for the host platform's Log. Messages use "{}" placeholders filled from the arguments; a
 * trailing Throwable is printed on the line (with its stack trace under "debug"). LogFactory's logs
 * write errors and warnings to stderr and drop the rest unless the system property "stub.log" is
 * "debug" or "info".
 */
package kd.bos.logging;

public interface Log {

    boolean isDebugEnabled();

    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable e);
}
