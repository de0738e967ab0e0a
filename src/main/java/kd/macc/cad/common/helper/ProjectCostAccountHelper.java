/*
 * Reads which cost accounts an organization has set up, from two entities. cal_sysctrlentity gives
 * enabled books with their valuation policy and their start and current periods. sca_startstdcost
 * gives the book ids enabled for one application number. Both are plain queries with no shared
 * state.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectCostAccountHelper {
    /**
     * 获取组织下已启用的核算账簿、计价政策及期间信息
     */
    public static DynamicObjectCollection getCostAccountListFromCal(Long orgId) {
        // A null org returns null rather than an empty collection, so callers must check for null.
        if (orgId == null) {
            return null;
        } else {
            QFilter orgFilter = new QFilter("org.id", "=", orgId);
            QFilter costAccountEnableFilter = new QFilter("entry.costaccount.enable", "=", true);
            QFilter[] filters = new QFilter[]{orgFilter, costAccountEnableFilter};
            // The aliases give flat column names, and the query yields one row per account entry.
            String selectedFields = "id,entry.costaccount.id as cost_account_id, entry.costaccount.calpolicy.id as calpolicy_id,entry.startperiod as startperiod, entry.currentperiod as currentperiod";
            return QueryServiceHelper.query("cal_sysctrlentity", selectedFields, filters);
        }
    }

    /**
     * 获取某组织下指定应用已启用核算账簿列表
     */
    public static List<Long> getInitializedCostAccountList(Long orgId, String appNum) {
        List<Long> costAccountId = new ArrayList(10);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter useFilter = new QFilter("entryentity.isenabled", "=", true);
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost",
                "appnum,entryentity.costaccount costaccount", new QFilter[]{orgFilter, useFilter});

        for (DynamicObject startStdCost : startStdCosts) {
            // The appnum match is applied in memory after the query; a null appNum matches nothing
            // and gives an empty list.
            if (appNum != null && appNum.equals(startStdCost.getString("appnum"))) {
                costAccountId.add(startStdCost.getLong("costaccount"));
            }
        }

        return costAccountId;
    }

}
