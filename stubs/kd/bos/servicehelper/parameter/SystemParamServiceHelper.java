/*
 * Stand-in for the host platform's SystemParamServiceHelper, answered from stored rows:
 * - app parameters: bos_appparam rows with app (the app id as the caller passes it), viewtype, org,
 *   acctbook (0 or empty: any), name and value; an unset parameter is null.
 * - bill-type parameters: the stored object of the parameter form's entity whose "billtype" is the
 *   bill type, or null.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, String viewType, Long orgId, long acctBookId, String name) {
        for (DynamicObject p : Store.all("bos_appparam")) {
            Long book = Values.toLong(p.get("acctbook"));
            if (Values.eq(p.get("app"), appId) && Values.eq(p.get("viewtype"), viewType)
                    && Values.eq(p.get("org"), orgId) && (book == null || book == 0L || book == acctBookId)
                    && name != null && name.equalsIgnoreCase(Values.toStr(p.get("name")))) {
                return p.get("value");
            }
        }
        return null;
    }

    public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        for (DynamicObject p : Store.all(paramFormId)) {
            if (Values.eq(p.get("billtype"), billTypeId)) {
                return Store.copy(p);
            }
        }
        return null;
    }
}
