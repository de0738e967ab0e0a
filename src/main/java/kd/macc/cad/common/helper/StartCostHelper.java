/*
 * Reads the cost-account start settings in sca_startstdcost and turns them into query filters or
 * lookups. The filter methods return QFilters that callers apply to other entities, namely cost
 * accounts by id and periods by type and start. getAppNumberByStartCost maps each account to the
 * application it is enabled under, and CostTypeHelper uses that map to narrow accounts by
 * application.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本账簿启用设置（sca_startstdcost：核算组织 + 应用下，每个账簿一行分录，含是否启用、启用期间、核算政策）
 */
public class StartCostHelper {

    private static final String START_COST = "sca_startstdcost";

    /**
     * 组织在应用下已启用的成本账簿，作为 cal_bd_costaccount 的 id 条件。
     * 账簿取自 {@link CostAccountHelper#getOrgUseStdCostAccount(Long, String)}。
     *
     * @param orgId 核算组织
     * @param appNum 应用编码
     * @return id in 已启用的账簿
     */
    public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appNum) {
        // Passing a null account means no single-account narrowing.
        return getEnableQfilterByOrg(orgId, null, appNum);
    }

    /**
     * 同 {@link #getEnabledCostAccountIdsFilter(Long, String)}，给了账簿时只保留该账簿。
     *
     * @param orgId 核算组织
     * @param costAccountId 成本账簿，可为空
     * @param appNum 应用编码
     * @return id in 已启用的账簿
     */
    public static QFilter getEnableQfilterByOrg(Long orgId, Long costAccountId, String appNum) {
        List<Long> costAccountIds = CostAccountHelper.getOrgUseStdCostAccount(orgId, appNum);
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            // retainAll edits the list returned by CostAccountHelper in place. If the given
            // account is not among the enabled ones, the list empties and the filter matches
            // nothing.
            costAccountIds.retainAll(Collections.singleton(costAccountId));
        }
        return new QFilter("id", "in", costAccountIds);
    }

    /**
     * 账簿所属的应用（一个账簿只在一个应用下启用；有多行时取第一行）
     *
     * @param costAccountIds 成本账簿
     * @return 账簿 -> 应用编码，没有启用设置的账簿不在结果中
     */
    public static Map<Long, String> getAppNumberByStartCost(Set<Long> costAccountIds) {
        Map<Long, String> appNumMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costAccountIds)) {
            return appNumMap;
        }
        QFilter filter = new QFilter("entryentity.costaccount", "in", costAccountIds);
        DynamicObjectCollection rows = QueryServiceHelper.query(START_COST,
                "entryentity.costaccount costaccount,appnum", filter.toArray());
        for (DynamicObject row : rows) {
            // putIfAbsent keeps the application from the first row met for an account and ignores
            // later ones.
            appNumMap.putIfAbsent(row.getLong("costaccount"), row.getString("appnum"));
        }
        return appNumMap;
    }

    /**
     * 账簿可用的期间（bd_period）：账簿核算政策的期间类型中，从最早的启用期间开始的期间，
     * 与 CostUpdateHelper.getRptPeriodQFilter 的取法相同但不限组织和应用。
     * 是否调整期由调用方另加条件。
     *
     * @param costAccountId 成本账簿
     * @return 期间条件；账簿没有启用设置时为 id = -1（匹配不到任何期间）
     */
    public static QFilter getPlanPeriodFilter(long costAccountId) {
        QFilter filter = new QFilter("entryentity.costaccount", "=", costAccountId);
        filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        DynamicObjectCollection rows = QueryServiceHelper.query(START_COST,
                "entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod",
                filter.toArray(), "entryentity.startperiod asc", 1);
        if (rows == null || rows.isEmpty()) {
            // No enabled setting yields a filter on id -1, which matches no period and so never
            // widens the query.
            return new QFilter("id", "=", -1L);
        }
        DynamicObject row = rows.get(0);
        QFilter result = new QFilter("periodtype", "=", row.getLong("periodtype"));
        // For example, periodtype 5 with startperiod 1001 gives periodtype = 5 and id >= 1001.
        result.and("id", ">=", row.getLong("startperiod"));
        return result;
    }

    /**
     * 组织在应用下的账簿启用行
     *
     * @param orgId 核算组织
     * @param costAccountId 成本账簿，为空表示组织下所有账簿
     * @param onlyEnabled 是否只取已启用的账簿
     * @param selectFields 查询字段，如 "entryentity.costaccount costaccount"
     * @param appNum 应用编码
     * @return 查询结果
     */
    public static DynamicObjectCollection getCostAccounts(Long orgId, Long costAccountId, boolean onlyEnabled,
                                                          String selectFields, String appNum) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("appnum", "=", appNum));
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            filters.add(new QFilter("entryentity.costaccount", "=", costAccountId));
        }
        if (onlyEnabled) {
            filters.add(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
        }
        // All filters in the array must hold together. The account and enabled conditions are only
        // added when requested.
        return QueryServiceHelper.query(START_COST, selectFields, filters.toArray(new QFilter[0]));
    }
}
