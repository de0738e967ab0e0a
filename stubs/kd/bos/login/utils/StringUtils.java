/* Stand-in for the host platform's StringUtils (login): blankness test of text. */
package kd.bos.login.utils;

public class StringUtils {
    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
