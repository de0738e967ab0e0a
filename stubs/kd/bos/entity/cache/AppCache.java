/*
 * Stand-in for the host platform's AppCache: one in-memory cache per application. Values are kept as
 * JSON text (fastjson), so what is read back is a copy, as from a shared cache; emptied by Host.reset().
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.Host;

public class AppCache {

    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();

    static {
        Host.onReset(CACHES::clear);
    }

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static AppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new AppCache());
    }

    public <T> T get(String key, Class<T> type) {
        String json = values.get(key);
        return json == null ? null : JSON.parseObject(json, type);
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, JSON.toJSONString(value));
        }
    }

    public void remove(String key) {
        values.remove(key);
    }
}
