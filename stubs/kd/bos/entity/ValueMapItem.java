/* Stand-in for the host platform's ValueMapItem: one item of a combo property, its value. */
package kd.bos.entity;

public class ValueMapItem {
    private final String value;

    public ValueMapItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
