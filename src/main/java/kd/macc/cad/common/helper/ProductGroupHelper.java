/*
 * Queries product collection groups in cad_productintogroup. getExistsTypeMaterial maps material
 * master ids to the number of the group that currently lists them with a given product type. The
 * two getStdCalcPrdGroupDataSet overloads first find matching group ids and then return a DataSet
 * of every entry and weight entry of those groups. The first overload takes organizations from the
 * cost type and fixes group type "4". The second takes both organizations and group type from the
 * caller and also returns probill and alloctype.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 产品归集组Helper类，提供产品归集组公共方法
 **/
public class ProductGroupHelper {
    /**
     * 获取已存在的 生产 或 委外 产品
     *
     * @param orgId
     * @param matType 01产成品 04半成品
     * @return
     */
    public static Map<Long, String> getExistsTypeMaterial(Long orgId, String matType) {
        HashMap<Long, String> matBillNoMap = Maps.newHashMapWithExpectedSize(8);
        // 仅生产
        Date now = new Date();
        List<QFilter> qfList = new ArrayList<>(10);
        qfList.add(new QFilter("grouptype", "=", "1"));
        QFilter orgQF = new QFilter("calorg", "=", orgId);
        qfList.add(orgQF);
        // 产品类型
        qfList.add(new QFilter("entryentity.producttype", "=", matType));
        // Only groups valid at the moment of the call are read: effectdate at or before now and
        // expdate after now.
        qfList.add(new QFilter("effectdate", "<=", now));
        qfList.add(new QFilter("expdate", ">", now));
        DynamicObjectCollection productGroups =
            QueryServiceHelper.query("cad_productintogroup", "entryentity.material.masterid matId,number",
                qfList.toArray(new QFilter[0]), "");
        // The method never returns null; an empty map means no group matched.
        if (productGroups == null || productGroups.isEmpty()) {
            return matBillNoMap;
        }

        for (DynamicObject productGroup : productGroups) {
            // A material listed in several matching groups keeps the number from the last row
            // returned.
            matBillNoMap.put(productGroup.getLong("matId"), productGroup.getString("number"));
        }
        return matBillNoMap;
    }

    /**
     * 获取标准成本核算产品归集数据集
     *
     * @param costTypeId 成本类型
     * @param materialIds 物料
     * @param date 日期
     * @return
     */
    public static DataSet getStdCalcPrdGroupDataSet(Long costTypeId, Set<Long> materialIds, Date date) {
        // 查询成本类型核算组织
        List<Long> orgs = CostTypeHelper.getOrgByCostType(costTypeId);

        // Group-level conditions: calorg among the cost type's organizations, status "C",
        // grouptype "4", and at least one entry whose material is in materialIds.
        QFilter filter = new QFilter("calorg", "in", orgs);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("grouptype", "=", "4"));
        filter.and(new QFilter("entryentity.material", "in", materialIds));

        // A group counts as valid on date when effectdate <= date < expdate.
        QFilter timeFilter = new QFilter("effectdate", "<=", date);
        timeFilter.and(new QFilter("expdate", ">", date));

        DynamicObjectCollection prdGroups = QueryServiceHelper.query("cad_productintogroup", "id",
            new QFilter[] {filter, timeFilter}, null);

        // The ids are queried first and the groups are then fetched by id, so the result holds all
        // entries of each matched group, not only entries for materialIds. For example, a group
        // holding materials 1 and 2 that matched on material 1 yields rows for both.
        Set<Long> ids = DynamicObjectHelper.getIdSet(prdGroups, "id");

        // The result has one row per entry and weight-entry pair, with columns aliased as
        // prdgroupid, material, element, allocweight and so on.
        DataSet prdGroupDataSet = QueryServiceHelper.queryDataSet("getStdCalcPrdGroupDataSet",
            "cad_productintogroup",
            "id prdgroupid,calorg,manuorg,entryentity.material material,entryentity.auxpty auxpty,entryentity.weight weight,"
                + "entryentity.producttype producttype,entryentity.weightentry.id weightentryid,entryentity.weightentry.element element,"
                + "entryentity.weightentry.subelement subelement,entryentity.weightentry.allocweight allocweight",
            new QFilter[] {new QFilter("id", "in", ids)}, null);

        return prdGroupDataSet;
    }

    /**
     * 获取实际成本核算产品归集数据集
     *
     * @param orgs 核算组织
     * @param materialIds 物料
     * @param date 日期
     * @return
     */
    public static DataSet getStdCalcPrdGroupDataSet(Set<Long> orgs, Set<Long> materialIds,String groupType, Date date) {
        // This uses the same two-step lookup as the cost-type overload, but the caller supplies
        // orgs and groupType.
        QFilter filter = new QFilter("calorg", "in", orgs);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("grouptype", "=", groupType));
        filter.and(new QFilter("entryentity.material", "in", materialIds));

        QFilter timeFilter = new QFilter("effectdate", "<=", date);
        timeFilter.and(new QFilter("expdate", ">", date));

        DynamicObjectCollection prdGroups = QueryServiceHelper.query("cad_productintogroup", "id",
            new QFilter[] {filter, timeFilter}, null);

        Set<Long> ids = DynamicObjectHelper.getIdSet(prdGroups, "id");

        // The columns are those of the other overload plus probill and alloctype, under the same
        // DataSet name.
        DataSet prdGroupDataSet = QueryServiceHelper.queryDataSet("getStdCalcPrdGroupDataSet",
            "cad_productintogroup",
            "id prdgroupid,calorg,manuorg,probill,entryentity.material material,entryentity.auxpty auxpty,entryentity.alloctype alloctype,"
                + "entryentity.weight weight,entryentity.producttype producttype,entryentity.weightentry.id weightentryid,"
                + "entryentity.weightentry.element element,entryentity.weightentry.subelement subelement,entryentity.weightentry.allocweight allocweight",
            new QFilter[] {new QFilter("id", "in", ids)}, null);

        return prdGroupDataSet;
    }
}
