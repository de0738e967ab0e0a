/* Stand-in for the host platform's login SerializationUtils: JSON through fastjson. */
package kd.bos.login.actions;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** A Map is read as a LinkedHashMap keeping the text's key order. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == Map.class) {
            return (T) JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField);
        }
        return JSON.parseObject(json, type);
    }
}
