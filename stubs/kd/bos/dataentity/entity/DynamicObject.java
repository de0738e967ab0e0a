/*
 * Stand-in for the host platform's DynamicObject: an object of an entity (or a row of an entry) holding
 * values by property name, case-insensitively. A reference is held as the object or as its id and read
 * back as the object (loaded from kd.bos.stub.Store); dotted names read through references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The object that holds this entry row, null for a main object. */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Stand-in only: the values held, by lower-case property name (live). */
    public Map<String, Object> rawValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name.toLowerCase());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name.toLowerCase())) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equalsIgnoreCase(rest) && type.getProperty(head) instanceof BasedataProp) {
                return refId(head);
            }
            Object v = get(head);
            return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
        }
        String key = name.toLowerCase();
        DynamicProperty p = type.getProperty(name);
        if (values.containsKey(key)) {
            Object v = values.get(key);
            if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                return resolve(key, (BasedataProp) p, v);
            }
            return v;
        }
        if (p == null && key.endsWith("_id") && type.getProperty(base(name)) instanceof BasedataProp) {
            return refId(base(name));
        }
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        return null;
    }

    private static String base(String idName) {
        return idName.substring(0, idName.length() - 3);
    }

    private Object refId(String name) {
        Object v = values.get(name.toLowerCase());
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private Object resolve(String key, BasedataProp p, Object id) {
        DynamicObject ref = Store.get(p.getRefEntity(), id);
        if (ref == null || Store.isStored(this)) {
            return ref;
        }
        DynamicObject copy = Store.copy(ref);
        values.put(key, copy);
        return copy;
    }

    /** A reference's id, else the value: what the typed getters convert. */
    private Object scalar(String name) {
        if (name.indexOf('.') < 0 && type.getProperty(name) instanceof BasedataProp) {
            return refId(name);
        }
        return get(name);
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object o = get(name.substring(0, dot));
            if (o instanceof DynamicObject) {
                ((DynamicObject) o).set(name.substring(dot + 1), value);
            }
            return;
        }
        String key = name.toLowerCase();
        if (key.endsWith("_id") && type.getProperty(name) == null
                && type.getProperty(base(name)) instanceof BasedataProp) {
            values.put(base(key), Store.pk(value));
            return;
        }
        // A property the type lacks is added to the type here, where the platform rejects a name
        // its entity type does not declare.
        DynamicProperty p = type.learn(name, value);
        if (p instanceof BasedataProp && !(value instanceof DynamicObject)) {
            value = Store.pk(value);
        } else if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(key, value);
    }

    public String getString(String name) {
        String s = Values.toStr(scalar(name));
        return s == null ? "" : s;
    }

    public long getLong(String name) {
        Long v = Values.toLong(scalar(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Long v = Values.toLong(scalar(name));
        return v == null ? 0 : v.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toBigDecimal(scalar(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.toBool(scalar(name)));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(Values.toStr(v));
    }

    /** The rows of an entry (or multi-reference); an entry unknown to the type is made on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String key = name.toLowerCase();
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicCollectionProperty p = type.collection(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), this);
        values.put(key, rows);
        return rows;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append(values);
        return sb.toString();
    }
}
