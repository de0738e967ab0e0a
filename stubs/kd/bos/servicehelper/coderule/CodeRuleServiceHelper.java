/* Stand-in for the host platform's CodeRuleServiceHelper: numbers are the entity's name, "-" and a sequence per entity. */
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    static {
        Host.onReset(SEQUENCES::clear);
    }

    private static String next(String entity) {
        long n = SEQUENCES.computeIfAbsent(entity.toLowerCase(), k -> new AtomicLong()).incrementAndGet();
        return entity + "-" + String.format("%06d", n);
    }

    /**
     * obj and orgId are ignored; the platform's code rule for the entity can build the number from
     * the object's fields and the org.
     */
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        return next(entity);
    }

    public static String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = next(entity);
        }
        return numbers;
    }

    /** Writes a number into the billno of each object that has none. */
    public static void injectNumbers(String entity, List<DynamicObject> objs) {
        for (DynamicObject obj : objs) {
            if (obj.getString("billno").isEmpty()) {
                obj.set("billno", next(entity));
            }
        }
    }
}
