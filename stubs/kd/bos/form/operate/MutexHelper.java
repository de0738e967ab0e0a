/*
 * Stand-in for the host platform's MutexHelper: exclusive locks on an object (id) of an entity for an
 * operation, kept in DataMutex's table and held by the request context that took them. A caller may
 * take again a lock it holds; another is refused until the holder releases it.
 */
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;

public class MutexHelper {

    /** Whether the current caller may take the lock: it is free or the caller already holds it. */
    public static boolean enableReentrant(String entity, Object id, String operation) {
        return DataMutex.create().isFreeForCaller(String.valueOf(id), operation, entity);
    }

    /** Takes the lock; when another holds it, writes why into errMsg and gives false. */
    public static boolean require(String entity, Object id, String operation, boolean reentrant,
            StringBuilder errMsg) {
        if (DataMutex.create().require(String.valueOf(id), operation, entity)) {
            return true;
        }
        if (errMsg != null) {
            errMsg.append("The data ").append(id).append(" of ").append(entity).append(" is locked by operation ")
                    .append(operation).append('.');
        }
        return false;
    }

    public static boolean release(String entity, String operation, String id) {
        return DataMutex.create().release(id, operation, entity);
    }
}
