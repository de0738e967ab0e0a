/* Stand-in for the host platform's ParentBasedataProp: the parent reference of a tree, with the delimiter of its long numbers. */
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {
    private final String longNumberDLM;

    public ParentBasedataProp(String name, String refEntity, String longNumberDLM) {
        super(name, refEntity);
        this.longNumberDLM = longNumberDLM;
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
