/*
 * Stand-in only, not a class of the host platform: the query engine behind QueryServiceHelper (and the
 * filters of BusinessDataServiceHelper.load / DeleteServiceHelper). It reads the stored objects of
 * Store: one row per object that matches, multiplied over the rows of every entry (or multi-reference)
 * that a selected, filtered or ordered path crosses, as a SQL join would (an entry without rows gives one
 * row with its fields null). A path reads through references; a reference read as a value gives its id.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    /** The result of a query: the column names, their value classes (null if unknown) and the rows. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    /** The stored objects (live copies) of which at least one joined row matches all filters. */
    public static List<DynamicObject> matchingObjects(String entity, QFilter[] filters) {
        List<QFilter> fs = filters(filters);
        Set<String> paths = new LinkedHashSet<>();
        for (QFilter f : fs) {
            f.paths(paths);
        }
        List<String> crossings = crossings(entity, paths);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            boolean[] found = {false};
            join(obj, crossings, 0, new HashMap<>(), binding -> {
                if (!found[0] && matches(fs, resolver(obj, crossings, binding))) {
                    found[0] = true;
                }
            });
            if (found[0]) {
                out.add(obj);
            }
        }
        return out;
    }

    /** QueryServiceHelper.query: the rows as plain objects whose properties are the select names. */
    public static DynamicObjectCollection rows(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        Result r = select(entity, selectFields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < r.names.size(); i++) {
            rowType.addProperty(new DynamicProperty(r.names.get(i), r.types.get(i)));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] values : r.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.rawValues().put(r.names.get(i).toLowerCase(Locale.ROOT), values[i]);
            }
            out.add(row);
        }
        return out;
    }

    /** QueryServiceHelper.queryDataSet: the rows as a DataSet, columns typed from the properties read. */
    public static DataSet dataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        Result r = select(entity, selectFields, filters, orderBy, top);
        Field[] fields = new Field[r.names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.names.get(i), DataType.of(r.types.get(i)));
        }
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
        for (Object[] values : r.rows) {
            b.append(values);
        }
        return b.build();
    }

    /** The selected rows of an entity: select items are paths, "path [as] alias" or expressions. */
    public static Result select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<QFilter> fs = filters(filters);
        List<Expr.Item> items = Expr.items(selectFields == null ? "id" : selectFields);
        List<String[]> orders = orderBy == null ? new ArrayList<>() : Values.orderItems(orderBy);
        Result r = new Result();
        Set<String> paths = new LinkedHashSet<>();
        for (Expr.Item item : items) {
            r.names.add(item.name());
            paths.addAll(item.expr.columns());
        }
        for (QFilter f : fs) {
            f.paths(paths);
        }
        for (String[] o : orders) {
            paths.add(o[0]);
        }
        List<String> crossings = crossings(entity, paths);
        int n = items.size();
        for (DynamicObject obj : Store.all(entity)) {
            join(obj, crossings, 0, new HashMap<>(), binding -> {
                Function<String, Object> column = resolver(obj, crossings, binding);
                if (!matches(fs, column)) {
                    return;
                }
                // the selected values, then those the order items read
                Object[] values = new Object[n + orders.size()];
                for (int i = 0; i < n; i++) {
                    values[i] = Values.plain(items.get(i).expr.eval(column));
                }
                for (int k = 0; k < orders.size(); k++) {
                    int at = indexOf(r.names, orders.get(k)[0]);
                    values[n + k] = at >= 0 ? values[at] : column.apply(orders.get(k)[0]);
                }
                r.rows.add(values);
            });
        }
        // Without order items the rows keep the store's insertion order, because List.sort is
        // stable, whereas a database gives no set order to rows of a query that has no ORDER BY.
        r.rows.sort(Values.order(orders, k -> row -> row[n + k]));
        r.rows.replaceAll(row -> Arrays.copyOf(row, n));
        while (top > 0 && r.rows.size() > top) {
            r.rows.remove(r.rows.size() - 1);
        }
        for (int i = 0; i < items.size(); i++) {
            Class<?> t = items.get(i).expr.type(path -> typeOf(entity, path));
            r.types.add(t != null ? t : Values.classOf(r.rows, i));
        }
        return r;
    }

    private static List<QFilter> filters(QFilter[] filters) {
        List<QFilter> out = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    private static boolean matches(List<QFilter> filters, Function<String, Object> column) {
        for (QFilter f : filters) {
            if (!f.matches(column)) {
                return false;
            }
        }
        return true;
    }

    /** The index of name in names, any case; -1 if none. */
    static int indexOf(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String[] segs(String path) {
        return path.toLowerCase(Locale.ROOT).split("\\.");
    }

    /** The entries (and multi-references) the paths cross, as lower-case path prefixes, outer ones first. */
    private static List<String> crossings(String entity, Collection<String> paths) {
        Set<String> out = new LinkedHashSet<>();
        for (String path : paths) {
            DynamicObjectType t = Store.type(entity);
            String[] s = segs(path);
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < s.length && t != null; i++) {
                prefix.append(i == 0 ? "" : ".").append(s[i]);
                DynamicProperty p = t.getProperty(s[i]);
                if (p instanceof DynamicCollectionProperty) {
                    out.add(prefix.toString());
                    t = ((DynamicCollectionProperty) p).getItemType();
                } else if (p instanceof BasedataProp) {
                    t = Store.type(((BasedataProp) p).getRefEntity());
                } else {
                    t = null;
                }
            }
        }
        List<String> sorted = new ArrayList<>(out);
        sorted.sort(Comparator.comparingInt(c -> segs(c).length));
        return sorted;
    }

    /** The longest crossing that is a prefix of path, or null. */
    private static String crossingOf(List<String> crossings, String path, String except) {
        String best = null;
        for (String c : crossings) {
            if (!c.equals(except) && (path.equals(c) || path.startsWith(c + "."))
                    && (best == null || c.length() > best.length())) {
                best = c;
            }
        }
        return best;
    }

    /** Calls out once per combination of the crossed entries' rows (null for an entry without rows). */
    private static void join(DynamicObject obj, List<String> crossings, int i, Map<String, DynamicObject> binding,
            java.util.function.Consumer<Map<String, DynamicObject>> out) {
        if (i == crossings.size()) {
            out.accept(binding);
            return;
        }
        String c = crossings.get(i);
        String outer = crossingOf(crossings, c, c);
        DynamicObject base = outer == null ? obj : binding.get(outer);
        Object rows = base == null ? null : walk(base, segs(outer == null ? c : c.substring(outer.length() + 1)), true);
        if (rows instanceof Collection && !((Collection<?>) rows).isEmpty()) {
            for (Object row : (Collection<?>) rows) {
                binding.put(c, (DynamicObject) row);
                join(obj, crossings, i + 1, binding, out);
            }
        } else {
            binding.put(c, null);
            join(obj, crossings, i + 1, binding, out);
        }
        binding.remove(c);
    }

    /** The value of a path in one joined row. */
    private static Function<String, Object> resolver(DynamicObject obj, List<String> crossings,
            Map<String, DynamicObject> binding) {
        return path -> {
            String p = path.toLowerCase(Locale.ROOT);
            String c = crossingOf(crossings, p, null);
            if (c == null) {
                return Values.plain(walk(obj, segs(p), false));
            }
            DynamicObject row = binding.get(c);
            if (row == null) {
                return null;
            }
            if (p.equals(c)) {
                Object ref = row.rawValues().get("fbasedataid");
                return Values.plain(ref != null ? ref : row.getPkValue());
            }
            return Values.plain(walk(row, segs(p.substring(c.length() + 1)), false));
        };
    }

    /**
     * Reads segments from obj through references; the last one's value as held (a reference as its id or
     * object), an unset value as the column default of its property's class. A collection is returned
     * only when rows is true.
     */
    private static Object walk(DynamicObject obj, String[] s, boolean rows) {
        Object cur = obj;
        for (int i = 0; i < s.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject o = (DynamicObject) cur;
            String name = s[i];
            DynamicProperty p = o.getDataEntityType().getProperty(name);
            Object v = o.rawValues().get(name);
            if (v == null && p == null && name.endsWith("_id") && name.length() > 3) {
                p = o.getDataEntityType().getProperty(name.substring(0, name.length() - 3));
                v = o.rawValues().get(name.substring(0, name.length() - 3));
                if (i == s.length - 1) {
                    return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                }
            }
            if (v == null && "id".equals(name)) {
                v = o.getPkValue();
            }
            if (i == s.length - 1) {
                if (v instanceof DynamicObjectCollection && !rows) {
                    return null;
                }
                return v == null ? defaultOf(p) : v;
            }
            if (v instanceof DynamicObjectCollection) {
                return null;
            }
            if (v != null && !(v instanceof DynamicObject)) {
                if (i == s.length - 2 && "id".equals(s[i + 1])) {
                    return v;
                }
                v = p instanceof BasedataProp ? Store.get(((BasedataProp) p).getRefEntity(), v) : null;
            }
            cur = v;
        }
        return cur;
    }

    /** The value a column of an unset property holds: 0 for a reference or number, false, "" ; else null. */
    private static Object defaultOf(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return 0L;
        }
        Class<?> t = p == null ? null : p.getPropertyType();
        if (t == null || p instanceof DynamicCollectionProperty) {
            return null;
        }
        if (t == Long.class) {
            return 0L;
        }
        if (t == Integer.class) {
            return 0;
        }
        if (t == java.math.BigDecimal.class) {
            return java.math.BigDecimal.ZERO;
        }
        if (t == Boolean.class) {
            return Boolean.FALSE;
        }
        if (t == String.class) {
            return "";
        }
        return null;
    }

    /** The class of the values at a path, from the learned and declared types; null if unknown. */
    private static Class<?> typeOf(String entity, String path) {
        DynamicObjectType t = Store.type(entity);
        String[] s = segs(path);
        for (int i = 0; i < s.length && t != null; i++) {
            DynamicProperty p = t.getProperty(s[i]);
            if (p == null) {
                return "id".equals(s[i]) && i == s.length - 1 ? Long.class : null;
            }
            if (p instanceof BasedataProp) {
                if (i == s.length - 1) {
                    return Long.class;
                }
                t = Store.type(((BasedataProp) p).getRefEntity());
            } else if (p instanceof DynamicCollectionProperty) {
                t = ((DynamicCollectionProperty) p).getItemType();
                if (i == s.length - 1) {
                    return Long.class;
                }
            } else {
                Class<?> c = p.getPropertyType();
                return i == s.length - 1 ? (c != null && ILocaleString.class.isAssignableFrom(c) ? String.class : c)
                        : null;
            }
        }
        return null;
    }
}
