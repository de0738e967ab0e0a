/*
 * Stand-in for the host platform's SimpleFilterRow: a field, a compare operator written as in a QFilter
 * ("=", "!=", ">", ">=", "<", "<=", "in", "not in", "like", "is null", "is not null"), its values, and
 * the logic ("and", the default, or "or") that joins it to the rows before it. JSON-readable (fastjson).
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String fieldName;
    private String compareType = "=";
    private String logic = "and";
    private List<FilterValue> value = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
