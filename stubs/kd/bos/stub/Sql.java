/*
 * Stand-in only, not a class of the host platform: runs the raw SQL of kd.bos.db.DB (parsed with JSqlParser) on
 * the in-memory Store. A table is the entity (or "entity.entry") whose alias it is; fid is the object's id,
 * fentryid / fdetailid the id of an entry / sub-entry row, another column is "f" + property name ("id"
 * appended for a reference: fcostcenterid is costcenter). T_META_OBJECTTYPEREF is a view of the reference
 * properties of the known entity types (FObjectTypeId, FTableName, FFieldName, FRefObjectTypeId). A table no
 * entity has holds no rows. Statements: UPDATE ... SET ... [WHERE], and SELECT items FROM one table [WHERE]
 * (with a count(...) item, one row over all the rows that match).
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

public final class Sql {

    private static final String OBJECT_TYPE_REF = "t_meta_objecttyperef";

    /** One row of a table: an entity object or entry row, or a (read-only) row of the view. */
    private interface Rec {
        Object get(String column);

        default void set(String column, Object value) {
            throw new UnsupportedOperationException(OBJECT_TYPE_REF + " is read only");
        }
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

    /** Runs an UPDATE; returns the number of rows changed. */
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
        // Only UPDATE runs in this stub: INSERT, DELETE and every other statement throw
        // UnsupportedOperationException, where a database would run them.
        throw new UnsupportedOperationException("SQL statement not supported by the stand-in: " + sql);
    }

    /** Runs a SELECT on one table. */
    public static DataSet query(String sql, Object[] params) {
        Statement st = parse(sql);
        PlainSelect ps = st instanceof PlainSelect ? (PlainSelect) st : null;
        // Joins, GROUP BY, DISTINCT, ORDER BY and any statement that is not a plain select, such
        // as a UNION, throw UnsupportedOperationException here, while a database would run them.
        if (ps == null || !(ps.getFromItem() instanceof Table) || ps.getJoins() != null && !ps.getJoins().isEmpty()
                || ps.getGroupBy() != null
                || ps.getDistinct() != null || ps.getOrderByElements() != null) {
            throw new UnsupportedOperationException("SQL query not supported by the stand-in: " + sql);
        }
        Params p = new Params(params);
        List<String> names = new ArrayList<>();
        List<Expr> items = new ArrayList<>();
        List<Object[]> itemParams = new ArrayList<>();
        List<Boolean> counted = new ArrayList<>();
        for (SelectItem<?> si : ps.getSelectItems()) {
            Expression e = si.getExpression();
            if (e instanceof net.sf.jsqlparser.expression.Function
                    && "count".equalsIgnoreCase(((net.sf.jsqlparser.expression.Function) e).getName())) {
                net.sf.jsqlparser.expression.Function f = (net.sf.jsqlparser.expression.Function) e;
                ExpressionList<?> args = f.getParameters();
                e = f.isAllColumns() || args == null || args.isEmpty() || args.get(0) instanceof AllColumns
                        ? new net.sf.jsqlparser.expression.LongValue(1) : args.get(0);
            }
            counted.add(e != si.getExpression());
            Expr x = expr(e);
            names.add(si.getAlias() != null ? Expr.unquote(si.getAlias().getName())
                    : x.column() != null ? name(x.column()) : si.getExpression().toString());
            items.add(x);
            itemParams.add(p.take(x));
        }
        Expr where = ps.getWhere() == null ? null : expr(ps.getWhere());
        Object[] whereParams = where == null ? null : p.take(where);
        List<Object[]> out = new ArrayList<>();
        long[] counts = new long[items.size()];
        for (Rec r : rows((Table) ps.getFromItem())) {
            if (where == null || Expr.truth(where.eval(column(r), whereParams))) {
                Object[] o = new Object[items.size()];
                for (int i = 0; i < o.length; i++) {
                    o[i] = items.get(i).eval(column(r), itemParams.get(i));
                    counts[i] += o[i] == null ? 0 : 1;
                }
                out.add(o);
            }
        }
        if (counted.contains(true)) {
            // one row: a count is of the values that are not null, another item is the first row's
            Object[] o = new Object[items.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = counted.get(i) ? (Object) counts[i] : out.isEmpty() ? null : out.get(0)[i];
            }
            out.clear();
            out.add(o);
        }
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), DataType.of(Values.classOf(out, i)));
        }
        DataSetBuilder b = Algo.create("sql").createDataSetBuilder(new RowMeta(fields));
        for (Object[] o : out) {
            b.append(o);
        }
        return b.build();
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
                out.add(new ObjRec(obj, null, null));
            } else {
                collect(obj, obj, path.substring(dot + 1), out);
            }
        }
        return out;
    }

    /** The rows of the entry called entryName at any depth under obj. */
    private static void collect(DynamicObject root, DynamicObject obj, String entryName, List<Rec> out) {
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                for (DynamicObject row : rows) {
                    if (e.getKey().equalsIgnoreCase(entryName)) {
                        out.add(new ObjRec(row, root, obj));
                    } else {
                        collect(root, row, entryName, out);
                    }
                }
            }
        }
    }

    /** An object or entry row of the store, seen as a table row. */
    private static final class ObjRec implements Rec {
        private final DynamicObject obj;
        private final DynamicObject root;
        private final DynamicObject parent;

        ObjRec(DynamicObject obj, DynamicObject root, DynamicObject parent) {
            this.obj = obj;
            this.root = root;
            this.parent = parent;
        }

        private boolean sub() {
            return parent != null && parent != root;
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
            } else if (p != null) {
                v = DataType.of(p.getPropertyType()).convert(v);
            }
            obj.set(prop, v);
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
                out.add(c -> {
                    if (!row.containsKey(c.toLowerCase(Locale.ROOT))) {
                        throw new IllegalArgumentException("No column " + c + " in " + OBJECT_TYPE_REF);
                    }
                    return row.get(c.toLowerCase(Locale.ROOT));
                });
            } else if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                addRefs(entity, ((DynamicCollectionProperty) p).getItemType(), out);
            }
        }
    }
}
