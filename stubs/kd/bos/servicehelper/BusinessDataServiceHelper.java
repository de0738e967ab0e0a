/*
 * Stand-in for the host platform's BusinessDataServiceHelper: new objects and loads from the stand-in's
 * store. Loads give copies; a list of fields (or a sub type) gives partial copies.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject obj = new DynamicObject(Store.type(entity));
        obj.set("id", 0L);
        return obj;
    }

    private static List<String> fields(String selectFields) {
        List<String> list = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            if (!f.trim().isEmpty()) {
                list.add(f.trim());
            }
        }
        return list;
    }

    private static DynamicObject copy(DynamicObject stored, List<String> fields) {
        return fields == null ? Store.copy(stored) : Store.copy(stored, fields);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>(Query.matchingObjects(entity, filters));
        if (orderBy != null) {
            List<String[]> order = Values.orderItems(orderBy);
            found.sort(Values.order(order, k -> o -> o.get(order.get(k)[0])));
        }
        List<String> fields = fields(selectFields);
        DynamicObject[] result = new DynamicObject[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = copy(found.get(i), fields);
        }
        return result;
    }

    /** Loads by ids through a type: the entity's full type loads whole objects, a sub type its fields only. */
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        List<String> fields = type instanceof MainEntityType ? ((MainEntityType) type).getSubFields() : null;
        List<DynamicObject> result = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject stored = Store.get(type.getName(), id);
            if (stored != null) {
                result.add(copy(stored, fields));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * This stub keeps no cache: each call reads the store again and gives new copies. The
     * platform's loadFromCache serves business data from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(ids, type)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /**
     * This stub also keeps no cache here: the filters run against the store on every call, and
     * every matching object comes back as a full copy.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject stored : Query.matchingObjects(entity, filters)) {
            map.put(stored.getPkValue(), Store.copy(stored));
        }
        return map;
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] found = load(new Object[] {pk}, type);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, Store.type(entity));
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    /** The first stored object that matches, loaded whole. */
    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> found = Query.matchingObjects(entity, filters);
        return found.isEmpty() ? null : Store.copy(found.get(0));
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        DynamicObject stored = Store.get(entity, pk);
        return stored == null ? null : Store.copy(stored, fields(selectFields));
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    /** Resolves the references of the objects: each reference is read (and so loaded) once. */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        for (Object o : objs) {
            DynamicObject obj = (DynamicObject) o;
            for (Object name : new ArrayList<>(obj.rawValues().keySet())) {
                obj.get((String) name);
            }
        }
    }
}
