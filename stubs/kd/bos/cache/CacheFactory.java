/* Stand-in for the host platform's CacheFactory: in-memory cache regions by name, emptied by Host.reset(). */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.Host;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    static {
        Host.onReset(REGIONS::clear);
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        // Values stay in this process's memory as the same objects, unlike the platform's
        // distributed cache, which is shared across servers.
        Map<String, Object> values = REGIONS.computeIfAbsent(String.valueOf(region), k -> new ConcurrentHashMap<>());
        return new DistributeSessionlessCache() {
            public Object get(String key) {
                return values.get(key);
            }

            public void put(String key, Object value) {
                values.put(key, value);
            }
        };
    }
}
