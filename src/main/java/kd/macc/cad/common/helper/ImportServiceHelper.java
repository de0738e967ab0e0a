/*
 * Builds the query filters and lookups that cost-collection imports use to choose source bills. It
 * first narrows the organizations and cost centers the current user may act on, using the
 * permission service, org views and data rules. Next it resolves collection configuration plans by
 * walking from the accounting org up through its superior orgs, where the nearest org wins for
 * each costbill@calmethod@dimension key, and it loads the enabled configs. From each config it
 * derives field mappings, select values and stored filter conditions. getSrcQFilters then merges
 * these with cost center, org, cost account, period, business-type and date filters into one
 * QFilter list. Along the way it writes ranges and exclusions into the caller's CollectReport.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.ImpParamDto;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.SrcBillShowerUtils;
import kd.sdk.annotation.SdkDeprecated;

public class ImportServiceHelper {
    private static final Log logger = LogFactory.getLog(ImportServiceHelper.class);

    /**
     * Source-bill field names whose values are bos_org ids. When a mapped cost center field
     * matches one of these names, getSrcQFiltersForNoTime filters it only against the "bos_org" id
     * set.
     */
    public static List<String> orgFields = Collections.unmodifiableList(Arrays.asList("org", "bizorg",
            "productionorg", "billentry.entryreqorg", "purorg"));
    /**
     * Source-bill field names holding admin org ids. These are filtered only against the
     * "bos_adminorg" ids. The name "productworkshop" gets ".workshoporg" appended in
     * getWcOrOrgOrAoQFByWay.
     */
    public static List<String> adminOrgFields = Collections.unmodifiableList(Arrays.asList("bizdept",
            "treeentryentity.producedept", "billentry.producedept", "productworkshop"));
    /**
     * Source-bill field names holding work center ids. These are filtered only against the
     * "mpdm_workcentre" ids of the cost center source-type map.
     */
    public static List<String> workCenterFields = Collections.unmodifiableList(Arrays.asList("treeentryentity.workcenter",
            "billentry.oprworkcenter", "billentry.workcenter", "billentry.workcenterid", "sumentry.workcenter"));

    /**
     * Maps each manufacturing order entity to the process-route entity whose entries link order
     * entries to work centers. It is read in the work-center branch of getSrcQFiltersForNoTime. An
     * order entity missing from this map yields a null entity name there.
     */
    public static Map<String, String> produce2ProcessBillMap = new HashMap<String, String>() {
        {
            this.put("pom_mftorder", "sfc_manftech");
            this.put("om_mftorder", "om_mfttechnics");
            this.put("prop_mftorder", "prop_manftech");
        }
    };


    @Deprecated
    @SdkDeprecated
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrg, String entityId) {
        // Gathers the orgs reachable from accOrg in the first view type, restricted to the second.
        // The permission check below only narrows this list, through retainAll.
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", accOrg, true);
        if (CadEmptyUtils.isEmpty(productOrgs)) return productOrgs;
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        // With all-org permission, every org of the production type counts as permitted. Otherwise
        // only the permitted orgs that carry that duty count. If the user has no permitted orgs at
        // all, hasPermOrgIds stays empty and retainAll empties the result.
        if (hasAllOrgPerm) {
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("04");
        } else {
            if (!CadEmptyUtils.isEmpty(allOrgIds))
                hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "04");
        }
        productOrgs.retainAll(hasPermOrgIds);
        return productOrgs;
    }

    @SdkDeprecated
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrg, String entityId, String appNum) {
        return getUserHasPermProOrgsByAccOrg(Collections.singletonList(accOrg), entityId, appNum);
    }

    /**
     * Multi-org variant. It unions the orgs under each accounting org, then keeps only those the
     * user may use for entityId under the fixed permission item. A null or empty input list gives
     * an immutable empty list. An empty or missing appNum falls back to "sca". Unlike
     * getUserHasPermOrgs, having no permitted orgs yields an empty result rather than all orgs.
     */
    public static List<Long> getUserHasPermProOrgsByAccOrg(List<Long> accOrgList, String entityId, String appNum) {
        if (CadEmptyUtils.isEmpty(accOrgList)) return Collections.emptyList();
        List<Long> productOrgs = new ArrayList<>(accOrgList.size());
        for (Long org : accOrgList) {
            // Orgs reachable from several accounting orgs are appended once per accOrg, so the
            // list can hold duplicates. retainAll keeps every copy that is permitted.
            productOrgs.addAll(OrgUnitServiceHelper.getAllToOrg("10", "04", org, true));
        }
        if (CadEmptyUtils.isEmpty(productOrgs)) return productOrgs;
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (CadEmptyUtils.isEmpty(appNum)) appNum = "sca";
        String appInnerId = AppMetadataCache.getAppInfo(appNum).getId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "04", appInnerId, entityId, "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        if (hasAllOrgPerm) {
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("04");
        } else {
            if (!CadEmptyUtils.isEmpty(allOrgIds))
                hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "04");
        }
        productOrgs.retainAll(hasPermOrgIds);
        return productOrgs;
    }

    @Deprecated
    public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrg, String entityId, String perm, String appNum) {
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", accOrg, true);
        if (CadEmptyUtils.isEmpty(productOrgs)) return productOrgs;
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (CadEmptyUtils.isEmpty(appNum)) appNum = "sca";
        String appInnerId = AppMetadataCache.getAppInfo(appNum).getId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, "04", appInnerId, entityId, perm);
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();
        if (hasAllOrgPerm) {
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("04");
        } else {
            if (!CadEmptyUtils.isEmpty(allOrgIds))
                hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "04");
        }
        productOrgs.retainAll(hasPermOrgIds);
        return productOrgs;
    }

    //合并有权限的库存组织与生产组织
    public static List<Long> getUserHasPermOrgsByAccOrg(Long accOrg) {
        // Unions the permitted orgs of the two view types without repeating shared ids. For
        // example, inventory [1,2] and production [2,3] become [1] after removeAll, then [1,2,3]
        // after addAll.
        List<Long> invOrgs = getUserHasPermOrgs(accOrg, "05");
        List<Long> proOrgs = getUserHasPermOrgs(accOrg, "04");
        invOrgs.removeAll(proOrgs);
        invOrgs.addAll(proOrgs);
        return invOrgs;
    }

    /**
     * Returns the orgs of the given type under accOrg that the user holds any permission on. When
     * the user has no permitted orgs and the duty filter also yields none, every org of that type
     * is treated as permitted. So a user without org permissions sees all orgs under accOrg.
     */
    public static List<Long> getUserHasPermOrgs(Long accOrg, String type) {
        List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", type, accOrg, true);
        if (CadEmptyUtils.isEmpty(productOrgs)) return productOrgs;
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, type);
        if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
            orgIds = OrgUnitServiceHelper.getAllOrg(type);
        }
        productOrgs.retainAll(orgIds);
        return productOrgs;
    }

    @Deprecated
    @SdkDeprecated
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrg, String entityId) {
        // Turns the permitted production orgs into combo items showing the org name, with the org
        // id as a string value. A candidate item is skipped when the list already contains an
        // equal ComboItem.
        List<ComboItem> orgItems = new ArrayList<>();
        List<Long> userHasPermProOrgsByAccOrg = getUserHasPermProOrgsByAccOrg(accOrg, entityId);
        QFilter qfId = new QFilter("id", "in", userHasPermProOrgsByAccOrg);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{qfId});
        for (DynamicObject acctOrg : org) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrg.getString("id"));
            if (!orgItems.contains(item)) {
                orgItems.add(item);
            }
        }
        return orgItems;
    }

    @SdkDeprecated
    public static List<ComboItem> getPermProOrgsByAccOrg(Long accOrg, String entityId, String appNum) {
        // Same combo list as the deprecated overload, with the org set resolved through the
        // appNum-aware permission lookup.
        List<ComboItem> orgItems = new ArrayList<>();
        List<Long> userHasPermProOrgsByAccOrg = getUserHasPermProOrgsByAccOrg(accOrg, entityId, appNum);
        QFilter qfId = new QFilter("id", "in", userHasPermProOrgsByAccOrg);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{qfId});
        for (DynamicObject acctOrg : org) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrg.getString("id"));
            if (!orgItems.contains(item)) {
                orgItems.add(item);
            }
        }
        return orgItems;
    }

    public static List<Long> getHasPermOrgIdsByOrgViewType(String orgViewTyp) {
        // Returns the user's permitted orgs that carry the given view duty. The fallback to all
        // orgs applies only when the user has no permitted orgs and the filtered list is also
        // empty.
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, orgViewTyp);
        //无权限组织时，取此视角下所有组织
        if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
            orgIds = OrgUnitServiceHelper.getAllOrg(orgViewTyp);
        }
        return orgIds;
    }

    //按数据规则筛选用户有权限的成本中心
    public static List<Long> getCostCenterByDataRule(Long userId, List<Long> accountOrgs, Set<Long> costCenters, String entity, String appNum) {
        // Keeps the cost centers that the data rule allows, in costCenters' iteration order. For
        // example, costCenters {1,2,3} with rule ids {2,5} gives [2]. An empty rule set, which
        // also comes back when the user lacks the permission item or no rule applies, leaves every
        // cost center enabled.
        List<Long> enableCostCenters = new ArrayList<>(10);
        Set<Long> dyDataRuleCostCenterIds = getDyDataRuleCostCenter(userId, appNum, entity, "4730fc9f000003ae", accountOrgs);
        if (!CadEmptyUtils.isEmpty(dyDataRuleCostCenterIds)) {
            costCenters.forEach(p -> {
                if (dyDataRuleCostCenterIds.contains(p))
                    enableCostCenters.add(p);
            });
        } else {
            enableCostCenters.addAll(costCenters);
        }
        return enableCostCenters;
    }

    @SdkDeprecated
    public static Set<Long> getDyDataRuleCostCenter(Long userId, String appNum, String entityName, String permItemId, List<Long> orgIds) {
        // Runs the data-rule filter against the cost center source map and returns the cost center
        // ids it matches. When the user lacks the permission item, the filter is null and an empty
        // set is returned, which callers read as "no restriction". A NumberFormatException raised
        // while building or running the query is logged and also yields the set collected so far.
        Set<Long> dyDataRuleCostCenterIds = new HashSet<>(10);
        try {
            QFilter dataRuleFilter = getDataRuleFiltersByImport(userId, appNum, entityName, permItemId, orgIds);
            if (dataRuleFilter == null) return dyDataRuleCostCenterIds;
            DynamicObjectCollection dyDataRuleCostCenters = QueryServiceHelper.query("bos_costcentersourcemap", "costcenter.id costcenterid", new QFilter[]{dataRuleFilter});
            dyDataRuleCostCenters.forEach(p -> dyDataRuleCostCenterIds.add(p.getLong("costcenterid")));
            return dyDataRuleCostCenterIds;
        } catch (NumberFormatException e) {
            logger.info("没有查询到数据规则中的成本中心" + e.getMessage());
            return dyDataRuleCostCenterIds;
        }
    }

    /**
     * Asks for the data-rule filter only after the specific permission check passes. Without that
     * permission it returns null.
     */
    public static QFilter getDataRuleFiltersByImport(Long userId, String appId, String entityNum, String permItemId, List<Long> orgIds) {
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(userId, appId, entityNum, permItemId);
        if (!hasPerm) return null;

        return getDataRuleFilters(userId, appId,entityNum, permItemId, orgIds);
    }

    public static QFilter getDataRuleFilters(Long userId, String appId, String entityNum, String permItemId, List<Long> orgIds) {
        // Gets the data rule from the permission service for the user, app, entity and permission
        // item over the given orgs, without dimension. The caller runs it as an ordinary QFilter.
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        return permissionService.getDataRuleWithoutDim(userId, appId, entityNum, permItemId, orgIds);
    }

    public static void seachConfig(Object[] objIds, String costEntryEntity, IFormView view) {
        // Looks up which of the selected collection rows came from a configuration scheme. Only
        // rows with a positive collconfig count; the set removes duplicates when many rows share
        // one config.
        QFilter filter = new QFilter("id", "in", objIds);
        filter.and(new QFilter("collconfig", ">", 0L));
        DynamicObjectCollection rows = QueryServiceHelper.query(costEntryEntity, "collconfig", new QFilter[]{filter});
        Set<Long> collConfigIds = new HashSet<>(16);
        rows.forEach(row -> collConfigIds.add(row.getLong("collconfig")));
        // When no selected row has a config, the user only gets a tip and no bill list opens.
        // Otherwise the distinct config ids open the cad_costcollectconfig bill or list.
        if (CadEmptyUtils.isEmpty(collConfigIds)) {
            view.showTipNotification(ResManager.loadKDString("当前所选归集单据的来源均为非按配置方案导入，不能联查配置单。", "ImportServiceHelper_0", "macc-cad-common"));
            return;
        }
        SrcBillShowerUtils.showSearchUpBillOrList(view, "cad_costcollectconfig", new ArrayList<>(collConfigIds), null);
    }

    public static Boolean isStartCollConfigScheme() {
        // Reads the StartCollConfigScheme switch from cad_bgparam. A missing row means false.
        QFilter filter = new QFilter("key", "=", "StartCollConfigScheme");
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{filter});
        if (param == null) return false;
        return param.getBoolean("value");
    }

    public static List<DynamicObject> getCollConfigs(Long calOrgId, Long costAccountId, Set<Long> calcDimensionIds, String targetEntity, String appNum) {
        // Convenience overload with no out-set for all config ids and no calmethod restriction.
        return getCollConfigs(calOrgId, costAccountId, calcDimensionIds, targetEntity, appNum, null, null);
    }

    /**
     * 根据成本计算维度和被归集单据获取归集配置
     * 1、获取所有的上级组织
     * 2、获取是否选中
     *
     * @param calOrgId
     * @param costAccountId
     * @param calcDimensionIds
     * @param targetEntity
     * @return
     */
    public static List<DynamicObject> getCollConfigs(Long calOrgId, Long costAccountId, Set<Long> calcDimensionIds, String targetEntity, String appNum, Set<Long> allCollConfigIds, Set<String> bizTypes) {
        // The plan filter always fixes the target bill. For manufacturing fee bills under a group
        // cost account, it skips the dimension condition, so plans of any dimension qualify.
        QFilter planFilter = new QFilter("costbill", "=", targetEntity);
        if("cad_mfgfeebill".equals(targetEntity)){
            //非集团核算才过滤核算维度
            if(!GroupCostHelper.isGroupCostAccount(costAccountId))
                planFilter.and(new QFilter("costcalcdimension", "in", calcDimensionIds));
        }else{
            planFilter.and(new QFilter("costcalcdimension", "in", calcDimensionIds));
        }
        // A non-empty bizTypes set limits plans by calmethod. A null or empty set applies no such
        // limit.
        if(!CadEmptyUtils.isEmpty(bizTypes))
            planFilter.and(new QFilter("calmethod","in",bizTypes));
        // Resolves the plan ids that apply to calOrgId and its superior orgs. It then reads each
        // plan's config entries, one row per entry, with its use status.
        Set<Long> configPlanIds = getConfigPlanIds(calOrgId, costAccountId, targetEntity, appNum, planFilter);
        QFilter idFilter = new QFilter("id", "in", configPlanIds);
        DynamicObjectCollection collConfigSchemes = QueryServiceHelper.query("cad_costconfigplan",
                "configinfoentity.usestatus usestatus,configinfoentity.costconfig costconfig", new QFilter[]{idFilter});
        // No entry rows means null, not an empty list. Callers must check for null before
        // iterating.
        if (CadEmptyUtils.isEmpty(collConfigSchemes)) return null;
        Set<Long> collConfigIds = new HashSet<>(16);
        // Only entries whose usestatus is "1" make it into the load. When the caller passes
        // allCollConfigIds, it also receives every referenced config, whatever its status, for
        // example to tell disabled configs apart from missing ones.
        for (DynamicObject collConfig : collConfigSchemes) {
            Long costconfig = collConfig.getLong("costconfig");
            // 如果状态启用，就加入需要的归集配置
            if ("1".equals(collConfig.getString("usestatus"))) {
                collConfigIds.add(costconfig);
            }
            if(allCollConfigIds != null){
                allCollConfigIds.add(costconfig);
            }
        }
        QFilter filter = new QFilter("id", "in", collConfigIds);
        // Loads full config objects, including the field-mapping entries and the filter_tag
        // string. The mapping, select-value and filter maps built later read these properties.
        DynamicObject[] collConfigs = BusinessDataServiceHelper.load("cad_costcollectconfig",
                "id,org,number,costbill,sourcebill,calmethod,costcalcdimension,costaccount,accountbook,accountviews," +
                        "assgrp,assgrpcondition,srcdatatype,posttype,expenseitemamt,plugin," +
                        "fieldmapentity.costfield,fieldmapentity.selectvalue,fieldmapentity.formuladesc,fieldmapentity.formula,fieldmapentity.sourcedata,fieldmapentity.sourcefield," +
                        "filter_tag,costruleinfoentity.costobjfield,costruleinfoentity.srcbillfield,costruleinfoentity.parsefield," +
                        "autogenerateobj,matchcostobj,modifytime,appnum,costdriver,ismergesource,workactivity,materialgroupstd", new QFilter[]{filter});
        return collConfigs == null ? null : Arrays.asList(collConfigs);
    }

    /**
     * Variant that applies the calmethod restriction to the plan-id query rather than to plan
     * resolution. Here calcMethodTypes narrows the plans found after the nearest-org selection,
     * and the dimension condition is always applied.
     */
    public static List<DynamicObject> getCollConfigs(Long calOrgId, Long costAccountId, Set<String> calcMethodTypes, Set<Long> calcDimensionIds, String targetEntity, String appNum, Set<Long> allCollConfigIds) {
        QFilter planFilter = new QFilter("costbill", "=", targetEntity);
        planFilter.and(new QFilter("costcalcdimension", "in", calcDimensionIds));
        Set<Long> configPlanIds = getConfigPlanIds(calOrgId, costAccountId, targetEntity, appNum, planFilter);
        QFilter idFilter = new QFilter("id", "in", configPlanIds);
        idFilter.and(new QFilter("calmethod", "in", calcMethodTypes));
        DynamicObjectCollection collConfigSchemes = QueryServiceHelper.query("cad_costconfigplan",
                "configinfoentity.usestatus usestatus,configinfoentity.costconfig costconfig", new QFilter[]{idFilter});
        if (CadEmptyUtils.isEmpty(collConfigSchemes)) return null;
        Set<Long> collConfigIds = new HashSet<>(16);
        for (DynamicObject collConfig : collConfigSchemes) {
            Long costconfig = collConfig.getLong("costconfig");
            // 如果状态启用，就加入需要的归集配置
            if ("1".equals(collConfig.getString("usestatus"))) {
                collConfigIds.add(costconfig);
            }

            if(allCollConfigIds != null){
                allCollConfigIds.add(costconfig);
            }
        }
        QFilter filter2 = new QFilter("id", "in", collConfigIds);
        // Loads a narrower property list than the other overload. It omits accountbook,
        // accountviews, assgrp, assgrpcondition, srcdatatype and expenseitemamt, so objects from
        // this overload must not be read for those fields.
        DynamicObject[] collConfigs = BusinessDataServiceHelper.load("cad_costcollectconfig",
                "id,org,number,costbill,sourcebill,calmethod,costcalcdimension,costaccount," +
                        "plugin,fieldmapentity.costfield,fieldmapentity.selectvalue" +
                        ",fieldmapentity.formuladesc,fieldmapentity.formula,fieldmapentity.sourcedata,fieldmapentity.sourcefield," +
                        "filter_tag,costruleinfoentity.costobjfield,costruleinfoentity.srcbillfield,costruleinfoentity.parsefield," +
                        "autogenerateobj,matchcostobj,modifytime,appnum,costdriver,ismergesource,workactivity,materialgroupstd,posttype", new QFilter[]{filter2});
        return collConfigs == null ? null : Arrays.asList(collConfigs);
    }


    /**
     * 获取配置适用方案ids
     *
     * @param calOrgId
     * @param costAccountId
     * @param targetEntity
     * @return
     */
    public static Set<Long> getConfigPlanIds(Long calOrgId, Long costAccountId, String targetEntity, String appNum, QFilter qFilter) {
        // Picks one plan per costbill@calmethod@dimension key, preferring calOrgId's own plans and
        // then the nearest superior org's. It returns the chosen plan ids, or null when none
        // apply.
        Set<Long> resultIds = new HashSet<>(20);
        // 所有归集配置map
        List<Map<String, Long>> result = new ArrayList<>(20);
        Map<Long, List<Map<String, Long>>> orgCollConfigMap = new HashMap<>(16);
        // 获取calOrgId的所有上级组织
        List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("10", calOrgId);
        // 获取所有上级组织的归集配置方案
        logger.info("【getConfigPlanIds】获取当前核算组织的所有上级组织,当前组织==>{},上级组织==>{}",calOrgId,superiorOrgs);
        // calOrgId is added to its own superior list, so one query fetches the plans of the org
        // and of all its ancestors.
        superiorOrgs.add(calOrgId);
        QFilter filter = new QFilter("org", "in", superiorOrgs);
        filter.and("appnum", "=", appNum);
        if (qFilter != null) {
            filter.and(qFilter);
        }
        DynamicObjectCollection collConfigSchemes = null;
        // When a cost account is given, plans tied to that account are tried first. Only if none
        // exist does the filter get "costaccount = 0" and is re-queried for account-independent
        // plans. The and() call changes filter itself, so the second query also keeps every
        // earlier condition.
        if (!CadEmptyUtils.isEmpty(costAccountId)) {
            QFilter costAccountQFilter = new QFilter("costaccount", "=", costAccountId);
            collConfigSchemes = QueryServiceHelper.query("cad_costconfigplan",
                    "id,org,costbill,calmethod,costcalcdimension", new QFilter[]{filter, costAccountQFilter});
        }
        if (CadEmptyUtils.isEmpty(collConfigSchemes)) {
            filter.and("costaccount", "=", 0L);
            collConfigSchemes = QueryServiceHelper.query("cad_costconfigplan",
                    "id,org,costbill,calmethod,costcalcdimension", new QFilter[]{filter});
        }

        // Last fallback, for manufacturing fee bills only, when there is no approved import scheme
        // for the org, account and app. It takes the nearest ancestor's plans along the accounting
        // system's main view.
        if (collConfigSchemes == null || collConfigSchemes.size() == 0) {
            //不存在已审核的导入方案且被归集单据是制造费用单时，按上级组织取配置方案
            boolean existImportScheme = existImportScheme(calOrgId, costAccountId, appNum);
            if (!existImportScheme && "cad_mfgfeebill".equals(targetEntity)) {
                collConfigSchemes = getConfigPlanByUpOrg(calOrgId, appNum, qFilter);
            }

        }
        if(collConfigSchemes != null){
            // Groups the plans by owning org as single-entry maps keyed
            // costbill@calmethod@dimension. For example, a plan with bill cad_mfgfeebill, method A
            // and dimension 5 gets the key "cad_mfgfeebill@A@5". Plans from the main-view fallback
            // have already had their org rewritten to calOrgId, so they land in calOrgId's group.
            collConfigSchemes.forEach(collConfigScheme -> {
                Map<String, Long> map = new HashMap<>(16);
                String key = collConfigScheme.getString("costbill") + "@" + collConfigScheme.getString("calmethod") + "@" + collConfigScheme.getLong("costcalcdimension");
                map.put(key, collConfigScheme.getLong("id"));
                orgCollConfigMap.computeIfAbsent(collConfigScheme.getLong("org"), p -> new ArrayList<>()).add(map);
            });
        }

        // The org's own plans go in first, unfiltered. The recursion then adds ancestor plans only
        // for keys not yet taken. If calOrgId has two plans with the same key, both stay.
        List<Map<String, Long>> maps = orgCollConfigMap.get(calOrgId);
        if (maps != null) result.addAll(maps);
        // 递归上级组织取方案
        Long upOrgId = OrgUnitServiceHelper.getDirectSuperiorOrg("10", Collections.singletonList(calOrgId)).values().iterator().next();
        if (!CadEmptyUtils.isEmpty(upOrgId)) {
            recursionGetPlan(upOrgId, result, orgCollConfigMap,1);
        }
        // An empty result gives null rather than an empty set. The ids are gathered as a set, so a
        // plan reached twice counts once.
        if (CadEmptyUtils.isEmpty(result)) return null;
        for (Map<String, Long> map: result) {
            for (Map.Entry<String, Long> entry : map.entrySet()) {
                resultIds.add(entry.getValue());
            }
        }
        return resultIds;
    }

    /**
     * 获取适用配置方案ids
     *
     * @param calOrgId
     * @param targetEntity
     * @return
     */
    public static Set<Long> getConfigPlanIds(Long calOrgId, List<Long> costAccountIds, String targetEntity, String appNum, QFilter qFilter) {
        // 所有归集配置map
        List<Map<String, Long>> result = new ArrayList<>(20);
        Map<Long, List<Map<String, Long>>> orgCollConfigMap = new HashMap<>(16);
        // 获取calOrgId的所有上级组织
        List<Long> superiorOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs("10", calOrgId);
        // 获取所有上级组织的归集配置方案
        superiorOrgs.add(calOrgId);
        QFilter filter = new QFilter("org", "in", superiorOrgs);
        filter.and("appnum", "=", appNum);
        if (qFilter != null) {
            filter.and(qFilter);
        }
        DynamicObjectCollection collConfigSchemes = null;

        // An "in" condition over the given accounts. Plans with costaccount 0 match only if 0 is
        // in the list.
        QFilter costAccountQFilter = new QFilter("costaccount", "in", costAccountIds);
        collConfigSchemes = QueryServiceHelper.query("cad_costconfigplan",
                "id,org,costbill,calmethod,costcalcdimension", new QFilter[]{filter, costAccountQFilter});

        if (collConfigSchemes == null) return null;

        // Same grouping as the single-account variant. Each plan becomes a one-entry map under its
        // owning org.
        collConfigSchemes.forEach(collConfigScheme -> {
            Map<String, Long> map = new HashMap<>(16);
            String key = collConfigScheme.getString("costbill") + "@" + collConfigScheme.getString("calmethod") + "@" + collConfigScheme.getLong("costcalcdimension");
            map.put(key, collConfigScheme.getLong("id"));
            orgCollConfigMap.computeIfAbsent(collConfigScheme.getLong("org"), p -> new ArrayList<>()).add(map);
        });
        List<Map<String, Long>> maps = orgCollConfigMap.get(calOrgId);
        if (maps != null) result.addAll(maps);
        // 递归上级组织取方案
        Long upOrgId = OrgUnitServiceHelper.getDirectSuperiorOrg("10", Collections.singletonList(calOrgId)).values().iterator().next();
        if (!CadEmptyUtils.isEmpty(upOrgId)) {
            recursionGetPlan(upOrgId, result, orgCollConfigMap,1);
        }
        // As in the other variant, null signals that no plan applies.
        if (CadEmptyUtils.isEmpty(result)) return null;
        Set<Long> resultIds = new HashSet<>(20);

        for (Map<String, Long> map: result) {
            for (Map.Entry<String, Long> entry : map.entrySet()) {
                resultIds.add(entry.getValue());
            }
        }
        return resultIds;
    }

    /**
     * Walks one org level per call, adding the org's plans whose key is not yet in result, so
     * closer orgs win ties. For example, if result already has "X@A@1"→10 and the parent has
     * "X@A@1"→20 and "X@B@1"→21, only 21 is added. The walk stops when there is no superior or
     * after 30 levels.
     */
    private static void recursionGetPlan(Long id, List<Map<String, Long>> result, Map<Long, List<Map<String, Long>>> orgCollConfigMap,int count) {
        List<Map<String, Long>> list = orgCollConfigMap.get(id);
        if (list != null) {
            for (Map<String, Long> map : list) {
                boolean flag = true;
                // Each map holds exactly one entry, as built by getConfigPlanIds, so the loop
                // simply takes its only key.
                String parentKey = "";
                for (Map.Entry<String, Long> entry : map.entrySet()) {
                    parentKey = entry.getKey();
                }
                // Linear scan over result for each candidate, so the cost grows with plans times
                // levels. A candidate whose key matches any earlier entry is dropped.
                for (Map<String, Long> curreyMap : result) {
                    String curreyKey = "";
                    for (Map.Entry<String, Long> entry : curreyMap.entrySet()) {
                        curreyKey = entry.getKey();
                    }
                    if (parentKey.equals(curreyKey)) {
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    result.add(map);
                }
            }
        }
        //递归表达式最多30级，防死循环
        if (count == 30) {
            logger.info("成本归集配置方案递归次数已达到最大值 ==>{}", count);
            return;
        }
        // Looks up the next superior in the same view type as getConfigPlanIds. An empty map ends
        // the recursion normally.
        Map<Long, Long> directSuperiorOrg = OrgUnitServiceHelper.getDirectSuperiorOrg("10", Collections.singletonList(id));
        if (!CadEmptyUtils.isEmpty(directSuperiorOrg)) {
            Long upOrgId = directSuperiorOrg.values().iterator().next();
            count ++;
            recursionGetPlan(upOrgId, result, orgCollConfigMap,count);
        }
    }

    /**
     * Returns TRUE when the isNewUserForCollect background parameter is "1". Otherwise it returns
     * whether any cad_sysparam row is tied to an accounting org, with accountorg > 0.
     */
    public static Boolean isOldUserForSysParamBizRange() {
        String isNewUserForSysParamBizRange = CadBgParamUtils.getCadBgParamForString("isNewUserForCollect","0");
        if("1".equals(isNewUserForSysParamBizRange)) return Boolean.TRUE;
        QFilter filter = new QFilter("accountorg", ">", 0L);
        return QueryServiceHelper.exists("cad_sysparam", new QFilter[]{filter});
    }

    /**
     * 根据成本中心的归集范围获取各单据对应的成本中心
     *
     * @param costCenters
     * @param billRange
     * @return bill, costCenters
     */
    public static Map<String, List<Long>> getInnerSys(Long accountOrg, List<Long> costCenters, String billRange, String appNum, CollectReport collectReport) {
        // Works on a copy so the caller's costCenters list is untouched. Cost centers are removed
        // from the copy as their own settings are found, and whatever remains takes the org-level
        // setting. The result maps bill entity to cost centers. ccRangeMap (cost center to raw
        // range string) goes to collectReport.
        List<Long> costCentersCopy = Lists.newArrayList(costCenters);
        Map<String, List<Long>> billCostCentersMap = Maps.newHashMapWithExpectedSize(8);
        Map<Long, String> ccRangeMap = Maps.newHashMapWithExpectedSize(8);
        List<QFilter> filters = new ArrayList<>();
        QFilter orgQf = new QFilter("accountorg", "=", accountOrg);
        // A null accountOrg drops the org condition from the cost-center query. An empty
        // costCenters list drops the cost center condition, so every row for the app qualifies.
        if (!CadEmptyUtils.isEmpty(accountOrg))
            filters.add(orgQf);
        if (!CadEmptyUtils.isEmpty(costCentersCopy))
            filters.add(new QFilter("costcenter", "in", costCentersCopy));
        filters.add(new QFilter("appnum", "=", appNum));
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costcenter," + billRange, filters.toArray(new QFilter[0]));
        // Reuses the list for the org-level row, identified by costcenter = 0. This query always
        // includes the accountOrg condition, even when accountOrg is empty.
        filters.clear();
        filters.add(orgQf);
        filters.add(new QFilter("appnum", "=", appNum));
        filters.add(new QFilter("costcenter", "=", 0L));
        DynamicObject orgSysParam = QueryServiceHelper.queryOne("cad_sysparam", "costcenter," + billRange, filters.toArray(new QFilter[0]));
        Map<String, String> billRangeMap = getBillRangeMap();
        // bill as key, cost centers as values
        if (sysParams != null && sysParams.size() > 0) {
            // Each cost center's comma-separated range codes are translated to bill entities, and
            // codes with no mapping are skipped. For example, "SCGD,WIPCOMPELETE" for cost center
            // 7 maps 7 under pom_mftorder, im_mdc_mftmanuinbill and the linked
            // im_mdc_mftreturnbill.
            for (DynamicObject sysParam : sysParams) {
                String completeCollectRange = sysParam.getString(billRange);
                long costCenter = sysParam.getLong("costcenter");
                if (StringUtils.isNotBlank(completeCollectRange)) {
                    ccRangeMap.put(costCenter, completeCollectRange);
                    String[] ranges = completeCollectRange.split(",");
                    for (String range : ranges) {
                        if (!billRangeMap.containsKey(range))
                            continue;
                        //放入单据对应成本中心
                        billCostCentersMap.computeIfAbsent(billRangeMap.get(range), cc -> new ArrayList<>()).add(costCenter);
                        //同一归集范围下的关联单据一并放入
                        if ("WIPCOMPELETE".equals(range)){
                            billCostCentersMap.computeIfAbsent("im_mdc_mftreturnbill", cc -> new ArrayList<>()).add(costCenter);
                        }else if("PRO_GET".equals(range)){
                            billCostCentersMap.computeIfAbsent("im_mdc_mftreturnorder", cc -> new ArrayList<>()).add(costCenter);
                            billCostCentersMap.computeIfAbsent("im_mdc_mftfeedorder", cc -> new ArrayList<>()).add(costCenter);
                        }else if("WLL".equals(range)){
                            billCostCentersMap.computeIfAbsent("im_mdc_omreturnbill", cc -> new ArrayList<>()).add(costCenter);
                            billCostCentersMap.computeIfAbsent("im_mdc_omfeedbill", cc -> new ArrayList<>()).add(costCenter);
                        }else if("CBTZ".equals(range)){
                            billCostCentersMap.computeIfAbsent("cal_costadjust_subentity", cc -> new ArrayList<>()).add(costCenter);
                        }
                    }
                    // The cost center has its own setting, so it is taken out of the copy and does
                    // not also inherit the org-level range.
                    costCentersCopy.remove(costCenter);
                } else {
                    // The range map holds no blank key, so cost centers with a blank own range are
                    // grouped under a null bill key. They are still removed from the copy.
                    ccRangeMap.put(costCenter, completeCollectRange);
                    //归集范围为空时，按空范围对应的单据放入
                    billCostCentersMap.computeIfAbsent(billRangeMap.get(completeCollectRange), cc -> new ArrayList<>()).add(costCenter);
                    costCentersCopy.remove(costCenter);
                }
            }
            // Cost centers with no own row inherit the org-level range. If the org row exists but
            // its range is blank, they are recorded only in ccRangeMap and get no bill entry on
            // this path. If there is no org row at all, they are not recorded anywhere.
            if (!costCentersCopy.isEmpty()) {
                if (orgSysParam != null) {
                    String completeCollectRange = orgSysParam.getString(billRange);
                    // add remaining cost centers to org level collect range
                    if (StringUtils.isNotBlank(completeCollectRange)) {
                        String[] ranges = completeCollectRange.split(",");
                        for (String range : ranges) {
                            if (!billRangeMap.containsKey(range))
                                continue;
                            //剩余的成本中心全部按照组织层面设置来处理
                            billCostCentersMap.computeIfAbsent(billRangeMap.get(range), cc -> new ArrayList<>()).addAll(costCentersCopy);
                            //同一归集范围下的关联单据一并放入
                            if ("WIPCOMPELETE".equals(range)){
                                billCostCentersMap.computeIfAbsent("im_mdc_mftreturnbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }else if("PRO_GET".equals(range)){
                                billCostCentersMap.computeIfAbsent("im_mdc_mftreturnorder", cc -> new ArrayList<>()).addAll(costCentersCopy);
                                billCostCentersMap.computeIfAbsent("im_mdc_mftfeedorder", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }else if("WLL".equals(range)){
                                billCostCentersMap.computeIfAbsent("im_mdc_omreturnbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                                billCostCentersMap.computeIfAbsent("im_mdc_omfeedbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }else if("CBTZ".equals(range)){
                                billCostCentersMap.computeIfAbsent("cal_costadjust_subentity", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }
                        }
                        for (Long costCenter : costCentersCopy) {
                            ccRangeMap.put(costCenter, completeCollectRange);
                        }
                    } else {
                        for (Long costCenter : costCentersCopy) {
                            ccRangeMap.put(costCenter, completeCollectRange);
                        }
                    }
                }
            }
        } else {
            // 查不到 cost center 级别的归集范围，用剩余的全部 cost centers 在 org 级别的去查
            if (!costCentersCopy.isEmpty()) {
                if (orgSysParam != null) {
                    String completeCollectRange = orgSysParam.getString(billRange);
                    if (StringUtils.isNotBlank(completeCollectRange)) {
                        String[] ranges = completeCollectRange.split(",");
                        for (String range : ranges) {
                            if (!billRangeMap.containsKey(range))
                                continue;
                            //剩余的成本中心全部按照组织层面设置来处理
                            billCostCentersMap.computeIfAbsent(billRangeMap.get(range), cc -> new ArrayList<>()).addAll(costCentersCopy);
                            //同一归集范围下的关联单据一并放入
                            if ("WIPCOMPELETE".equals(range)){
                                billCostCentersMap.computeIfAbsent("im_mdc_mftreturnbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }else if("PRO_GET".equals(range)){
                                billCostCentersMap.computeIfAbsent("im_mdc_mftreturnorder", cc -> new ArrayList<>()).addAll(costCentersCopy);
                                billCostCentersMap.computeIfAbsent("im_mdc_mftfeedorder", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }else if("WLL".equals(range)){
                                billCostCentersMap.computeIfAbsent("im_mdc_omreturnbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                                billCostCentersMap.computeIfAbsent("im_mdc_omfeedbill", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }else if("CBTZ".equals(range)){
                                billCostCentersMap.computeIfAbsent("cal_costadjust_subentity", cc -> new ArrayList<>()).addAll(costCentersCopy);
                            }
                        }
                        for (Long costCenter : costCentersCopy) {
                            ccRangeMap.put(costCenter, completeCollectRange);
                        }
                    } else {
                        billCostCentersMap.computeIfAbsent(billRangeMap.get(completeCollectRange), cc -> new ArrayList<>()).addAll(costCentersCopy);
                        for (Long costCenter : costCentersCopy) {
                            ccRangeMap.put(costCenter, completeCollectRange);
                        }
                    }
                }
            }
        }
        // The caller's report map receives the raw range string per cost center, which may be
        // blank. Existing entries for the same cost center are overwritten.
        collectReport.getCcRangeMap().putAll(ccRangeMap);
        return billCostCentersMap;
    }

    /**
     * Range code to source bill entity, built fresh on each call. getInnerSys skips any code not
     * listed here.
     */
    private static Map<String, String> getBillRangeMap() {
        Map<String, String> billRangeMap = new HashMap<>(16);
        // 归集范围与单据的对应关系
		billRangeMap.put("SCGD", "pom_mftorder");
		billRangeMap.put("WWGD", "om_mftorder");
		billRangeMap.put("WGRK", "cad_factnedoutputbill");
		billRangeMap.put("WIPCOMPELETE", "im_mdc_mftmanuinbill");
		billRangeMap.put("PRODUCTCOMPELETE", "im_productinbill");
		billRangeMap.put("WWGRK", "im_mdc_omcmplinbill");
		billRangeMap.put("PROCESSREPORT", "sfc_processreportbill");
		billRangeMap.put("PPROCESSREPORT", "prop_processreportbill");
		billRangeMap.put("PROCESSADJUST", "sfc_reportresource_adjust");
        billRangeMap.put("MFTORDERREPORT", "pom_mftorderreport");
        billRangeMap.put("WGXHB", "om_processreport");
        billRangeMap.put("PRO_GET","im_mdc_mftproorder");
        billRangeMap.put("GET_OUTSTORAGE","im_materialreqoutbill");
        billRangeMap.put("WLL","im_mdc_omoutbill");
        billRangeMap.put("CBTZ","cal_costadjust_subentity");
		return billRangeMap;
    }

    public static Boolean isStartMatAllocSubEntry() {
        // Same switch pattern as isStartCollConfigScheme, but the row is read through the
        // business-data cache, so a changed value may be seen only after that cache refreshes.
        QFilter filter = new QFilter("key", "=", "isStartMatAllocSubEntry");
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam",
                "value", new QFilter[]{filter});
        if (param == null) return false;
        return param.getBoolean("value");
    }
    /**
     * 算材料成本
     *
     * @param params
     * @return
     */
    public static Map<String, List<Map<String, Object>>> getMatCost(List<Map<String, Object>> params, Long org, Long costAccount, String datatype) {
        // Delegates to the cad MatCostInfoPriceService through the dispatch service, always
        // passing "sca" as the last argument. The returned object is cast unchecked to the
        // expected map shape.
        Map<String, List<Map<String, Object>>> result = (Map<String, List<Map<String, Object>>>)
                DispatchServiceHelper.invokeBizService("macc", "cad", "MatCostInfoPriceService", "getMatCost",
                        new Object[]{params, org, costAccount, datatype, "sca"});
        return result;
    }

    @Deprecated
    public static List<QFilter> getSrcQFilters(Long calOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, DynamicObject config,
                                               Map<Long, List<QFilter>> collConfigFilterMap, Map<String, String> fieldMappingMap,
                                               Map<String, String> selectValueMappingMap, Map<String, Set<Long>> costCentersourceTypeDataMap, List<Long> mftOrderEntryIds, Map<String, Object> collectParamMap, Long costAccountId, Long period, String appNum, Map<DynamicObject, Map<Long, Long>> configProEntryIdWorkCenterMap, CollectReport collectReport) {
        // Packs the loose arguments into an ImpParamDto and calls the DTO overload. The
        // order-entry, period and collect-param values pass through unchanged.
        ImpParamDto paramDto = new ImpParamDto();
        paramDto.setConfig(config);
        paramDto.setOrgId(calOrgId);
        paramDto.setCostCenterIds(costCenterIds);
        paramDto.setManuOrgIds(manuOrgIds);
        paramDto.setCollConfigFilterMap(collConfigFilterMap);
        paramDto.setFieldMappingMap(fieldMappingMap);
        paramDto.setSelectValueMappingMap(selectValueMappingMap);
        paramDto.setCostCentersourceTypeDataMap(costCentersourceTypeDataMap);
        paramDto.setMftOrderEntryIds(mftOrderEntryIds);
        paramDto.setCostAccountId(costAccountId);
        paramDto.setPeriodId(period);
        paramDto.setAppId(appNum);
        paramDto.setCollectParamMap(collectParamMap);
        return getSrcQFilters(paramDto, configProEntryIdWorkCenterMap, collectReport);
    }

    public static List<QFilter> getSrcQFilters(ImpParamDto paramDto, Map<DynamicObject, Map<Long, Long>> configProEntryIdWorkCenterMap, CollectReport collectReport) {
        // The non-time filters come first. Time filters are appended to the same list only for the
        // configs that need them.
        List<QFilter> collConfigFilter = getSrcQFiltersForNoTime(paramDto, configProEntryIdWorkCenterMap, collectReport);
        DynamicObject config = paramDto.getConfig();
        if (config == null) return collConfigFilter;
        // A null config returns the non-time result, which then holds only the no-match filter.
        String targetEntity = config.getString("costbill.id");
        String sourceBillEntity = config.getString("sourcebill.id");
        // WBS和项目来源的成本对象不做时间过滤
        if ("pct_costobject".equals(targetEntity) && ("bd_wbs".equals(sourceBillEntity) || "bd_project".equals(sourceBillEntity))) {
            return collConfigFilter;
        }
        // 按订单分录从生产/委外订单导入成本对象时不做时间过滤
        if ("cad_costobject".equals(targetEntity) && !CadEmptyUtils.isEmpty(paramDto.getMftOrderEntryIds()) &&
                ("pom_mftorder".equals(config.getDynamicObject("sourcebill").getString("number"))
                        || "om_mftorder".equals(config.getDynamicObject("sourcebill").getString("number"))
                        || "prop_mftorder".equals(config.getDynamicObject("sourcebill").getString("number")))
        ) {
            return collConfigFilter;
        }
        List<QFilter> srcQFiltersForTime = getSrcQFiltersForTime(paramDto, collectReport);
        collConfigFilter.addAll(srcQFiltersForTime);
        return collConfigFilter;
    }

    public static List<QFilter> getSrcQFiltersForTime(ImpParamDto paramDto, CollectReport collectReport) {
        List<QFilter> collConfigFilter = new ArrayList<>(10);
        DynamicObject config = paramDto.getConfig();
        // A condition no row can satisfy. It is returned when the time field cannot be determined,
        // so that the query yields nothing instead of every row.
        QFilter speFilter = new QFilter("1", "!=", 1);
        if (config == null) {
            collConfigFilter.add(speFilter);
            return collConfigFilter;
        }
        Map<String, Object> collectParamMap = paramDto.getCollectParamMap();
        Map<String, String> fieldMappingMap = paramDto.getFieldMappingMap();
        List<Long> mftOrderEntryIds = paramDto.getMftOrderEntryIds();
        String targetEntity = config.getString("costbill.id");
        String timeField = "";
        //计划产量表、工时归集单、材料分摊单取业务日期作为取数时间字段
        if ("cad_plannedoutputbill".equals(targetEntity) || "sca_workqtycollec".equals(targetEntity) || "aca_matalloc".equals(targetEntity)) {
            timeField = fieldMappingMap.get("bizdate");
        } else {
            timeField = fieldMappingMap.get("bookdate");
        }
        if (CadEmptyUtils.isEmpty(timeField)) {
            collConfigFilter.add(speFilter);
            return collConfigFilter;
        }
        //项目成本的取数时间单独处理
        if("pct".equals(paramDto.getAppId())){
            QFilter pctImportTimeScope = SysParamHelper.getPctImportTimeScope(paramDto.getCostAccountId(), timeField, collectReport);
            collConfigFilter.add(pctImportTimeScope);
            return collConfigFilter;
        }

        //制费单子的过滤方式有别于其他单子
        if ("cad_mfgfeebill".equals(targetEntity)) {
            DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(paramDto.getCostAccountId());
            Set<Long> periodIds = new HashSet<>(2);
            periodIds.add((currentPeriod == null) ? 0L : currentPeriod.getLong("id"));
            // 没有当前期间时也能进来，需判空，否则下面会有空指针
            Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(periodIds);
            if (!CadEmptyUtils.isEmpty(dateByPeriod)) {
                QFilter timeQFilter = new QFilter(timeField, ">=", dateByPeriod.get("begindate"));
                timeQFilter.and(new QFilter(timeField, "<=", dateByPeriod.get("enddate")));
                collConfigFilter.add(timeQFilter);
            }
        } else if ("cad_plannedoutputbill".equals(targetEntity) && ("pom_mftorder".equals(config.getDynamicObject("sourcebill").getString("number")) ||
                "om_mftorder".equals(config.getDynamicObject("sourcebill").getString("number")) ||
                "prop_mftorder".equals(config.getDynamicObject("sourcebill").getString("number")))) {
            // Planned output from order bills accepts rows inside the import time scope or rows
            // whose close-book date falls in the first one or two import-scope date ranges. The OR
            // lets closed orders outside the normal scope still be collected.
            List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(paramDto.getOrgId(), 0L, paramDto.getAppId());
            QFilter importScopeDateFilter = getImportScopeDateFilter(importScopeDate, "treeentryentity.closebookdate");
            QFilter importTimeScopeFilter = SysParamHelper.getImportTimeScope(paramDto.getOrgId(), paramDto.getCostAccountId(), timeField, paramDto.getAppId(), collectReport);
            importTimeScopeFilter.or(importScopeDateFilter);
            collConfigFilter.add(importTimeScopeFilter);
        } else {
            QFilter importTimeScopeFilter = SysParamHelper.getImportTimeScope(paramDto.getOrgId(), paramDto.getCostAccountId(), timeField, paramDto.getAppId(), collectReport);
            collConfigFilter.add(importTimeScopeFilter);
        }
        // 指定了归集起止日期且不按订单分录取数时，追加日期过滤
        if (!CadEmptyUtils.isEmpty(collectParamMap) && collectParamMap.get("startDate") != null
                && collectParamMap.get("endDate") != null && CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            QFilter collectTimeQFilter = new QFilter(timeField, ">=", collectParamMap.get("startDate"));
            collectTimeQFilter.and(new QFilter(timeField, "<=", collectParamMap.get("endDate")));
            collConfigFilter.add(collectTimeQFilter);
        }

        return collConfigFilter;
    }

    @Deprecated
    public static List<QFilter> getSrcQFiltersForNoTime(Long calOrgId, List<Long> costCenterIds, List<Long> manuOrgIds, DynamicObject config,
                                                        Map<Long, List<QFilter>> collConfigFilterMap,
                                                        Map<String, String> fieldMappingMap,
                                                        Map<String, String> selectValueMappingMap,
                                                        Map<String, Set<Long>> costCentersourceTypeDataMap,
                                                        List<Long> mftOrderEntryIds,
                                                        Long costAccountId, Long period, String appNum,
                                                        Map<DynamicObject, Map<Long, Long>> configProEntryIdWorkCenterMap, CollectReport collectReport, Set<Long> dsEntryIds) {
        // Deprecated loose-argument form. It builds an ImpParamDto, and the dsEntryIds argument is
        // not passed on.
        ImpParamDto paramDto = new ImpParamDto();
        paramDto.setConfig(config);
        paramDto.setOrgId(calOrgId);
        paramDto.setCostCenterIds(costCenterIds);
        paramDto.setManuOrgIds(manuOrgIds);
        paramDto.setCollConfigFilterMap(collConfigFilterMap);
        paramDto.setFieldMappingMap(fieldMappingMap);
        paramDto.setSelectValueMappingMap(selectValueMappingMap);
        paramDto.setCostCentersourceTypeDataMap(costCentersourceTypeDataMap);
        paramDto.setMftOrderEntryIds(mftOrderEntryIds);
        paramDto.setCostAccountId(costAccountId);
        paramDto.setPeriodId(period);
        paramDto.setAppId(appNum);
        return getSrcQFiltersForNoTime(paramDto, configProEntryIdWorkCenterMap, collectReport);
    }

    /**
     * Builds the non-date conditions for one config. These include the config's stored filter,
     * either order-entry ids or the cost center / org / work center match, manufacturing org,
     * header cost account, eca period, excluded business types and the owner-based source-bill
     * filter. A null config yields only the no-match filter.
     */
    public static List<QFilter> getSrcQFiltersForNoTime(ImpParamDto paramDto, Map<DynamicObject, Map<Long, Long>> configProEntryIdWorkCenterMap, CollectReport collectReport) {
        List<QFilter> filters = new ArrayList<>(10);
        DynamicObject config = paramDto.getConfig();
        QFilter speFilter = new QFilter("1", "!=", 1);
        if (config == null) {
            filters.add(speFilter);
            return filters;
        }
        Map<String, String> fieldMappingMap = paramDto.getFieldMappingMap();
        Map<Long, List<QFilter>> collConfigFilterMap = paramDto.getCollConfigFilterMap();
        Map<String, Set<Long>> costCentersourceTypeDataMap = paramDto.getCostCentersourceTypeDataMap();
        Long configId = config.getLong("id");
        String targetBillEntity = config.getString("costbill.id");
        String sourceBillEntity = config.getString("sourcebill.id");
        String manuOrgField = fieldMappingMap.getOrDefault("manuorg", "");
        String costCenterField = fieldMappingMap.get("costcenter");
        //是否是凭证成本中心
        boolean vouCherAssgrp = (("cad_mfgfeebill".equals(targetBillEntity) || "pct_mfgfee".equals(targetBillEntity)) && "gl_voucher".equals(sourceBillEntity) && "entries.assgrp".equals(costCenterField));
        // Copies the stored filters so that appending to collConfigFilter never grows the list
        // kept in collConfigFilterMap across calls.
        List<QFilter> storedConfigFilter = collConfigFilterMap.get(configId) == null ? new ArrayList<>(10) : collConfigFilterMap.get(configId);
        List<QFilter> collConfigFilter = new ArrayList<>(storedConfigFilter);
        // With explicit order entry ids, the entry-id condition replaces the cost center match. A
        // source bill with no known entry-id field makes the whole query match nothing.
        if (!CadEmptyUtils.isEmpty(paramDto.getMftOrderEntryIds())) {
            QFilter filter = dealHasOrderEntryId(paramDto.getMftOrderEntryIds(), sourceBillEntity);
            if (filter == null) {
                filters.add(speFilter);
                return filters;
            }
            collConfigFilter.add(filter);
        } else {
            // WBS来源的成本对象按核算组织过滤
            if ("pct_costobject".equals(targetBillEntity) && "bd_wbs" .equals(sourceBillEntity)) {
                filters.add(new QFilter("accountingorg", "=", paramDto.getOrgId()));
                filters.addAll(collConfigFilter);
                return filters;
            }
            // 项目 bd_project 的成本对象
            if ("pct_costobject".equals(targetBillEntity) && "bd_project".equals(sourceBillEntity)) {
                filters.add(new QFilter("accountorg", "=", paramDto.getOrgId()));
                filters.addAll(collConfigFilter);
                return filters;
            }
            QFilter ccFilter = null;
            //未映射成本中心字段时，材料类成本动因或映射了成本中心组的仍按配置过滤取数
            if (costCenterField == null) {
                boolean materialCostDriver = false;
                if (targetBillEntity.equals("sca_diycostdriver")) {
                    // A failure reading the cost driver is logged and treated as a non-material
                    // driver.
                    try {
                        DynamicObject costDriver = config.getDynamicObject("costdriver");
                        if (!CadEmptyUtils.isEmpty(costDriver)) {
                            String allocClass = costDriver.getString("allocclass");
                            materialCostDriver = "MATERIAL".equals(allocClass);
                        }
                    } catch (Exception e) {
                        logger.error("配置方案{}，获取成本动因报错:", config.getString("number"), e);
                    }

                }
                if (!materialCostDriver && fieldMappingMap.get("costcentergroup") == null) {
                    logger.info("配置方案{}，字段映射关系-成本中心对应源单字段为空，查询源单失败。", config.getString("number"));
                    filters.add(speFilter);
                } else {
                    filters.addAll(collConfigFilter);
                }
                return filters;
            }
            // A single mapped field whose name contains "costcenter" is matched directly against
            // the cost center ids. A comma-separated mapping ORs one condition per field instead.
            String[] splitCostCenterField = costCenterField.split(",");
            if (splitCostCenterField.length == 1 && splitCostCenterField[0].contains("costcenter")) {
                ccFilter = new QFilter(splitCostCenterField[0], "in", paramDto.getCostCenterIds());
            } else {
                if (!CadEmptyUtils.isEmpty(splitCostCenterField)) {
                    Set<Long> workCenterIds = costCentersourceTypeDataMap.get("mpdm_workcentre");
                    Set<Long> adminOrgIds = costCentersourceTypeDataMap.get("bos_adminorg");
                    Set<Long> bosOrgIds = costCentersourceTypeDataMap.get("bos_org");
                    // For each mapped field, cost center fields match cost center ids. Other
                    // fields match the work center, admin org or bos_org ids picked by the field
                    // lists, and unlisted fields match all three sets. For example,
                    // "costcenter,bizdept" gives "costcenter in ids OR bizdept in adminOrgIds".
                    for (String splitCostCenter : splitCostCenterField) {
                        if (!CadEmptyUtils.isEmpty(splitCostCenter)) {
                            if (splitCostCenter.contains("costcenter")) {
                                if (ccFilter == null) {
                                    ccFilter = new QFilter(splitCostCenter, "in", paramDto.getCostCenterIds());
                                } else {
                                    ccFilter = ccFilter.or(new QFilter(splitCostCenter, "in", paramDto.getCostCenterIds()));
                                }
                                continue;
                            }
                            QFilter orgFilter;
                            if (orgFields.contains(splitCostCenter)) {
                                orgFilter = getWcOrOrgOrAoQFByWay(null, null, bosOrgIds, splitCostCenter, sourceBillEntity);
                            } else if (adminOrgFields.contains(splitCostCenter)) {
                                orgFilter = getWcOrOrgOrAoQFByWay(null, adminOrgIds, null, splitCostCenter, sourceBillEntity);
                            } else if (workCenterFields.contains(splitCostCenter)) {
                                orgFilter = getWcOrOrgOrAoQFByWay(workCenterIds, null, null, splitCostCenter, sourceBillEntity);
                            } else {
                                orgFilter = getWcOrOrgOrAoQFByWay(workCenterIds, adminOrgIds, bosOrgIds, splitCostCenter, sourceBillEntity);
                            }
                            // A part whose id sets are all empty yields null and is simply left
                            // out of the OR.
                            if(ccFilter==null){
                                ccFilter = orgFilter;
                            }else if(orgFilter != null){
                                ccFilter = ccFilter.or(orgFilter);
                            }
                        }
                    }
                }
            }
            // The cost center condition is applied unless the costcenter select value is "2" or
            // the voucher auxiliary-group case holds.
            if (!"2".equals(paramDto.getSelectValueMappingMap().get("costcenter")) && !vouCherAssgrp) {
                //如果含有工作中心,取工作中心所在工序成本中心的单据
                filters.add(ccFilter);
                // For order bills, work centers also match orders under process management. Orders
                // meeting the time, manufacturing org and procedure conditions are found, their
                // entries on the linked process route are resolved to the given work centers, and
                // those entry ids, or their parent ids, are ORed in.
                if (!CadEmptyUtils.isEmpty(costCentersourceTypeDataMap.get("mpdm_workcentre")) &&
                        ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity) || "prop_mftorder".equals(sourceBillEntity))
                ) {
                    Map<Long, Long> entryIdWorkCenterMap = new HashMap<>(16);
                    Set<Long> workCenter = costCentersourceTypeDataMap.get("mpdm_workcentre");
                    String manfethEntity = produce2ProcessBillMap.get(sourceBillEntity);
                    // 获取日期过滤和组织过滤
                    List<QFilter> srcQFilterList = getSrcQFiltersForTime(paramDto, collectReport);
                    QFilter manuOrgFilter = null;
                    if (!CadEmptyUtils.isEmpty(paramDto.getManuOrgIds())
                            && !CadEmptyUtils.isEmpty(manuOrgField)) {
                        manuOrgFilter = new QFilter(manuOrgField, "in", paramDto.getManuOrgIds());
                        srcQFilterList.add(manuOrgFilter);
                    }
                    srcQFilterList.add(new QFilter("transactiontype.isprocedure", "=", Boolean.TRUE));
                    List<Long> mftOrderIds = getMftOrderIds(sourceBillEntity, srcQFilterList);
                    List<Long> entryIds = CostCenterHelper.getOrderEntryIds(new ArrayList<>(workCenter), manfethEntity, entryIdWorkCenterMap, mftOrderIds, paramDto.getMftOrderEntryIds());
                    // The entry-id lists are split into batches of 20000 by InFilterHelper.
                    QFilter wcFilter = InFilterHelper.getQFilterByBachSize("treeentryentity.id", new ArrayList<>(entryIds), "in", 20000);
                    wcFilter.or(InFilterHelper.getQFilterByBachSize("treeentryentity.pid", new ArrayList<>(entryIds), "in", 20000));
                    if (ccFilter == null) {
                        ccFilter = wcFilter;
                    } else {
                        ccFilter = ccFilter.or(wcFilter);
                    }
                    // Records entry id to work center per config, when the caller supplied a map,
                    // so later steps can assign collected entries to work centers.
                    if (configProEntryIdWorkCenterMap != null) {
                        configProEntryIdWorkCenterMap.computeIfAbsent(config, p -> new HashMap<>()).putAll(entryIdWorkCenterMap);
                    }
                }
                // If no cost center part produced a condition, the no-match filter is added so
                // that an unmatched mapping never returns every row.
                collConfigFilter.add(ccFilter == null ? speFilter : ccFilter);
            }
        }
        // 按生产组织过滤
        String costCenterFilterByCorporation = CadBgParamUtils.getCadBgParamForString("ccfbcorporation", "0");
        // Caller-given manufacturing orgs restrict the mapped manufacturing org field. This
        // applies in every path that reaches here, including the order-entry path.
        if (!CadEmptyUtils.isEmpty(paramDto.getManuOrgIds()) && !CadEmptyUtils.isEmpty(manuOrgField)) {
            QFilter manuOrgFilter = new QFilter(manuOrgField, "in", paramDto.getManuOrgIds());
            collConfigFilter.add(manuOrgFilter);
        }
        if("0".equals(costCenterFilterByCorporation) && !CadEmptyUtils.isEmpty(manuOrgField) && ("sca_resourceuse".equals(targetBillEntity) || "pct_resourceuse".equals(targetBillEntity))){
            Set<Long> ownerIds = CostAccountHelper.getOwnersByCostAccount(paramDto.getCostAccountId());
            Set<Long> produceOrgIds = OrgHelper.getProduceOrgsByOwners(ownerIds);
            QFilter manuOrgFilter = null;
            if (!CadEmptyUtils.isEmpty(produceOrgIds)) {
                // With no production orgs, the "org in" empty-set condition is meant to leave the
                // query without rows, as the comment notes.
                manuOrgFilter = new QFilter(manuOrgField, "in", produceOrgIds);
            }else{
                //没有生产组织时，使其查询不到数据
                manuOrgFilter = new QFilter("org","in", produceOrgIds);
            }
            collConfigFilter.add(manuOrgFilter);
        }
        // 源单据的核算成本账簿过滤
        String costAccountField = "costaccount";
        // Completed-output bills keep their account in collcostaccount, and every other source
        // bill uses costaccount.
        if ("cad_factnedoutputbill".equals(sourceBillEntity)) {
            costAccountField = "collcostaccount";
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceBillEntity);
        // 仅当成本账簿字段在源单单头上时才过滤
        if (dataEntityType != null && dataEntityType.findProperty(costAccountField) != null
                && (dataEntityType.findProperty(costAccountField).getParent().getName().equals(sourceBillEntity))
                && !CadEmptyUtils.isEmpty(paramDto.getCostAccountId())) {
            QFilter filter = new QFilter(costAccountField, "=", paramDto.getCostAccountId());
            collConfigFilter.add(filter);
        }
        // 核算期间过滤
        if ("eca".equals(paramDto.getAppId()) && "cal_costrecord_subentity".equals(sourceBillEntity)
                && !CadEmptyUtils.isEmpty(paramDto.getPeriodId())) {
            QFilter filter = new QFilter("period", "=", paramDto.getPeriodId());
            collConfigFilter.add(filter);
        }

        // 排除系统参数中设置为不需归集的业务类型
        List<QFilter> collectParamsFilter = getCollectParamsQFilter(paramDto.getOrgId(), targetBillEntity, sourceBillEntity, paramDto.getAppId(), collectReport);
        if (!CadEmptyUtils.isEmpty(collectParamsFilter)) {
            collConfigFilter.addAll(collectParamsFilter);
        }
        //成本中心不按法人过滤时，追加源单的组织过滤
        if("0".equals(costCenterFilterByCorporation)) {
            QFilter extraSourceBillFilter = getExtraFiltersBySourceBill(sourceBillEntity, paramDto);
            collConfigFilter.add(extraSourceBillFilter);
        }
        return collConfigFilter;
    }


    public static QFilter getExtraFiltersBySourceBill(String sourceBillEntity, ImpParamDto paramDto){
        // Takes the cost account and org from the DTO.
        return getExtraFiltersBySourceBill(sourceBillEntity,paramDto.getCostAccountId(),paramDto.getOrgId());
    }

    public static QFilter getExtraFiltersBySourceBill(String sourceBillEntity, Long costAccountId, Long orgId) {
        // Picks an owner or org condition by which base entity the source bill inherits from. The
        // checks run in order and the first match wins. Bills matching none get "1=1", which
        // filters nothing out.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceBillEntity);
        QFilter filter = QFilter.of("1=1");
        Set<Long> owners = CostAccountHelper.getOwnersByCostAccount(costAccountId);
        Set<Long> produceOrgs = OrgHelper.getProduceOrgsByOwners(owners);
        if (dataEntityType.isInheritFrom("0SJ+N74X1VHM")) {
            filter = new QFilter("org", "in", produceOrgs);
        }
        else if (dataEntityType.isInheritFrom("=YNY+STXJX1")) {
            filter = new QFilter("billentry.outowner", "in", owners);
        }
        else if (dataEntityType.isInheritFrom("/MH91MCZ8B1W")) {
            filter = new QFilter("calorg", "in", orgId);
        }
        else if (dataEntityType.isInheritFrom("=YNVYZCSQE9")) {
            filter = new QFilter("billentry.owner", "in", owners);
        }
        else if (dataEntityType.isInheritFrom("03/AD05Q2HOP")) {
            filter = new QFilter("entry.calorg", "in", owners);
        }
        else if (dataEntityType.isInheritFrom("/S3O/19LIZD")) {
            filter = new QFilter("detailentry.calorg", "in", owners);
        }
        return filter;
    }


    /**
     * 获取订单id
     */
    public static List<Long> getMftOrderIds(String entity, List<QFilter> qFilters) {
        List<Long> mftOrderIds = new ArrayList<>(10);
        // Streams only the id column. The try-with-resources closes the DataSet even if reading a
        // row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getMftOrderIds", entity, "id", qFilters.toArray(new QFilter[0]), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                mftOrderIds.add(row.getLong("id"));
            }
        }
        return mftOrderIds;
    }


    /**
     * ORs one "in" condition per non-empty id set on the same field. For example, field
     * "productworkshop" with adminOrgIds {7} and bosOrgIds {9} gives "productworkshop.workshoporg
     * in {7} OR productworkshop.workshoporg in {9}", because the renamed field is also used for
     * the org part. If all sets are empty, it returns null.
     */
    public static QFilter getWcOrOrgOrAoQFByWay(Set<Long> workCenterIds, Set<Long> adminOrgIds, Set<Long> bosOrgIds,
                                                String costCenterField, String sourceBillEntity) {
        QFilter ccFilter = null;
        if (!CadEmptyUtils.isEmpty(workCenterIds)) {
            ccFilter = new QFilter(costCenterField, "in", workCenterIds);
            //生产/委外订单按工作中心过滤时只取非工序管理的订单
            if ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity)) {
                ccFilter.and(new QFilter("transactiontype.isprocedure", "=", Boolean.FALSE));
            }
        }
        if (!CadEmptyUtils.isEmpty(adminOrgIds)) {
            if ("productworkshop".equals(costCenterField)) costCenterField = costCenterField + ".workshoporg";
            if (ccFilter == null) {
                ccFilter = new QFilter(costCenterField, "in", adminOrgIds);
            } else {
                ccFilter = ccFilter.or(new QFilter(costCenterField, "in", adminOrgIds));
            }
        }
        if (!CadEmptyUtils.isEmpty(bosOrgIds)) {
            if (ccFilter == null) {
                ccFilter = new QFilter(costCenterField, "in", bosOrgIds);
            } else {
                ccFilter = ccFilter.or(new QFilter(costCenterField, "in", bosOrgIds));
            }
        }

        return ccFilter;
    }


    /**
     * Only the first two ranges are used, each with both ends inclusive. For example, [{start Jan
     * 1, end Jan 31}, {start Feb 1, end Feb 28}] gives "within January OR within February". Any
     * later ranges are ignored. A null or empty list gives null.
     */
    public static QFilter getImportScopeDateFilter(List<Map<String, Date>> importScopeDate, String field) {
        QFilter dateFilter = null;
        if (!CadEmptyUtils.isEmpty(importScopeDate)) {
            Date startDate = importScopeDate.get(0).get("start");
            Date endDate = importScopeDate.get(0).get("end");
            dateFilter = new QFilter(field, "<=", endDate).and(new QFilter(field, ">=", startDate));
            if (importScopeDate.size() > 1) {
                Date nextStartDate = importScopeDate.get(1).get("start");
                Date nextEndDate = importScopeDate.get(1).get("end");
                QFilter nextDateFilter = new QFilter(field, "<=", nextEndDate).and(new QFilter(field, ">=", nextStartDate));
                dateFilter = dateFilter.or(nextDateFilter);
            }
        }
        return dateFilter;
    }

    /**
     * Maps config id to (cost field → source field) from the field-mapping entries. A repeated
     * cost field keeps the last entry's source field. Configs with no entries get no key at all.
     */
    public static Map<Long, Map<String, String>> getCollConfigMappingMap(List<DynamicObject> costCollectConfigs) {
        Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costCollectConfigs)) return collConfigMappingMap;
        costCollectConfigs.forEach(collConfig -> {
            DynamicObjectCollection fields = collConfig.getDynamicObjectCollection("fieldmapentity");
            for (DynamicObject field : fields) {
                String costfield = field.getString("costfield");
                String sourcefield = field.getString("sourcefield");
                collConfigMappingMap.computeIfAbsent(collConfig.getLong("id"), config -> new HashMap<>())
                        .put(costfield, sourcefield);
            }
        });
        return collConfigMappingMap;
    }

    /**
     * Same shape as the field mapping, but the values are the select values that
     * getSrcQFiltersForNoTime checks for "costcenter".
     */
    public static Map<Long, Map<String, String>> getCollSelectValueMappingMap(List<DynamicObject> costCollectConfigs) {
        Map<Long, Map<String, String>> collSelectValueMappingMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costCollectConfigs)) return collSelectValueMappingMap;
        costCollectConfigs.forEach(collConfig -> {
            DynamicObjectCollection fields = collConfig.getDynamicObjectCollection("fieldmapentity");
            for (DynamicObject field : fields) {
                String costField = field.getString("costfield");
                String selectValue = field.getString("selectvalue");
                collSelectValueMappingMap.computeIfAbsent(collConfig.getLong("id"), config -> new HashMap<>())
                        .put(costField, selectValue);
            }
        });
        return collSelectValueMappingMap;
    }

    /**
     * Turns each config's stored filter_tag JSON into a QFilter built against its source bill's
     * metadata. Configs whose condition is empty or fails to deserialize get no entry.
     */
    public static Map<Long, List<QFilter>> getCollConfigFilterMap(List<DynamicObject> costCollectConfigs, String entity) {
        Map<Long, List<QFilter>> collConfigFilterMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(costCollectConfigs)) return collConfigFilterMap;
        costCollectConfigs.forEach(collConfig -> {
            String filterStr = collConfig.getString("filter_tag");
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                // For material allocation, the first row requiring billstatus "C" is dropped
                // before building, so bills in other statuses are also collected. Only that first
                // such row is removed.
                if ("aca_matalloc".equals(entity)) {
                    for (int i = 0; i < filterCondition.getFilterRow().size(); i++) {
                        SimpleFilterRow filterRow = (SimpleFilterRow) filterCondition.getFilterRow().get(i);
                        FilterValue filterRowValue = (FilterValue) filterRow.getValue().get(0);
                        if("billstatus".equals(filterRow.getFieldName()) && "C".equals(filterRowValue.getValue())){
                            filterCondition.getFilterRow().remove(i);
                            break;
                        }
                    }
                }
                String sourceEntity = collConfig.getString("sourcebill.id");
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(sourceEntity);
                FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                filterBuilder.buildFilter();
                collConfigFilterMap.computeIfAbsent(collConfig.getLong("id"), config -> new ArrayList<>())
                        .add(filterBuilder.getQFilter());
            }
        });
        return collConfigFilterMap;
    }

    /**
     * Chooses the field that links each source bill to order entries and builds an "in" filter,
     * batched at 490000 ids. Any other source bill returns null, which the caller turns into a
     * no-match filter.
     */
    private static QFilter dealHasOrderEntryId(List<Long> mftOrderEntryIds, String sourceBillEntity) {
        QFilter filter = null;
        if (!CadEmptyUtils.isEmpty(mftOrderEntryIds)) {
            if ("om_mftorder".equals(sourceBillEntity) || "pom_mftorder".equals(sourceBillEntity) || "prop_mftorder".equals(sourceBillEntity)) {
                filter = InFilterHelper.getQFilterByBachSize("treeentryentity.id", new ArrayList<>(mftOrderEntryIds), "in", 490000);
            } else if ("im_mdc_mftmanuinbill".equals(sourceBillEntity) || "im_mdc_omcmplinbill".equals(sourceBillEntity) || "im_mdc_mftreturnbill".equals(sourceBillEntity)) {
                filter = InFilterHelper.getQFilterByBachSize("billentry.manuentryid", new ArrayList<>(mftOrderEntryIds), "in", 490000);
            } else if ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity) || "im_mdc_mftfeedorder".equals(sourceBillEntity) ||
                    "im_mdc_omoutbill".equals(sourceBillEntity) || "im_mdc_omreturnbill".equals(sourceBillEntity) || "im_mdc_omfeedbill".equals(sourceBillEntity)) {
                filter = InFilterHelper.getQFilterByBachSize("billentry.manuentryid", new ArrayList<>(mftOrderEntryIds), "in", 490000);
            } else if ("sfc_processreportbill".equals(sourceBillEntity) || "sfc_reportresource_adjust".equals(sourceBillEntity) || "pom_mftorderreport".equals(sourceBillEntity) || "om_processreport".equals(sourceBillEntity)
                    || "prop_mftorderreport".equals(sourceBillEntity) || "prop_processreportbill".equals(sourceBillEntity)) {
                // The two order-report bills keep the entry id in sumentry.mftentryid and are
                // given the ids as strings. The other report bills use sumentry.manufactureentryid
                // with numeric ids.
                if ("pom_mftorderreport".equals(sourceBillEntity) || "prop_mftorderreport".equals(sourceBillEntity)) {
                    List<String> entryStrIds = new ArrayList<>(mftOrderEntryIds.size());
                    for (Long id : mftOrderEntryIds) {
                        entryStrIds.add(String.valueOf(id));
                    }
                    filter = InFilterHelper.getQFilterByBachSize("sumentry.mftentryid", new ArrayList<>(entryStrIds), "in", 490000);
                } else {
                    filter = InFilterHelper.getQFilterByBachSize("sumentry.manufactureentryid", new ArrayList<>(mftOrderEntryIds), "in", 490000);
                }

            } else if ("cal_costrecord_subentity".equals(sourceBillEntity)) {
                filter = InFilterHelper.getQFilterByBachSize("entry.mainbillentryid", new ArrayList<>(mftOrderEntryIds), "in", 490000);
            }
        }
        return filter;
    }

    /**
     * Builds the exclusions set in system parameters for this org, target and source, and records
     * them on collectReport. A blank source bill or an unlisted combination returns an empty list.
     */
    private static List<QFilter> getCollectParamsQFilter(Long orgId, String targetBillEntity, String sourceBillEntity, String appNum, CollectReport collectReport) {
        List<QFilter> collConfigFilter = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(sourceBillEntity)) return collConfigFilter;
        if (("cad_costobject".equals(targetBillEntity) || "cad_plannedoutputbill".equals(targetBillEntity))
                && ("pom_mftorder".equals(sourceBillEntity) || "om_mftorder".equals(sourceBillEntity))) {
            Set<Long> notNeedCollectBillBizIdsForCo = SysParamHelper.getNotNeedCollectBillBizIds(orgId, targetBillEntity, sourceBillEntity, "bizsettingentry.transactiontype.fbasedataid.id", appNum);
            if (!CadEmptyUtils.isEmpty(notNeedCollectBillBizIdsForCo)) {
                QFilter notCollRangeFilter = new QFilter("transactiontype", "not in", notNeedCollectBillBizIdsForCo);
                collConfigFilter.add(notCollRangeFilter);
                collectReport.setTransactionTypes(notNeedCollectBillBizIdsForCo);
            }
        } else if ("cad_factnedoutputbill".equals(targetBillEntity) && ("im_mdc_mftmanuinbill".equals(sourceBillEntity) || "im_mdc_mftreturnbill".equals(sourceBillEntity)) ||
                "im_mdc_omcmplinbill".equals(sourceBillEntity)) {
            Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(orgId, targetBillEntity, sourceBillEntity, "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", appNum);
            Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
            Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
            if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                collectReport.setBizTypeIds(bizTypeIds);
                collConfigFilter.add(new QFilter("biztype", "not in", bizTypeIds));
            }
            if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                collectReport.setInvSchemeIds(invSchemeIds);
                collConfigFilter.add(new QFilter("invscheme", "not in", invSchemeIds));
            }
        } else if (("sca_matusecollect".equals(targetBillEntity) || "aca_matusecollect".equals(targetBillEntity)) && ("im_mdc_mftproorder".equals(sourceBillEntity) || "im_mdc_mftreturnorder".equals(sourceBillEntity)) ||
                "im_mdc_mftfeedorder".equals(sourceBillEntity) || "im_mdc_omoutbill".equals(sourceBillEntity) || "im_mdc_omreturnbill".equals(sourceBillEntity) || "im_mdc_omfeedbill".equals(sourceBillEntity)
                || "im_materialreqoutbill".equals(sourceBillEntity)) {
            Map<String, Set<Long>> notNeedCollectBillBizIdsMap = SysParamHelper.getNotNeedCollectBillBizIdsMap(orgId, targetBillEntity, sourceBillEntity, "bizsettingentry.biztype.fbasedataid.id,bizsettingentry.invscheme.fbasedataid.id", appNum);
            Set<Long> bizTypeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.biztype.fbasedataid.id");
            Set<Long> invSchemeIds = notNeedCollectBillBizIdsMap.get("bizsettingentry.invscheme.fbasedataid.id");
            if (!CadEmptyUtils.isEmpty(bizTypeIds)) {
                collectReport.setBizTypeIds(bizTypeIds);
                collConfigFilter.add(new QFilter("biztype", "not in", bizTypeIds));
            }
            if (!CadEmptyUtils.isEmpty(invSchemeIds)) {
                collectReport.setInvSchemeIds(invSchemeIds);
                collConfigFilter.add(new QFilter("invscheme", "not in", invSchemeIds));
            }

        }
        return collConfigFilter;
    }


    /**
     * Returns whether the org has an import scheme with billstatus "C" for the given cost account
     * and app. A null costAccountId is passed straight into the condition.
     */
    private static boolean existImportScheme(Long orgId, Long costAccountId, String appNum) {
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costAccountQF = new QFilter("costaccount", "=", costAccountId);
        QFilter billStatusQF = new QFilter("billstatus", "=", "C");
        QFilter appNumQF = new QFilter("appnum", "=", appNum);
        QFilter[] mfgFeeImpSchQF = {orgQF, costAccountQF, billStatusQF, appNumQF};
        return QueryServiceHelper.exists("sca_mfgfeeimpsch", mfgFeeImpSchQF);
    }

    /**
     * Finds the accounting system in which calOrgId is a business accounting org. With none, or
     * more than one, it gives up and returns null. Otherwise it climbs that system's main view.
     */
    private static DynamicObjectCollection getConfigPlanByUpOrg(Long calOrgId, String appNum, QFilter qFilter) {

        // 先获取当前组织对应的的核算体系
        QFilter bizOrgQf = new QFilter("bizorgentry.bizorg", "<>", 0L);
        bizOrgQf.and(new QFilter("bizorgentry.bizacctorg", "=", calOrgId));
        DynamicObjectCollection accSysColl = QueryServiceHelper.query("bd_accountingsys", "id,number,name,bizorgentry.bizorg as org", bizOrgQf.toArray(), null);
        Set<Long> accSysCollIds = Sets.newHashSet();
        accSysColl.forEach(obj -> accSysCollIds.add(obj.getLong("id")));
        if(accSysCollIds.size() == 0){
            return null;
        }
        // 对应多个核算体系时不取上级方案
        if(accSysCollIds.size() > 1){
            logger.info("创建组织有多个核算体系，需维护成本账簿");
            return null;
        }
        // The first row's system is used. Several rows of one system are allowed, since only
        // distinct system ids are counted above.
        Long accSysId = ((DynamicObject)accSysColl.get(0)).getLong("id");
        Long orgViewId = getOrgViewId(accSysId);
        DynamicObjectCollection supperConfigPlan = getConfigByParentOrg(orgViewId, calOrgId, appNum, qFilter, 1);
        if (supperConfigPlan != null) {
            for (DynamicObject dynamicObject : supperConfigPlan) {
                // Relabels the inherited plans as calOrgId's own, so that getConfigPlanIds groups
                // them under calOrgId and they win over any ancestor plan with the same key.
                dynamicObject.set("org", calOrgId);
            }
        }

        return supperConfigPlan;

    }

    /**
     * Climbs parent links in bos_org_structure for the given view and returns the first ancestor's
     * account-independent plans that match qFilter. It returns null at the top, or when the count
     * reaches 30, so at most 29 parent lookups are made.
     */
    private static DynamicObjectCollection getConfigByParentOrg(Long orgViewId, Long calOrgId, String appNum, QFilter qFilter, int count) {

        //递归表达式最多30级，防死循环
        if (count == 30) {
            logger.info("所属核算体系的主视图下，递归获取上级组织的成本归集配置方案已达最大值 ==>{}", count);
            return null;
        }
        //查询当前组织是否有上级组织
        QFilter q = new QFilter("org.id", "=", calOrgId);
        q.and("view.id", "=", orgViewId);
        DynamicObject currentOrgStruct = QueryServiceHelper.queryOne("bos_org_structure", "parent", new QFilter[]{q});
        // 有就需要判断是否有上级的配置方案
        if (currentOrgStruct != null && !CadEmptyUtils.isEmpty(currentOrgStruct.getLong("parent"))) {
            Long parentOrgId = currentOrgStruct.getLong("parent");
            QFilter filter1 = new QFilter("org", "=", parentOrgId);
            filter1.and("appnum", "=", appNum);
            filter1.and("costaccount", "=", 0L);
            if (qFilter != null) {
                filter1.and(qFilter);
            }
            DynamicObjectCollection parentConfigPlan = QueryServiceHelper.query("cad_costconfigplan",
                    "id,org,costbill,calmethod,costcalcdimension", new QFilter[]{filter1});
            // 如果有就设置到上级，没有就继续向上取值
            if (parentConfigPlan == null || parentConfigPlan.size() == 0) {
                count++;
                return getConfigByParentOrg(orgViewId, parentOrgId, appNum, qFilter, count);
            } else {
                return parentConfigPlan;
            }
        }
        return null;

    }


    /**
     * Returns the id of the accounting system's main-view row. If several rows match, the last one
     * read wins; if none match, it returns 0, and getConfigByParentOrg then finds no structure
     * rows.
     */
    public static Long getOrgViewId(Long calSysId) {
        Long orgViewId = 0L;
        // 找到当前核算体系下主视图
        QFilter q = new QFilter("accountingsys.id", "=", calSysId);
        q.and("ismainview", "=", Boolean.TRUE);
        DataSet dataSet = QueryServiceHelper.queryDataSet("query-bos_org_view", "bd_accountingsysviewsch", "id", new QFilter[]{q}, null);
        for (Row row : dataSet) {
            orgViewId = row.getLong("id");
        }

        return orgViewId;
    }


    /**
     * Maps each config id to a plan row, with id, number and costconfig, that references it. When
     * one config appears in several plans, the row read last wins.
     */
    public static Map<Long, DynamicObject> getCollPlan2ConfigsMap(Set<Long> configIds) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        QFilter filter = new QFilter("configinfoentity.costconfig", "in", configIds);
        DynamicObjectCollection collConfigSchemes = QueryServiceHelper.query("cad_costconfigplan", "id,number,configinfoentity.costconfig costconfig", new QFilter[]{filter});
        for (DynamicObject collConfigScheme : collConfigSchemes) {
            map.put(collConfigScheme.getLong("costconfig"), collConfigScheme);
        }
        return map;
    }
}
