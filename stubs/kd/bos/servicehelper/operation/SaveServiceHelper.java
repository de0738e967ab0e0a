/* Stand-in for the host platform's SaveServiceHelper: saves into the stand-in's store (new objects and entry rows get ids). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    /** Saves the objects and gives them back, with their ids set. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.save(obj);
        }
        return objs;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] objs) {
        return save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
