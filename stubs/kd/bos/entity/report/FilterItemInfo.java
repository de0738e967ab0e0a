/* Stand-in for the host platform's filter item: the value of one named item of a report filter. */
package kd.bos.entity.report;

import kd.bos.stub.Values;

public class FilterItemInfo {

    private final Object value;

    FilterItemInfo(Object value) {
        this.value = value;
    }

    public String getString() {
        return Values.toStr(value);
    }
}
