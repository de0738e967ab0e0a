/*
 * Stand-in for the host platform's MainEntityType: the type of a main entity, with its entries' fields
 * found through findProperty/getAllFields. A sub type (EntityMetadataCache.getSubDataEntityType) names
 * the only fields that loads through it hold.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.stub.Host;

public class MainEntityType extends DynamicObjectType {
    private List<String> subFields;

    public MainEntityType(String name) {
        super(name);
    }

    /** Stand-in only: a type of this entity whose loads hold only the given fields. */
    public MainEntityType(String name, List<String> subFields) {
        super(name);
        this.subFields = subFields;
    }

    /** Stand-in only: the fields of a sub type, null for the entity's full type. */
    public List<String> getSubFields() {
        return subFields;
    }

    /** A property of the entity or of one of its entries (a dotted name walks the entries). */
    public DynamicProperty findProperty(String name) {
        return find(this, name);
    }

    private static DynamicProperty find(DynamicObjectType type, String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = type.getProperty(name.substring(0, dot));
            return head instanceof DynamicCollectionProperty
                    ? find(((DynamicCollectionProperty) head).getItemType(), name.substring(dot + 1)) : null;
        }
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof DynamicCollectionProperty && !(q instanceof MulBasedataProp)) {
                p = find(((DynamicCollectionProperty) q).getItemType(), name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The fields of the entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof DynamicCollectionProperty && !(q instanceof MulBasedataProp)) {
                collect(((DynamicCollectionProperty) q).getItemType(), fields);
            } else {
                fields.putIfAbsent(q.getName(), q);
            }
        }
    }

    public String getDBRouteKey() {
        return Host.dbRoute(getName());
    }

    public LocaleString getDisplayName() {
        String name = Host.name(getName());
        return new LocaleString(name != null ? name : getName());
    }

    /** An entity inherits from itself and from the base declared with Host.declareBase. */
    public boolean isInheritFrom(String entityId) {
        return getName().equalsIgnoreCase(entityId) || entityId.equals(Host.base(getName()));
    }
}
