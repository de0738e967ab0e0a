/* Stand-in for the host platform's BasedataProp: a reference to an object of another entity, held by id. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

public class BasedataProp extends DynamicProperty {
    private final String refEntity;

    public BasedataProp(String name, String refEntity) {
        super(name, DynamicObject.class);
        this.refEntity = refEntity;
    }

    /** Stand-in only: the name of the entity referred to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The column of a reference: "f" + name + "id". */
    @Override
    public String getAlias() {
        return "f" + getName() + "id";
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return Store.type(refEntity);
    }
}
