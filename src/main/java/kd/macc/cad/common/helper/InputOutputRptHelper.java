/*
 * Turns the input/output report's filter panel into an InputOutputRptParam and converts that
 * parameter into ORM filter lists for two queries. getRptParam must run first; each filter builder
 * only reads the fields it set, and an unset field adds no condition. getFiltersByPlan targets the
 * cost plan data and adds production-org permission, planned-date and app-number conditions.
 * getFiltersByfactned targets the record queried after the fact, using different field paths and
 * only the org, cost center, cost object and material.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.InputOutputRptParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class InputOutputRptHelper {


    /**
     * 获取查询参数
     *
     * @param reportQueryParam
     * @return
     */
    public static InputOutputRptParam getRptParam(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        InputOutputRptParam rptParam = new InputOutputRptParam();
        rptParam.setAccountorg(filter.getDynamicObject("accountorg"));
        rptParam.setCostcenter(filter.getDynamicObject("costcenter"));
        rptParam.setCostobject(filter.getDynamicObject("costobject"));
        rptParam.setMaterial(filter.getDynamicObject("material"));
        rptParam.setIsShowDetail(filter.getBoolean("isshowdetail"));
        DynamicObjectCollection manuorg = filter.getDynamicObjectCollection("manuorg");
        if (manuorg != null) {
            // Only a non-null collection replaces the production-org ids; duplicates collapse in
            // the set, and an empty selection gives an empty set, which getFiltersByPlan treats
            // like no selection.
            Set<Long> manuorgIds = (Set<Long>) manuorg.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            rptParam.setManuorgIds(manuorgIds);
        }
        rptParam.setAppNum(filter.getString("appnum"));
        // Planned dates are copied only in detail mode, so getFiltersByPlan applies the date range
        // only when isshowdetail was ticked.
        if(filter.getBoolean("isshowdetail")){
            rptParam.setPlanneddate_startdate(filter.getDate("planneddate_startdate"));
            rptParam.setPlanneddate_enddate(filter.getDate("planneddate_enddate"));
        }
        return rptParam;
    }

    /**
     * 查询工业成本计划过滤条件
     *
     * @param param
     * @return
     */
    public static List<QFilter> getFiltersByPlan(InputOutputRptParam param,String entityId,String appNum) {
        List<QFilter> filters = new ArrayList<>();
        // When the accounting org also passes existEliminPriceCostAccount, one condition matches
        // either accountorg or grporg, so the group org's rows are included.
        if (param.getAccountorg() != null) {
            QFilter orgFilter = new QFilter("accountorg", "=", param.getAccountorg().getPkValue());
            if (GroupCostHelper.existEliminPriceCostAccount(param.getAccountorg().getLong("id"))) {//合并组织也生效
                QFilter grpFilter = new QFilter("grporg", "=", param.getAccountorg().getPkValue());
                orgFilter.or(grpFilter);
            }
            filters.add(orgFilter);
        }
        if (param.getCostcenter() != null) {
            filters.add(new QFilter("costcenter", "=", param.getCostcenter().getPkValue()));
        }
        if (param.getCostobject() != null) {
            filters.add(new QFilter("costobject", "=", param.getCostobject().getPkValue()));
        }
        if (param.getMaterial() != null) {
            filters.add(new QFilter("material", "=", param.getMaterial().getPkValue()));
        }
        // An explicit production-org choice wins; otherwise, for a multi-factory accounting org,
        // rows are limited to the production orgs the user may access for this entity and app.
        if (!CadEmptyUtils.isEmpty(param.getManuorgIds())) {
            filters.add(new QFilter("manuorg", "in", param.getManuorgIds()));
        }else if(param.getAccountorg() != null){//未选生产组织需要进行权限过滤 而且只针对启用多工厂的组织过滤
            long orgId = param.getAccountorg().getLong("id");
            if(OrgHelper.isOrgEnableMultiFactory(orgId)){
                filters.add(new QFilter("manuorg", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId,entityId,appNum)));
            }
        }
        if(param.getPlanneddate_startdate()!=null || param.getPlanneddate_enddate()!=null){
            Date planneddate_startdate = param.getPlanneddate_startdate();
            if (planneddate_startdate != null) {
                Calendar startCal = Calendar.getInstance();
                startCal.setTime(planneddate_startdate);
                // Moving the start to 00:00:00 and the end to 23:59:59 makes both bounds inclusive
                // of whole days, so a record planned late on the end date still matches.
                startCal.set(Calendar.HOUR_OF_DAY,0);
                startCal.set(Calendar.MINUTE,0);
                startCal.set(Calendar.SECOND,0);
                filters.add(new QFilter("planneddate",">=",startCal.getTime()));
            }

            Date planneddate_enddate = param.getPlanneddate_enddate();
            if (planneddate_enddate != null) {
                Calendar endCal = Calendar.getInstance();
                endCal.setTime(planneddate_enddate);
                endCal.set(Calendar.HOUR_OF_DAY,23);
                endCal.set(Calendar.MINUTE,59);
                endCal.set(Calendar.SECOND,59);
                filters.add(new QFilter("planneddate","<=",endCal.getTime()));
            }
        }
        // Only an exact "aca" keeps aca rows; any other value, including null, excludes them, so
        // the two apps never see each other's plans.
        if("aca".equals(param.getAppNum())){
            filters.add(new QFilter("appnum", "=", "aca"));
        } else{
            filters.add(new QFilter("appnum", "!=", "aca"));
        }
        return filters;
    }

    /**
     * 查询事实核算单后的过滤条件
     *
     * @param param
     * @return
     */
    public static List<QFilter> getFiltersByfactned(InputOutputRptParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getAccountorg() != null) {
            filters.add(new QFilter("org", "=", param.getAccountorg().getPkValue()));
        }
        if (param.getCostcenter() != null) {
            filters.add(new QFilter("costcenter", "=", param.getCostcenter().getPkValue()));
        }
        if (param.getCostobject() != null) {
            filters.add(new QFilter("entryentity.costobjectf7", "=", param.getCostobject().getPkValue()));
        }
        if (param.getMaterial() != null) {
            filters.add(new QFilter("material", "=", param.getMaterial().getPkValue()));
        }
        return filters;
    }
}
