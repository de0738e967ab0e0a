/* Stand-in for the host platform's ID: ids from the stand-in's one id sequence. */
package kd.bos.id;

import kd.bos.stub.Store;

public class ID {
    public static long genLongId() {
        return Store.nextId();
    }
}
