/*
 * Stand-in for the host platform's DB: raw SQL (kd.bos.stub.Sql) on the in-memory store, and the id sequence.
 * A handler's ResultSet is a small in-memory one over the query's rows (next, getString by label).
 */
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.stub.Sql;
import kd.bos.stub.Store;

public final class DB {

    public static long genLongId(String table) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    private static Object[] values(Object[] params) {
        Object[] out = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            out[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).typedValue() : params[i];
        }
        return out;
    }

    public static boolean execute(DBRoute route, String sql) {
        Sql.execute(sql, null);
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
        // Neither algoKey nor route is used here, unlike the platform, which runs the SQL on the
        // route's database and names the result by the key.
        return Sql.query(sql, null);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        DataSet ds = Sql.query(sql, null);
        try {
            return handler.handle(resultSet(ds));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A forward-only ResultSet over the rows of ds: next, and getString by column label. */
    private static ResultSet resultSet(DataSet ds) {
        Row[] current = new Row[1];
        return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] {ResultSet.class},
                (proxy, m, args) -> {
                    if ("next".equals(m.getName())) {
                        current[0] = ds.hasNext() ? ds.next() : null;
                        return current[0] != null;
                    }
                    if ("getString".equals(m.getName()) && args[0] instanceof String && current[0] != null) {
                        return current[0].getString((String) args[0]);
                    }
                    throw new SQLException("ResultSet." + m.getName() + " not supported by the stand-in");
                });
    }
}
