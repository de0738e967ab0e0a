/*
 * Wraps the platform permission and data-mutex services for this module. It resolves the orgs a
 * user may use for an entity and permission item, checks a single org or a cost type's calc orgs,
 * and reads lock info. It also switches a bill form between editable and view-only by comparing
 * its cost account with a page parameter. getUserPermOrgs returns null to mean "all orgs", and
 * checkPermission(Long, ...) depends on that.
 */
package kd.macc.cad.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.mutex.DataMutex;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PermissionHelper {

    /**
     * 获取用户有权限的组织ID，拥有全部组织权限时返回null
     *
     * @param userId
     * @param entityNum
     * @return
     */
    public static List<Long> getUserPermOrgs(Long userId, String entityNum, String permItem) {
        // Delegates with a fixed app number, the same one checkOrgPermission uses.
        return getUserPermOrgs(userId, entityNum, permItem, "0DDNKGUZRMR8");
    }


    public static List<Long> getUserPermOrgs(Long userId, String entityNum, String permItem, String appnum) {
        // 查询用户具有指定权限的org清单
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appnum, entityNum, permItem);
        // A null return means the user holds the permission in every org, so callers must test for
        // null before using the list.
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }
        return null;
    }

    /**
     * 校验指定用户是否拥有对应核算组织的指定权限
     *
     * @param userId
     * @param costTypeId
     * @param entityNum
     * @return
     */
    public static boolean checkPermission(Long userId, Long costTypeId, String entityNum, String permItem) {
        // Null means access to all orgs, so the check passes without looking at the cost type.
        List<Long> permorgs = getUserPermOrgs(userId, entityNum, permItem);
        if (permorgs == null) {
            return true;
        }
        // Passes if any calc org of the cost type is among the permitted orgs. A null or empty org
        // list gives false.
        List<Long> costTypeOrgs = CostTypeHelper.getCalcOrgByCostType(costTypeId);
        if (costTypeOrgs != null && costTypeOrgs.size() > 0) {
            for (int index = 0; index < costTypeOrgs.size(); index++) {
                if (permorgs.contains(costTypeOrgs.get(index))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验用户权限
     *
     * @param appId
     * @param orgId
     * @param entityId
     * @param permitItemKey
     * @return
     */
    public static boolean checkPermission(String appId, long orgId, String entityId, String permitItemKey) {
        // Always checks the user of the current request.
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        if (CadEmptyUtils.isEmpty(appId)) {
            // A blank app id falls back to "sca", which is then resolved to the app's internal id
            // for the permission call.
            appId = "sca";
        }
        String appInnerId = AppMetadataCache.getAppInfo(appId).getId();

        int i = PermissionServiceHelper.checkPermission(userId, Long.valueOf(orgId),
            appInnerId, entityId, permitItemKey);
        // Only the result code 1 counts as granted.
        return i == 1;
    }

    public static boolean checkOrgPermission(Long userId, Long orgId, String entityNum, String permItem) {
        return PermissionServiceHelper.checkPermission(userId, orgId, "0DDNKGUZRMR8", entityNum, permItem) == 1;
    }


    public static Boolean isLock(String dataObjId, String groupId, String entityKey) {
        // try-with-resources closes the mutex on every path. The object counts as locked whenever
        // any lock info is returned.
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, String> lockInfo = dataMutex.getLockInfo(dataObjId, groupId, entityKey);
            if (CadEmptyUtils.isEmpty(lockInfo)) {
                return false;
            }
            return true;
        }
    }

    public static Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        // An empty id returns null without creating a mutex.
        if (CadEmptyUtils.isEmpty(dataObjId)) {
            return null;
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            return dataMutex.getLockInfo(dataObjId, groupId, entityKey);
        }
    }

    /**
     * 单据操作权限校验
     *
     * @param view
     */
    public static void setBillPermission(IFormView view, String costAccountField, String billCostAccount) {

        // 获取页面参数中的核算体系
        String curCostAccount = (String) view.getFormShowParameter().getCustomParam(costAccountField);

        // 界面参数核算体系为空, 则不做任何控制
        if (CadEmptyUtils.isEmpty(curCostAccount)) {
            return;
        }
        // 判断单据上的核算体系是否与当前界面参数一致, 一致则可编辑, 否则只能查看
        Boolean enable = Boolean.TRUE;
        // The bill is editable when it has no cost account of its own or when it matches the
        // page's cost account. Otherwise the content panel is disabled and the action buttons
        // hidden.
        if (CadEmptyUtils.isEmpty(billCostAccount) || curCostAccount.equals(billCostAccount)) {
            enable = Boolean.TRUE;
        } else {
            enable = Boolean.FALSE;
        }

        view.setEnable(enable, new String[] {"contentpanelflex"});
        view.setVisible(enable,
            new String[] {"bar_new", "bar_del", "bar_save", "bar_modify", "bar_submit", "bar_unsubmit", "bar_audit",
                "bar_unaudit", "bar_submitandnew", "bar_effect"});

        // 按是否启用集团成本计算控制字段可见性
        view.setVisible(GroupCostHelper.isStartGroupCostCalc(), new String[] {"grporg", "grpcostacccount", "cropcostaccount"});

    }

}
