/*
 * Resolves organization ranges, cost types and material filters, and reads the
 * element-to-subelement relations stored in cad_elementdetail. Each method is an independent
 * static query. The three cost-type getters all route through getCostTypesBy. getMatDefSubEle uses
 * each material's own subelement where one is set, and otherwise falls back to the cost type's
 * default from SubElementHelper.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ElementRelationHelper {
    /**
     * Cases 1, 2 and 6 all return the given orgs plus their subordinates under view id 10, and
     * case 5 returns every org of that view. Case 6 copies into the fresh list and tolerates an
     * empty result. An unknown code gives an empty list, and a null code throws
     * NullPointerException from the switch on String.
     */
    public static List<Long> getOrgRangBy(List<Long> orgIds, String strage) {
        List<Long> list = new ArrayList<Long>();
        switch (strage) {
            case "1"://所在组织及子组织
            case "2"://有数据权限的组织
                list = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("10"), orgIds, true);
                break;
            case "6"://所在财务组织及子组织

                List<Long> listSub = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("10"), orgIds, true);
                if (!CadEmptyUtils.isEmpty(listSub)) {
                    list.addAll(listSub);
                }
                break;
            case "5"://所有组织
                list = OrgUnitServiceHelper.getAllOrgByViewId(Long.parseLong("10"), true);
                break;
            case "7"://所在组织
                list.addAll(orgIds);
                break;
            default:
                break;
        }
        return list;
    }

    public static DynamicObject[] getCostTypes() {
        return getCostTypesBy("0");
    }

    public static DynamicObject[] getModeCostTypes() {
        return getCostTypesBy("1");
    }

    public static DynamicObject[] getAllCostTypes() {
        return getCostTypesBy("");
    }

    /**
     * A null or empty type selects both types "0" and "1". Full objects are loaded through
     * BusinessDataServiceHelper with the four listed properties. The control base-data filter from
     * CostTypeHelper is added only when it is non-null.
     */
    public static DynamicObject[] getCostTypesBy(String type) {

        String selectProperties = "number,name,id,type";
        List<QFilter> qfilters = new ArrayList<QFilter>(16);
        if (StringUtils.isNotEmpty(type)) {
            qfilters.add(new QFilter("type", "=", type));
        } else {
            qfilters.add(new QFilter("type", "in", new String[]{"0", "1"}));
        }
        qfilters.add(new QFilter("enable", "=", true));
        qfilters.add(new QFilter("status", "=", "C"));
        QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
        if (baseDataFilter != null) {
            qfilters.add(baseDataFilter);
        }
        return BusinessDataServiceHelper.load("cad_costtype", selectProperties, qfilters.toArray(new QFilter[]{}));
    }

    /**
     * Returns null, not an empty set, for empty input. The TreeSet sorts the primary keys, so they
     * must be mutually comparable.
     */
    public static Set<Object> getCostTypeIds(DynamicObject[] costs) {
        if (CadEmptyUtils.isEmpty(costs))
            return null;
        Set<Object> set = new TreeSet<Object>();
        for (DynamicObject cost : costs) {
            set.add(cost.getPkValue());
        }
        return set;
    }

    /**
     * When ct is given, it must carry a non-null createorg, or the chained getLong throws. The id
     * filter limits the result to the material version's material.
     */
    public static List<QFilter> getMatFiltersBy(DynamicObject ct, DynamicObject matVer) {
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        if (ct != null) {
            Long orgId = ct.getDynamicObject("createorg").getLong("id");

            QFilter matOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
            if (matOrgFilter != null) {
                filters.add(matOrgFilter);
            }
        }
        if (matVer != null && matVer.getDynamicObject("material") != null) {
            filters.add(new QFilter("id", "=", matVer.getDynamicObject("material").getPkValue()));
        }
        return filters;
    }

    /**
     * Collects masterid rather than id. The list does not remove duplicates, so rows sharing a
     * master repeat it.
     */
    public static List<Long> getMatIdsBy(Long orgId) {
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        QFilter matOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
        if (matOrgFilter != null) {
            filters.add(matOrgFilter);
        }

        DynamicObjectCollection mats = QueryServiceHelper.query("bd_material", "id,masterid", filters.toArray(new QFilter[]{}));
        List<Long> matIds = new ArrayList<Long>();

        if (!CadEmptyUtils.isEmpty(mats)) {
            mats.forEach(s -> {
                matIds.add(s.getLong("masterid"));
            });
        }

        return matIds;

    }

    /**
     * 查询传入要素对应的子要素ID
     *
     * @param element 要素对象
     * @return
     */
    public static Set<Long> getSubElement(DynamicObject element) {
        // element must be non-null. Subelements are matched on the element id, the element type,
        // and a subelement type equal to the element's own type.
        Long elementId = element.getLong("id");
        Set<Long> subElementIds = new HashSet<>(16);
        QFilter elementIdFilter = new QFilter("element", "=", elementId);
        QFilter elementTypeFilter = new QFilter("elementtype", "=", element.getLong("elementtype.id"));
        QFilter typeFilter = new QFilter("subelement.type", "=", element.getString("type"));
        DynamicObjectCollection subElementIdList = QueryServiceHelper.query("cad_elementdetail", "subelement.id", new QFilter[]{elementIdFilter, elementTypeFilter, typeFilter});
        for (DynamicObject subElement : subElementIdList) {
            subElementIds.add(subElement.getLong("subelement.id"));
        }
        return subElementIds;

    }

    /**
     * 查询子要素对应的要素ID，未找到则返回0
     *
     * @param subElementId 子要素ID
     * @return
     */
    public static long getElement(long subElementId) {
        QFilter subElementIdFilter = new QFilter("subelement", "=", subElementId);
        DynamicObject elementRelation = QueryServiceHelper.queryOne("cad_elementdetail", "element", new QFilter[]{subElementIdFilter});
        return elementRelation != null ? elementRelation.getLong("element") : 0;
    }

    /**
     * 查询子要素对应要素关系
     *
     * @param subElementIds 子要素IDS
     * @return
     */
    public static Map<Long, Long> getSubElementIdAndElementIdMap(Set<Long> subElementIds) {
        QFilter subElementIdFilter = new QFilter("subelement", "in", subElementIds);
        DynamicObjectCollection elementRelation = QueryServiceHelper.query("cad_elementdetail", "subelement,element", new QFilter[]{subElementIdFilter});
        // Collectors.toMap throws IllegalStateException if a subelement appears on more than one
        // relation row, and throws NullPointerException on a null element value.
        if (elementRelation.size() > 0) {
            return elementRelation.stream().collect(Collectors.toMap(item -> item.getLong("subelement"), item -> item.getLong("element")));
        }
        return new HashMap<>(16);
    }

    /**
     * 查询子要素对应的要素对象
     *
     * @param subElement 子要素实体对象
     * @return
     */
    public static DynamicObject getElement(DynamicObject subElement) {
        if (subElement == null) {
            return null;
        }
        QFilter subElementIdFilter = new QFilter("subelement", "=", subElement.getPkValue());
        // The returned row carries the element id and the element's type under the alias type.
        return QueryServiceHelper.queryOne("cad_elementdetail", "element,element.type type", new QFilter[]{subElementIdFilter});
    }

    /**
     * 根据产品获取默认子要素，未设置的产品取成本类型下的默认子要素
     *
     * @param costTypeId 成本类型ID
     * @param matIds     产品ids
     * @return
     */
    public static Map<Long, Long> getMatDefSubEle(Long costTypeId, Set<Long> matIds) {
        // Fills the map with each material's own subelement for the cost type, then gives every
        // remaining material the default subelement. Example: with materials {7,8} and only 7
        // having a row, 7 keeps its subelement and 8 gets the default. The caller's matIds set is
        // modified.
        QFilter commonQf = new QFilter("costtype", "=", costTypeId);
        commonQf.and("material", "in", matIds);
        String fields = "subelement, material";
        DynamicObjectCollection matSubEles = QueryServiceHelper.query("cad_subelement_material", fields, new QFilter[]{commonQf});
        Map<Long, Long> matSubEleMap = new HashMap<>(16);
        matSubEles.forEach(e -> {
            Long l = matSubEleMap.put(e.getLong("material"), e.getLong("subelement"));
        });
        // Removing the found materials leaves matIds holding only those without their own entry;
        // this changes the caller's set.
        matIds.removeAll(matSubEleMap.keySet());

        Long defaultMatPropSubEleId = SubElementHelper.getDefSubElementIdByCosttype(costTypeId, "001"); // 物料属性

        // If no default exists, these materials are mapped to a null value rather than left out.
        matIds.forEach(matId -> {
            Long l = matSubEleMap.put(matId, defaultMatPropSubEleId);
        });

        return matSubEleMap;
    }
}
