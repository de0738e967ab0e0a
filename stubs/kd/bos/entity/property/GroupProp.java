/* Stand-in for the host platform's GroupProp: a reference to a grouping entity. */
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
    public GroupProp(String name, String refEntity) {
        super(name, refEntity);
    }
}
