/* Stand-in for the host platform's ComboProp: a property whose values are the declared combo items. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items;

    public ComboProp(String name, Map<String, String> items) {
        super(name, String.class);
        this.items = items;
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> list = new ArrayList<>();
        for (String value : items.keySet()) {
            list.add(new ValueMapItem(value));
        }
        return list;
    }
}
