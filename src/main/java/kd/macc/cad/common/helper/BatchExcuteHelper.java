/*
 * Deletes all rows of an entity that match a filter, in batches. Ids are streamed from a query
 * ordered by id and collected into a list, which is handed to deleteByIds each time it reaches the
 * batch size. The remainder is deleted after the data set is closed. deleteByIds traces each batch
 * and can wrap it in a TX.requiresNew handle.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class BatchExcuteHelper {

    private static final Log logger = LogFactory.getLog(BatchExcuteHelper.class);

    // 分批删除
    public static void batchDelete(String entity, QFilter filter, int batchSize, boolean newTx) {
        logger.info("分批删除-开始->{}-{}-{}", entity, filter, batchSize);
        DataSet ds = QueryServiceHelper.queryDataSet(BatchExcuteHelper.class.getName(), entity, "id",
                new QFilter[]{filter}, "id asc");
        List<Object> ids = new ArrayList<>(16);
        // A non-positive batchSize means no limit, so every id is deleted in one call after the
        // loop. For example, 250 ids with batchSize 100 are deleted as 100, 100, then 50.
        int size = batchSize <= 0 ? Integer.MAX_VALUE : batchSize;
        try {
            for (Row row : ds) {
                ids.add(row.get("id"));
                if (ids.size() >= size) {
                    deleteByIds(entity, ids, newTx);
                    ids.clear();
                }
            }
        } finally {
            // Closing in finally releases the data set even when a delete throws partway through
            // the stream.
            ds.close();
        }
        if (!ids.isEmpty()) {
            deleteByIds(entity, ids, newTx);
        }
        logger.info("分批删除-结束");
    }

    private static void deleteByIds(String entity, List<Object> ids, boolean newTx) {
        try (TraceSpan span = Tracer.create("deleteByIds-" + entity + "-" + ids.size(), "deleteByIds-" + ids.size())) {
            IDataEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            Object[] idsArray = ids.toArray();
            if (newTx) {
                // With newTx, each batch runs in its own new transaction handle, which
                // try-with-resources closes when the delete returns.
                try (TXHandle txHandle = TX.requiresNew()) {
                    DeleteServiceHelper.delete(dt, idsArray);
                }
            } else {
                DeleteServiceHelper.delete(dt, idsArray);
            }
        }
    }

}
