/*
 * Stand-in only, not a class of the host platform: runs the raw SQL of kd.bos.db.DB (parsed with JSqlParser) on
 * the in-memory Store. A table is the entity (or "entity.entry") whose alias it is; fid is the object's id,
 * fentryid / fdetailid the id of an entry / sub-entry row, another column is "f" + property name ("id"
 * appended for a reference: fcostcenterid is costcenter). T_META_OBJECTTYPEREF is a view of the reference
 * properties of the known entity types (FObjectTypeId, FTableName, FFieldName, FRefObjectTypeId). A table no
 * entity has holds no rows.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

public final class Sql {

    public static final String OBJECT_TYPE_REF = "t_meta_objecttyperef";
    private static final String[] REF_COLUMNS = {"FObjectTypeId", "FTableName", "FFieldName", "FRefObjectTypeId"};
    private static final Set<String> AGGREGATES = new HashSet<>(Arrays.asList("count", "sum", "max", "min", "avg"));

    private Sql() {
    }

    /** One row of a table: an entity object or entry row, or a row of the view. */
    private interface Rec {
        Object get(String column);

        void set(String column, Object value);

        void delete();
    }

    private static final class Params {
        private final Object[] all;
        private int next;

        Params(Object[] all) {
            this.all = all == null ? new Object[0] : all;
        }

        /** The parameters of the next expression, in text order. */
        Object[] take(Expr e) {
            int n = e.paramCount();
            Object[] p = Arrays.copyOfRange(all, Math.min(next, all.length), Math.min(next + n, all.length));
            next += n;
            return p;
        }
    }

    private static Statement parse(String sql) {
        try {
            return CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            throw new IllegalArgumentException("Cannot parse SQL: " + sql, e);
        }
    }

    private static Expr expr(Expression e) {
        return Expr.of(e, e.toString());
    }

    /** Runs an UPDATE or DELETE; returns the number of rows changed. */
    public static int execute(String sql, Object[] params) {
        Statement st = parse(sql);
        Params p = new Params(params);
        if (st instanceof Update) {
            Update u = (Update) st;
            List<Column> cols = new ArrayList<>();
            List<Expr> values = new ArrayList<>();
            List<Object[]> valueParams = new ArrayList<>();
            for (UpdateSet set : u.getUpdateSets()) {
                for (int i = 0; i < set.getColumns().size(); i++) {
                    Expr v = expr(set.getValue(i));
                    cols.add(set.getColumn(i));
                    values.add(v);
                    valueParams.add(p.take(v));
                }
            }
            Expr where = u.getWhere() == null ? null : expr(u.getWhere());
            Object[] whereParams = where == null ? null : p.take(where);
            int n = 0;
            for (Rec r : rows(u.getTable())) {
                Function<String, Object> col = column(r);
                if (where == null || Expr.truth(where.eval(col, whereParams))) {
                    Object[] newValues = new Object[cols.size()];
                    for (int i = 0; i < newValues.length; i++) {
                        newValues[i] = values.get(i).eval(col, valueParams.get(i));
                    }
                    for (int i = 0; i < newValues.length; i++) {
                        r.set(name(cols.get(i).getColumnName()), newValues[i]);
                    }
                    n++;
                }
            }
            return n;
        }
        if (st instanceof Delete) {
            Delete d = (Delete) st;
            Expr where = d.getWhere() == null ? null : expr(d.getWhere());
            Object[] whereParams = where == null ? null : p.take(where);
            int n = 0;
            for (Rec r : rows(d.getTable())) {
                if (where == null || Expr.truth(where.eval(column(r), whereParams))) {
                    r.delete();
                    n++;
                }
            }
            return n;
        }
        throw new UnsupportedOperationException("SQL statement not supported by the stand-in: " + sql);
    }

    /** Runs a SELECT on one table: where, group by with count/sum/max/min/avg, distinct, order by. */
    public static DataSet query(String sql, Object[] params) {
        Statement st = parse(sql);
        if (!(st instanceof PlainSelect) || !(((PlainSelect) st).getFromItem() instanceof Table)
                || ((PlainSelect) st).getJoins() != null && !((PlainSelect) st).getJoins().isEmpty()) {
            throw new UnsupportedOperationException("SQL query not supported by the stand-in: " + sql);
        }
        PlainSelect ps = (PlainSelect) st;
        Params p = new Params(params);
        List<Rec> all = rows((Table) ps.getFromItem());
        List<String> names = new ArrayList<>();
        List<Expr> items = new ArrayList<>();
        List<Object[]> itemParams = new ArrayList<>();
        List<String> aggKinds = new ArrayList<>();
        for (SelectItem<?> si : ps.getSelectItems()) {
            Expression e = si.getExpression();
            if (e instanceof AllColumns) {
                for (String c : columnsOf(((Table) ps.getFromItem()).getName(), all)) {
                    Expr x = Expr.columnExpr(c);
                    names.add(c);
                    items.add(x);
                    itemParams.add(new Object[0]);
                    aggKinds.add(null);
                }
                continue;
            }
            String agg = null;
            if (e instanceof net.sf.jsqlparser.expression.Function
                    && AGGREGATES.contains(((net.sf.jsqlparser.expression.Function) e).getName().toLowerCase(Locale.ROOT))) {
                net.sf.jsqlparser.expression.Function f = (net.sf.jsqlparser.expression.Function) e;
                agg = f.getName().toLowerCase(Locale.ROOT);
                ExpressionList<?> args = f.getParameters();
                e = f.isAllColumns() || args == null || args.isEmpty() || args.get(0) instanceof AllColumns
                        ? new net.sf.jsqlparser.expression.LongValue(1) : args.get(0);
            }
            Expr x = expr(e);
            String name = si.getAlias() != null ? Expr.unquote(si.getAlias().getName())
                    : x.column() != null ? name(x.column()) : si.getExpression().toString();
            names.add(name);
            items.add(x);
            itemParams.add(p.take(x));
            aggKinds.add(agg);
        }
        Expr where = ps.getWhere() == null ? null : expr(ps.getWhere());
        Object[] whereParams = where == null ? null : p.take(where);
        List<Rec> rows = new ArrayList<>();
        for (Rec r : all) {
            if (where == null || Expr.truth(where.eval(column(r), whereParams))) {
                rows.add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        boolean grouped = ps.getGroupBy() != null || aggKinds.stream().anyMatch(k -> k != null);
        if (grouped) {
            List<Expr> keys = new ArrayList<>();
            List<Object[]> keyParams = new ArrayList<>();
            if (ps.getGroupBy() != null) {
                for (Object o : ps.getGroupBy().getGroupByExpressionList()) {
                    Expr k = expr((Expression) o);
                    keys.add(k);
                    keyParams.add(p.take(k));
                }
            }
            Map<List<Object>, List<Rec>> groups = new LinkedHashMap<>();
            if (keys.isEmpty()) {
                groups.put(new ArrayList<>(), rows);
            }
            for (Rec r : keys.isEmpty() ? new ArrayList<Rec>() : rows) {
                List<Object> key = new ArrayList<>();
                for (int i = 0; i < keys.size(); i++) {
                    Object v = keys.get(i).eval(column(r), keyParams.get(i));
                    key.add(v == null ? null : v instanceof Number ? Values.toBigDecimal(v).stripTrailingZeros() : v);
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
            for (List<Rec> g : groups.values()) {
                Object[] o = new Object[items.size()];
                for (int i = 0; i < o.length; i++) {
                    o[i] = aggregate(aggKinds.get(i), items.get(i), itemParams.get(i), g);
                }
                out.add(o);
            }
        } else {
            for (Rec r : rows) {
                Object[] o = new Object[items.size()];
                for (int i = 0; i < o.length; i++) {
                    o[i] = items.get(i).eval(column(r), itemParams.get(i));
                }
                out.add(o);
            }
        }
        if (ps.getDistinct() != null) {
            Set<List<Object>> seen = new HashSet<>();
            out.removeIf(o -> !seen.add(Arrays.asList(o)));
        }
        if (ps.getOrderByElements() != null) {
            Comparator<Object[]> cmp = null;
            for (OrderByElement ob : ps.getOrderByElements()) {
                String c = name(Expr.unquote(ob.getExpression().toString()));
                int i = indexOf(names, c);
                Comparator<Object[]> one = (a, b) -> a[i] == null || b[i] == null
                        ? (a[i] == null ? (b[i] == null ? 0 : -1) : 1) : Values.compare(a[i], b[i]);
                if (!ob.isAsc()) {
                    one = one.reversed();
                }
                cmp = cmp == null ? one : cmp.thenComparing(one);
            }
            out.sort(cmp);
        }
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            Class<?> type = null;
            for (Object[] o : out) {
                if (o[i] != null) {
                    type = o[i].getClass();
                    break;
                }
            }
            fields[i] = new Field(names.get(i), DataType.of(type));
        }
        DataSetBuilder b = Algo.create("sql").createDataSetBuilder(new RowMeta(fields));
        for (Object[] o : out) {
            b.append(o);
        }
        return b.build();
    }

    private static int indexOf(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("order by a column not selected: " + name);
    }

    private static Object aggregate(String kind, Expr e, Object[] params, List<Rec> group) {
        if (kind == null) {
            return group.isEmpty() ? null : e.eval(column(group.get(0)), params);
        }
        if ("count".equals(kind)) {
            long n = 0;
            for (Rec r : group) {
                if (e.eval(column(r), params) != null) {
                    n++;
                }
            }
            return n;
        }
        Object acc = null;
        int n = 0;
        for (Rec r : group) {
            Object v = e.eval(column(r), params);
            if (v == null) {
                continue;
            }
            n++;
            if ("sum".equals(kind) || "avg".equals(kind)) {
                acc = acc == null ? Values.toBigDecimal(v) : ((BigDecimal) acc).add(Values.toBigDecimal(v));
            } else if (acc == null || ("max".equals(kind) ? Values.compare(v, acc) > 0 : Values.compare(v, acc) < 0)) {
                acc = v;
            }
        }
        if ("avg".equals(kind) && acc != null) {
            return ((BigDecimal) acc).divide(BigDecimal.valueOf(n), java.math.MathContext.DECIMAL128);
        }
        return acc;
    }

    /** The column name without a table qualifier or quotes. */
    private static String name(String column) {
        String c = Expr.unquote(column);
        int dot = c.lastIndexOf('.');
        return dot >= 0 ? c.substring(dot + 1) : c;
    }

    private static Function<String, Object> column(Rec r) {
        return c -> r.get(name(c));
    }

    // ---------------------------------------------------------------- tables

    private static List<Rec> rows(Table table) {
        String t = Expr.unquote(table.getName());
        if (OBJECT_TYPE_REF.equalsIgnoreCase(t)) {
            return objectTypeRefs();
        }
        String path = Store.entityOfTable(t);
        if (path == null) {
            // nothing was ever stored in a table no entity has
            return new ArrayList<>();
        }
        int dot = path.indexOf('.');
        String entity = dot < 0 ? path : path.substring(0, dot);
        List<Rec> out = new ArrayList<>();
        for (DynamicObject obj : Store.all(entity)) {
            if (dot < 0) {
                out.add(new ObjRec(obj, entity, null, null));
            } else {
                collect(obj, obj, path.substring(dot + 1), entity, out);
            }
        }
        return out;
    }

    /** The rows of the entry called entryName at any depth under obj. */
    private static void collect(DynamicObject root, DynamicObject obj, String entryName, String entity, List<Rec> out) {
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                for (DynamicObject row : rows) {
                    if (e.getKey().equalsIgnoreCase(entryName)) {
                        out.add(new ObjRec(row, entity, root, obj));
                    } else {
                        collect(root, row, entryName, entity, out);
                    }
                }
            }
        }
    }

    private static Collection<String> columnsOf(String table, List<Rec> rows) {
        if (OBJECT_TYPE_REF.equalsIgnoreCase(Expr.unquote(table))) {
            return Arrays.asList(REF_COLUMNS);
        }
        Set<String> cols = new java.util.LinkedHashSet<>();
        for (Rec r : rows) {
            cols.addAll(((ObjRec) r).columns());
        }
        return cols;
    }

    /** An object or entry row of the store, seen as a table row. */
    private static final class ObjRec implements Rec {
        private final DynamicObject obj;
        private final String entity;
        private final DynamicObject root;
        private final DynamicObject parent;

        ObjRec(DynamicObject obj, String entity, DynamicObject root, DynamicObject parent) {
            this.obj = obj;
            this.entity = entity;
            this.root = root;
            this.parent = parent;
        }

        private boolean sub() {
            return parent != null && parent != root;
        }

        List<String> columns() {
            List<String> cols = new ArrayList<>();
            cols.add(root == null ? "fid" : sub() ? "fdetailid" : "fentryid");
            for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
                if (!"id".equals(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)) {
                    DynamicProperty p = obj.getDataEntityType().getProperty(e.getKey());
                    cols.add("f" + e.getKey() + (p instanceof BasedataProp ? "id" : ""));
                }
            }
            return cols;
        }

        /** The property a column names ("f" + name, a reference's name + "id"), or null for an id column. */
        private String property(String column) {
            String c = column.toLowerCase(Locale.ROOT);
            String n = c.startsWith("f") ? c.substring(1) : c;
            DynamicObjectType type = obj.getDataEntityType();
            if (type.getProperty(n) != null || obj.rawValues().containsKey(n)) {
                return n;
            }
            if (n.endsWith("id") && n.length() > 2) {
                String base = n.substring(0, n.length() - 2);
                if (type.getProperty(base) != null || obj.rawValues().containsKey(base)) {
                    return base;
                }
            }
            return n;
        }

        @Override
        public Object get(String column) {
            String c = column.toLowerCase(Locale.ROOT);
            if (root == null && "fid".equals(c)) {
                return obj.getPkValue();
            }
            if (root != null) {
                if ("fid".equals(c)) {
                    return root.getPkValue();
                }
                if ("fentryid".equals(c)) {
                    return sub() ? parent.getPkValue() : obj.getPkValue();
                }
                if ("fdetailid".equals(c) && sub()) {
                    return obj.getPkValue();
                }
            }
            Object v = obj.rawValues().get(property(c));
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            return v instanceof DynamicObjectCollection ? null : v;
        }

        @Override
        public void set(String column, Object value) {
            String prop = property(column);
            DynamicProperty p = obj.getDataEntityType().getProperty(prop);
            Object v = value;
            if (p instanceof BasedataProp) {
                v = Values.toLong(value);
            } else if (p != null && p.getPropertyType() != null && v != null) {
                v = DataType.of(p.getPropertyType()) == DataType.AnyType ? v : DataType.of(p.getPropertyType()).convert(v);
            }
            obj.set(prop, v);
        }

        @Override
        public void delete() {
            if (root == null) {
                Store.remove(entity, obj.getPkValue());
            } else {
                for (Object v : parent.rawValues().values()) {
                    if (v instanceof DynamicObjectCollection) {
                        ((DynamicObjectCollection) v).remove(obj);
                    }
                }
            }
        }
    }

    /** T_META_OBJECTTYPEREF: one row per reference property of the known entity types and their entries. */
    private static List<Rec> objectTypeRefs() {
        List<Rec> out = new ArrayList<>();
        for (String entity : Store.entities()) {
            addRefs(entity, Store.type(entity), out);
        }
        return out;
    }

    private static void addRefs(String entity, DynamicObjectType type, List<Rec> out) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof BasedataProp && type.getAlias().indexOf('.') < 0) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("fobjecttypeid", entity);
                row.put("ftablename", type.getAlias());
                row.put("ffieldname", "f" + p.getName().toLowerCase(Locale.ROOT) + "id");
                row.put("frefobjecttypeid", ((BasedataProp) p).getRefEntity());
                out.add(new MapRec(row));
            } else if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                addRefs(entity, ((DynamicCollectionProperty) p).getItemType(), out);
            }
        }
    }

    private static final class MapRec implements Rec {
        private final Map<String, Object> row;

        MapRec(Map<String, Object> row) {
            this.row = row;
        }

        @Override
        public Object get(String column) {
            String c = column.toLowerCase(Locale.ROOT);
            if (!row.containsKey(c)) {
                throw new IllegalArgumentException("No column " + column + " in " + OBJECT_TYPE_REF);
            }
            return row.get(c);
        }

        @Override
        public void set(String column, Object value) {
            throw new UnsupportedOperationException(OBJECT_TYPE_REF + " is read only");
        }

        @Override
        public void delete() {
            throw new UnsupportedOperationException(OBJECT_TYPE_REF + " is read only");
        }
    }
}
