/* Stand-in for the host platform's IDataEntityProperty: a property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    IDataEntityType getParent();

    Class<?> getPropertyType();
}
