/*
 * Static helpers shared by price-task forms and lists. Several methods read the cost type's "type"
 * through CostTypeHelper and treat "0" as the standard case. For that case, list columns and form
 * fields switch between effectdate/expdate and priceeffectdate/priceexpdate, and list cells are
 * filled from one query. checkOperation blocks standard types, and it blocks selected rows that
 * are unaudited or priced by a non-manual rule. The other methods rewrite a list's expdate filters
 * into an effective-period overlap, choose the route entity for a cost type, and resolve
 * production organizations for an accounting organization.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.ListViewUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Package kd.macc.cad.common.helper
 * 价格任务公共Helper类，提供价格公共方法
 **/
public class PriceHelper {
    /**
     * 价格 更新列表失效或生效时间
     *
     * @param billList
     * @param costType
     * @param entityName
     */
    public static void updateDate(BillList billList, String costType, String entityName) {
        // 成本类型可能为空
        if (CadEmptyUtils.isEmpty(costType)) {
            // An empty cost type leaves every list cell untouched. A non-empty value must parse as
            // a long, or Long.parseLong throws.
            return;
        }
        //查看当前案例所属成本类型是否为标准成本类型
        DynamicObject obj = CostTypeHelper.getCostType(Long.parseLong(costType),"type");
        // For the standard type the list keeps its own effectdate/expdate columns, because
        // hideDate hides the price* pair. Only other types need the price* cells filled.
        if("0".equals(obj.getString("type"))){
            //此案例属于标准成本，无需处理日期字段
            return;
        }
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        if (rows.isEmpty()) {
            return;
        }

        // One query covers all rows on the current list rather than one query per row, and only id
        // and the two dates are read.
        QFilter filter = new QFilter("id", "in", rows.getPrimaryKeyValues());
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query(entityName, "id,effectdate,expdate", new QFilter[] {filter});

        // Keyed by id so each list row finds its record by primary key in constant time.
        Map<Long, DynamicObject> idMap = new HashMap<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            idMap.put(dynamicObject.getLong("id"), dynamicObject);
        }

        for (ListSelectedRow row : rows) {
            // Rows whose id the query did not return are skipped, and their cells stay as they
            // were.
            DynamicObject dynamicObject = idMap.get(row.getPrimaryKeyValue());
            if (dynamicObject == null) {
                continue;
            }
            // Dates are written as yyyy-MM-dd text into the price* display columns, addressed by
            // the list row key.
            billList.setCellFieldValue("priceeffectdate", row.getRowKey(),
                DateUtils.formatDate(dynamicObject.getDate("effectdate"), "yyyy-MM-dd"));
            billList.setCellFieldValue("priceexpdate", row.getRowKey(),
                DateUtils.formatDate(dynamicObject.getDate("expdate"), "yyyy-MM-dd"));
        }
    }

    /**
     * 隐藏列表生效失效时间等列
     *
     * @param costType
     * @param args
     */
    public static void hideDate(String costType, BeforeCreateListColumnsArgs args) {
        // Unlike updateDate, this check uses StringUtils.isEmpty. A non-empty, non-numeric value
        // still throws on parse.
        if(StringUtils.isEmpty(costType)){
            return;
        }
        DynamicObject obj = CostTypeHelper.getCostType(Long.parseLong(costType),"type");
        String type = obj.getString("type");
        Set<String> hideField = new HashSet<>(5);
        // Exactly one pair of columns is hidden. Type "0" hides the price* pair and any other type
        // hides effectdate/expdate, which matches what setVisibleField does on forms.
        if("0".equals(type)){
            hideField.add("priceeffectdate");
            hideField.add("priceexpdate");
        }else{
            hideField.add("effectdate");
            hideField.add("expdate");
        }
        ListViewUtils.hiddenListColumn(args, hideField);
    }

    /**
     * 设置可见字段
     *
     * @param costType
     * @param view
     */
    public static void setVisibleField(long costType, IFormView view) {
        if (CadEmptyUtils.isEmpty(costType)) {
            return;
        }

        DynamicObject obj = CostTypeHelper.getCostType(costType, "type");

        // If no cost type is found, field visibility stays as it is.
        if (obj != null) {
            if ("0".equals(obj.getString("type"))) {
                view.setVisible(false, new String [] {"priceeffectdate", "priceexpdate"});
                view.setVisible(true, new String [] {"effectdate", "expdate"});
            } else {
                view.setVisible(false, new String [] {"effectdate", "expdate"});
                view.setVisible(true, new String [] {"priceeffectdate", "priceexpdate"});
            }
        }
    }

    /**
     * On a new form both expiry fields get DateUtils' default expiry date. On any other status the
     * price* fields are copied from the stored effectdate and expdate, so the display pair matches
     * the entity.
     */
    public static void effectDateEnable(IFormView view, IDataModel model, String entityNum) {
        OperationStatus status = view.getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            model.setValue("expdate", DateUtils.getDeFaultExpDate());
            model.setValue("priceexpdate", DateUtils.getDeFaultExpDate());
        } else {
            model.setValue("priceeffectdate", model.getDataEntity().getDate("effectdate"));
            model.setValue("priceexpdate", model.getDataEntity().getDate("expdate"));
        }
    }

    /**
     * 价格任务执行操作前校验
     *
     * @param event
     * @param view
     * @param entityName
     * @return
     */
    public static boolean checkOperation(BeforeDoOperationEventArgs event, IFormView view, String entityName,
        String costtypeId, String key) {
        // A null cost type stops the operation with a tip. Returning false tells the caller not to
        // proceed.
        if (costtypeId == null) {
            view.showTipNotification(
                ResManager.loadKDString("未获取到成本类型。", "PriceHelper_0", "macc-cad-common"));
            return false;
        }
        DynamicObject costType = CostTypeHelper.getCostType(Long.parseLong(costtypeId), "type");
        // Only cost types whose type is not "0" may run these operations.
        if ("0".equals(costType.getString("type"))) {
            view.showTipNotification(ResManager.loadKDString("当前操作仅支持模拟成本类型。", "PriceHelper_1",
                    "macc-cad-common"));
            return false;
        }
        Set<Long> ids = getSelectIds(event);
        QFilter filter = new QFilter("id", "in", ids);
        // The condition is billstatus != C OR pricerule != the entity's manual rule. So exists is
        // true when any selected row is not in status C or does not use the manual rule. For
        // example, one audited manual row plus one unaudited row still blocks the operation.
        QFilter qFilter = new QFilter("billstatus", "!=", "C");
        boolean exists = false;
        // Only these four entity names add a rule condition and run a query. For any other
        // entityName, exists stays false and the check passes.
        if ("cad_purprices".equals(entityName)) {
            qFilter.or("pricerule", "!=", PriceRuleConstants.PUR_MANUALLY_ID);
            exists = QueryServiceHelper.exists("cad_purprices", new QFilter[] {filter, qFilter});
        }
        if ("cad_resourcerate".equals(entityName)) {
            qFilter.or("pricerule", "!=", PriceRuleConstants.SELFRES_MANUALLY_ID);
            exists = QueryServiceHelper.exists("cad_resourcerate", new QFilter[] {filter, qFilter});
        }
        if ("cad_resourceout".equals(entityName)) {
            qFilter.or("pricerule", "!=", PriceRuleConstants.OUTRES_MANUALLY_ID);
            exists = QueryServiceHelper.exists("cad_resourceout", new QFilter[] {filter, qFilter});
        }
        if ("cad_outsourceprice".equals(entityName)) {
            qFilter.or("pricerule", "!=", PriceRuleConstants.OUTPRI_MANUALLY_ID);
            exists = QueryServiceHelper.exists("cad_outsourceprice", new QFilter[] {filter, qFilter});
        }
        if(exists){
            // The key chooses the message: "updatestandcost" names the standard cost, and any
            // other key names the effective date.
            String tips = "updatestandcost".equals(key) ?
                    ResManager.loadKDString("修改失败：当取价规则为手工指定且已审核，才允许修改标准成本。",
                            "PriceHelper_2", "macc-cad-common")
                    :ResManager.loadKDString("修改失败：当取价规则为手工指定且已审核，才允许修改生效时间。",
                    "PriceHelper_3", "macc-cad-common");
            view.showTipNotification(ResManager.loadKDString(tips, "PriceHelper_3", "PriceHelper_4"));
            return false;
        }
        return true;
    }

    /**
     * 获取选中行id
     *
     * @param event
     * @return
     */
    public static Set<Long> getSelectIds(BeforeDoOperationEventArgs event) {
        Set<Long> ids = new HashSet<>(10);
        ListSelectedRowCollection listSelectedData = event.getListSelectedData();
        for (ListSelectedRow listSelectedDatum : listSelectedData) {
            // String.valueOf followed by parseLong accepts a primary key held as a Long or as
            // numeric text. A non-numeric key throws NumberFormatException, and duplicate ids
            // collapse in the set.
            ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
        }
        return ids;
    }

    /**
     * 替换生效失效时间条件
     *
     * @param filters
     */
    public static void filterExpDate(List<QFilter> filters) {
        Map<String, Date> result = new HashMap<>(8);
        List<Date> dates = new ArrayList<>(4);
        List<QFilter> newFilters = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            // Each filter is split with recombine(). Sub-filters on expdate hand over their values
            // as dates, and all other sub-filters are kept in order.
            for (QFilter subFilter : filter.recombine()) {
                if ("expdate".equals(subFilter.getProperty())) {
                    dates.add((Date)subFilter.getValue());
                } else {
                    newFilters.add(subFilter);
                }
            }
        }
        // Only the last two expdate values count. With [d1, d2, d3], start is d2 and end is d3.
        // With a single expdate value no date filter is added, yet that condition is still removed
        // from the list.
        if (dates.size() > 1) {
            result.put("startDate", dates.get(dates.size() - 2));
            result.put("endDate", dates.get(dates.size() - 1));
        }
        // The caller's list is changed in place: it is cleared and refilled, so the caller sees
        // the rewritten filters without any return value.
        filters.clear();
        filters.addAll(newFilters);

        if (!result.isEmpty()) {
            Date startDate = result.get("startDate");
            // The end bound is passed through DateUtils.getLastSecond with 1 before use, while the
            // start bound is used as given.
            Date endDate = DateUtils.getLastSecond(result.get("endDate"), 1);
            QFilter dateFilter1 = new QFilter("effectdate", "<", startDate).and(new QFilter("expdate", ">=", startDate));
            QFilter dateFilter2 = new QFilter("effectdate", "<=", startDate).and(new QFilter("expdate", ">", startDate));
            QFilter dateFilter3 =
                new QFilter("effectdate", ">=", startDate).and(new QFilter("effectdate", "<", endDate));
            QFilter dateFilter4 =
                new QFilter("effectdate", ">", startDate).and(new QFilter("effectdate", "<=", endDate));
            // The four OR'd branches keep a record whose period spans start, meaning effectdate at
            // or before start and expdate at or after it. They also keep a record whose effectdate
            // lies between start and the adjusted end. For example, effectdate equal to the
            // adjusted end passes only the fourth branch.
            filters.add(dateFilter1.or(dateFilter2).or(dateFilter3).or(dateFilter4));
        }
    }

    /**
     * 获取成本路线实体
     *
     * @param costTypeId
     * @return
     */
    public static String getPriceRouteEntity(Long costTypeId) {
        // Settings for this cost type and for cost type 0 are read in one query, limited to
        // enabled settings.
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.or(new QFilter("costtype", "=", 0L));
        QFilter enableFilter = new QFilter("enable", "=", true);
        DynamicObjectCollection ruleObjs = QueryServiceHelper.query("cad_routerulesetting", "costtype,srcroute",
            new QFilter[] {filter, enableFilter});
        // With no enabled setting at all, the default route entity cad_router is returned.
        if (CadEmptyUtils.isEmpty(ruleObjs)) {
            return "cad_router";
        }
        Map<Long, String> costTypeSrcRouteMap = new HashMap<>(16);
        for (DynamicObject ruleObj : ruleObjs) {
            // If several enabled settings share a cost type, the later row in the result
            // overwrites the earlier one.
            costTypeSrcRouteMap.put(ruleObj.getLong("costtype"), ruleObj.getString("srcroute"));
        }
        // A setting for the exact cost type beats the cost type 0 setting. For cost type 5 with
        // rows {5→A, 0→B} the result is A; with only {0→B} it is B.
        if (costTypeSrcRouteMap.containsKey(costTypeId)) {
            return costTypeSrcRouteMap.get(costTypeId);
        }
        if (costTypeSrcRouteMap.containsKey(0L)) {
            return costTypeSrcRouteMap.get(0L);
        }
        return "cad_router";
    }
    
    /**
     * 获取生产组织
     * sca应用：取被归集成本类型核算组织中属于生产组织的库存组织，
     * 若为空，则根据第一个核算组织映射查找生产组织
     * 其他应用：根据传入的核算组织映射查找生产组织
     */
    public static List<Long> getProdOrg(Long orgId, Long costtypeId, String appNum) {
        List<Long> prodOrgs = new ArrayList<Long>(10);
        // Any appNum other than "sca", null included, maps orgId directly. The "sca" branch does
        // not read orgId; it starts from the cost type's collected cost type.
        if ("sca".equals(appNum)) {
            // 获取 成本类型 费用归集主体
            QFilter costTypeQf = new QFilter("id", "=", costtypeId);
            // queryOne returns a single row for an entry with costtypeattr "0", and that row's
            // costtype field is used as the collected cost type.
            costTypeQf.and("costtypeentry.costtypeattr", "=", "0");
            DynamicObject cadCosttypeEntry = QueryServiceHelper
                    .queryOne("cad_costtype", "costtypeentry.costtype arrcosttype", costTypeQf.toArray());
            if (cadCosttypeEntry == null) {
                return prodOrgs;
            }
            long arrcosttype = cadCosttypeEntry.getLong("arrcosttype");
            if (CadEmptyUtils.isEmpty(arrcosttype)) {
                return prodOrgs;
            }
            // 被归集成本类型 成本类型核算组织
            QFilter costTypeOrgQf = new QFilter("costtype", "=", arrcosttype);
            // Cost type organizations must have bizstatus "1" and be valid at call time:
            // effectdate at or before now and invaliddate after now.
            costTypeOrgQf.and("bizstatus", "=", "1");
            costTypeOrgQf.and("effectdate", "<=", new Date());
            costTypeOrgQf.and("invaliddate", ">", new Date());
            DynamicObjectCollection calBdCosttypeOrgs =
                    QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,storageorgunit,costtype",
                            costTypeOrgQf.toArray());
            if (CadEmptyUtils.isEmpty(calBdCosttypeOrgs)) {
                return prodOrgs;
            }
            // 业务库存组织 是否生产组织, 添加到 生产组织
            for (DynamicObject calBdCosttypeOrg : calBdCosttypeOrgs) {
                long storageOrgUnit = calBdCosttypeOrg.getLong("storageorgunit");
                if (CadEmptyUtils.isEmpty(storageOrgUnit)) {
                    continue;
                }
                // Storage org units that pass checkOrgFunction with "04" are collected. Rows with
                // no storage org unit were already skipped.
                boolean isProduce =
                        OrgUnitServiceHelper.checkOrgFunction(storageOrgUnit, "04");
                if (isProduce) {
                    prodOrgs.add(storageOrgUnit);
                }

            }
            // 核算组织 映射出 生产组织
            if (CadEmptyUtils.isEmpty(prodOrgs)) {
                // When no storage org unit qualifies, only the first row's calorg is mapped
                // through the Accounting_TO_Production_S relation, including that org itself. The
                // calorg values of the other rows are not consulted.
                Long calOrg = ((DynamicObject) calBdCosttypeOrgs.get(0)).getLong("calorg");
                OrgRelationParam param = new OrgRelationParam();
                param.setNumber("Accounting_TO_Production_S");
                param.setOrgId(calOrg);
                param.setToViewType("04");
                param.setFromViewType("10");
                param.setDirectViewType("toorg");
                param.setIncludeSelf(true);
                List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
                if (CadEmptyUtils.isEmpty(bizRelationOrgIds)) {
                    return prodOrgs;
                }
                prodOrgs.addAll(bizRelationOrgIds);
            }
        } else {
            // 核算组织 映射出 生产组织
            OrgRelationParam param = new OrgRelationParam();
            // This is the same relation lookup as the sca fallback, starting from the given orgId.
            param.setNumber("Accounting_TO_Production_S");
            param.setOrgId(orgId);
            param.setToViewType("04");
            param.setFromViewType("10");
            param.setDirectViewType("toorg");
            param.setIncludeSelf(true);
            List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
            if (CadEmptyUtils.isEmpty(bizRelationOrgIds)) {
                // An empty relation result gives an empty list, never null.
                return prodOrgs;
            }
            prodOrgs.addAll(bizRelationOrgIds);
        }
        return prodOrgs;
    }
}
