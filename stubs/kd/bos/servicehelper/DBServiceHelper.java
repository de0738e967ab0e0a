/* Stand-in for the host platform's DBServiceHelper: ids from the stand-in's one id sequence. */
package kd.bos.servicehelper;

import kd.bos.stub.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
