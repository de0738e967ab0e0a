/*
 * Stand-in for the host platform's DataMutex: an in-memory table of data locks, each on an object id of
 * an entity within a group (an operation), held by a request context (the caller that took it).
 * MutexHelper takes and frees its locks here. Emptied by Host.reset().
 */
package kd.bos.mutex;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.stub.Host;

public class DataMutex implements AutoCloseable {

    private static final class Lock {
        final RequestContext owner = RequestContext.get();
        final Date time = new Date();
    }

    private static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

    static {
        Host.onReset(LOCKS::clear);
    }

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(String dataObjId, String groupId, String entityKey) {
        return entityKey + "|" + groupId + "|" + dataObjId;
    }

    /** Who holds the lock (dataobjid, groupid, entitykey, userid, locktime), or null when it is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Lock lock = LOCKS.get(key(dataObjId, groupId, entityKey));
        if (lock == null) {
            return null;
        }
        Map<String, String> info = new LinkedHashMap<>();
        info.put("dataobjid", dataObjId);
        info.put("groupid", groupId);
        info.put("entitykey", entityKey);
        info.put("userid", lock.owner.getUserId());
        info.put("locktime", String.valueOf(lock.time.getTime()));
        return info;
    }

    /** Stand-in only: whether the lock is free or held by the current request context. */
    public boolean isFreeForCaller(String dataObjId, String groupId, String entityKey) {
        Lock lock = LOCKS.get(key(dataObjId, groupId, entityKey));
        return lock == null || lock.owner == RequestContext.get();
    }

    /** Stand-in only: takes the lock for the current request context; false when another holds it. */
    public synchronized boolean require(String dataObjId, String groupId, String entityKey) {
        Lock lock = LOCKS.computeIfAbsent(key(dataObjId, groupId, entityKey), k -> new Lock());
        return lock.owner == RequestContext.get();
    }

    /** Stand-in only: frees the lock if the current request context holds it. */
    public synchronized boolean release(String dataObjId, String groupId, String entityKey) {
        String k = key(dataObjId, groupId, entityKey);
        Lock lock = LOCKS.get(k);
        return lock != null && lock.owner == RequestContext.get() && LOCKS.remove(k, lock);
    }

    /** Closes this handle; the locks it took stay until released. */
    @Override
    public void close() {
    }
}
