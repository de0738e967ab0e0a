/* Stand-in for the host platform's BasedataEntityType: the type of a base-data entity. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
