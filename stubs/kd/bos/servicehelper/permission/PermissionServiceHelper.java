/*
 * Stand-in for the host platform's PermissionServiceHelper, answered from stored perm_userperm rows:
 * user (user id), org (a bos_org; empty or 0: every org), app (app number or inner id; empty: any),
 * entity (entity number; empty: any), permitem (permission item id; empty: any) and datarule (an
 * optional filter expression, the data rule that PermissionService.getDataRuleWithoutDim gives).
 * Nothing granted means no permission.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class PermissionServiceHelper {

    private static List<DynamicObject> grants(Long userId, String appId, String entity, String permItem) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject r : Store.all("perm_userperm")) {
            if (Values.eq(r.get("user"), userId) && matches(r.get("app"), appId == null ? null : AppMetadataCache.numberOf(appId), true)
                    && matches(r.get("entity"), entity, false) && matches(r.get("permitem"), permItem, false)) {
                result.add(r);
            }
        }
        return result;
    }

    private static boolean matches(Object stored, String asked, boolean app) {
        String s = Values.toStr(stored);
        if (asked == null || s == null || s.trim().isEmpty()) {
            return true;
        }
        return app ? AppMetadataCache.numberOf(s).equals(asked) : s.equalsIgnoreCase(asked);
    }

    private static Long org(DynamicObject grant) {
        Long org = Values.toLong(grant.get("org"));
        return org == null || org == 0L ? null : org;
    }

    private static HasPermOrgResult result(List<DynamicObject> grants, String view) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : grants) {
            if (org(g) == null) {
                List<Long> all = new ArrayList<>();
                for (DynamicObject o : Store.all("bos_org")) {
                    all.add(Values.toLong(o.getPkValue()));
                }
                return new HasPermOrgResult(true, view == null ? all : OrgUnitServiceHelper.filterOrgDuty(all, view));
            }
            if (!orgs.contains(org(g))) {
                orgs.add(org(g));
            }
        }
        return new HasPermOrgResult(false, view == null ? orgs : OrgUnitServiceHelper.filterOrgDuty(orgs, view));
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityNum, String permItem) {
        return result(grants(userId, appId, entityNum, permItem), null);
    }

    /** As above, keeping the orgs that have the view (duty) viewType. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entityNum,
            String permItem) {
        return result(grants(userId, appId, entityNum, permItem), viewType);
    }

    /** The orgs on which the user has any permission. */
    public static HasPermOrgResult getUserHasPermOrgs(Long userId) {
        return result(grants(userId, null, null, null), null);
    }

    /** 1 when the user has the permission item on the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItem) {
        for (DynamicObject g : grants(userId, appId, entityNum, permItem)) {
            if (org(g) == null || org(g).equals(orgId)) {
                return 1;
            }
        }
        return 0;
    }

    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItem) {
        return !grants(userId, appId, entityNum, permItem).isEmpty();
    }

    public static boolean hasSpecificPerm(Long userId, String appId, String entityNum, String permItem) {
        return checkPermission(userId, appId, entityNum, permItem);
    }

    /**
     * Stand-in only, behind PermissionService.getDataRuleWithoutDim: the data rules of the user's grants
     * (on every org or on one of orgIds), joined with "and"; null when there is none.
     */
    public static QFilter getDataRule(Long userId, String appId, String entityNum, String permItem, List<Long> orgIds) {
        QFilter rule = null;
        for (DynamicObject g : grants(userId, appId, entityNum, permItem)) {
            String text = Values.toStr(g.get("datarule"));
            if (text != null && !text.trim().isEmpty()
                    && (org(g) == null || orgIds == null || orgIds.contains(org(g)))) {
                rule = rule == null ? QFilter.of(text) : rule.and(QFilter.of(text));
            }
        }
        return rule;
    }
}
