/*
 * Stand-in for the host platform's FilterBuilder: turns a FilterCondition into a QFilter on the entity,
 * row by row joined left to right by each row's logic; several values under "=" become "in" (under
 * "!=", "not in"). No rows give a null filter.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter filter;

    /**
     * The entity type is ignored in this stub, so field names go into the QFilter unchecked, while
     * the platform's builder reads the fields' metadata from it.
     */
    public FilterBuilder(IDataEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
            String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            Object value;
            if (cp.endsWith("null")) {
                value = null;
            } else if (cp.endsWith("in") || values.size() > 1) {
                cp = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) ? "not in" : "in";
                value = values;
            } else {
                value = values.isEmpty() ? null : values.get(0);
            }
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            if (filter == null) {
                filter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                filter.or(f);
            } else {
                filter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
