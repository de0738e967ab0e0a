/*
 * Pulls one column out of every row of a query result, as a list of longs, a set of longs or a
 * list of raw values. Rows are read in order and nothing is filtered out.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 从查询结果中按字段取值。按行的顺序逐行取，不过滤（0也保留）。
 */
public class DynamicObjectHelper {

    /**
     * @param rows 查询结果
     * @param field 字段（别名）
     * @return 各行 getLong(field) 的值，去重、保持顺序
     */
    public static Set<Long> getIdSet(DynamicObjectCollection rows, String field) {
        // The LinkedHashSet collapses repeated ids, so rows sharing an id yield one entry at its
        // first position, including 0.
        Set<Long> ids = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /**
     * @param rows 查询结果
     * @param field 字段（别名）
     * @return 各行 getLong(field) 的值，每行一个
     */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        // Unlike getIdSet, this keeps one entry per row, duplicates included, so positions match
        // the rows.
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong(field));
        }
        return ids;
    }

    /**
     * @param rows 查询结果
     * @param field 字段（别名）
     * @return 各行 get(field) 的原值，每行一个
     */
    public static List<Object> getFieldList(DynamicObjectCollection rows, String field) {
        List<Object> values = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // The value is taken unconverted, so its Java type is whatever the row holds for the
            // field.
            values.add(row.get(field));
        }
        return values;
    }
}
