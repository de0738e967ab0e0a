/* Stand-in for the host platform's ShardingHintContext: a scope of sharding hints; the one in-memory store has no shards. */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    private final String table;
    private final HintCondition[] conditions;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = conditions;
    }

    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext(table, conditions);
    }

    public String getTable() {
        return table;
    }

    public HintCondition[] getConditions() {
        return conditions;
    }

    @Override
    public void close() {
        // nothing is held
    }
}
