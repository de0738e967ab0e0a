/* Stand-in for the host platform's MetadataServiceHelper: entity types of the stand-in (learned + declared). */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
