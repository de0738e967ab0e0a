/*
 * Stand-in only, not a class of the host platform: the one in-memory store of saved objects and the
 * entity types (learned + declared) of the stand-in. Emptied by Host.reset().
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public final class Store {
    private static final long FIRST_ID = 1000000L;
    private static final AtomicLong SEQ = new AtomicLong(FIRST_ID);
    private static final Map<String, Map<Object, DynamicObject>> ROWS = new LinkedHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();

    static {
        Host.onReset(Store::clear);
    }

    private static synchronized void clear() {
        ROWS.clear();
        TYPES.clear();
        // the id sequence goes on across resets, as a database sequence does, so that an id the
        // library cached in static state never names an object of a later test
    }

    /** The next id of the one increasing id sequence. */
    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    private static String key(String entity) {
        return entity.toLowerCase();
    }

    /** Stand-in only: a pk (or an object's) as the store keys it: numbers and numeric text as Long. */
    public static Object pk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number || pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Values.toLong(pk);
        }
        return pk;
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L;
    }

    /** The stored objects of an entity: the live stored copies. */
    public static synchronized List<DynamicObject> all(String entity) {
        Map<Object, DynamicObject> rows = ROWS.get(key(entity));
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    /** The stored object, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        Map<Object, DynamicObject> rows = ROWS.get(key(entity));
        return rows == null || pk == null ? null : rows.get(pk(pk));
    }

    public static synchronized Set<String> entities() {
        Set<String> names = new LinkedHashSet<>(TYPES.keySet());
        names.addAll(ROWS.keySet());
        return names;
    }

    /** The entity's type, created on first use. */
    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(key(entity), k -> new MainEntityType(entity));
    }

    /** The entity (or "entity.entry") whose table alias this is: declared, else t_ + entity; null if none. */
    public static synchronized String entityOfTable(String table) {
        for (Map.Entry<String, String> e : Host.tables().entrySet()) {
            if (e.getValue().equalsIgnoreCase(table)) {
                return e.getKey();
            }
        }
        String t = table.toLowerCase();
        if (t.startsWith("t_") && entities().contains(t.substring(2)) && !Host.tables().containsKey(t.substring(2))) {
            return t.substring(2);
        }
        return null;
    }

    public static synchronized void remove(String entity, Object pk) {
        Map<Object, DynamicObject> rows = ROWS.get(key(entity));
        if (rows != null) {
            rows.remove(pk(pk));
        }
    }

    /** Stand-in only: whether obj (or the object holding this row) is a stored copy. */
    public static synchronized boolean isStored(DynamicObject obj) {
        DynamicObject root = obj;
        while (root.getParent() instanceof DynamicObject) {
            root = (DynamicObject) root.getParent();
        }
        Object pk = root.getPkValue();
        return pk != null && get(root.getDataEntityType().getName(), pk) == root;
    }

    /**
     * Stand-in only: saves obj: gives it and its new entry rows ids, then stores a copy, or, when an
     * object with its id is stored, sets on it only the values obj holds.
     */
    public static synchronized void save(DynamicObject obj) {
        giveIds(obj);
        String entity = obj.getDataEntityType().getName();
        type(entity);
        Object pk = pk(obj.getPkValue());
        DynamicObject stored = get(entity, pk);
        if (stored == null) {
            ROWS.computeIfAbsent(key(entity), k -> new LinkedHashMap<>()).put(pk, copy(obj, true));
            if (pk instanceof Long) {
                SEQ.accumulateAndGet((Long) pk, Math::max);
            }
        } else {
            for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
                stored.rawValues().put(e.getKey(), copyValue(e.getValue(), stored, true));
            }
        }
    }

    private static void giveIds(DynamicObject obj) {
        if (emptyPk(obj.getPkValue())) {
            obj.set("id", nextId());
        }
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    /** Stand-in only: a copy of obj with its entry rows; references stay as they are held (ids resolve on read). */
    public static DynamicObject copy(DynamicObject obj) {
        return copy(obj, false);
    }

    /** Stand-in only: a copy of obj holding only the given fields (top-level names of dotted paths) and id. */
    public static DynamicObject copy(DynamicObject obj, Collection<String> fields) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType());
        c.rawValues().put("id", obj.getPkValue());
        for (String f : fields) {
            String k = f.trim().split("\\.")[0].toLowerCase();
            if (k.endsWith("_id") && !obj.rawValues().containsKey(k)) {
                k = k.substring(0, k.length() - 3);
            }
            if (obj.rawValues().containsKey(k)) {
                c.rawValues().put(k, copyValue(obj.rawValues().get(k), c, false));
            }
        }
        return c;
    }

    private static DynamicObject copy(DynamicObject obj, boolean toStore) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            c.rawValues().put(e.getKey(), copyValue(e.getValue(), c, toStore));
        }
        return c;
    }

    private static Object copyValue(Object v, DynamicObject owner, boolean toStore) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection c = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                c.add(copy(row, toStore));
            }
            return c;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            // A stored reference keeps the referred object's id; one not saved yet is kept as a copy.
            return toStore && !emptyPk(ref.getPkValue()) ? pk(ref.getPkValue()) : copy(ref, toStore);
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).clone();
        }
        return v;
    }
}
