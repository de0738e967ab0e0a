/* Stand-in for the host platform's DataEntityPropertyCollection: the ordered properties of a type, found by name case-insensitively. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    @Override
    public synchronized boolean add(IDataEntityProperty p) {
        IDataEntityProperty old = byName.put(p.getName().toLowerCase(), p);
        if (old != null) {
            set(indexOf(old), p);
            return true;
        }
        return super.add(p);
    }
}
