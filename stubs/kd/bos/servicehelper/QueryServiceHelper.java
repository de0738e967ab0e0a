/*
 * Stand-in for the host platform's QueryServiceHelper: queries over the in-memory store, answered by the
 * stand-in's query engine (kd.bos.stub.Query): one row per stored object that matches, multiplied over
 * the entry rows that a selected or filtered path crosses.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public final class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        return Query.rows(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.matchingObjects(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, -1)) {
            if (top > 0 && ids.size() == top) {
                break;
            }
            ids.add(row.get("id"));
        }
        return new ArrayList<>(ids);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return Query.dataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }
}
