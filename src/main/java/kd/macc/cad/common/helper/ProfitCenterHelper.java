/*
 * Answers profit-center questions for cost accounting, either by calling remote business services
 * through DispatchServiceHelper or by querying the cost account entity cal_bd_costaccount
 * directly. The three service-backed methods log any failure and rethrow it as a KDBizException
 * with a localized message, so callers get one business error instead of the underlying exception.
 * The query-backed methods return false or an empty list when nothing matches. No state is shared
 * between calls.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 利润中心帮助类
 *
 */
public class ProfitCenterHelper {
    private static final Log logger = LogFactory.getLog(ProfitCenterHelper.class);

    public ProfitCenterHelper() {
    }

    /***
     * 使用组织是否启用利润中心
     */
    public static Boolean isEnableProfitCenter(Long orgId) {
        try {
            // The reply from the fi/cal ProfitCenterService is cast to Boolean, so a null reply
            // reaches the caller as null rather than false.
            return (Boolean) DispatchServiceHelper.invokeBizService("fi", "cal",
                    "ProfitCenterService", "enableProfitCenter", new Object[]{orgId});
        } catch (Exception e) {
            logger.error("Method Of isEnableProfitCenter Invoked is error.", e);
            // Any exception inside the try ends up here, including a ClassCastException from a
            // reply of another type.
            throw new KDBizException(ResManager.loadKDString("组织是否启用利润中心接口服务调用异常，请联系开发人员。",
                    "ProfitCenterHelper_1", "macc-cad-common", new Object[0]));
        }
    }

    /**
     * 根据核算账簿id，判断是否属于利润中心账簿
     */
    public static boolean isProfitCenterCostAccount(Long costaccountId) {
        QFilter filter = new QFilter("id", "=", costaccountId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "accountcosttype", new QFilter[]{filter});
        //如果是属于利润中心账簿类型
        if (dynamicObject != null) {
            // Only the type code C marks a profit-center book; a null accountcosttype also gives
            // false because equals is called on the literal.
            return "C".equals(dynamicObject.getString("accountcosttype"));
        }
        // No book with this id is treated as not being a profit-center book.
        return false;
    }

    /**
     * 通过组织获取利润中心
     */
    public static List<Long> getProfitCenterIdsByOrg(Set<Long> orgIds) {
        List<Long> profitCenterIds = new ArrayList();

        try {
            // The reply is a map whose values are lists of ids. They are concatenated in map
            // iteration order without de-duplication, so an id listed under two keys appears
            // twice. A null map fails in the loop and surfaces as the same KDBizException.
            Map<Long, List<Long>> result = (Map<Long, List<Long>>) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "ProfitCenterService", "getProfitCenterIdsByOrg", new Object[]{orgIds});
            for (Map.Entry<Long, List<Long>> entry : result.entrySet()) {
                profitCenterIds.addAll(entry.getValue());
            }
            return profitCenterIds;
        } catch (Exception e) {
            logger.error("Method Of getProfitCenterIdsByOrg Invoked is error.", e);
            throw new KDBizException(ResManager.loadKDString("获取组织及上级所有利润中心接口服务调用异常，请联系开发人员。",
                    "ProfitCenterHelper_2", "macc-cad-common", new Object[0]));
        }
    }

    /**
     * 通过核算账簿获取利润中心
     */
    public static List<Long> getProfitCenterIdsByCostAccount(Long costAccountId) {
        List<Long> profitCenterIds = new ArrayList();
        QFilter idQF = new QFilter("id", "=", costAccountId);
        // Selecting the entry field flattens the book into one row per profit-center entry, so a
        // book with three entries yields three rows.
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                "id,profitcenterentry.profitcenter profitcenter", new QFilter[]{idQF});

        costAccounts.forEach(e -> {
            // Only positive ids are kept, which drops rows whose profitcenter reads as 0.
            if (e.getLong("profitcenter") > 0) {
                profitCenterIds.add(e.getLong("profitcenter"));
            }
        });

        return profitCenterIds;
    }

    /**
     * 组织和利润中心组获取利润中心ids
     */
    public static List<Long> getProfitCenterIdsByGroup(Set<Long> orgIds, Set<Long> profitCenterGroupIds) {
        List<Long> profitCenterIdList = new ArrayList();
        // The remote call is made only when at least one of the two sets is non-empty; with both
        // empty, an empty list is returned without calling the service.
        if (!CadEmptyUtils.isEmpty(orgIds) || !CadEmptyUtils.isEmpty(profitCenterGroupIds)) {
            Set<Long> profitCenterIds = new HashSet(10);

            try {
                // Passes the code C, the same code that marks a profit-center book above, plus
                // null as the fourth argument. The returned set is copied into a list in the set's
                // iteration order, and a null reply fails in addAll and is reported below.
                profitCenterIds = (Set) DispatchServiceHelper.invokeBizService("bd", "bd",
                        "ProfitCenterService", "getProfitCenterIds", new Object[]{orgIds, profitCenterGroupIds, "C", null});
                profitCenterIdList.addAll(profitCenterIds);
                return profitCenterIdList;
            } catch (Exception e) {
                logger.error("Method Of getProfitCenterIds Invoked is error.", e);
                throw new KDBizException(ResManager.loadKDString("获取利润中心组对应的利润中心接口服务调用异常，请联系开发人员。",
                        "ProfitCenterHelper_3", "macc-cad-common", new Object[0]));
            }
        } else {
            return profitCenterIdList;
        }
    }

}
