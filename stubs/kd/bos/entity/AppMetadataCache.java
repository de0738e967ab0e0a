/*
 * Stand-in for the host platform's AppMetadataCache: apps are stored bos_app rows (number, appid: the
 * app's inner id). An app number with no stored row is taken as deployed with its number as its inner
 * id.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject row = find("number", appNumber);
        String id = row == null ? null : Values.toStr(row.get("appid"));
        return new AppInfo(id == null || id.isEmpty() ? appNumber : id);
    }

    /** The app number of an app number or inner id (stand-in only); the value itself when no app has it. */
    public static String numberOf(String appNumberOrId) {
        if (appNumberOrId == null) {
            return null;
        }
        DynamicObject row = find("appid", appNumberOrId);
        return row == null ? appNumberOrId : Values.toStr(row.get("number"));
    }

    private static DynamicObject find(String field, String value) {
        for (DynamicObject app : Store.all("bos_app")) {
            if (value.equals(Values.toStr(app.get(field)))) {
                return app;
            }
        }
        return null;
    }
}
