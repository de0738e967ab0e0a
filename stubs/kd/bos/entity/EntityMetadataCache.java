/* Stand-in for the host platform's EntityMetadataCache: entity types from the stand-in's store (learned + declared). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.stub.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }

    /** A type of the entity holding only the given fields (and id); loads through it are partial. */
    public static MainEntityType getSubDataEntityType(String entity, Collection<String> fields) {
        MainEntityType full = Store.type(entity);
        MainEntityType sub = new MainEntityType(full.getName(), new ArrayList<>(fields));
        for (String f : fields) {
            IDataEntityProperty p = full.getProperty(f.split("\\.")[0].trim());
            if (p != null) {
                sub.getProperties().add(p);
            }
        }
        return sub;
    }
}
