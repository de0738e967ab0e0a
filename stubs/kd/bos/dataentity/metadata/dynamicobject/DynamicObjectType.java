/*
 * Stand-in for the host platform's DynamicObjectType: the type of a main entity or an entry. Its
 * properties are those declared through kd.bos.stub.Host plus those learned from the values set.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.stub.Host;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        addDeclared();
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        addDeclared();
        return (DynamicProperty) properties.get(name);
    }

    /** The table alias: declared for the entity (or "entity.entry"), else "t_" + that name. */
    public String getAlias() {
        return Host.table(path());
    }

    /** The name declarations use: the entity's name, or "entity.entry" for an entry at any depth. */
    public String path() {
        IDataEntityType root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root == this ? name : root.getName() + "." + name;
    }

    public synchronized DynamicProperty addProperty(DynamicProperty p) {
        p.setParent(this);
        properties.add(p);
        return p;
    }

    /** Stand-in only: the property called name, learned from value when the type lacks it. */
    public synchronized DynamicProperty learn(String name, Object value) {
        DynamicProperty p = getProperty(name);
        boolean plain = p != null && p.getClass() == DynamicProperty.class;
        if (p != null && !(plain && (value instanceof DynamicObject || value instanceof DynamicObjectCollection))) {
            if (plain && p.getPropertyType() == null && value != null) {
                p.setPropertyType(value.getClass());
            }
            return p;
        }
        if (value instanceof DynamicObject) {
            return addProperty(new BasedataProp(name, ((DynamicObject) value).getDataEntityType().getName()));
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType item = ((DynamicObjectCollection) value).getDynamicObjectType();
            return addProperty(new DynamicCollectionProperty(name, item != null ? item : entryType(name)));
        }
        return addProperty(new DynamicProperty(name, value == null ? null : value.getClass()));
    }

    /** Stand-in only: the collection property called name, made an entry when the type lacks it. */
    public synchronized DynamicCollectionProperty collection(String name) {
        DynamicProperty p = getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return (DynamicCollectionProperty) p;
        }
        DynamicCollectionProperty c = new DynamicCollectionProperty(name, entryType(name));
        addProperty(c);
        return c;
    }

    private EntryType entryType(String name) {
        EntryType t = new EntryType(name);
        t.setParent(this);
        return t;
    }

    private void addDeclared() {
        for (Map.Entry<String, Host.PropDecl> e : Host.props(path()).entrySet()) {
            if (properties.get(e.getKey()) != null) {
                continue;
            }
            Host.PropDecl d = e.getValue();
            String n = e.getKey();
            synchronized (this) {
                if (d.kind == Host.Kind.REF) {
                    addProperty(new BasedataProp(n, d.refEntity));
                } else if (d.kind == Host.Kind.PARENT) {
                    addProperty(new ParentBasedataProp(n, d.refEntity, d.delimiter));
                } else if (d.kind == Host.Kind.MULREF) {
                    MulBasedataProp m = new MulBasedataProp(n, d.refEntity);
                    m.getItemType().setParent(this);
                    addProperty(m);
                } else {
                    addProperty(new ComboProp(n, d.comboItems));
                }
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
