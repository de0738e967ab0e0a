/* Stand-in for the host platform's MainEntity: the root entity of an entity's metadata. */
package kd.bos.metadata.entity;

public class MainEntity {
    private final String key;

    public MainEntity(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
