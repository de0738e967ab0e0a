/* Stand-in for the host platform's filter item: one named value of a report filter. */
package kd.bos.entity.report;

import kd.bos.stub.Values;

public class FilterItemInfo {

    private final String name;
    private final Object value;

    public FilterItemInfo(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getPropName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        return Values.toStr(value);
    }
}
