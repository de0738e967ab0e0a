/* Stand-in for the host platform's FilterContainerSearchClickArgs: the values chosen in a list's filter panel. */
package kd.bos.form.events;

import java.util.Map;

public class FilterContainerSearchClickArgs {

    private final Map<String, Object> values;

    public FilterContainerSearchClickArgs(Map<String, Object> values) {
        this.values = values;
    }

    public Object getFilterValue(String name) {
        return values.get(name);
    }
}
