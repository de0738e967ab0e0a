/*
 * Runs as a group-reduce step that flattens a sub-entry stored as a JSON array into one output row
 * per array element. For each result column, reduce first works out whether it comes from the
 * source row or from a sub-entry field, then loops over every input row, parses its JSON column
 * and emits the rows. Each input row always yields at least one output row. Result columns are
 * matched to sub-entry aliases ignoring case, and JSON keys are matched the same way.
 */
package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * JsonEntryServiceHelper 的分组函数：把每行的子分录JSON字段展开成多行。
 * <p>
 * JSON字段中是子分录行的数组，每行一个对象，键为子分录属性名（基础资料为 "属性_id"）。每个子分录行输出一行：先是源行中除JSON字段外的各列，
 * 后是查询的子分录字段。JSON为空或没有行时，像分录查询的左连接一样输出一行，子分录字段为空。
 */
public class JsonEntryFillFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    // 子分录标识，如 entryentity.subentry
    private final String jsonSubEntry;
    // 结果列
    private final RowMeta resultRowMeta;
    // 查询的子分录字段，如 subentry.material.id
    private final List<String> subEntryFields;
    // 子分录字段的别名（结果列名），与 subEntryFields 同序
    private final List<String> subEntryAliasFields;
    // JSON字段名
    private final String jsonFieldName;

    public JsonEntryFillFunction(String jsonSubEntry, RowMeta resultRowMeta, List<String> subEntryFields,
                                 List<String> subEntryAliasFields, String jsonFieldName) {
        this.jsonSubEntry = jsonSubEntry;
        this.resultRowMeta = resultRowMeta;
        this.subEntryFields = subEntryFields;
        this.subEntryAliasFields = subEntryAliasFields;
        this.jsonFieldName = jsonFieldName;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> values, Collector coll) {
        RowMeta sourceRowMeta = getSourceRowMeta();
        int fieldCount = resultRowMeta.getFieldCount();
        // 结果列来源：>=0 为源行的列，<0 为子分录字段（-1-序号）
        int[] sources = new int[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            String name = resultRowMeta.getField(i).getName();
            int subIndex = indexOfIgnoreCase(subEntryAliasFields, name);
            sources[i] = subIndex >= 0 ? -1 - subIndex : sourceRowMeta.getFieldIndex(name, false);
        }
        // If the source has no JSON column, every row is treated as having an empty sub-entry.
        int jsonIndex = sourceRowMeta.getFieldIndex(jsonFieldName, false);
        for (RowX row : values) {
            List<JSONObject> subRows = parseRows(jsonIndex < 0 ? null : row.getString(jsonIndex));
            if (subRows.isEmpty()) {
                // A single null placeholder makes an empty or missing array still produce one row
                // with its sub-entry columns left unset.
                subRows = Collections.singletonList(null);
            }
            for (JSONObject subRow : subRows) {
                RowX result = new RowX(fieldCount);
                for (int i = 0; i < fieldCount; i++) {
                    int source = sources[i];
                    if (source >= 0) {
                        result.set(i, row.get(source));
                    } else if (subRow != null) {
                        result.set(i, getSubEntryValue(subRow, subEntryFields.get(-1 - source)));
                    }
                }
                coll.collect(result);
            }
        }
    }

    private static List<JSONObject> parseRows(String json) {
        List<JSONObject> rows = new ArrayList<>(16);
        if (CadEmptyUtils.isEmpty(json)) {
            return rows;
        }
        for (Object item : JSON.parseArray(json)) {
            // Each array element must be a JSON object; any other element fails this cast.
            rows.add((JSONObject) item);
        }
        return rows;
    }

    /**
     * 子分录字段的值：jsonSubEntry.material.id 读键 material_id，jsonSubEntry.qty 读键 qty。键不区分大小写。
     */
    private Object getSubEntryValue(JSONObject subRow, String subEntryField) {
        // Every occurrence of the sub-entry prefix is removed. For example,
        // "entryentity.subentry.material.id" with prefix "entryentity.subentry" becomes
        // "material.id", and the remaining dots become underscores: "material_id".
        String field = subEntryField.replace(jsonSubEntry + ".", "");
        return getIgnoreCase(subRow, field.replace('.', '_'));
    }

    private static Object getIgnoreCase(JSONObject object, String key) {
        // An exact key is tried first. Otherwise the first key that equals the name ignoring case
        // wins.
        if (object.containsKey(key)) {
            return object.get(key);
        }
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static int indexOfIgnoreCase(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
