/* Stand-in for the host platform's DistributeSessionlessCache: a named region of key/value pairs. */
package kd.bos.cache;

public interface DistributeSessionlessCache {

    Object get(String key);

    void put(String key, Object value);
}
