/*
 * Queries the plan cost parameter records ("cad_plancost_setting"). One method checks whether
 * another record already uses an org plus cost account. The other collects, per org, the
 * transaction type and business type ids of enabled entries marked for plan costing. Both methods
 * only read and keep no state.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PlanCostSettingHelper {

    /**
     * 判断计划成本参数配置是否已存在相同的核算体系
     *
     * @param orgId
     * @param costAccountId
     * @param id
     *            主键id
     * @return true: 已存在，false : 不存在
     */
    public static boolean isHasPlnCostSetting(Long orgId, Long costAccountId, Long id) {

        // The duplicate check matches on the org and cost account pair.
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("costaccount", "=", costAccountId));
        // id must be non-null. Passing a positive id leaves the record being edited out of its own
        // duplicate check, and 0 or less checks all records.
        if (id > 0) {
            qFilter.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists("cad_plancost_setting", qFilter.toArray());
    }

    /**
     * 查询需要计划成本计算的业务类型
     * 
     * @param orgIds
     * @return
     */
    public static Map<Long, Map<String, Set<Long>>> getIsPlanCostSettingInfo(Set<Long> orgIds) {
        // key为组织，value为map(key是：transactiontype和biztype，value为set集合)
        Map<Long, Map<String, Set<Long>>> resultMap = Maps.newHashMap();
        // Only enabled settings whose entries are marked isplancost are read.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("bizsettingentry.isplancost", "=", Boolean.TRUE));
        // An empty or null orgIds applies no org filter, so settings of every org are returned.
        if (!CadEmptyUtils.isEmpty(orgIds)) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        String selectFields =
            "org,bizsettingentry.isplancost isplancost,bizsettingentry.transactiontype.fbasedataid.id transactiontype,bizsettingentry.biztype.fbasedataid.id biztype";
        DataSet ccSetting = QueryServiceHelper.queryDataSet("getCollectBillBizIdsMap",
            "cad_plancost_setting", selectFields, new QFilter[] {filter}, null);
        if (ccSetting == null) {
            return resultMap;
        }
        try {
            while (ccSetting.hasNext()) {
                Row row = ccSetting.next();
                Long org = row.getLong("org");
                // The first row of an org creates both sets; later rows of that org add to them,
                // so duplicates merge.
                if (resultMap.containsKey(org)) {
                    Long transactiontype = row.getLong("transactiontype");
                    Long biztype = row.getLong("biztype");
                    // An id of 0, or null for an entry with none, is left out. An org can therefore
                    // end up with empty sets.
                    if (!CadEmptyUtils.isEmpty(transactiontype)) {
                        resultMap.get(org).get("transactiontype").add(transactiontype);
                    }
                    if (!CadEmptyUtils.isEmpty(biztype)) {
                        resultMap.get(org).get("biztype").add(biztype);
                    }
                } else {
                    Map<String, Set<Long>> entryMap = Maps.newHashMap();
                    Long transactiontype = row.getLong("transactiontype");
                    Long biztype = row.getLong("biztype");
                    Set<Long> transactiontypeSet = Sets.newHashSet();
                    Set<Long> biztypeSet = Sets.newHashSet();
                    if (!CadEmptyUtils.isEmpty(transactiontype)) {
                        transactiontypeSet.add(transactiontype);
                    }
                    if (!CadEmptyUtils.isEmpty(biztype)) {
                        biztypeSet.add(biztype);
                    }
                    entryMap.put("transactiontype", transactiontypeSet);
                    entryMap.put("biztype", biztypeSet);
                    resultMap.put(org, entryMap);
                }
            }
        } finally {
            // Closed in finally so the DataSet is released even if reading a row fails.
            ccSetting.close();
        }
        return resultMap;
    }
}
