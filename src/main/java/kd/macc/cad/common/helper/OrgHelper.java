/*
 * Works out which accounting organizations the current user may act on, and builds dropdown items,
 * cost-center id sets and organization-to-company mappings from that for cost accounting screens.
 * Permission lookups go through PermissionServiceHelper and are narrowed to duty "10"
 * organizations by OrgUnitServiceHelper. Several combo builders reuse those id lists, query
 * bos_org ordered by number, and swap the login organization into the first slot. Cost-center
 * helpers combine status and enable filters with multi-factory, cost-center-group and date-window
 * restrictions evaluated against the current time. A static map caching organizations whose
 * multi-factory parameter is on is shared by isOrgEnableMultiFactory and getOrgEnableMultiFactory,
 * and the company lookup climbs corporation links and then parent organizations with bounded
 * depth.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

public class OrgHelper {

    /**
     * Process-wide cache shared by isOrgEnableMultiFactory and getOrgEnableMultiFactory. Only
     * organizations whose multi-factory parameter came back true are stored, so a missing key
     * means "not known to be enabled" and a false result is fetched again on every call. No shown
     * code ever removes entries.
     */
    private static Map<Long, Boolean> orgEnableMultiFactoryMap = new HashMap<>(200);

    /**
     * 获取有权限的核算组织下拉项，第一项为当前登录组织
     */
    public static List<ComboItem> getOrgComboItems(String entityId, String appNum) {
        // Resolves the permitted accounting organization ids via getCurrAccountOrg, which falls
        // back to the "sca" app when appNum is empty. It then loads their ids and names ordered by
        // number and reorders them so the login organization comes first.
        List<Long> permCalOrgIds = getCurrAccountOrg(entityId, appNum);

        QFilter filter = new QFilter("id", "in", permCalOrgIds);

        DynamicObjectCollection cols = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter},
                "number asc");
        // An empty query yields null rather than an empty list, so callers must null-check. An
        // empty id list leads here too when the user has no permitted organizations.
        if (CollectionUtils.isEmpty(cols)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<ComboItem>();
        ComboItem firstItem = null;
        // i counts the items actually appended, so it always equals the index of the item just
        // added. The duplicate branch skips the increment.
        int i=0;
        for (DynamicObject acctOrg : cols) {
            String acctOrgId = acctOrg.getString("id");

            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrgId);

            // Remembers the first row's item so the login organization can be swapped with it.
            // Only the very first loop pass sets it, before the duplicate check.
            if (i == 0)
                firstItem = item;

            // 过滤重复组织
            if (acctItems.contains(item))
                continue;
            acctItems.add(item);

            // 把登录组织移动到第一项
            String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
            // Swaps the login organization into slot 0 and the previous first item into its old
            // slot. For example, with rows A, B, C and login C at i=2, the list becomes C, B, A.
            // If the login organization is already first, i is 0 and both sets write the same
            // item.
            if (acctOrgId.equals(loginOrgId)) {
                acctItems.set(0, item);
                acctItems.set(i, firstItem);
            }
            // Skipped duplicates never reach this line, so list indexes and i stay aligned for the
            // swap above.
            i++;
        }

        return acctItems;
    }

    @Deprecated
    public static List<ComboItem> getOrgComboItems(String entityId) {
        // Deprecated variant whose permission lookup is tied to the "cal" app through the
        // one-argument getCurrAccountOrg. Apart from that, it behaves like the two-argument
        // overload, including the null return on no rows and the login-first reordering.
        List<Long> permCalOrgIds = getCurrAccountOrg(entityId);

        QFilter filter = new QFilter("id", "in", permCalOrgIds);

        DynamicObjectCollection cols = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter},
                "number asc");
        if (CollectionUtils.isEmpty(cols)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<ComboItem>();
        ComboItem firstItem = null;
        int i=0;
        for (DynamicObject acctOrg : cols) {
            String acctOrgId = acctOrg.getString("id");

            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrgId);

            if (i == 0)
                firstItem = item;

            // 过滤重复组织
            if (acctItems.contains(item))
                continue;
            acctItems.add(item);

            // 把登录组织移动到第一项
            String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
            if (acctOrgId.equals(loginOrgId)) {
                acctItems.set(0, item);
                acctItems.set(i, firstItem);
            }
            i++;
        }

        return acctItems;
    }


    public static List<ComboItem> getAccountOrg(String entityId, String appNum) {

        List<ComboItem> orgItems = new ArrayList<ComboItem>();
        // Same id source as getOrgComboItems, but with no login-organization reordering. An empty
        // query gives an empty list instead of null, because the loop simply adds nothing.
        List<Long> orgIds = kd.macc.cad.common.helper.OrgHelper.getCurrAccountOrg(entityId, appNum);

        QFilter qfId = new QFilter("id", "in", orgIds);
        // The results are sorted by organization number, and that order is kept in the returned
        // items because nothing reorders them afterwards.
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{qfId},
                "number asc");

        ComboItem item;
        for(DynamicObject acctOrg : org){
            item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrg.getString("id"));
            //过滤重复组织
            if(!orgItems.contains(item))
                orgItems.add(item);
        }

        return orgItems;
    }

    @Deprecated
    public static List<ComboItem> getAccountOrg(String entityId) {

        List<ComboItem> orgItems = new ArrayList<ComboItem>();
        // Deprecated counterpart that resolves permitted organizations against the "cal" app
        // instead of a caller-supplied app number.
        List<Long> orgIds = kd.macc.cad.common.helper.OrgHelper.getCurrAccountOrg(entityId);

        QFilter qfId = new QFilter("id", "in", orgIds);
        DynamicObjectCollection org = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{qfId},
                "number asc");

        ComboItem item;
        for(DynamicObject acctOrg : org){
            item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrg.getString("id"));
            //过滤重复组织
            if(!orgItems.contains(item))
                orgItems.add(item);
        }

        return orgItems;
    }

    /**
     * 获取当前用户有权限的核算组织
     */
    public static List<Long> getCurrAccountOrg(String entityId, String appNum) {
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        // The user id comes from the request context, so these lookups only work inside a request
        // that carries a logged-in user.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // An empty app number defaults to "sca". The app's inner id from AppMetadataCache, not the
        // number, is what the permission service receives.
        if (CadEmptyUtils.isEmpty(appNum)) appNum = "sca";
        String appInnerId =  AppMetadataCache.getAppInfo(appNum).getId();

        // 取登录用户有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, "47150e89000000ac");
        // With permission to all organizations, the full duty "10" list replaces the explicit
        // grant list. Otherwise only the granted ids that carry that duty are kept.
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();

        if (hasAllOrgPerm) {
            // 有所有核算组织权限，则查询所有的核算组织
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if(!CadEmptyUtils.isEmpty(allOrgIds)) {
            // 筛选出有核算职能的组织
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        // When the user has neither all-organization permission nor any granted organization, the
        // empty list created at the top is returned.
        return hasPermOrgIds;
    }

    /**
     * 从标准成本组织中获取标准成本的组织方便查询（已启用的）
     * @param entityId
     * @param appNum
     * @return
     */
    public static List<Long> getCurrStartCalcAccountOrg(String entityId, String appNum) {
        // Resolves the permitted accounting organizations exactly as getCurrAccountOrg does, then
        // keeps only those that have an enabled standard-cost start record for the given app.
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (CadEmptyUtils.isEmpty(appNum)) appNum = "sca";
        String appInnerId =  AppMetadataCache.getAppInfo(appNum).getId();

        // 取登录用户有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();

        if (hasAllOrgPerm) {
            // 有所有核算组织权限，则查询所有的核算组织
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if(!CadEmptyUtils.isEmpty(allOrgIds)) {
            // 筛选出有核算职能的组织
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }

        // Returns early with the empty list so no sca_startstdcost query runs with an empty "in"
        // filter.
        if (CadEmptyUtils.isEmpty(hasPermOrgIds)){
            return hasPermOrgIds;
        }

        QFilter orgQF = new QFilter("org","in",hasPermOrgIds);
        QFilter enableQF = new QFilter("entryentity.isenabled","=",true);
        QFilter appNumQF = new QFilter("appnum","=",appNum);


        // The three filters are ANDed: organization among the permitted ids, an enabled entry, and
        // a matching app number. Note that appNum has already been defaulted to "sca" if it was
        // empty.
        DynamicObjectCollection query = QueryServiceHelper.query("sca_startstdcost","id,org.id orgid",new QFilter[]{orgQF,enableQF,appNumQF});
        List<Long> hasPermCalcOrgIds = Lists.newArrayListWithCapacity(16);
        // Organization ids are appended in the order returned, with no de-duplication. An
        // organization can therefore appear more than once if the query yields several rows for
        // it.
        if (query!=null){
            query.forEach(e -> hasPermCalcOrgIds.add(e.getLong("orgid")));
        }
        return hasPermCalcOrgIds;
    }

    /**
     * 组织的启用标准成本核算的成本核算账簿，未启用用返回
     * @param orgId
     * @param appNum
     * @return
     */
    public static List<Long> getOrgUseStdCostAccount(Long orgId, String appNum) {
        // Collects the cost account ids on enabled entries of the organization's standard-cost
        // start records for one app. An organization with no such entries yields an empty list.
        List<Long> matList = new ArrayList<>(10);

        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter enableQF = new QFilter("entryentity.isenabled", "=", true);
        QFilter appNumQF = new QFilter("appnum", "=", appNum);

        // Each row carries the cost account id under the alias id, read by getLong below. The app
        // number is used as given here, with no default applied.
        DynamicObjectCollection query = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount.id id,entryentity.costaccount.name name",
                new QFilter[]{orgQF, enableQF, appNumQF});
        //构建返回对象

        query.forEach(s -> matList.add(s.getLong("id")));
        return matList;
    }

    /**
     * 获取当前用户有权限的核算组织
     */
    @Deprecated
    public static List<Long> getCurrAccountOrg(String entityId) {
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Deprecated variant fixed to the "cal" app. The branch logic below is the same as the
        // app-aware overload.
        String appInnerId =  AppMetadataCache.getAppInfo("cal").getId();

        // 取登录用户有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();

        if (hasAllOrgPerm) {
            // 有所有核算组织权限，则查询所有的核算组织
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if(!CadEmptyUtils.isEmpty(allOrgIds)) {
            // 筛选出有核算职能的组织
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        return hasPermOrgIds;
    }

    public static List<ComboItem> getCostCenterByAccoutOrg(String orgId) {
        List<QFilter> filters = new ArrayList<>();
        // With no organization id, the organization filter is omitted, and every cost center with
        // status "C" and enable true is returned.
        if (!StringUtils.isEmpty(orgId)) {
            filters.add(new QFilter("accountorg", "=", Long.valueOf(orgId)));
        }
        // Status "C" and enable=true are always applied, whatever organization is passed.
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));

        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter",
                "id,name", filters.toArray(new QFilter[0]), "number asc");
        // Null, not an empty list, signals that no cost center matched.
        if (CadEmptyUtils.isEmpty(costCenter))
            return null;

        List<ComboItem> centerItems = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(center.getString("name")));
            item.setValue(center.getString("id"));
            // 过滤重复组织
            if (!centerItems.contains(item))
                centerItems.add(item);
        }

        return centerItems;
    }

    /**
     * 成本中心组 根据组织 生产组织 有效性 过滤对应的成本中心组id
     * @param orgId
     * @param manuOrgIds
     * @return
     */
    public static List<ComboItem> getCostCenterGroup(Long orgId, List<Long> manuOrgIds) {

        // 根据组织和有效日期过滤成本中心组
        List<QFilter> filters = new ArrayList<>();
        // Both the organization and manufacturing-organization filters are optional. With neither
        // given, only the date window below restricts the groups.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filters.add(new QFilter("org", "=", orgId));
        }

        if (!CadEmptyUtils.isEmpty(manuOrgIds)){
            QFilter manuOrgFilter = new QFilter("manuorg", "in", manuOrgIds);
            filters.add(manuOrgFilter);
        }

        // 按当前日期过滤有效期内的成本中心组
        Date date = new Date();
        // The validity window is half-open: a group counts if effectdate <= now and expdate > now.
        // For example, a group expiring exactly now is excluded.
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate",">", date);
        filters.add(dateFilter);

        DynamicObject[] costCenterGroup = BusinessDataServiceHelper.load("cad_costcentergroup",
                "id,name", filters.toArray(new QFilter[0]), "number asc");
        // Returns null when no group is in the window, the same convention as the other combo
        // builders in this class.
        if (CadEmptyUtils.isEmpty(costCenterGroup))
            return null;

        List<ComboItem> centerGroupItems = new ArrayList<>();
        for (DynamicObject centerGroup : costCenterGroup) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(centerGroup.getString("name")));
            item.setValue(centerGroup.getString("id"));
            // 过滤重复组织
            if (!centerGroupItems.contains(item))
                centerGroupItems.add(item);
        }

        return centerGroupItems;
    }


    /**
     * 根据 组织 生产组织 成本中心组 有效性 过滤对应的成本中心id
     * @param orgId
     * @param manuOrgIds
     * @param costCenterGroupIds
     * @return
     */
    public static List<ComboItem> getCostCenter(Long orgId, List<Long> manuOrgIds,List<Long> costCenterGroupIds, String appId , String entityId) {

        List<QFilter> filters = new ArrayList<>();
        // Uses the same optional organization filter and the fixed status/enable filters as
        // getCostCenterByAccoutOrg. Further restrictions are ANDed on below.
        if (!CadEmptyUtils.isEmpty(orgId)) {
            filters.add(new QFilter("accountorg", "=", orgId));
        }
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));

        // 根据生产组织 id 去获取 多工厂配置的成本中心
        if(!CadEmptyUtils.isEmpty(manuOrgIds)){

            // 获取当前组织下匹配生产组织的成本中心
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(orgId, manuOrgIds, appId, entityId);
            // The id filter built by CostCenterHelper from the multi-factory setup is ANDed in, so
            // only centers linked to the given manufacturing organizations remain.
            filters.add(costCenterIdFilter);
        }

        // 根据成本中心组 id获取对应的成本中心去限定 成本中心id
        if (!CadEmptyUtils.isEmpty(costCenterGroupIds)){
            QFilter costGroupFilter = new QFilter("id", "in", costCenterGroupIds);
            // Reads the member cost centers from the selected groups' entry rows. The alias
            // coscenterid is what the stream below reads.
            DynamicObjectCollection cosCenterGroup = QueryServiceHelper.query("cad_costcentergroup", "entryentity.costcenter coscenterid", new QFilter[]{ costGroupFilter});
            if ( !CadEmptyUtils.isEmpty(cosCenterGroup)){
                // Collecting into a set removes cost centers that belong to more than one selected
                // group.
                Set<Long> cosCenterId = cosCenterGroup.stream().map(dynamicObject -> dynamicObject.getLong("coscenterid")).collect(Collectors.toSet());
                QFilter manuOrgFilter = new QFilter("id", "in", cosCenterId);
                filters.add(manuOrgFilter);
            } else {
                // Selected groups with no member rows add an always-false condition, so the load
                // finds nothing and the method returns null instead of ignoring the group
                // selection.
                filters.add(QFilter.of("1=0"));
            }
        }

        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter",
                "id,name", filters.toArray(new QFilter[0]), "number asc");
        // A null return covers both "no matching centers" and the always-false group case above.
        if (CadEmptyUtils.isEmpty(costCenter))
            return null;

        List<ComboItem> centerItems = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(center.getString("name")));
            item.setValue(center.getString("id"));
            // 过滤重复组织
            if (!centerItems.contains(item))
                centerItems.add(item);
        }

        return centerItems;
    }

    /**
     * 获取账簿-获取成本账簿id
     * @param accountOrgId
     * @return
     */
    public static Long getCostAccountByAccoutOrg(Long accountOrgId) {
        // Three ANDed filters select standard-cost-enabled main accounts of the organization. The
        // ordering clause therefore only orders among main accounts.
        QFilter accountorgQF = new QFilter("calorg", "=", accountOrgId);
        QFilter enablestdtQF = new QFilter("enablestandardcost", "=", Boolean.TRUE);
        QFilter ismainaccountQF = new QFilter("ismainaccount", "=", Boolean.TRUE);
        String orderby = "ismainaccount DESC, number ASC";
        DynamicObjectCollection result = QueryServiceHelper.query("cal_bd_costaccount", "id, name,ismainaccount", new QFilter[]{accountorgQF, enablestdtQF, ismainaccountQF}, orderby);
        if ((result != null) && result.size() != 0) {
            // A result is given only when exactly one account matches. Zero accounts, or more than
            // one main account (for example two), both return 0L, so callers cannot tell these
            // cases apart.
            if (result.size() > 1) {
                return 0L;
            } else {
                DynamicObject costaccount = (DynamicObject) result.get(0);
                return costaccount.getLong("id");
            }
        } else {
            return 0L;
        }
    }

    public static Long getCostAccountByOrg(Long orgId, String appId) {
        // An empty organization or app id short-circuits to 0L before any query, so callers treat
        // 0 as "no account".
        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(appId)){
            return 0L;
        }
        QFilter filter = new QFilter("calorg", "in", orgId);
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter statusFilter = new QFilter("status", "=", "C");

        // 根据组织和过滤出成本账簿的enablestandardcost字段去获取
        if (!CadEmptyUtils.isEmpty(orgId)) {
            // ANDs in the filter from StartCostHelper, which limits the result to cost accounts
            // enabled for the organization and app.
            filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(orgId, appId));
        }

        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount",
                "id,name", new QFilter[] {filter, statusFilter, enableFilter},
                "ismainaccount desc,number asc");

        // Takes the first row, so a main account beats a non-main one, and ties are broken by the
        // lowest number. An empty result gives 0L.
        return CollectionUtils.isEmpty(ccs)?0L:ccs.get(0).getLong("id");
    }

    /**
     * 获取当前用户有权限的核算组织
     */
    public static List<Long> getHasPermAccountOrgIds(String entityId, String appNum) {
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Mirrors getCurrAccountOrg: an empty app number defaults to "sca" before the app's inner
        // id is looked up.
        if (CadEmptyUtils.isEmpty(appNum)) {
            appNum = "sca";
        }
        String appInnerId =  AppMetadataCache.getAppInfo(appNum).getId();

        // 取登录用户有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();

        if (hasAllOrgPerm) {
            // 有所有核算组织权限，则查询所有的核算组织
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if(!CadEmptyUtils.isEmpty(allOrgIds)) {
            // 筛选出有核算职能的组织
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        return hasPermOrgIds;
    }

    /**
     * 获取当前用户有权限的核算组织
     */
    @Deprecated
    public static List<Long> getHasPermAccountOrgIds(String entityId) {
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appInnerId =  AppMetadataCache.getAppInfo("cal").getId();

        // 取登录用户有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, "47150e89000000ac");
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();

        if (hasAllOrgPerm) {
            // 有所有核算组织权限，则查询所有的核算组织
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if(!CadEmptyUtils.isEmpty(allOrgIds)) {
            // 筛选出有核算职能的组织
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        return hasPermOrgIds;
    }


    /**
     * 获取当前用户有权限的核算组织
     */
    public static List<Long> getHasPermAccountOrgIds(Long userId) {

        // Uses the user's overall permitted organizations, not an app-, entity- or
        // permission-item-specific query, and then keeps the duty "10" ones.
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(userId).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds,"10");
        // Falls back to every duty "10" organization only when the user has no permitted
        // organizations at all. If the user has some but none carry the duty, the empty filtered
        // list is returned.
        if(CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)){
            orgIds = OrgUnitServiceHelper.getAllOrg("10");
        }
        return orgIds;
    }


    /**
     * 获取当前用户有权限的核算组织
     */
    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entityId, String appNum, String perm) {
        // Same flow as getHasPermAccountOrgIds(entityId, appNum), except the permission item is
        // supplied by the caller instead of the fixed item id.
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (CadEmptyUtils.isEmpty(appNum)) {
            appNum = "sca";
        }
        String appInnerId =  AppMetadataCache.getAppInfo(appNum).getId();

        // 取登录用户有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, perm);
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();

        if (hasAllOrgPerm) {
            // 有所有核算组织权限，则查询所有的核算组织
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if(!CadEmptyUtils.isEmpty(allOrgIds)) {
            // 筛选出有核算职能的组织
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        return hasPermOrgIds;
    }


    /**
     * 获取当前用户有权限的核算组织
     */
    @Deprecated
    public static List<Long> getHasPermAccountOrgIdsByPermItem(String entityId, String perm) {
        List<Long> hasPermOrgIds = Lists.newArrayListWithCapacity(16);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Deprecated variant tied to the "cal" app, with a caller-supplied permission item.
        String appInnerId =  AppMetadataCache.getAppInfo("cal").getId();

        // 取登录用户有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityId, perm);
        boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
        List<Long> allOrgIds = hasPermOrgResult.getHasPermOrgs();

        if (hasAllOrgPerm) {
            // 有所有核算组织权限，则查询所有的核算组织
            hasPermOrgIds = OrgUnitServiceHelper.getAllOrg("10");
        } else if(!CadEmptyUtils.isEmpty(allOrgIds)) {
            // 筛选出有核算职能的组织
            hasPermOrgIds = OrgUnitServiceHelper.filterOrgDuty(allOrgIds, "10");
        }
        return hasPermOrgIds;
    }

    /**
     * 根据共享类型获取能共享的范围
     *
     * @param orgIds，勾选的组织
     * @param strage,共享范围
     * <p>1 当前核算组织
     *    2 由核算组织出发可达的组织
     *    5 所有组织
     *    6 下级核算组织
     *    7 勾选组织，当前核算组织+下属核算组织用这个
     * @return
     */
    public static List<Long> getOrgRangBy(List<Long> orgIds, String strage) {
        List<Long> list = new ArrayList<>();
        // The strategy must not be null, since switching on a null String throws
        // NullPointerException. Unknown codes fall to default and yield an empty list.
        switch (strage) {
            // Codes "1" and "2" share a branch: all subordinate organizations of the given ones in
            // view "10", with the flag true passed through as the last argument.
            case "1":
            case "2":
                //当前核算组织/由核算组织出发可达的组织
                list = OrgUnitServiceHelper.getAllSubordinateOrgs(
                        Long.parseLong("10"), orgIds, true);
                break;
            // Code "5" ignores orgIds and returns every organization of view "10" as reported by
            // getAllOrgByViewId.
            case "5":
                list = OrgUnitServiceHelper.getAllOrgByViewId(
                        Long.parseLong("10"), true);
                break;
            // Code "6" calls the same subordinate lookup as "1"/"2", but copies it into the fresh
            // list and tolerates an empty or null result.
            case "6":
                List<Long> listSub = OrgUnitServiceHelper.getAllSubordinateOrgs(
                        Long.parseLong("10"), orgIds, true);
                if (!CadEmptyUtils.isEmpty(listSub))
                    list.addAll(listSub);
                break;
            // Code "7" returns the caller's ids unchanged, apart from copying them into a new
            // list. A null orgIds would throw here.
            case "7":
                list.addAll(orgIds);
                break;
            default:
                break;
        }

        return list;
    }

    @SdkDeprecated
    public static boolean isOrgEnableMultiFactory(Long calOrgId){
        // A null organization is reported as not enabled, without touching the cache or the
        // parameter service.
        if(calOrgId == null)
            return false;
        // A cache hit can only be true, because only true values are stored. A miss is followed by
        // a parameter read.
        Boolean isEnable = orgEnableMultiFactoryMap.get(calOrgId);
        if (isEnable == null){
            isEnable = (Boolean) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D","10",calOrgId,0L,"multifactoryaccount");
            // Only a true value is cached. A false or missing parameter is read again on each
            // later call for the same organization.
            if(isEnable != null && isEnable){
                orgEnableMultiFactoryMap.put(calOrgId,isEnable);
            }
        }

        // A missing parameter is treated as not enabled, which avoids unboxing a null Boolean on
        // return.
        if (isEnable == null)
            return false;

        return isEnable;
    }


    /**
     * 获取有权限的核算组织下拉项，第一项为当前登录组织
     */
    public static List<ComboItem> getOrgComboItems(String entityName,String permItemId,String appId) {
        // Unlike the two-argument overloads, appId here goes straight to getAllPermOrgs without
        // being resolved through AppMetadataCache. An empty value still defaults to "sca".
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if ( CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityName, permItemId);

        QFilter filter = null;
        // With all-organization permission, every duty "10" organization is offered. Otherwise the
        // granted list is narrowed to that duty. The loop below then applies the same dedupe and
        // login-first swap as the other getOrgComboItems overloads.
        if( rs.hasAllOrgPerm()){
            filter = new QFilter("id", "in", OrgUnitServiceHelper.getAllOrg("10"));
        }else{
            filter = new QFilter("id", "in", OrgUnitServiceHelper.filterOrgDuty(rs.getHasPermOrgs(), "10"));
        }

        DynamicObjectCollection cols = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter},
                "number asc");
        if (CollectionUtils.isEmpty(cols)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<ComboItem>();
        ComboItem firstItem = null;
        int i=0;
        for (DynamicObject acctOrg : cols) {
            String acctOrgId = acctOrg.getString("id");

            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrgId);

            if (i == 0)
                firstItem = item;

            // 过滤重复组织
            if (acctItems.contains(item))
                continue;
            acctItems.add(item);

            // 把登录组织移动到第一项
            String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
            if (acctOrgId.equals(loginOrgId)) {
                acctItems.set(0, item);
                acctItems.set(i, firstItem);
            }
            i++;
        }

        return acctItems;
    }

    public static Set<Long> getMaterialByCalOrgId(Set<Long> calOrgIds){
        Set<Long> mats = new HashSet<>();

        // One base-data filter and one query per accounting organization. A null set throws here,
        // and an empty set returns an empty set.
        for(Long calOrgId : calOrgIds){
            QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", calOrgId);
            // try-with-resources closes each DataSet before the next organization is queried.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getMaterialByCalOrgId", "bd_material", "masterid", new QFilter[]{qfMat}, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long masterid =  row.getLong("masterid");
                    // Rows without a master id are skipped. Masters shared by several
                    // organizations collapse into a single entry because mats is a set.
                    if(CadEmptyUtils.isEmpty(masterid))
                        continue;
                    mats.add(masterid);
                }
            }
        }

        return mats;
    }


    public static List<Long> getOrgEnableMultiFactory(List<Long> orgIds){
        List<Long> resultOrg = new ArrayList<>();

        // orgIds must be non-null, since isEmpty is called directly on it.
        if (orgIds.isEmpty()){
            return resultOrg;
        }

        for (Long orgId : orgIds){
            // Because only true is ever cached, a non-null hit means the organization is enabled,
            // which is why the else branch adds it without checking the value.
            Boolean isEnable = orgEnableMultiFactoryMap.get(orgId);
            if (isEnable == null){
                Boolean multiFactoryAccount = (Boolean) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "multifactoryaccount");

                // Boolean.TRUE.equals treats a null parameter as not enabled. Only enabled
                // organizations are cached and returned, in input order.
                if (Boolean.TRUE.equals(multiFactoryAccount)) {
                    orgEnableMultiFactoryMap.put(orgId, multiFactoryAccount);
                    resultOrg.add(orgId);
                }
            } else {
                resultOrg.add(orgId);
            }
        }
        return resultOrg;

    }



    /**
     * 获取有权限的核算组织下拉项(显示启用会计算平台的核算组织），第一项为当前登录组织
     */
    public static List<ComboItem> getMultiOrgComboItems(String entityId, String appNum) {
        // Permitted accounting organizations come from getCurrAccountOrg, which itself does the
        // all-permission check against the app's inner id.
        List<Long> permCalOrgIds = kd.macc.cad.common.helper.OrgHelper.getCurrAccountOrg(entityId,appNum);
        // A second permission query decides the filter below. It always passes "sca" directly as
        // the app value and uses the fixed permission item.
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getUserId()), "sca",entityId, "47150e89000000ac");

        QFilter filter = null;
        // Users with all-organization permission see every permitted accounting organization.
        // Others see only those with multi-factory accounting enabled, looked up through the
        // shared cache.
        if( rs.hasAllOrgPerm()){
            filter = new QFilter("id", "in", permCalOrgIds);
        }else{

            List<Long> orgEnableMultiFactoryIds = getOrgEnableMultiFactory(permCalOrgIds);
            filter = new QFilter("id", "in", orgEnableMultiFactoryIds);
        }

        DynamicObjectCollection cols = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter},
                "number asc");
        if (CollectionUtils.isEmpty(cols)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<ComboItem>();
        ComboItem firstItem = null;
        int i=0;
        for (DynamicObject acctOrg : cols) {
            String acctOrgId = acctOrg.getString("id");

            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrgId);

            if (i == 0)
                firstItem = item;

            // 过滤重复组织
            if (acctItems.contains(item))
                continue;
            acctItems.add(item);

            // 把登录组织移动到第一项
            String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
            if (acctOrgId.equals(loginOrgId)) {
                acctItems.set(0, item);
                acctItems.set(i, firstItem);
            }
            i++;
        }

        return acctItems;
    }

    @Deprecated
    public static List<ComboItem> getMultiOrgComboItems(String entityId) {
        List<Long> permCalOrgIds = kd.macc.cad.common.helper.OrgHelper.getCurrAccountOrg(entityId);

        // The deprecated variant always narrows to multi-factory-enabled organizations, with no
        // all-permission shortcut.
        List<Long> orgEnableMultiFactoryIds = getOrgEnableMultiFactory(permCalOrgIds);

        QFilter filter = new QFilter("id", "in", orgEnableMultiFactoryIds);

        DynamicObjectCollection cols = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{filter},
                "number asc");
        if (CollectionUtils.isEmpty(cols)) {
            return null;
        }

        List<ComboItem> acctItems = new ArrayList<ComboItem>();
        ComboItem firstItem = null;
        int i=0;
        for (DynamicObject acctOrg : cols) {
            String acctOrgId = acctOrg.getString("id");

            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(acctOrg.getString("name")));
            item.setValue(acctOrgId);

            if (i == 0)
                firstItem = item;

            // 过滤重复组织
            if (acctItems.contains(item))
                continue;
            acctItems.add(item);

            // 把登录组织移动到第一项
            String loginOrgId = String.valueOf(RequestContext.get().getOrgId());
            if (acctOrgId.equals(loginOrgId)) {
                acctItems.set(0, item);
                acctItems.set(i, firstItem);
            }
            i++;
        }

        return acctItems;

    }


    /**
     * 根据生产组织获取成本中心并给下拉项
     */
    public static List<ComboItem> getCentersByManuOrgIds(Long orgId, List<Long> manuList,String appId) {
        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }

        // getCenterIdsByManuOrgIds never returns an empty set. It returns {-1} when nothing is
        // configured, so this check only guards against other outcomes, and the -1 flows into the
        // id filter below.
        Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(orgId, manuList, appId);
        if (centerIds.isEmpty()) {
            return null;
        }
        QFilter filters = new QFilter("status", "=", "C");
        filters.and("enable", "=", true);
        // 按成本中心id过滤
        filters.and("id", "in",centerIds);

        // filters.toArray() turns the chained QFilter into the array that load expects. Results
        // are not sorted here, so item order is whatever load returns.
        DynamicObject[] costCenter = BusinessDataServiceHelper.load("bos_costcenter",
                "id,name", filters.toArray());
        if (CadEmptyUtils.isEmpty(costCenter))
            return null;

        List<ComboItem> centerItems = new ArrayList<>();
        for (DynamicObject center : costCenter) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(center.getString("name")));
            item.setValue(center.getString("id"));
            // 过滤重复
            if (!centerItems.contains(item))
                centerItems.add(item);
        }

        return centerItems;
    }

    /**
     * 生产组织关联的成本中心
     * @param orgId
     * @param manuList
     * @param appId
     * @return
     */
    @SdkDeprecated
    public static Set<Long> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuList,String appId) {
        // Wraps the single organization in a one-element list and delegates to the list overload,
        // inheriting its {-1} result when nothing matches.
        return getCenterIdsByManuOrgIds(Collections.singletonList(orgId),manuList,appId);
    }

    /**
     * 根据核算组织和生产组织查询成本中心信息
     */
    public static Set<Long> getCenterIdsByManuOrgIds(List<Long> orgIdList, List<Long> manuList, String appId) {
        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        Set<Long> centerIds = new HashSet<>(20);
        Date nowTime = new Date();
        // Every condition is ANDed: organization and manufacturing organization membership,
        // billstatus "C", the half-open date window effectdate <= now < expdate, and the app
        // number.
        QFilter qFilter = new QFilter("org", "in", orgIdList);
        qFilter.and("manuorg", "in",manuList);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">",nowTime);
        qFilter.and("appnum","=",appId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter as costcenterid", qFilter.toArray());
        // When no configuration row matches, the set holds only -1, so callers that build an "in"
        // filter from it get a non-empty filter list.
        if ( dynamicObjects.isEmpty()){
            centerIds.add(-1L);
            return centerIds;
        }
        for (DynamicObject dynamicObject : dynamicObjects){
            centerIds.add(dynamicObject.getLong("costcenterid"));
        }
        return  centerIds;
    }

    /**
     * 通过生产组织过滤有效的成本中心
     * @param orgId
     * @param manuList
     * @param appId
     * @return
     */
    @SdkDeprecated
    public static DynamicObjectCollection getCenterManyByManuOrgIds(Long orgId, List<Long> manuList,String appId) {
        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        Date nowTime = new Date();
        // The manufacturing-organization condition is optional here. With an empty list, every
        // valid row for the organization is returned, each row giving manuorg and a cost center
        // id.
        QFilter qFilter = new QFilter("org", "=", orgId);

        if (!CadEmptyUtils.isEmpty(manuList)){
            qFilter.and("manuorg", "in",manuList);
        }
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">",nowTime);
        qFilter.and("appnum","=",appId);
        return QueryServiceHelper.query("cad_centermanuorg", "manuorg,entryentity.costcenter as costcenterid", qFilter.toArray());
    }

    /**
     * 根据核算组织和成本中心id 获取已配置生产组织关系的成本中心（有效期内）
     * @param orgId 核算组织
     * @param centerIds 成本中心id
     * @param appId 应用编码，默认标准成本
     */
    public static Set<Long> getCenterManuOrgByIds(Long orgId, Set<Long> centerIds, String appId) {
        if (CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }
        Set<Long> centerSet = new HashSet<>(20);
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("org", "=", orgId);

        // Selects configuration rows whose entries contain any of the given cost centers. The set
        // returned holds those center ids, so it is a subset of the centers that were passed in.
        qFilter.and("entryentity.costcenter", "in",centerIds);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">",nowTime);
        qFilter.and("appnum","=",appId);
        DynamicObjectCollection query = QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter as costcenterid", qFilter.toArray());
        for (DynamicObject dynamicObject : query){
            centerSet.add(dynamicObject.getLong("costcenterid"));
        }
        return centerSet;
    }

    /**
     * 根据成本中心id 获取对应的生产组织（有效期内）
     *
     */
    public static Map<Long,Long> getCostCenterAndManuOrgMap(List<Long> costCenterIds,String appId) {
        if (CadEmptyUtils.isEmpty(appId)){
            appId = "sca";
        }

        Map<Long, Long> costCenterAndManuOrgMap = new HashMap<>(128);
        Date nowTime = new Date();
        // There is no organization filter, so rows from any organization that reference the
        // centers count, subject to billstatus, date window and app.
        QFilter qFilter = new QFilter("entryentity.costcenter", "in", costCenterIds);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">", nowTime);
        qFilter.and("appnum", "=", appId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_centermanuorg", "manuorg,entryentity.costcenter as costcenterid", qFilter.toArray());
        if (dynamicObjects.isEmpty()){
            return costCenterAndManuOrgMap ;
        }
        for (DynamicObject dynamicObject : dynamicObjects){
            // Rows with an empty cost center id are skipped.
            if (CadEmptyUtils.isEmpty(Long.valueOf(dynamicObject.getLong("costcenterid"))))
                continue;
            // When a center appears under several manufacturing organizations, later rows
            // overwrite earlier ones. Only one manufacturing organization per center survives,
            // depending on row order.
            costCenterAndManuOrgMap.put(dynamicObject.getLong("costcenterid"),dynamicObject.getLong("manuorg"));
        }
        return costCenterAndManuOrgMap;
    }

    /**
     * 根据核算组织过滤生产组织返回成本中心和生产组织的map
     * {成本中心：[生产组织1，生产组织2]}
     */
    @SdkDeprecated
    public static Map<Long,List<Long>> getCenterIdsByManuOrgIds(Long orgId, List<Long> manuList,List<Long> enableCostCenters,String appId){
        if (CadEmptyUtils.isEmpty(appId)){
            appId = "sca";
        }

        Map<Long, List<Long>> costCenterIdsMap = new HashMap<>(20);
        Date nowTime = new Date();
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and("manuorg", "in",manuList);
        qFilter.and("billstatus", "=", "C");
        qFilter.and("effectdate", "<=", nowTime);
        qFilter.and("expdate", ">",nowTime);
        qFilter.and("appnum","=",appId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_centermanuorg", "org,manuorg,entryentity.costcenter as costcenterid", qFilter.toArray());
        if ( dynamicObjects.isEmpty()){
            return  costCenterIdsMap;
        }
        for(DynamicObject dynamicObject : dynamicObjects){
            // Only cost centers present in enableCostCenters are kept. That list must be non-null,
            // and the contains test on it is a linear scan per row.
            if (!enableCostCenters.contains(dynamicObject.getLong("costcenterid"))){
                continue;
            }
            // Groups manufacturing organizations by cost center. For example, rows (C1,M1),
            // (C1,M2), (C2,M1) give {C1:[M1,M2], C2:[M1]}. A repeated row adds its manufacturing
            // organization twice.
            costCenterIdsMap.computeIfAbsent(dynamicObject.getLong("costcenterid"), p -> new ArrayList<>()).add(dynamicObject.getLong("manuorg"));
        }
        return  costCenterIdsMap;
    }


    /**
     * 获取当前用户有权限的核算组织
     */
    @Deprecated
    public static List<Long> getHasPermAccountOrgIds() {
        // Deprecated variant of getHasPermAccountOrgIds(Long) that reads the user id from the
        // request context. It has the same fallback to all duty "10" organizations only when the
        // user has no permitted organization at all.
        List<Long> permOrgIds = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
        List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds,"10");
        if(CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)){
            orgIds = OrgUnitServiceHelper.getAllOrg("10");
        }
        return orgIds;
    }

    /**
     * 获取当前核算组织对应的有权限的库存组织
     * @param accOrg
     * @param entityId
     * @param appId
     * @return
     */
    public static List<Long> getUserHasPermStoreOrgsByAccOrg(Long accOrg, String entityId, String appId){
        if(CadEmptyUtils.isEmpty(appId)) {
            appId = "sca";
        }

        // The accounting organization is first mapped to the production organizations the user may
        // use. An empty organization or entity id yields an empty list before any permission query
        // runs.
        List<Long> proOrgsByOrgEntity = getProOrgsByOrgEntity(accOrg, entityId, appId);
        List<Long> inventoryOrgs=Lists.newArrayListWithExpectedSize(8);
        if(proOrgsByOrgEntity==null || proOrgsByOrgEntity.isEmpty()){//没有权限的生产组织，那么直接返回组织
            return inventoryOrgs;
        }
        // Each production organization is expanded to its related inventory organizations through
        // views "04" to "05", including itself. The combined list may hold duplicates when
        // production organizations share inventory organizations.
        for (Long proOrg : proOrgsByOrgEntity) {
            //生产组织-到-库存组织， 包含自己
            List<Long> wtInventoryOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", proOrg, true);
            if(wtInventoryOrgs!=null){
                inventoryOrgs.addAll(wtInventoryOrgs);
            }
        }
        // 过滤出启用状态为B的库存组织
        if( inventoryOrgs!=null && !inventoryOrgs.isEmpty()){

            // Keeps only inventory organizations whose im_invstart record has startstatus "B".
            QFilter orgQf = new QFilter("org","in",inventoryOrgs);
            QFilter statusQf = new QFilter("startstatus","=","B");

            DynamicObjectCollection invStarts = QueryServiceHelper.query("im_invstart", "org", new QFilter[]{orgQf, statusQf});

            // When at least one start record matches, the matching organizations are returned.
            // Otherwise the code falls through and returns the whole unfiltered inventory list.
            if (invStarts!=null && !invStarts.isEmpty()){
                return invStarts.stream().map(dynamicObject -> dynamicObject.getLong("org")).collect(Collectors.toList());
            }

        }
        return inventoryOrgs;
    }


    /**
     * 根据核算组织获取可用的生产组织 (当前用户有权限的)
     */
    public static List<Long> getProOrgsByOrgEntity(Long orgId, String entityId, String appNum) {
        // Both guards return a fresh empty list, so callers never get null from this method.
        if (CadEmptyUtils.isEmpty(orgId))
            return Lists.newArrayListWithExpectedSize(0);

        if (StringUtils.isEmpty(entityId))
            return Lists.newArrayListWithExpectedSize(0);

        // appNum is passed through as given. Unlike most methods here, no "sca" default is applied
        // at this level.
        return  ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,entityId,appNum);
    }


    /**
     * 获取核算组织下的成本中心
     * @param orgId
     * @return
     */
    public static List<Long> getCostCentersByOrg(long orgId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountorg", "=", Long.valueOf(orgId)));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", Boolean.valueOf(true)));
        // Besides accounting organization, status "C" and enabled, centers must have orgduty 4.
        // Centers without that duty are not returned.
        filters.add(new QFilter("orgduty", "=", Long.valueOf(4L)));
        DynamicObjectCollection costCenters = QueryServiceHelper.query(
                "bos_costcenter", "id",  filters.toArray(new QFilter[0]));
       // Returns null rather than an empty list when the organization has no qualifying cost
       // center.
       if (costCenters.isEmpty()){
           return null;
       }
        return costCenters.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据组织编号正序排序组织id
     * @param orgIds
     * @return
     */
    public static List<Long> getOrgOrderByNumber(List<Long> orgIds) {
        List<Long> result = new ArrayList<>(10);
        List<QFilter> filters = Lists.newArrayList();
        filters.add(new QFilter("id", "in", orgIds));
        // Re-sorts the given ids by organization number. Ids that match no bos_org row drop out,
        // and repeated ids come back once per matching row.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getOrgInfo", "bos_org", "id",
                filters.toArray(new QFilter[0]), "number asc")) {
            // A null DataSet yields an empty list. The try block still closes nothing in that
            // case, because the resource is null.
            if (dataSet == null)
                return result;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                result.add(id);
            }
        }
        return result;
    }


    /**
     * 根据生产组织 取对应的库存组织，优先取自己
     */
    public static Long getInvOrgIdByProduce(Long manuOrgId) {
        Long stOrgId = 0L;
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(manuOrgId);
        param.setFromViewType("04");
        param.setToViewType("05");
        param.setDirectViewType("toorg");
        param.setIncludeSelf(true);
        // Looks up inventory organizations reachable from the production organization in the
        // "toorg" direction from view "04" to view "05", including the organization itself.
        List<Long> invList = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        if (!CadEmptyUtils.isEmpty(invList))
        {
            // If the production organization is its own inventory organization, it wins. Otherwise
            // the first related one is used, and 0L is returned when there is none.
            if(Sets.newHashSet(invList).contains(manuOrgId)){
                stOrgId = manuOrgId;
            }else {
                stOrgId = invList.get(0);
            }
        }

        return stOrgId;
    }

    /**
     * 根据 核算组织 获取生产组织
     */
    public static List<Long> getProOrgIdsByCalcOrg(Long calcOrg) {
        List<Long> prodOrgs = new ArrayList<>(10);
        OrgRelationParam param = new OrgRelationParam();
        // Queries the named relation from view "10" to view "04" in the "toorg" direction,
        // including the organization itself. An empty or null relation result leaves the list
        // empty rather than null.
        param.setNumber("Accounting_TO_Production_S");
        param.setOrgId(calcOrg);
        param.setToViewType("04");
        param.setFromViewType("10");
        param.setDirectViewType("toorg");
        param.setIncludeSelf(true);
        List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        if (!CadEmptyUtils.isEmpty(bizRelationOrgIds)) {
            prodOrgs.addAll(bizRelationOrgIds);
        }
        return prodOrgs;
    }

    /**
     * 根据成本类型获取核算组织
     */
    public static Long getCalcOrgByCostType(Long mnCostTypeId, Long hsCostTypeId, String appNum) {
        Long calOrg = 0L;
        // For the "sca" app, the organization comes from a cal_bd_costtypeorg row of the
        // accounting cost type with bizstatus "1" that is valid now (effectdate <= now <
        // invaliddate). queryOne takes a single row.
        if("sca".equals(appNum)) {
            Date date = new Date();
            QFilter filter = new QFilter("costtype", "=", hsCostTypeId);
            filter.and(new QFilter("bizstatus", "=", "1"));
            filter.and(new QFilter("effectdate", "<=", date));
            filter.and(new QFilter("invaliddate", ">", date));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                    "cal_bd_costtypeorg", "calorg", new QFilter[] { filter });
            if (dynamicObject != null) {
                calOrg = dynamicObject.getLong("calorg");
            }
        }else {
            // For any other app, the organization that created the management cost type is used.
            // The accounting cost type id is ignored on this path, and 0L is returned if nothing
            // is found.
            DynamicObject dynamicObject = CostTypeHelper.getCostType(mnCostTypeId, "createorg");
            if (dynamicObject != null) {
                calOrg = dynamicObject.getLong("createorg.id");
            }
        }
        return calOrg;
    }

    /**
     * 获取组织所属的核算组织
     * 如果本身是核算组织，则返回自己
     * 如果不是，则往上找出来
     *
     * @param orgId
     * @return
     */
    public static Map<Long, Long> getCompanyByOrgAndCorporation(Long orgId) {
        // A mutable one-element list is required because the list overload removes entries from
        // its argument.
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        Map<Long, List<Long>> result = getCompanyByOrgAndCorporation(orgIds);

        Map<Long, Long> idResult = new HashMap<>();
        if (!result.isEmpty()) {
            // Only the first company found is kept. An organization that is absent from the
            // result, or maps to a null or empty list, is left out of the returned map.
            if (result.get(orgId) != null && !result.get(orgId).isEmpty()) {
                idResult.put(orgId, result.get(orgId).get(0));
            }
        }

        return idResult;
    }

    /**
     * 根据组织获取所属的集团
     *
     * @param orgIds
     * @return
     */
    public static Map<Long, List<Long>> getCompanyByOrgAndCorporation(List<Long> orgIds) {
        Map<Long, List<Long>> companyResult = new HashMap<>();

        // 排除自己就是核算组织的情况
        List<Long> currentAccountIDs = OrgUnitServiceHelper.filterOrgDuty(orgIds, "10");
        // The caller's list is modified. Accounting organizations are removed, so the list must be
        // mutable, and afterwards it holds only the non-accounting ids.
        orgIds.removeAll(currentAccountIDs);
        // Accounting organizations map to themselves, for example org 7 with duty "10" gives 7 ->
        // [7], and they need no further lookup.
        currentAccountIDs.forEach(s -> companyResult.put(s, Collections.singletonList(s)));

        // The remaining organizations are split into those with a corporation link and those
        // without. The first group is resolved by recursionCorporationMap, the second by walking
        // parent organizations.
        if (!orgIds.isEmpty()) {
            // 如果此时orgIDs还不为空,说明里边有可能存在没有所属集团的
            Set<Long> hasCorporationList = new HashSet<>();
            Set<Long> noCorporationList = new HashSet<>();

            Map<Long, Set<Long>> corporationMapOrg = new HashMap<>();

            QFilter filterBelongcorporation = new QFilter("id", "in", orgIds);
            try (DataSet orgSets = QueryServiceHelper.queryDataSet("getCompanyByOrgAndCorporation",
                    "bos_org",
                    "id,belongcorporation",
                    filterBelongcorporation.toArray(),
                    null)) {
                if (orgSets != null) {
                    for (Row row : orgSets) {
                        Long id = row.getLong("id");
                        Long belongcorporationID = row.getLong("belongcorporation");
                        // A null or non-positive belongcorporation counts as "no corporation".
                        // Such organizations go to the parent-walk path instead.
                        if (belongcorporationID != null && belongcorporationID > 0) {
                            hasCorporationList.add(belongcorporationID);
                            Set<Long> idList = corporationMapOrg.computeIfAbsent(belongcorporationID, s -> new HashSet<>());
                            idList.add(id);
                        } else {
                            noCorporationList.add(id);
                        }
                    }
                }
            }

            // 有集团的递归,找到直接返回
            recursionCorporationMap(hasCorporationList, corporationMapOrg, 0);
            // After the recursion, each key of corporationMapOrg is the corporation reached for
            // its organization set. Organizations whose chain ended without a parent corporation
            // were dropped from the map and stay absent from companyResult.
            corporationMapOrg.forEach((corporationID, idList) -> {
                idList.forEach(s -> companyResult.put(s, Collections.singletonList(corporationID)));
            });

            // 没有所属集团的，往上走
            if (!noCorporationList.isEmpty()) {
                // Results from the parent walk may contain null values for organizations that
                // reached the top without finding an accounting organization. putAll copies those
                // nulls too.
                Map<Long, List<Long>> companyResult_X = getAccOrgByFromView(new ArrayList<>(noCorporationList));
                companyResult.putAll(companyResult_X);
            }

        }


        return companyResult;
    }


    /**
     * Walks up the "04" organization hierarchy one level per round, checking each organization and
     * its current parent for linked accounting organizations. The shared cache avoids repeating
     * getFromOrgs calls.
     */
    private static Map<Long, List<Long>> getAccOrgByFromView(List<Long> noCorporationList) {
        Map<Long, List<Long>> cacheAccOrg = new HashMap<>();
        Map<Long, List<Long>> findResult = new HashMap<>();


        // 制造组织，父级制造组织，主要为了找到核算组织

        Map<Long, Long> parents = findParents(noCorporationList);
        // key是制造组织(含自己)，value 是制造父级组织
        int count = 0;
        // At most 11 rounds run, since count goes from 0 to 10. Organizations still unresolved
        // after that, or never returned by findParents, are absent from the result.
        while (!parents.isEmpty() && count <= 10) {
            // findAccOrg must run before replaceNextParents. It returns only the unresolved
            // organizations, and their parent values are then moved one level up for the next
            // round.
            parents = findAccOrg(parents, findResult, cacheAccOrg);
            replaceNextParents(parents);
            count++;
        }

        return findResult;
    }

    /**
     * 更改组织id,为查找父组织做准备
     *
     * @param parents
     */
    private static void replaceNextParents(Map<Long, Long> parents) {

        // No parent lookup is needed once everything is resolved.
        if (parents.isEmpty()) {
            return;
        }

        // A single batched lookup fetches the next superiors of all current parents.
        Map<Long, Long> nextParent = findParents(new ArrayList<>(parents.values()));

        for (Map.Entry<Long, Long> entry : parents.entrySet()) {
            // Only existing keys are updated, so iterating the entry set while calling put does
            // not change the map's structure. A parent with no superior becomes null, which
            // findAccOrg then records as a null result.
            parents.put(entry.getKey(), nextParent.get(entry.getValue()));
        }
    }

    /**
     * 根据 组织 查找核算组织，
     * （找不到的返回，下次遍历寻找）
     *
     * @param parents       组织父级列表
     * @param findResult    已找到的核算组织结果
     * @param cacheAccOrg   组织对应核算组织的缓存，防止重复查询
     * @return
     */
    private static Map<Long, Long> findAccOrg(Map<Long, Long> parents, Map<Long, List<Long>> findResult, Map<Long, List<Long>> cacheAccOrg) {
        // Collects organizations for which neither the organization itself nor its current parent
        // has a linked accounting organization. Each keeps its parent so the caller can move one
        // level up.
        Map<Long, Long> notFind = new HashMap<>(16);

        for (Map.Entry<Long, Long> entry : parents.entrySet()) {
            // The organization itself is checked first. After the first round this hits the cache,
            // because getFromOrgs also stores misses.
            List<Long> fromOrg = getFromOrgs(entry.getKey(), cacheAccOrg);
            if (fromOrg == null) {

                // 自己找不到，则寻找父级组织的核算组织
                Long parentId = entry.getValue();
                // A missing or zero parent means the top was reached. The organization is recorded
                // with a null result so it is not retried.
                if (parentId == null || parentId == 0) {
                    // 往上没有父级了则直接返回吧
                    findResult.put(entry.getKey(), null);
                    continue;
                }

                fromOrg = getFromOrgs(parentId, cacheAccOrg);
                // The parent's accounting organizations are used when found. Otherwise the
                // organization is carried into the next round with this parent, which
                // replaceNextParents then replaces by the grandparent.
                if (fromOrg == null) {
                    // 只能往更高级父找了
                    notFind.put(entry.getKey(), parentId);
                    continue;
                }

                // 使用父级组织的核算组织
                findResult.put(entry.getKey(), fromOrg);

            } else {

                // 自己找到了核算组织
                findResult.put(entry.getKey(), fromOrg);
            }
        }

        return notFind;
    }


    /**
     * Returns the accounting organizations (view "10") linked from a view "04" organization, and
     * treats an empty result as null so callers have only one "not found" case.
     */
    private static List<Long> getFromOrgs(Long fromOrgId, Map<Long, List<Long>> cacheAccOrg) {

        if (cacheAccOrg.containsKey(fromOrgId)) {
            return cacheAccOrg.get(fromOrgId);
        }

        // The flag true is passed as the last argument of getFromOrgs. An empty result is turned
        // into null below.
        List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", fromOrgId, "10", true);
        if (fromOrgs != null) {
            if (fromOrgs.isEmpty()) {
                // 防止空数据导致频繁查询db
                fromOrgs = null;
            }
        }
        // Both hits and misses, including null, are cached. containsKey rather than a null check
        // is therefore what avoids querying again.
        cacheAccOrg.put(fromOrgId, fromOrgs);

        return fromOrgs;
    }


    /**
     * Maps each given organization to its direct superior in view "04". Organizations without a
     * superior may be absent from the returned map.
     */
    private static Map<Long, Long> findParents(List<Long> orgIds) {
        return OrgUnitServiceHelper.getDirectSuperiorOrg("04", orgIds);
    }


    /**
     * 递归所有的所属集团，找到核算组织，找不到的往上走
     *
     * @param corporationList
     * @param corporationMapOrg
     * @param level
     */
    private static void recursionCorporationMap(Set<Long> corporationList,  Map<Long, Set<Long>> corporationMapOrg, int level) {

        // Climbs corporation links until every key of corporationMapOrg is an accounting
        // organization, has no parent corporation, or the depth limit is hit. The map is rewritten
        // in place.
        if (corporationList.isEmpty()) {
            return;
        }

        // The level is pre-incremented, so at most 10 levels run. When the limit is hit, the
        // current keys stay in the map even if they are not accounting organizations.
        if (++level > 10) {
            // 最多递归10层
            return;
        }

        // 去除corporationList中本身就是核算组织的
        List<Long> corporationAccountIDs = OrgUnitServiceHelper.filterOrgDuty(new ArrayList<>(corporationList), "10");

        // Corporations that are accounting organizations are final. They are removed from the
        // working set but stay as keys in corporationMapOrg.
        corporationAccountIDs.forEach(corporationList::remove);
        if (corporationList.isEmpty()) {
            return;
        }

        // 把父级集团的都找出来，如果重复了，需要判定corporationList里边的包含关系，在合适的位置删除corporationList里的元素
        // 时刻注意 corporationList 与 corporationMapOrg 的key值同步，corporationList 再做新的递归参数依赖。
        Set<Long> hasCorporationList = new HashSet<>();
        // Looks up the parent corporation of each remaining corporation, in the same way the
        // caller looked up the organizations' own corporations.
        QFilter filterBelongcorporation = new QFilter("id", "in", corporationList);
        try (DataSet orgSets = QueryServiceHelper.queryDataSet("getCompanyByOrgCorporation",
                "bos_org",
                "id,belongcorporation",
                filterBelongcorporation.toArray(),
                null)) {
            for (Row row : orgSets) {
                Long id = row.getLong("id");
                Long belongcorporationID = row.getLong("belongcorporation");
                if (belongcorporationID != null && belongcorporationID > 0) {
                    hasCorporationList.add(belongcorporationID);
                    // Organizations are moved from a corporation to its parent. For example,
                    // {A:{X}} with A belonging to B becomes {B:{X}}, and the next level keeps B if
                    // B has duty "10".
                    Set<Long> idList = corporationMapOrg.computeIfAbsent(belongcorporationID, s -> new HashSet<>());

                    // Removing the child key and merging its set keeps every organization under
                    // exactly one key, even when several corporations share the same parent.
                    Set<Long> transferIDs = corporationMapOrg.remove(id);
                    if (transferIDs != null) {
                        idList.addAll(transferIDs);
                    }

                } else {
                    // A non-accounting corporation with no parent is removed together with its
                    // organizations, so those organizations get no company in the result.
                    corporationMapOrg.remove(id);
                }

            }
        }


        // The recursion continues with the parent corporations found at this level and the
        // incremented level.
        if (!hasCorporationList.isEmpty()) {
            // 把父级集团的都进行递归
            recursionCorporationMap(hasCorporationList, corporationMapOrg, level);
        }
    }


    /**
     * An empty or null owner set returns an immutable empty set. Callers must not add to that
     * result.
     */
    public static Set<Long> getProduceOrgsByOwners(Set<Long> ownerIds) {
        if(CadEmptyUtils.isEmpty(ownerIds))
            return Collections.emptySet();

        Set<Long> produceOrgIds = new HashSet<>(16);
        for (Long ownerId : ownerIds) {
            // Each owner is expanded to its production organizations from view "10" to view "04",
            // including itself. The results are unioned, so shared production organizations appear
            // once.
            List<Long> prodOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", ownerId,true);
            if (!CadEmptyUtils.isEmpty(prodOrgs)) {
                produceOrgIds.addAll(prodOrgs);
            }
        }

        return produceOrgIds;
    }
}
