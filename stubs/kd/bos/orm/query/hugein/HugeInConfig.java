/* Stand-in for the host platform's HugeInConfig: the size above which callers split an "in" list. */
package kd.bos.orm.query.hugein;

public final class HugeInConfig {
    public static int inMaxSize() {
        return 1000;
    }
}
