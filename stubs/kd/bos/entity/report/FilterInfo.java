/* Stand-in for the host platform's FilterInfo: a report's filter values by field name. */
package kd.bos.entity.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Values;

public class FilterInfo {

    private final Map<String, Object> values = new HashMap<>();

    /** Stand-in only: sets a filter value. */
    public FilterInfo put(String name, Object value) {
        values.put(name.toLowerCase(), value);
        return this;
    }

    private Object get(String name) {
        return values.get(name.toLowerCase());
    }

    /** The named item; one with a null value when the filter has no such name. */
    public FilterItemInfo getFilterItem(String name) {
        return new FilterItemInfo(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.toBool(get(name)));
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
