/* Stand-in for the host platform's HintCondition: a sharding hint's condition (field, operator, value); the store has no shards to route by it. */
package kd.bos.xdb.hint;

public class HintCondition {

    /**
     * The field, operator and value are dropped here; the platform's condition keeps them to route
     * the statement.
     */
    public HintCondition(String field, String cp, Object value) {
    }
}
