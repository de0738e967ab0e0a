/*
 * Builds a query filter on one field from a possibly very long value list by splitting the list
 * into batches of at most batchSize and chaining one filter per batch.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.orm.query.QFilter;

/**
 * 大数据量 in / not in 条件：按批拆分后组合。
 */
public class InFilterHelper {

    /**
     * 把值按 batchSize 分批，每批一个 "field op 批" 条件："in" 的各批用 or 连接（值在任一批中），
     * 其它（如 "not in"）用 and 连接（值不在任何一批中），与 MatAllocDataHelper 的 getQFilter 相同。
     * 例如 batchSize 为1000时，2500个值分为1000、1000、500三批。
     *
     * @param field 字段
     * @param values 值，Long、String等均可
     * @param op 比较符，如 "in"、"not in"
     * @param batchSize 每批最多个数
     * @return 组合后的条件
     */
    public static QFilter getQFilterByBachSize(String field, List<?> values, String op, int batchSize) {
        // At or under the batch size, including an empty list, a single unsplit filter is
        // returned.
        if (values.size() <= batchSize) {
            return new QFilter(field, op, values);
        }
        boolean isIn = "in".equals(op);
        QFilter qf = null;
        // Guava's Lists.partition needs a positive batch size, so a batchSize of 0 or less fails
        // here once the list is longer than it.
        for (List<?> batch : Lists.partition(values, batchSize)) {
            QFilter batchFilter = new QFilter(field, op, batch);
            if (qf == null) {
                qf = batchFilter;
            } else if (isIn) {
                qf = qf.or(batchFilter);
            } else {
                // For a negated operator the batches must all hold, hence and. For example, "not
                // in" over [1..1000] and [1001..1500] excludes a value found in either batch.
                qf = qf.and(batchFilter);
            }
        }
        return qf;
    }
}
