/* Stand-in for the host platform's SerializationUtils: JSON through fastjson. */
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** A Map is read as a LinkedHashMap keeping the text's key order; whole numbers in it are Longs. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == Map.class) {
            return (T) longs(JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField));
        }
        return JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof Map) {
            ((Map<Object, Object>) v).replaceAll((k, x) -> longs(x));
        } else if (v instanceof List) {
            ((List<Object>) v).replaceAll(SerializationUtils::longs);
        }
        return v;
    }
}
