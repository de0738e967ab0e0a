/*
 * Looks up cost centers, cost object rules, cost collection settings and system parameters for an
 * accounting organization, and returns them as maps keyed by cost center or source bill.
 * getCalMethodCostCenters chains the private helpers: it gets the org's production cost centers,
 * narrows them to those the current user may operate, loads the matching rules, and hands them to
 * CostObjectHelper for grouping. Several methods share a fallback pattern: rows at cost-center
 * level are used first, and the org-level row (costcenter = 0) fills in every cost center left
 * without one. All methods are static and share no state.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class DiffHelper {


    /**
     * Returns the ids of the org's cost centers that pass the status, enable and orgduty filters.
     * An empty org id or no matching rows gives an empty mutable set rather than null, so callers
     * can copy it without a null check.
     */
    private static Set<Long> getAllProCostCenters(Long orgId) {
        if (CadEmptyUtils.isEmpty(orgId)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        // 获取核算组织下所有生产型成本中心
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountorg", "=", orgId));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        filters.add(new QFilter("orgduty", "=", 4L));
        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id",
                filters.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(costCenters)) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<Long> centerIds = Sets.newHashSetWithExpectedSize(costCenters.size());
        for (DynamicObject center : costCenters) {
            Long id = center.getLong("id");
            centerIds.add(id);
        }
        return centerIds;
    }

    /**
     * Builds a lookup of rules keyed by the org id string concatenated with the cost-center id
     * string, for example org 100 and center 25 give "10025". Rows whose costcenter string
     * CadEmptyUtils treats as empty are stored under the bare org key "100". A later row with the
     * same key overwrites an earlier one.
     */
    private static Map<String, DynamicObject> getRulesMap(Long acctOrgId, List<Long> costCenterIds) {
        Map<String, DynamicObject> acctOrgRulesMap = new HashMap<String, DynamicObject>(16);
        List<QFilter> filters = new ArrayList<QFilter>();

        filters.add(new QFilter("accountorg", "=", acctOrgId));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        filters.add(new QFilter("status", "=", "C"));

        // Joining the "in" list with costcenter = 0 by or returns both cost-center-level and
        // org-level rules in a single query.
        QFilter costCenterQf = new QFilter("costcenter", "in", costCenterIds)
                .or(new QFilter("costcenter", "=", 0L));
        filters.add(costCenterQf);

        DynamicObjectCollection rules = QueryServiceHelper.query("cad_costobjectrule",
                "id,accountorg,costcenter,biztype,sotype,rule,objrule,objruleass,objrulename,objrulenameass,pnorule,pnoruleass,rulenumberext,rulenameext",
                filters.toArray(new QFilter[0]));
        for (DynamicObject rule : rules) {
            String accountOrg = rule.getString("accountorg");
            String costCenter = rule.getString("costcenter");
            if (CadEmptyUtils.isEmpty(costCenter)) {
                acctOrgRulesMap.put(accountOrg, rule);
                continue;
            }
            acctOrgRulesMap.put(accountOrg.concat(costCenter), rule);
        }
        return acctOrgRulesMap;
    }

    /**
     * Narrows the org's production cost centers by the data rule of the given entity and app for
     * the current user, whose id RequestContext gives as a string and is parsed to long here. The
     * result is an empty list, never null, when nothing passes.
     */
    public static List<Long> getEnableCostCenters(Long acctOrgId, String entityId, String appNum) {
        Set<Long> allProCostCenters = getAllProCostCenters(acctOrgId);
        List<Long> enableCostCenters = ImportServiceHelper.getCostCenterByDataRule(Long.parseLong(RequestContext.get().getUserId()),
                Collections.singletonList(acctOrgId), Sets.newHashSet(allProCostCenters), entityId, appNum);
        if (CadEmptyUtils.isEmpty(enableCostCenters)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        return enableCostCenters;
    }

    /**
     * Returns an empty map when any argument is empty, when no rule is found, or when the
     * single-cost-center check fails. Otherwise grouping is delegated with the rule map built
     * above.
     */
    public static Map<String, List<Long>> getCalMethodCostCenters(
            Long acctOrgId, String entityId, String appNum) {
        if (CadEmptyUtils.isEmpty(acctOrgId) || StringUtils.isEmpty(entityId) || StringUtils.isEmpty(appNum)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // 根据核算组织+成本中心取出可用规则对象
        // 0.获取当前用户在采集中心对应的可操作成本中心
        List<Long> enableCostCenters = getEnableCostCenters(acctOrgId, entityId, appNum);

        // 1.获得可操作成本中心下的对象规则
        Map<String, DynamicObject> objRules = getRulesMap(acctOrgId, enableCostCenters);

        // 2.判断是否有分组规则：
        // 成本中心个数不为1时直接分组；只有1个成本中心时，需匹配到成本中心级或组织级规则
        boolean result = ((enableCostCenters.size() != 1)
                || objRules.containsKey(acctOrgId.toString().concat(enableCostCenters.get(0).toString()))
                || objRules.containsKey(acctOrgId.toString()));

        // Because of the size != 1 short-circuit, get(0) is only reached when there is exactly one
        // cost center, so an empty list cannot raise an index error. With a single center 25 under
        // org 100, grouping goes ahead only if "10025" or "100" is a key. With zero or several
        // centers the check passes, but an empty objRules still ends here with an empty map.
        if (CadEmptyUtils.isEmpty(objRules) || !result) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // rulesMap的key:核算组织+成本中心
        return CostObjectHelper.groupCostCenterByRules(acctOrgId, enableCostCenters, objRules);
    }

    /**
     * Groups, per source bill, the transaction-type ids set up in the org's cost collection
     * settings for the given collection bill type and app. A source bill that appears on several
     * entry rows gets one set holding all their ids, with duplicates collapsed. Empty arguments
     * give an empty map, and a null DataSet also gives an empty map.
     */
    public static Map<String, Set<Long>> getUnNeedBillTransactionsMap(
            Long orgId, String collectionBillType, String appNum) {
        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(collectionBillType)
                || CadEmptyUtils.isEmpty(appNum)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<String, Set<Long>> resultMap = new HashMap<>(16);

        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("bizsettingentry.collectionbill", "=", collectionBillType);
        filter.and("appnum", "=", appNum);
        DataSet ccSetting;
        ccSetting = QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.SysParamHelper#getNotNeedCollectBillBizIdsMap",
                "cad_costcollectionsetting",
                "bizsettingentry.sourcebill sourcebill,bizsettingentry.transactiontype.fbasedataid.id transaction", new QFilter[]{filter}, null);
        if (ccSetting == null) {
            return resultMap;
        }

        // The finally block closes the DataSet even when reading a row throws, so the query result
        // is always released.
        try {
            for (Row row : ccSetting) {
                String sourceBill = row.getString("sourceBill");
                Long transaction = row.getLong("transaction");
                resultMap.computeIfAbsent(sourceBill, tran -> new HashSet<>()).add(transaction);
            }
        } finally {
            ccSetting.close();
        }

        return resultMap;
    }

    /**
     * Follows the same query and grouping as the transaction-type variant, but collects
     * business-type ids per source bill.
     */
    public static Map<String, Set<Long>> getUnNeedBillBizTypesMap(
            Long orgId, String collectionBillType, String appNum) {
        if (CadEmptyUtils.isEmpty(orgId) || StringUtils.isEmpty(collectionBillType) || StringUtils.isEmpty(appNum)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<String, Set<Long>> resultMap = new HashMap<>(16);
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("bizsettingentry.collectionbill", "=", collectionBillType);
        filter.and("appnum", "=", appNum);
        DataSet ccSetting;
        ccSetting = QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.SysParamHelper#getNotNeedCollectBillBizIdsMap", "cad_costcollectionsetting",
                "bizsettingentry.sourcebill sourcebill,bizsettingentry.biztype.fbasedataid.id biztype", new QFilter[]{filter}, null);
        if (ccSetting == null) {
            return resultMap;
        }

        try {
            for (Row row : ccSetting) {
                String sourceBill = row.getString("sourceBill");
                Long bizType = row.getLong("biztype");
                resultMap.computeIfAbsent(sourceBill, tran -> new HashSet<>()).add(bizType);
            }
        } finally {
            ccSetting.close();
        }

        return resultMap;
    }

    /**
     * Follows the same query and grouping as the transaction-type variant, but collects
     * inventory-scheme ids per source bill.
     */
    public static Map<String, Set<Long>> getUnNeedBillInvSchemesMap(
            Long orgId, String collectionBillType, String appNum) {
        if (CadEmptyUtils.isEmpty(orgId) || StringUtils.isEmpty(collectionBillType) || StringUtils.isEmpty(appNum)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<String, Set<Long>> resultMap = new HashMap<>(16);
        DataSet ccSetting;
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("bizsettingentry.collectionbill", "=", collectionBillType);
        filter.and("appnum", "=", appNum);
        ccSetting = QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.SysParamHelper#getNotNeedCollectBillBizIdsMap", "cad_costcollectionsetting",
                "bizsettingentry.sourcebill sourcebill,bizsettingentry.invscheme.fbasedataid.id invscheme", new QFilter[]{filter}, null);
        if (ccSetting == null) {
            return resultMap;
        }

        try {
            for (Row row : ccSetting) {
                String sourceBill = row.getString("sourceBill");
                Long invScheme = row.getLong("invscheme");
                resultMap.computeIfAbsent(sourceBill, tran -> new HashSet<>()).add(invScheme);
            }
        } finally {
            ccSetting.close();
        }

        return resultMap;
    }

    /**
     * Maps each requested cost center to the biztype string of its rule. A cost-center-level rule
     * wins; otherwise the org-level rule applies; a center with neither is absent. Example: for
     * centers {1,2,3}, with a rule for center 2 only and an org rule with biztype "X", the result
     * is 1→X, 2→its own biztype, 3→X.
     */
    public static Map<Long, String> getCostCenterCalTypeMap(Long orgId, Set<Long> costCenters) {
        if (CadEmptyUtils.isEmpty(orgId) || costCenters == null || costCenters.isEmpty()) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        Map<Long, String> resultMap = Maps.newHashMapWithExpectedSize(0);
        // The copy tracks the centers still lacking a cost-center-level rule, so removals do not
        // touch the caller's set.
        Set<Long> copy = Sets.newHashSet(costCenters);

        List<QFilter> filters = new ArrayList<>();
        QFilter costcenterQF = new QFilter("costcenter", "in", costCenters);
        // 先获取核算组织+成本中心的规则
        filters.add(new QFilter("accountorg", "=", orgId));
        filters.add(costcenterQF);
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        filters.add(new QFilter("status", "=", "C"));

        DynamicObjectCollection rules = QueryServiceHelper.query("cad_costobjectrule",
                "id,accountorg,costcenter,biztype,sotype,rule,objrule,objruleass,objrulename,"
                        + "objrulenameass,pnorule,pnoruleass",
                filters.toArray(new QFilter[0]));
        // 获取核算组织级的规则
        filters.remove(costcenterQF);
        // Reuses the same filter list for the org-level query by swapping the cost-center filter
        // for costcenter = 0, while the org, enable and status filters stay in place.
        costcenterQF = new QFilter("costcenter", "=", 0L);
        filters.add(costcenterQF);
        DynamicObject orgRule = QueryServiceHelper.queryOne("cad_costobjectrule",
                "id,accountorg,costcenter,biztype,sotype,rule,objrule,objruleass,objrulename,"
                        + "objrulenameass,pnorule,pnoruleass",
                filters.toArray(new QFilter[0]));

        // Both branches fill the remaining centers from the org rule. In the else branch, copy
        // still holds every requested center.
        if (rules != null && (!rules.isEmpty())) {
            for (DynamicObject rule : rules) {
                long costCenter = rule.getLong("costcenter");
                String bizType = rule.getString("biztype");
                resultMap.put(costCenter, bizType);
                copy.remove(costCenter);
            }
            if (orgRule != null) {
                for (Long costCenter : copy) {
                    resultMap.put(costCenter, orgRule.getString("biztype"));
                }
            }
        } else {
            if (orgRule != null) {
                for (Long costCenter : copy) {
                    resultMap.put(costCenter, orgRule.getString("biztype"));
                }
            }
        }
        return resultMap;
    }

    /**
     * For each cost center, reads the value of the cad_sysparam column named by billType. billType
     * is concatenated into the select list, so it must be a field name of that entity. A parameter
     * at cost-center level takes priority, and the org-level one (costcenter = 0) fills the rest.
     * A center covered by neither is absent from the result.
     */
    public static Map<Long, String> getCostCenterRangeBillMap(Long orgId, List<Long> costCenters, String billType, String appNum) {
        if (CadEmptyUtils.isEmpty(orgId) || costCenters == null || costCenters.size() == 0 || StringUtils.isEmpty(billType) || StringUtils.isEmpty(appNum)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        // A mutable copy, so the removals below leave the caller's list unchanged.
        List<Long> costCentersCopy = Lists.newArrayList(costCenters);

        //取得每个成本中心对应的采集范围(key=成本中心,value=该成本中心对应的collectRange)
        Map<Long, String> ccRangeMap = Maps.newHashMapWithExpectedSize(8);
        List<QFilter> filters = new ArrayList<QFilter>();
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filters.add(orgQf);
        }
        if (!CadEmptyUtils.isEmpty(costCentersCopy)) {
            filters.add(new QFilter("costcenter", "in", costCentersCopy));
        }
        filters.add(new QFilter("appnum", "=", appNum));
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costcenter," + billType, filters.toArray(new QFilter[]{}));
        //如果有成本中心级的系统参数，获得对应的collectRange。
        //并从costCentersCopy中移除对应的成本中心。最终costCentersCopy里的成本中心，是没有配置成本中心级的系统参数的。
        //如果有成本中心级的系统参数，根据组织级系统参数，给没有配置成本中心级的系统参数的成本中心设置collectRange；
        //否则根据组织级系统参数，给所有成本中心设置collectRange。

        filters.clear();
        // The list is cleared and rebuilt, reusing orgQf, so that the org-level query carries no
        // cost-center "in" filter.
        filters.add(orgQf);
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costcenter", "=", 0L));
        DynamicObject orgSysParam = QueryServiceHelper.queryOne("cad_sysparam", "costcenter," + billType, filters.toArray(new QFilter[]{}));

        if (sysParams != null && sysParams.size() > 0) {
            for (DynamicObject sysParam : sysParams) {
                String completeCollectRange = sysParam.getString(billType);
                long costCenter = sysParam.getLong("costcenter");
                ccRangeMap.put(costCenter, completeCollectRange);
                // Long.valueOf makes this call List.remove(Object), which removes the id itself. A
                // plain long would call remove(int) and treat the id as an index.
                costCentersCopy.remove(Long.valueOf(costCenter));
            }
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                String completeCollectRange = orgSysParam.getString(billType);
                for (Long costCenter : costCentersCopy) {
                    ccRangeMap.put(costCenter, completeCollectRange);
                }
            }
        } else {
            if (!costCentersCopy.isEmpty() && orgSysParam != null) {
                String completeCollectRange = orgSysParam.getString(billType);
                for (Long costCenter : costCentersCopy) {
                    ccRangeMap.put(costCenter, completeCollectRange);
                }
            }
        }
        return ccRangeMap;
    }

    /**
     * Maps id to name for the given cost centers that pass the status and enable filters. Ids that
     * fail the filters are missing from the result. Null or empty input, or no match, gives an
     * empty map.
     */
    public static Map<Long, String> getCostCenterNameMap(List<Long> allCostCenters) {
        Map<Long, String> resultMap = Maps.newHashMapWithExpectedSize(0);

        if (!CollectionUtils.isEmpty(allCostCenters)) {
            List<QFilter> filters = new ArrayList<QFilter>();
            filters.add(new QFilter("id", "in", allCostCenters));
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", true));
            DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id,name",
                    filters.toArray(new QFilter[0]));
            if (costCenters == null || costCenters.isEmpty()) {
                return resultMap;
            }
            for (DynamicObject costCenter : costCenters) {
                resultMap.put(costCenter.getLong("id"), costCenter.getString("name"));
            }
        }
        return resultMap;
    }

}
