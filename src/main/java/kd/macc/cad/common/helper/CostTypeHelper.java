/*
 * Reads cost types and the organisations and cost accounts they currently apply to.
 * getCalcOrgByCostType and getCostAccountIds share one query, queryValidCostTypeOrgs, which keeps
 * only rows with business status "1" whose effective window contains the current moment.
 * getCostAccountIds can narrow its result further through StartCostHelper, keeping only the
 * accounts enabled under a given application. getCtrlBaseDataFilter depends on the organisation in
 * the current request context.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本类型（cad_costtype）及其适用的核算组织、成本账簿（cal_bd_costtypeorg）
 */
public class CostTypeHelper {

    private static final String COST_TYPE = "cad_costtype";

    private static final String COST_TYPE_ORG = "cal_bd_costtypeorg";

    /**
     * 加载成本类型（带缓存），引用属性可按 "createorg.id" 读取
     *
     * @param costTypeId 成本类型
     * @param selectFields 加载的属性，如 "type"、"createorg"
     * @return 成本类型，不存在时为null
     */
    public static DynamicObject getCostType(Long costTypeId, String selectFields) {
        // An id that CadEmptyUtils treats as empty returns null without any lookup.
        if (CadEmptyUtils.isEmpty(costTypeId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(COST_TYPE, selectFields,
                new QFilter[]{new QFilter("id", "=", costTypeId)});
    }

    /**
     * 成本类型当前有效的核算组织：cal_bd_costtypeorg 中业务状态为 "1"、生效日期 <= 当前 < 失效日期的行，
     * 与 OrgHelper.getCalcOrgByCostType 的 sca 分支取法相同。
     *
     * @param costTypeId 成本类型
     * @return 核算组织，去重、按查询顺序
     */
    public static List<Long> getCalcOrgByCostType(Long costTypeId) {
        Set<Long> orgIds = new LinkedHashSet<>(16);
        for (DynamicObject row : queryValidCostTypeOrgs(costTypeId, "calorg")) {
            // The LinkedHashSet drops organisations repeated across several valid rows and keeps
            // the order of first appearance.
            orgIds.add(row.getLong("calorg"));
        }
        return new ArrayList<>(orgIds);
    }

    /**
     * 成本类型的核算组织，同 {@link #getCalcOrgByCostType(Long)}
     */
    public static List<Long> getOrgByCostType(Long costTypeId) {
        return getCalcOrgByCostType(costTypeId);
    }

    /**
     * 成本类型当前有效的成本账簿中，在指定应用下启用的账簿
     *
     * @param costTypeId 成本类型
     * @param appNum 应用编码，为空时不按应用过滤
     * @return 成本账簿
     */
    public static Set<Long> getCostAccountIds(Long costTypeId, String appNum) {
        Set<Long> costAccountIds = new LinkedHashSet<>(16);
        for (DynamicObject row : queryValidCostTypeOrgs(costTypeId, "costaccount")) {
            long costAccountId = row.getLong("costaccount");
            // Rows with no cost account (id 0) are skipped, so 0 never appears in the result.
            if (costAccountId != 0L) {
                costAccountIds.add(costAccountId);
            }
        }
        if (CadEmptyUtils.isEmpty(appNum) || costAccountIds.isEmpty()) {
            return costAccountIds;
        }
        Map<Long, String> appNumMap = StartCostHelper.getAppNumberByStartCost(costAccountIds);
        // Accounts with no start-cost setting get null from the map and are therefore removed too.
        // For example, accounts {10, 20, 30}, the map {10: "aca", 20: "sca"} and appNum "aca"
        // leave {10}.
        costAccountIds.removeIf(id -> !appNum.equals(appNumMap.get(id)));
        return costAccountIds;
    }

    /**
     * 当前组织可用的成本类型（基础资料管控）条件
     *
     * @return 条件；没有当前组织时为null（不限）
     */
    public static QFilter getCtrlBaseDataFilter() {
        long orgId = RequestContext.get().getOrgId();
        // An org id of 0 means the request has no current organisation; null tells the caller to
        // apply no base-data restriction.
        if (orgId == 0L) {
            return null;
        }
        return BaseDataServiceHelper.getBaseDataFilter(COST_TYPE, orgId);
    }

    private static DynamicObjectCollection queryValidCostTypeOrgs(Long costTypeId, String selectFields) {
        // The current time is read once so both bounds test the same instant: effectdate <= now
        // and invaliddate > now, a half-open window.
        Date now = new Date();
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and(new QFilter("bizstatus", "=", "1"));
        filter.and(new QFilter("effectdate", "<=", now));
        filter.and(new QFilter("invaliddate", ">", now));
        return QueryServiceHelper.query(COST_TYPE_ORG, selectFields, new QFilter[]{filter});
    }
}
