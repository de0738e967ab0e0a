/* Stand-in for the host platform's ICollectionProperty: a property holding rows (an entry or a multi-reference). */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
