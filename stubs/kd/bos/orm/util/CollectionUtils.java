/* Stand-in for the host platform's ORM CollectionUtils. */
package kd.bos.orm.util;

import java.util.Collection;

public final class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
