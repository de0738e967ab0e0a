/* Stand-in for the host platform's DeleteServiceHelper: deletes from the stand-in's store by ids or by filters. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.matchingObjects(entity, filters)) {
            Store.remove(entity, obj.getPkValue());
            count++;
        }
        return count;
    }

    public static int delete(IDataEntityType type, Object[] ids) {
        int count = 0;
        for (Object id : ids) {
            if (Store.get(type.getName(), id) != null) {
                Store.remove(type.getName(), id);
                count++;
            }
        }
        return count;
    }
}
