/*
 * Stand-in for the host platform's OrgUnitServiceHelper, computed from stored data:
 * - bos_org rows, each with an entry "structure" whose rows name a view ("10" accounting, "04"
 *   production, "05" inventory, ... : having a row for a view is having that duty) and the org's
 *   parent in that view ("parent", a bos_org; empty for a root);
 * - bos_org_bizrelation rows: number (relation type), fromorg, fromview, toorg, toview.
 * Orgs come in the order they were stored.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class OrgUnitServiceHelper {

    /** org id -> parent id (0 for a root) of every org in the view, in stored order. */
    private static Map<Long, Long> view(String view) {
        Map<Long, Long> orgs = new LinkedHashMap<>();
        for (DynamicObject org : Store.all("bos_org")) {
            Object structure = org.get("structure");
            if (!(structure instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) structure) {
                if (view != null && view.equals(Values.toStr(row.get("view")))) {
                    Long parent = Values.toLong(row.get("parent"));
                    orgs.put(Values.toLong(org.getPkValue()), parent == null ? 0L : parent);
                }
            }
        }
        return orgs;
    }

    public static boolean checkOrgFunction(long orgId, String duty) {
        return view(duty).containsKey(orgId);
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        Set<Long> inView = view(duty).keySet();
        List<Long> result = new ArrayList<>();
        if (orgIds != null) {
            for (Long id : orgIds) {
                if (inView.contains(id) && !result.contains(id)) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    public static List<Long> getAllOrg(String duty) {
        return new ArrayList<>(view(duty).keySet());
    }

    /**
     * includeDisabled is ignored, so every stored org with a row for the view is returned; on the
     * platform, false leaves disabled orgs out.
     */
    public static List<Long> getAllOrgByViewId(long viewId, boolean includeDisabled) {
        return getAllOrg(String.valueOf(viewId));
    }

    /** Every org below the given ones in the view (depth first), with the given ones first when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> tree = view(String.valueOf(viewId));
        Set<Long> result = new LinkedHashSet<>();
        for (Long id : orgIds) {
            if (includeSelf && tree.containsKey(id)) {
                result.add(id);
            }
            addChildren(tree, id, result);
        }
        return new ArrayList<>(result);
    }

    private static void addChildren(Map<Long, Long> tree, Long parent, Set<Long> result) {
        for (Map.Entry<Long, Long> e : tree.entrySet()) {
            if (e.getValue().equals(parent) && result.add(e.getKey())) {
                addChildren(tree, e.getKey(), result);
            }
        }
    }

    /** The org's ancestors in the view, nearest first. */
    public static List<Long> getAllSuperiorOrgs(String view, long orgId) {
        Map<Long, Long> tree = view(view);
        List<Long> result = new ArrayList<>();
        Long p = tree.get(orgId);
        while (p != null && p != 0L && !result.contains(p) && p != orgId) {
            result.add(p);
            p = tree.get(p);
        }
        return result;
    }

    /** org -> its parent in the view (0 for a root) for each given org that is in the view. */
    public static Map<Long, Long> getDirectSuperiorOrg(String view, Collection<Long> orgIds) {
        Map<Long, Long> tree = view(view);
        Map<Long, Long> result = new LinkedHashMap<>();
        for (Long id : orgIds) {
            if (tree.containsKey(id)) {
                result.put(id, tree.get(id));
            }
        }
        return result;
    }

    /** The orgs of fromView that relate to orgId (an org of toView) as from-orgs. */
    public static List<Long> getFromOrgs(String toView, Long orgId, String fromView, boolean includeSelf) {
        return related(null, orgId, fromView, toView, false, includeSelf);
    }

    /** The orgs of toView that orgId (an org of fromView) relates to as to-orgs. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, boolean includeSelf) {
        return related(null, orgId, fromView, toView, true, includeSelf);
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        boolean toOrgs = !"fromorg".equalsIgnoreCase(param.getDirectViewType());
        return related(param.getNumber(), param.getOrgId(), param.getFromViewType(), param.getToViewType(), toOrgs,
                param.isIncludeSelf());
    }

    private static List<Long> related(String number, Long orgId, String fromView, String toView, boolean toOrgs,
            boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (orgId == null) {
            return new ArrayList<>();
        }
        if (includeSelf && view(toOrgs ? toView : fromView).containsKey(orgId)) {
            result.add(orgId);
        }
        for (DynamicObject r : Store.all("bos_org_bizrelation")) {
            if ((number == null || number.isEmpty() || number.equals(Values.toStr(r.get("number"))))
                    && (fromView == null || fromView.equals(Values.toStr(r.get("fromview"))))
                    && (toView == null || toView.equals(Values.toStr(r.get("toview"))))
                    && orgId.equals(Values.toLong(r.get(toOrgs ? "fromorg" : "toorg")))) {
                result.add(Values.toLong(r.get(toOrgs ? "toorg" : "fromorg")));
            }
        }
        return new ArrayList<>(result);
    }
}
