/* Stand-in for the host platform's QCP: the comparison operators a QFilter takes, as their text. */
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String large_than = ">";
    public static final String less_than = "<";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String is_null = "is null";
}
