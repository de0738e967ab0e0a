/* Stand-in for the host platform's MulBasedataProp: several references, as rows with an "fbasedataid" reference. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    public MulBasedataProp(String name, String refEntity) {
        super(name, rowType(name, refEntity));
    }

    private static DynamicObjectType rowType(String name, String refEntity) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.addProperty(new BasedataProp("fbasedataid", refEntity));
        return t;
    }
}
