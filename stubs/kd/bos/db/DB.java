/*
 * Stand-in for the host platform's DB: raw SQL (kd.bos.stub.Sql) on the in-memory store, and the id sequence.
 * A handler's ResultSet is a small in-memory one over the query's rows (next, get* by label or index, wasNull).
 */
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.stub.Expr;
import kd.bos.stub.Sql;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public final class DB {

    private DB() {
    }

    public static long genLongId(String table) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    private static Object[] values(Object[] params) {
        if (params == null) {
            return new Object[0];
        }
        Object[] out = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            out[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).typedValue() : params[i];
        }
        return out;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Sql.execute(sql, values(params));
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Sql.execute(sql, values(paramsList.get(i)));
        }
        return counts;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Sql.query(sql, values(params));
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        DataSet ds = Sql.query(sql, values(params));
        try {
            return handler.handle(resultSet(ds));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A forward-only ResultSet over the rows of ds. */
    private static ResultSet resultSet(DataSet ds) {
        Row[] current = new Row[1];
        boolean[] wasNull = new boolean[1];
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, m, args) -> {
                    String name = m.getName();
                    switch (name) {
                        case "next":
                            current[0] = ds.hasNext() ? ds.next() : null;
                            return current[0] != null;
                        case "close":
                            ds.close();
                            return null;
                        case "isClosed":
                            return false;
                        case "wasNull":
                            return wasNull[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "ResultSet of " + ds.getRowMeta();
                        default:
                            break;
                    }
                    if (!name.startsWith("get") || args == null || args.length != 1) {
                        throw new SQLException("ResultSet." + name + " not supported by the stand-in");
                    }
                    if (current[0] == null) {
                        throw new SQLException("No current row");
                    }
                    Object v = args[0] instanceof Integer ? current[0].get((Integer) args[0] - 1)
                            : current[0].get((String) args[0]);
                    wasNull[0] = v == null;
                    switch (name) {
                        case "getString":
                            return Values.toStr(v);
                        case "getLong":
                            return v == null ? 0L : Values.toLong(v);
                        case "getInt":
                            return v == null ? 0 : Values.toLong(v).intValue();
                        case "getBigDecimal":
                            return Values.toBigDecimal(v);
                        case "getBoolean":
                            return v != null && Boolean.TRUE.equals(Values.toBool(v));
                        case "getDate":
                            return v == null ? null : new java.sql.Date(((java.util.Date) Expr.cast(v, "date")).getTime());
                        case "getTimestamp":
                            return v == null ? null : new java.sql.Timestamp(((java.util.Date) Expr.cast(v, "date")).getTime());
                        case "getObject":
                            return v;
                        default:
                            throw new SQLException("ResultSet." + name + " not supported by the stand-in");
                    }
                });
    }
}
