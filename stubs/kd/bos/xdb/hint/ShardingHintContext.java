/* Stand-in for the host platform's ShardingHintContext: a scope of sharding hints; the one in-memory store has no shards. */
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    /**
     * Table and conditions are ignored and nothing is set for the current thread, unlike the
     * platform, which applies the hint until close.
     */
    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
        // nothing is held
    }
}
