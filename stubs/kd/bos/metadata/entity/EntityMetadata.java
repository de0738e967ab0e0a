/* Stand-in for the host platform's EntityMetadata: the metadata of an entity, with its root entity. */
package kd.bos.metadata.entity;

public class EntityMetadata {
    private final MainEntity rootEntity;

    public EntityMetadata(MainEntity rootEntity) {
        this.rootEntity = rootEntity;
    }

    public MainEntity getRootEntity() {
        return rootEntity;
    }
}
