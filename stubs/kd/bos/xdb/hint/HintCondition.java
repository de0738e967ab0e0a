/* Stand-in for the host platform's HintCondition: a sharding hint's condition (field, operator, value), kept only. */
package kd.bos.xdb.hint;

public class HintCondition {

    private final String field;
    private final String cp;
    private final Object value;

    public HintCondition(String field, String cp, Object value) {
        this.field = field;
        this.cp = cp;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getCp() {
        return cp;
    }

    public Object getValue() {
        return value;
    }
}
