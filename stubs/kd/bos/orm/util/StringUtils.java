/* Stand-in for the host platform's ORM StringUtils. */
package kd.bos.orm.util;

public final class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
