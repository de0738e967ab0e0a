/*
 * Loads material-usage collection entries (sca_matusecollect) that are due for import into
 * material allocation (sca_matalloc), and resolves the cost driver for each allocation from the
 * allocation standards. Import runs in one of three modes, chosen from the parameter map: by
 * source bill ids, by explicit entry ids, or by the whole accounting period. In the last two modes
 * it compares audit dates with existing allocations and deletes the stale ones before import.
 * getMatAllocStdMap flattens standards into string keys, expanding material groups through
 * getGroupMaterial, and getMatAllocStdCostDriver looks up those keys from the most specific to the
 * widest. The remaining methods batch lookups of material, inventory-type and cost-record data
 * into caller-supplied maps.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

public class MatAllocDataHelper {

    /**
     * Shared logger; the import and cost-driver steps write their filters, match keys and counts
     * here.
     */
    private static final Log logger = LogFactory.getLog(MatAllocDataHelper.class);

    /**
     * Select list for the full import query: header fields plus entry fields aliased to flat
     * names, so each returned row is one entry with its bill header repeated.
     */
    public final static String fields =
            "id, billno,"
                    + "bookdate, bizdate, org, manuorg, costcenter, biztype,"
                    + "srcbiztype, appnum, sourcebillid, srcauditdate, auditdate,"
                    + "entryentity.id As entryid, entryentity.seq As seq, entryentity.material As material,"
                    + " entryentity.material.baseunit As baseunit, entryentity.material.group As materialgroup,"
                    + " entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.qty AS qty, "
                    + "entryentity.warehouse AS warehouse, entryentity.location AS location,entryentity.outinvtype AS outinvtype,"
                    + "entryentity.costobject AS costobject, entryentity.unit AS unit,entryentity.sourcebillentryid AS sourcebillentryid,"
                    + "entryentity.isrework AS isrework,"
                    + "entryentity.configuredcode AS configuredcode,entryentity.tracknumber AS tracknumber,"
                    + "entryentity.project AS project,"
                    + "entryentity.lotcoderule AS lotcoderule,"
                    + "entryentity.wbs AS wbs,"
                    + "entryentity.subproductnum AS subproductnum,"
                    + "processentryid,"
                    + "entryentity.profitcenter AS profitcenter";

    /**
     * 单据关联分录按条件过滤
     *
     * @param costaccountMap 获取参数Map
     * @return 源单分录集合
     */
    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection getImportData(Map<String, Object> costaccountMap, String appNum) {

        // 查询单据id 和分录id
        boolean queryId = false;
        // isAlgox is optional in the map; when absent the full field list is queried.
        if (costaccountMap.get("isAlgox") != null) {
            queryId = (Boolean) costaccountMap.get("isAlgox");
        }

        // With isAlgox set, only bill id and entry id are read, so callers in that mode must load
        // any other data themselves.
        String queryFields = queryId ? "id,entryentity.id as entryid" : fields;

        // Mode one: explicit source bill ids. This takes precedence over the entry-id and period
        // modes below.
        Set<Long> collecSrcBillIds = (HashSet<Long>) costaccountMap.get("collecSrcBillIds");
        if (collecSrcBillIds != null && !collecSrcBillIds.isEmpty()) {
            QFilter filter = new QFilter("sourcebillid", "in", collecSrcBillIds);
            filter.and("appnum", "=", costaccountMap.get("appnum"));
            // Only when autoFinishCalc is present are entries already allocated in the current
            // period left out; otherwise every matching entry is returned again.
            if (costaccountMap.containsKey("autoFinishCalc")) {
                QFilter temp = notInclude(costaccountMap);
                if (temp != null) {
                    filter.and(temp);
                }
            }
            // Returns directly, without the status, date or cost-object filters used in period
            // mode.
            return QueryServiceHelper.query("sca_matusecollect", queryFields, filter.toArray());
        }

        // Mode two: explicit entry ids, first narrowed by getNeedIncludeIds, which also deletes
        // allocations whose source audit date changed.
        Set<Long> matUseBillIds = (HashSet<Long>) costaccountMap.get("matUseBillIds");
        if (matUseBillIds != null && !matUseBillIds.isEmpty()) {
            matUseBillIds = getNeedIncludeIds(costaccountMap, matUseBillIds);
            // The narrowed set may be empty, which then gives an in-filter with no values.
            final QFilter filter = new QFilter("entryentity.id", "in", matUseBillIds);
            filter.and("appnum", "=", costaccountMap.get("appnum"));
            return QueryServiceHelper.query("sca_matusecollect", queryFields, filter.toArray());
        }

        // 过滤条件
        Long orgId = (Long) costaccountMap.get("org");

        // org is required for period mode; its value is used unchecked.
        QFilter orgIdQF = new QFilter("org", "=", orgId);

        Long manuorg = (Long) costaccountMap.get("manuorg");
        // manuorg must be present in the map, because the Long is unboxed for this comparison; a
        // value of 0 means no single production organisation was chosen.
        if (manuorg != 0) {
            orgIdQF = orgIdQF.and(new QFilter("manuorg", "=", manuorg));
        } else {
            // With multiple factories enabled on the account, the import is limited to the
            // production organisations the current user may access for sca_matalloc in this app.
            if (CostAccountHelper.isEnableMulFactory((Long) costaccountMap.get("costaccountId"))) {
                // 按用户有权限的生产组织过滤
                List<Long> manuorgList =
                        ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_matalloc",
                                appNum);
                orgIdQF = orgIdQF.and(new QFilter("manuorg", "in", manuorgList));
            }
        }

        // The period id is used both to fetch the date range and to find allocations already made
        // in that period.
        final Object currentperiodId = costaccountMap.get("currentperiodId");

        // 过滤日期范围

        final QFilter periodQF = new QFilter("id", "=", currentperiodId);
        final DynamicObjectCollection periods =
                QueryServiceHelper.query("bd_period", "begindate, enddate", new QFilter[]{periodQF});
        // An unknown period yields null rather than an empty collection, so callers must check for
        // null.
        if (periods.size() == 0) {
            return null;
        }
        final DynamicObject period = periods.get(0);

        final QFilter begindateQF = new QFilter("bookdate", ">=", period.getDate("begindate"));

        final QFilter enddateQF = new QFilter("bookdate", "<=", period.getDate("enddate"));

        final QFilter costaccountQF = new QFilter("costaccount", "=", costaccountMap.get("costaccountId"));

        final QFilter currPeriodQF = new QFilter("period", "=", currentperiodId);

        QFilter existQF = null;

        QFilter appNumQF = new QFilter("appnum", "=", appNum);

        final List<Long> existAllocIds = new ArrayList<>();

        // Collects the usage entry ids already allocated in this period for org, account and app;
        // the dataset is closed by try-with-resources.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.alloc.MatAllocHelper",
                "sca_matalloc", "matcollect", new QFilter[]{orgIdQF, costaccountQF, currPeriodQF, appNumQF},
                "")) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                final Long matUseEntryId = row.getLong("matcollect");
                existAllocIds.add(matUseEntryId);
            }
        }

        // When nothing is allocated yet, existQF stays null and no exclusion is applied.
        if (existAllocIds.size() > 0) {
            existQF = getQFilter("entryentity.id", existAllocIds, "not in");
        }

        // 单据状态包含已审核
        QFilter billstatusQF = new QFilter("billstatus", "=", "C");

        // 校验分配对象的成本对象在范围内
        List<Long> costObjectList = (List<Long>) costaccountMap.get("costObjectList");
        QFilter costObjectQF = null;

        if (costObjectList != null && !costObjectList.isEmpty()) {
            costObjectQF = getQFilter("entryentity.costobject", costObjectList, "in");
        }

        // existQF and costObjectQF stay null when there is nothing to exclude or restrict. Bills of
        // the cost account or of none (0) are read, as in getImportDataToList.
        costaccountQF.or(new QFilter("costaccount", "=", 0L));
        DynamicObjectCollection bills = QueryServiceHelper.query("sca_matusecollect", queryFields,
                new QFilter[]{billstatusQF, orgIdQF, existQF, begindateQF, enddateQF, costObjectQF, appNumQF, costaccountQF});

        // Only audited bills booked within the period and not yet allocated are returned; unlike
        // getImportDataToList, no audit-date comparison or deletion happens here.
        return bills;
    }

    /**
     * 仅获取需要引入的分录ID集合
     *
     * @param costaccountMap
     * @return
     */
    @SuppressWarnings("unchecked")
    public static List<Long> getImportDataToList(Map<String, Object> costaccountMap, String appNum) {

        // Same first mode as getImportData, but filtered by the cost account instead of appnum,
        // and returning entry ids only.
        Set<Long> collecSrcBillIds = (HashSet<Long>) costaccountMap.get("collecSrcBillIds");
        if (collecSrcBillIds != null && !collecSrcBillIds.isEmpty()) {
            QFilter filter = new QFilter("sourcebillid", "in", collecSrcBillIds);
            filter.and(new QFilter("costaccount", "=", costaccountMap.get("costaccountId")));
            if (costaccountMap.containsKey("autoFinishCalc")) {
                QFilter temp = notInclude(costaccountMap);
                if (temp != null) {
                    filter.and(temp);
                }
            }

            // Reads only the entry id column; getEntryIdfromDs turns the dataset into a list.
            final DataSet importDataIdDataSet = QueryServiceHelper.queryDataSet("MatAllocDataHelper.getImportDataToList",
                    "sca_matusecollect", "entryentity.id As entryid",
                    filter.toArray(), null);
            return getEntryIdfromDs(importDataIdDataSet);

        }

        // Entry-id mode: getNeedIncludeIds drops entries whose allocation is current and deletes
        // stale allocations before the ids are re-queried under the cost account.
        Set<Long> matUseBillIds = (HashSet<Long>) costaccountMap.get("matUseBillIds");
        if (matUseBillIds != null && !matUseBillIds.isEmpty()) {
            matUseBillIds = getNeedIncludeIds(costaccountMap, matUseBillIds);
            final QFilter filter = new QFilter("entryentity.id", "in", matUseBillIds);
            filter.and(new QFilter("costaccount", "=", costaccountMap.get("costaccountId")));
            final DataSet importDataIdDataSet = QueryServiceHelper.queryDataSet("MatAllocDataHelper.getImportDataToList",
                    "sca_matusecollect", "entryentity.id As entryid",
                    filter.toArray(), null);
            return getEntryIdfromDs(importDataIdDataSet);
        }

        // 过滤条件
        Long orgId = (Long) costaccountMap.get("org");

        // The organisation filter is built the same way as in getImportData and is reused below
        // for the allocation query and the delete.
        QFilter orgIdQF = new QFilter("org", "=", orgId);

        Long manuorg = (Long) costaccountMap.get("manuorg");
        // manuorg must be non-null here too, since it is unboxed; 0 selects the multi-factory
        // permission branch.
        if (manuorg != 0) {
            orgIdQF = orgIdQF.and(new QFilter("manuorg", "=", manuorg));
        } else {
            if (CostAccountHelper.isEnableMulFactory((Long) costaccountMap.get("costaccountId"))) {
                // 按用户有权限的生产组织过滤
                List<Long> manuorgList =
                        ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, "sca_matalloc",
                                appNum);
                orgIdQF = orgIdQF.and(new QFilter("manuorg", "in", manuorgList));
            }

        }

        // The period id must be a Long in the map, as it is cast directly.
        final Long currentperiodId = (Long) costaccountMap.get("currentperiodId");

        // 过滤日期范围
        final Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(currentperiodId);
        // A null date range from PeriodHelper makes the method return null, not an empty list.
        if (periodDate == null) {
            return null;
        }

        // periodDate[0] is taken as the start and periodDate[1] as the end of the bookdate range.
        final QFilter begindateQF = new QFilter("bookdate", ">=", periodDate[0]);

        final QFilter enddateQF = new QFilter("bookdate", "<=", periodDate[1]);

        final QFilter costaccountQF = new QFilter("costaccount", "=", costaccountMap.get("costaccountId"));

        // 仅获取当前期间的行
        final QFilter currPeriodQF = new QFilter("period", "=", currentperiodId);

        // 当前期间已有的材料耗用分配
        final DataSet matAllocDs = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.alloc.MatAllocHelper",
                "sca_matalloc", "matcollect,nsrcauditdate", new QFilter[]{orgIdQF, costaccountQF, currPeriodQF},
                "");

        // 单据状态包含已审核
        QFilter billstatusQF = new QFilter("billstatus", "=", "C");

        // 校验分配对象的成本对象在范围内
        List<Long> costObjectList = (List<Long>) costaccountMap.get("costObjectList");
        QFilter costObjectQF = null;

        if (costObjectList != null && !costObjectList.isEmpty()) {
            costObjectQF = getQFilter("entryentity.costobject", costObjectList, "in");
        }
        QFilter[] qfilterArr = null;
        // Parsed through its string form, so the map may hold the id as a Long or as a numeric
        // string; a missing value fails to parse.
        final Long costAccountId = Long.parseLong(String.valueOf(costaccountMap.get("costaccountId")));
        // For group or crop-group cost accounts with price elimination, the organisation and
        // account filters are replaced by one filter from GroupCostHelper that covers the group's
        // organisations.
        if ((GroupCostHelper.isGroupCostAccount(costAccountId) || GroupCostHelper
            .isCropGroupCostAccount(costAccountId))
            && GroupCostHelper.isEliminPrice(costAccountId)) {
            QFilter groupCropOrgCostaccountQFilter =
                GroupCostHelper.getGroupCropOrgCostaccountQFilter(orgId, costAccountId, "sca_matusecollect", false);
            qfilterArr = new QFilter[] {billstatusQF, begindateQF, enddateQF, costObjectQF,
                groupCropOrgCostaccountQFilter};
        } else {
            // Otherwise bills with this cost account or with none (0) are read, and the
            // organisation filter applies.
            costaccountQF.or(new QFilter("costaccount", "=", 0L));
            qfilterArr = new QFilter[] {billstatusQF, orgIdQF, begindateQF, enddateQF, costObjectQF, costaccountQF};
        }

        // 输出查询条件
        StringBuilder filterSb = new StringBuilder();
        // Null entries (costObjectQF when no cost objects are given) are skipped so that the log
        // shows only active conditions.
        for (QFilter filter : qfilterArr) {
            if (filter != null) {
                filterSb.append(filter.toString()).append(" ");
            }
        }
        logger.info("材料耗用分配引入-获取需要引入的数据条件：{}", filterSb);

        // Candidate entries with their bill audit date, ordered by material.
        final DataSet matCollectDs = QueryServiceHelper.queryDataSet("MatAllocDataHelper.getImportDataToList",
            "sca_matusecollect", "entryentity.id As entryid,auditdate",
            qfilterArr, "entryentity.material asc");

        Set<Long> needDelMatAllocs = new HashSet<>(128);
        List<Long> needImportMatCols = new ArrayList<>();
        // The join runs only when candidates exist; with none, nothing is deleted and an empty
        // list is returned.
        if (!matCollectDs.isEmpty()) {
            // Left join keeps every candidate entry; when no allocation matches, matcollect and
            // nsrcauditdate come back null.
            final DataSet relateDs = matCollectDs.leftJoin(matAllocDs).on("entryid", "matcollect")
                .select(new String[] {"entryid", "auditdate"}, new String[] {"matcollect", "nsrcauditdate"}).finish();
            for (final Row relateData : relateDs) {
                Long matCollect = relateData.getLong("matcollect");
                Long entryId = relateData.getLong("entryid");
                Date srcAuditDate = relateData.getDate("nsrcauditdate");
                Date auditDate = relateData.getDate("auditdate");
                // A missing date on either side means the entry is imported; if an allocation
                // matched, it is also deleted. For example, entry 100 with no allocation yields
                // matcollect null, so only 100 is imported.
                if (srcAuditDate == null || auditDate == null) {
                    if (!CadEmptyUtils.isEmpty(matCollect)) {
                        needDelMatAllocs.add(matCollect);
                    }
                    needImportMatCols.add(entryId);
                    continue;
                }
                // Equal dates mean the allocation is current and the entry is skipped. If entry
                // 100 was audited at T2 but its allocation holds T1, the allocation is deleted and
                // 100 imported again; entryId equals matcollect here because the join matched on
                // them.
                if (srcAuditDate.compareTo(auditDate) != 0) {
                    needDelMatAllocs.add(entryId);
                    needImportMatCols.add(entryId);
                }
            }
        }

        // Stale allocations are removed before the ids are returned, so the caller can insert
        // fresh ones without duplicates.
        if (!needDelMatAllocs.isEmpty()) {
            QFilter matAllocDelQf =
                InFilterHelper.getQFilterByBachSize("matcollect", new ArrayList<>(needDelMatAllocs), "in", 20000);
            int deleteSize =
                DeleteServiceHelper.delete("sca_matalloc",
                    new QFilter[] {matAllocDelQf, orgIdQF, costaccountQF, currPeriodQF});
            logger.info("材料耗用分配引入-成功删除数据:{}条", deleteSize);
        }
        logger.info("材料耗用分配引入-需要引入数据id数据：{}", needImportMatCols.size());
        return needImportMatCols;
    }

    /**
     * 数据集转分录id列表
     *
     * @param ds
     * @return 分录id列表
     */
    private static List<Long> getEntryIdfromDs(DataSet ds) {
        // Starts with room for 1024 ids; the list grows beyond that as needed.
        List<Long> totalIds = new ArrayList<>(1 << 10);
        for (Row row : ds) {
            // Relies on the query aliasing the entry id as entryid.
            totalIds.add(row.getLong("entryid"));
        }
        return totalIds;
    }

    /**
     * 根据Long集合，获取QFilter
     *
     * @param queryStr the query str
     * @param list the list
     * @return the q filter
     */
    private static QFilter getQFilter(String queryStr, List<Long> list, String qcp) {
        QFilter qf = null;

        // Lists longer than the platform's in-list limit are split into chunks of that size. For
        // example, with a limit of 1000 and 2500 ids, three filters of 1000, 1000 and 500 ids are
        // joined.
        if (list.size() > HugeInConfig.inMaxSize()) {
            final List<List<Long>> lists = Lists.partition(list, HugeInConfig.inMaxSize());
            for (List<Long> tempList : lists) {
                if (qf == null) {
                    qf = new QFilter(queryStr, qcp, tempList);
                } else {
                    // Chunks are ORed for in, since an id may sit in any chunk, and ANDed for not
                    // in, since the id must be absent from every chunk.
                    if ("in".equals(qcp)) {
                        qf = qf.or(new QFilter(queryStr, qcp, tempList));
                    } else {
                        qf = qf.and(new QFilter(queryStr, qcp, tempList));
                    }
                }
            }
        } else {
            // A list within the limit becomes one filter; an empty list also reaches here, but
            // callers build filters only from non-empty lists.
            qf = new QFilter(queryStr, qcp, list);
        }

        return qf;
    }

    /**
     * 只要不存在就进行获取
     *
     * @param costaccountMap
     * @return
     */
    private static QFilter notInclude(Map<String, Object> costaccountMap) {
        // Returns null when no allocation exists, and callers then add no condition.
        QFilter existQF = null;

        // Unlike getImportData's period mode, this lookup has no appnum or manuorg condition, so
        // allocations from any production organisation of the org count as existing.
        QFilter orgIdQF = new QFilter("org", "=", costaccountMap.get("org"));
        final QFilter costaccountQF = new QFilter("costaccount", "=", costaccountMap.get("costaccountId"));
        final QFilter currPeriodQF = new QFilter("period", "=", costaccountMap.get("currentperiodId"));

        final List<Long> existAllocIds = new ArrayList<>();

        // Same allocation scan as in getImportData; each allocated usage entry id is collected for
        // exclusion.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.alloc.MatAllocHelper",
                "sca_matalloc", "matcollect", new QFilter[]{orgIdQF, costaccountQF, currPeriodQF},
                "")) {
            while (dataSet.hasNext()) {
                final Row row = dataSet.next();
                final Long matUseEntryId = row.getLong("matcollect");
                existAllocIds.add(matUseEntryId);
            }
        }

        if (existAllocIds.size() > 0) {
            existQF = getQFilter("entryentity.id", existAllocIds, "not in");
        }

        return existQF;
    }

    /**
     * Returns the subset of the given usage entry ids that need import, and deletes this period's
     * allocations that point to stale entries. An entry is kept when it has no allocation, a
     * missing audit date, or an audit date that differs from the allocation's stored one.
     */
    private static Set<Long> getNeedIncludeIds(Map<String, Object> costaccountMap, Set<Long> matUseCollectIds) {
        // 物料归集日期
        // 获取归集实体，排序倒叙
        QFilter orgQf = new QFilter("org", "=", costaccountMap.get("org"));
        // Entries are fetched only within the org, in batches of 20000 ids; ids of other
        // organisations drop out here and are never imported.
        QFilter entryIdQf = InFilterHelper.getQFilterByBachSize("entryentity.id", new ArrayList<>(matUseCollectIds), "in", 20000);
        DataSet matCollectDs = QueryServiceHelper.queryDataSet("MatAllocDataHelper.getNeedIncludeIds", "sca_matusecollect",
            "entryentity.id AS entryid,auditdate", new QFilter[] {orgQf, entryIdQf}, "id desc");

        // Allocations are matched by organisation, cost account, current period and the given
        // entry ids.
        QFilter costAccountQf = new QFilter("costaccount", "=", costaccountMap.get("costaccountId"));
        QFilter periodQf = new QFilter("period", "=", costaccountMap.get("currentperiodId"));
        QFilter matCollectQf = new QFilter("matcollect", "in", matUseCollectIds);
        Set<Long> needDelMatAllocs = new HashSet<>(128);
        Set<Long> needImportMatCols = new HashSet<>();
        // The allocation dataset is closed by try-with-resources; the joined result is read inside
        // the block before it closes.
        try (
                // 已有的材料耗用分配
                DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.sca.algox.alloc.MatAllocHelper", "sca_matalloc",
                        "matcollect,nsrcauditdate", new QFilter[]{orgQf, costAccountQf, periodQf, matCollectQf}, "");) {
            final DataSet relateDs = matCollectDs.leftJoin(dataSet).on("entryid", "matcollect")
                    .select(new String[]{"entryid", "auditdate"}, new String[]{"matcollect", "nsrcauditdate"}).finish();
            for (final Row relateData : relateDs) {
                Long entryId = relateData.getLong("entryid");
                Long matCollect = relateData.getLong("matcollect");
                Date srcAuditDate = relateData.getDate("nsrcauditdate");
                Date auditDate = relateData.getDate("auditdate");
                // Same decision rule as in getImportDataToList: no allocation or no date means
                // import, and a matched allocation with a missing date is deleted.
                if (srcAuditDate == null || auditDate == null) {
                    if (!CadEmptyUtils.isEmpty(matCollect)) {
                        needDelMatAllocs.add(matCollect);
                    }
                    needImportMatCols.add(entryId);
                    continue;
                }
                // A changed audit date deletes the allocation, keyed by the entry id, which equals
                // matcollect for a matched row, and queues the entry again.
                if (srcAuditDate.compareTo(auditDate) != 0) {
                    needDelMatAllocs.add(entryId);
                    needImportMatCols.add(entryId);
                }
            }
        }
        if (!needDelMatAllocs.isEmpty()) {
            QFilter matAllocDelQf =
                InFilterHelper.getQFilterByBachSize("matcollect", new ArrayList<>(needDelMatAllocs), "in", 20000);
            int deleteSize = DeleteServiceHelper.delete("sca_matalloc",
                new QFilter[] {matAllocDelQf, orgQf, costAccountQf, periodQf});
            logger.info("材料耗用分配引入-成功删除数据:{}条", deleteSize);
        }
        // Returned as a set, so duplicate join rows for the same entry collapse into one id.
        return needImportMatCols;
    }

    /**
     * Calls the cad MatCostInfoService getMatCost through the platform dispatcher and casts the
     * returned object to the expected map shape; params are passed through unchanged.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<Map<String, Object>>> getMatCost(Object[] params) {
        Map<String, List<Map<String, Object>>> result =
                (Map<String, List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("macc", "cad", "MatCostInfoService",
                        "getMatCost", params);
        return result;
    }

    /**
     * 批量处理sca处理中的单据按类型放入
     *
     * @param scaProcessList
     * @param costAccountMap
     * @param matMap
     * @param matAllocStdMap
     */
    public static void dealBatchDataToSca(List<DynamicObject> scaProcessList, Map<String, Object> costAccountMap,
                                          Map<Long, DynamicObject> matMap, Map<String, Long> matAllocStdMap) {
        // Collects distinct material ids from the bills, so each material is queried once.
        Set<Long> matIds = new HashSet<>(16);
        for (DynamicObject bill : scaProcessList) {
            matIds.add(bill.getLong("material"));
        }

        // 取得材料相关的关键信息即可
        DynamicObjectCollection mats = QueryServiceHelper
                .query("bd_material", "id, isenablematerialversion AS isusematver, isuseauxpty AS isuseauxpty, name As materialname",
                        new QFilter[]{new QFilter("id", "in", matIds)});
        // putIfAbsent keeps any material already cached in matMap; only new ids are added, keyed
        // by material id.
        mats.forEach(e -> {
            DynamicObject object = matMap.putIfAbsent(e.getLong("id"), e);
        });
    }

    /**
     * 批量获取出库类型是否结转金额
     */
    static void dealBatchDataToAca(List<DynamicObject> acaProcessList, Map<String, Object> costAccountMap,
                                   Map<Long, Boolean> isForwardAmountMap, Map<String, Long> matAllocStdMap) {
        // Distinct outbound inventory type ids from the bills, read from the outinvtype field.
        Set<Long> outInvTypeIds = new HashSet<>(16);
        for (DynamicObject bill : acaProcessList) {
            outInvTypeIds.add(bill.getLong("outinvtype"));
        }

        // 取得出库类型的结转金额标识
        DynamicObjectCollection outInvTypes = QueryServiceHelper
                .query("bd_invtype", "id, isforwardamount", new QFilter[]{new QFilter("id", "in", outInvTypeIds)});
        // Fills the caller's map with each inventory type's isforwardamount flag; an id present
        // already is overwritten with the queried value.
        outInvTypes.forEach(e -> isForwardAmountMap.put(e.getLong("id"), e.getBoolean("isforwardamount")));
    }

    /**
     * 针对未分配的材料耗用分配，如果成本驱动为空，按照规则重新查询后进行填充
     *
     * @param ids 材料耗用分配ids
     */
    public static void setMatAllocStdNull(Set<Long> ids) {
        // Only unallocated allocations (allocstatus "0") whose costdriver is still 0 are reloaded;
        // ids outside that state are ignored.
        QFilter idFilter = new QFilter("id", "in", ids);
        idFilter.and("allocstatus", "=", "0");
        idFilter.and("costdriver", "=", 0);// 未分配且分配标准为空的单据

        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("sca_matalloc",
                "id,org,costaccount,costcenter,costdriver,manuorg, material,matversion,auxpty", new QFilter[]{idFilter});
        // Nothing to fill: returns without querying standards.
        if (dynObjs.length == 0) {
            return;
        }
        // orgId ends as the org of the last loaded row, and costAccountId as the first non-empty
        // one, so the whole batch is assumed to share one org and account.
        Long orgId = 0L, costAccountId = 0L;
        for (DynamicObject dynObj : dynObjs) {
            orgId = dynObj.getLong("org.id");
            if (CadEmptyUtils.isEmpty(costAccountId)) {
                costAccountId = dynObj.getLong("costaccount.id");
            }
        }

        // 分配标准都取自物料分配的因素，都是基础资料，不需要进行组织的间接映射，直接填写即可
        Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(orgId, costAccountId, "sca");
        List<DynamicObject> saveObjs = new ArrayList<>();
        for (DynamicObject dynObj : dynObjs) {
            // Each row is matched with its own org, production organisation, cost center,
            // material, version and auxiliary property.
            Long costdriverId =
                    MatAllocDataHelper.getMatAllocStdCostDriver(dynObj.getLong("org.id"), dynObj.getLong("manuorg.id"),
                            dynObj.getLong("costcenter.id"), dynObj.getLong("material.id"), dynObj.getLong("matversion.id"),
                            dynObj.getLong("auxpty.id"), dynObj.getLong("material.group.id"), matAllocStdMap);
            // getMatAllocStdCostDriver returns 0 when no key matches, so only rows with a real
            // driver are saved and the rest keep costdriver 0.
            if (costdriverId != null && costdriverId > 0) {
                dynObj.set("costdriver", costdriverId);
                saveObjs.add(dynObj);
            }
        }
        // Skips the save call when no row found a driver.
        if (saveObjs.size() == 0) {
            return;
        }
        SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 查询指定的源单分录id对应的成本记录，按照源头单据进行分类
     *
     * @param costAccountId     成本核算账户
     * @param sourceBillEntryIds 物料分录ids
     * @return Map<源单id, Map<源单分录id, 成本记录列表>>
     */
    public static Map<Long, Map<Long, List<DynamicObject>>> getCalCostRecord(Long costAccountId,
                                                                             List<Long> sourceBillEntryIds) {
        // 首先获取成本记录
        final DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillEntryIds);

        // Groups cost records by source bill id and then by source entry id. For example, records
        // for bill 7 entries 70, 70 and 71 become {7: {70: [r1, r2], 71: [r3]}}.
        Map<Long, Map<Long, List<DynamicObject>>> resultMap = new HashMap<>();
        costRecords.forEach(e -> {
            final Long bizbillid = e.getLong("bizbillid");
            final long bizbillentryid = e.getLong("bizbillentryid");

            // Creates the inner map on first sight of a bill id.
            Map<Long, List<DynamicObject>> calCostRecEntryMap = resultMap.get(bizbillid);
            if (calCostRecEntryMap == null) {
                calCostRecEntryMap = new HashMap<>();
                resultMap.put(bizbillid, calCostRecEntryMap);
            }

            calCostRecEntryMap.computeIfAbsent(bizbillentryid, s -> new ArrayList<>()).add(e);
        });

        return resultMap;
    }

    /**
     * 获取指定分录的成本记录数据
     *
     * @param costAccountId     成本核算账户
     * @param sourceBillEntryIds 源单物料分录ids
     * @return 成本记录数据集
     */
    private static DynamicObjectCollection getCalCostRecordData(Long costAccountId,
                                                                List<Long> sourceBillEntryIds) {
        // Reads at sub-entry level, so one cost record entry yields a row for each cost element
        // and sub-element, all sharing the same bizbillentryid.
        String fields = "bizbillid,"
                + "entry.bizbillentryid AS bizbillentryid,"
                + "entry.actualcost AS actualcost,"
                + "entry.material AS material,"
                + "entry.mversion.id AS matversion,"
                + "entry.assist.id AS auxpty,"
                + "entry.subentrycostelement.sub_actualcost AS subactualcost,"
                + "entry.subentrycostelement.sub_unitactualcost AS subunitactualcost,"
                + "entry.subentrycostelement.costelement AS element,"
                + "entry.subentrycostelement.costsubelement AS subelement";

        // Only audited records (billstatus C) of the given cost account whose datatype is not 'A'
        // are returned for the listed source entries.
        final DynamicObjectCollection costRecords =
                QueryServiceHelper.query("cal_costrecord_subentity", fields, new QFilter[]{
                        new QFilter("entry.bizbillentryid", "in", sourceBillEntryIds),
                        new QFilter("costaccount", "=", costAccountId), new QFilter("billstatus", "=", "C"),
                        new QFilter("datatype", "!=", 'A')});

        return costRecords;
    }

    /**
     * 按分配标准匹配，返回成本驱动
     *
     * @param orgId          核算组织
     * @param manuOrg        生产组织
     * @param costcenter     成本中心
     * @param material       物料
     * @param matversion     物料版本
     * @param auxpty         辅助属性
     * @param materialgroup  物料分组
     * @param stdMap         缓存的分配标准map
     * @return 成本驱动
     */
    public static Long getMatAllocStdCostDriver(Long orgId, Long manuOrg, Long costcenter, Long material, Long matversion,
                                                Long auxpty, Long materialgroup, Map<String, Long> stdMap) {

        // Nulls are turned into 0 so that every key slot has a number; orgId is used as given.
        manuOrg = getLongVal(manuOrg);
        costcenter = getLongVal(costcenter);
        material = getLongVal(material);
        matversion = getLongVal(matversion);
        auxpty = getLongVal(auxpty);
        // Seven slots: org, production org, cost center, material, material version, auxiliary
        // property, and a material expanded from a standard's material group.
        String keyFormat = "%s@%s@%s@%s@%s@%s@%s";

        logger.info("获取分配标准完整的匹配串:核算组织：{}生产组织：{}，成本中心：{}，物料：{}，物料版本：{}，辅助属性：{}", orgId, manuOrg, costcenter, material, matversion, auxpty);
        logger.info("匹配串：{}", String.format(keyFormat, orgId, manuOrg, costcenter, material, matversion, auxpty, 0));
        // 由精确到宽泛依次匹配，最后一位为按物料分组展开后的物料
        if (manuOrg != 0) {
            // First and most specific key. For org 1, manuorg 2, cost center 3, material 4 and no
            // version or auxiliary property, this is 1@2@3@4@0@0@0.
            String key = String.format(keyFormat, orgId, manuOrg, costcenter, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            // 生产组织为0
            key = String.format(keyFormat, orgId, 0, costcenter, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            // 成本中心为0
            key = String.format(keyFormat, orgId, manuOrg, 0, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            // 生产组织和成本中心为0
            key = String.format(keyFormat, orgId, 0, 0, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            // Matches a standard set on a material group: material goes into the last slot,
            // matching the per-material keys built in getMatAllocStdMap. With the sample values
            // this is 1@2@3@0@0@0@4.
            key = String.format(keyFormat, orgId, manuOrg, costcenter, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }

            key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }

            key = String.format(keyFormat, orgId, manuOrg, 0, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }

            key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }

            // No material at all: standards set only on organisation and cost center.
            key = String.format(keyFormat, orgId, manuOrg, costcenter, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }

            key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, manuOrg, 0, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            // 全0
            key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }

        } else {
            // Without a production organisation, only keys with manuorg 0 are tried, in six steps
            // from the most specific to the widest.
            String key = String.format(keyFormat, orgId, 0, costcenter, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }

            key = String.format(keyFormat, orgId, 0, 0, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
            // 全0
            key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                return stdMap.get(key);
            }
        }

        // 0 means no standard matched; callers treat 0 as no cost driver.
        return 0L;
    }

    /**
     * 根据指定的核算组织和成本核算账户，获取作废日期大于等于今天的已审核分配标准
     *
     * @param orgId       核算组织
     * @param costAccount 成本核算账户
     * @param appnum      应用编码
     * @return 标准map
     */
    public static Map<String, Long> getMatAllocStdMap(Long orgId, Long costAccount, String appnum) {

        // Keys use the same seven-slot format as getMatAllocStdCostDriver; the value is the cost
        // driver id.
        final Map<String, Long> map = new HashMap<>(32);

        // 获取标准 作废日期大于等于今天

        QFilter stdFilter = QFilter.of("billstatus =?", "C");
        stdFilter = stdFilter.and(new QFilter("org", "=", orgId));
        // 其中一个满足都取出来，后续先取非0的，没有再取0的
        stdFilter = stdFilter.and(new QFilter("costaccount", "in", new Long[]{costAccount, 0L}));
        stdFilter = stdFilter.and("appnum", "=", appnum);

        // 添加作废日期判断
        stdFilter = stdFilter.and("expdate", ">=", new Date());

        // 查询分配标准
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("MatAllocHelper.getMatAllocStdMap",
                "sca_matallocstd",
                "id,billno,org,costaccount,manuorg,allocentry.costcenter costcenter,allocentry.bmaterial bmaterial,"
                        + "allocentry.matversion matversion,allocentry.auxpty auxpty,allocentry.materialgroup materialgroup,allocentry.materialgroup.longnumber materialgrouplongnumber,allocentry.materialgroup.standard standard,allocentry.costdriver costdriver",
                new QFilter[]{stdFilter}, null);

        // 非0优先
        DataSet stdDataSet = resultDataSet.copy().filter("costaccount > 0");
        if (stdDataSet.isEmpty()) {
            stdDataSet = resultDataSet.filter("costaccount = 0");
        }

        if (!stdDataSet.isEmpty()) {

            // Each standard entry produces one key, or one key per material when it names a
            // material group.
            while (stdDataSet.hasNext()) {
                Row row = stdDataSet.next();
                Long costdriverId = row.getLong("costdriver");

                // 材料分组为空，物料指定，否则， 使用分组信息
                Long materialgroup = getRowLongVal(row, "materialgroup");// 分组
                // No group: the last slot holds the group value, which is 0 here, so the key has
                // the same form as the detailed keys in the lookup.
                if (CadEmptyUtils.isEmpty(materialgroup)) {
                    String uniqKey = String.format("%s@%s@%s@%s@%s@%s@%s", getRowLongVal(row, "org") /* orgid */,
                            getRowLongVal(row, "manuorg") /* manuorg */,
                            getRowLongVal(row, "costcenter") /* costcenter */,
                            getRowLongVal(row, "bmaterial") /* material */, getRowLongVal(row, "matversion") /* matversion */,
                            getRowLongVal(row, "auxpty") /* auxpty */, materialgroup /* materialgroupid */);
                    // A later row with the same key overwrites the earlier cost driver.
                    map.put(uniqKey, costdriverId);
                    continue;
                }
                // 获取分组的明细物料
                Set<Long> materialIds = MatAllocDataHelper.getGroupMaterial(materialgroup, getRowLongVal(row, "standard"),
                        row.getString("materialgrouplongnumber"));
                // One key per group material with the id in the last slot; an empty group adds no
                // keys.
                for (Long id : materialIds) {
                    // 物料分组信息，存储分到每一个具体物料上进行存储
                    String uniqKey = String.format("%s@%s@%s@%s@%s@%s@%s", getRowLongVal(row, "org") /* orgid */,
                            getRowLongVal(row, "manuorg") /* manuorg */,
                            getRowLongVal(row, "costcenter") /* costcenter */,
                            getRowLongVal(row, "bmaterial") /* material */, getRowLongVal(row, "matversion") /* matversion */,
                            getRowLongVal(row, "auxpty") /* auxpty */, id /* materialid */);
                    map.put(uniqKey, costdriverId);
                }
            }
        }
        return map;
    }

    // 根据物料分组明细，获取分组下的物料集合（含分组本身、所有子分组）
    public static Set<Long> getGroupMaterial(Long groupId, Long standardId, String groupLongNum) {

        // 分组设置极其有可能设置到标准的子分组上

        Set<Long> groupIds = Sets.newHashSet();
        // The group itself is always included, even when no long number is given.
        groupIds.add(groupId);

        // Without a long number, sub-groups are not searched and only the group's own materials
        // are returned.
        if (StringUtils.isNotEmpty(groupLongNum)) {
            final DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
            final GroupProp group = (GroupProp) (Object) property;
            // Delimiter for the long-number path, "!" unless the parent property of
            // bd_materialgroup supplies its own.
            String longNumberDLM = "!";
            if ((Object) group instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp) (Object) group).getLongNumberDLM();
            }
            // 获取下级分组
            QFilter groupFilter = new QFilter("standard", "=", standardId);
            // Sub-groups are found by long-number prefix. With long number 01 and delimiter ".",
            // the pattern 01.% matches 01.02 and 01.02.05 but not 011.
            groupFilter.and("longnumber", "like", groupLongNum + longNumberDLM + "%");
            final DataSet groupDs = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(),
                    "bd_materialgroup", "id,number,standard", groupFilter.toArray(), null);
            for (Row row : groupDs) {
                groupIds.add(row.getLong("id"));
            }
        }
        // Material-to-group assignments are read from bd_materialgroupdetail for every collected
        // group.
        QFilter filter = new QFilter("group", "in", groupIds);

        final DataSet classifiedMaterialDataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(),
                "bd_materialgroupdetail", "material", filter.toArray(), null);
        final Set<Long> materialIds = Sets.newHashSet();
        for (final Row row : classifiedMaterialDataSet) {
            materialIds.add(row.getLong("material"));
        }
        // A set, so a material assigned to several collected groups appears once.
        return materialIds;
    }

    /**
     * Reads a Long column and maps null to 0, keeping key slots numeric.
     */
    private static Long getRowLongVal(Row row, String key) {
        return getLongVal(row.getLong(key));
    }

    /**
     * Null becomes 0, matching the 0 used for unset dimensions in the standard keys.
     */
    private static Long getLongVal(Long val) {
        if (val == null) {
            return 0L;
        }
        return val;
    }

}
