/*
 * Reads the cad_sysparam cost-parameter rows, plus cad_costcollectionsetting, cost centres and
 * cost accounts, and turns an organisation's collection settings into query filters, id lists and
 * date ranges for cost collection. Several lookups use two levels: a row for a specific cost
 * centre wins, and a row whose cost centre is empty or 0 is the organisation-wide default. The
 * time-scope methods first pick a begin date from the cost account's start date and the current
 * month. They then narrow it by the importperiodscope setting to the current period, the next
 * period or both, and getImportTimeScope also writes the range and reminders into a CollectReport.
 * The "pct" app takes its own path from the project cost account's current period instead.
 */
package kd.macc.cad.common.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.CollectReportDetail;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

public class SysParamHelper {

    /**
     * 获取成本参数的汇总方式规则
     *
     * @param orgId
     * @param costCenterId
     * @param addType
     * @param appNumQF
     * @return
     */
    @SdkDeprecated
    public static String getScaSysParamAddType(String orgId, String costCenterId, String addType, String appNumQF) {
        // addType is appended as a column so its value can be read per row; the query has no
        // cost-centre condition, so both specific and organisation-level rows come back.
        String fields = "accountorg, costcenter," + addType;
        DynamicObjectCollection sysParams = getScaSysParamByOrg(orgId, appNumQF, fields);
        if (CadEmptyUtils.isEmpty(sysParams)) {
            return "";
        }
        // Compared with "accountorg@costcenter" of each row; for orgId "100" and cost centre "200"
        // the key is "100@200".
        String paramKey = orgId + "@" + costCenterId;
        String orgDefaultWay = "";
        String key;
        String value;
        //成本中心固定匹配
        for (DynamicObject sysParam : sysParams) {
            key = sysParam.getString("accountorg") + "@" + sysParam.getString("costcenter");
            value = sysParam.getString(addType);
            // The first matching row with a non-empty value returns at once, so a default picked
            // up earlier in the loop is discarded.
            if (key.equals(paramKey) && !StringUtils.isEmpty(value)) {
                return value;
            }
            // A row with an empty cost centre is the organisation default; if several exist the
            // last one read wins, and one with an empty value resets the default to "".
            if (CadEmptyUtils.isEmpty(sysParam.getString("costcenter"))) {
                orgDefaultWay = StringUtils.isNotEmpty(sysParam.getString(addType)) ? sysParam.getString(addType) : "";
            }
        }
        // Reached when no cost-centre row matched; "" when there is no organisation default
        // either.
        return orgDefaultWay;
    }

    /**
     * Overload that applies the filter to the "id" field.
     */
    public static QFilter getSysParamCostCenterQF(Long orgId, String addType, String addWay, String appId){
        return getSysParamCostCenterQF(orgId,addType,addWay,"id",appId);
    }

    /**
     * 获取归集方式为addWay的成本中心过滤条件
     *
     * @param orgId
     * @param addType
     * @param addWay
     * @param qfField 过滤字段
     * @param appId
     * @return
     */
    public static QFilter getSysParamCostCenterQF(Long orgId, String addType, String addWay, String qfField,String appId) {
        QFilter orgQF = new QFilter("accountorg", "=", orgId);
        QFilter addTypeQF1 = new QFilter(addType, "=", addWay);
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] qf = new QFilter[]{orgQF, addTypeQF1,appNumQF};
        // Only rows of this organisation and app whose addType column equals addWay are read.
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costcenter", qf);
        if (sysParams.isEmpty()) {
            // No row uses addWay, so the filter tests against -1L, the sentinel this class uses to
            // select nothing.
            return new QFilter(qfField, "=", -1L);
        }
        List<Long> costCenterIds = DynamicObjectHelper.getIdList(sysParams, "costcenter");
        // A 0 in the id list means an organisation-level row uses addWay, so every cost centre
        // qualifies except those set to another way. Example: organisation row A, centre 7 = B,
        // centre 8 = A; asking for A yields "not in [7]".
        if (costCenterIds.contains(0L)) {
            QFilter notAddTypeQF = new QFilter(addType, "!=", addWay);
            List<QFilter> qfList = new ArrayList();
            qfList.add(orgQF);
            qfList.add(appNumQF);
            qfList.add(notAddTypeQF);
            DynamicObjectCollection notMatchCostCenters = QueryServiceHelper.query("cad_sysparam", "costcenter", qfList.toArray(new QFilter[]{}));
            // No row of this organisation and app has a different way, so the "!= -1" test keeps
            // every record.
            if (notMatchCostCenters.isEmpty()) {
                //说明成本中心字段都是空   需要归集所有
                return new QFilter(qfField, "!=", -1L);
            }
            return new QFilter(qfField, "not in", DynamicObjectHelper.getFieldList(notMatchCostCenters, "costcenter"));
        }
        // Without an organisation-level row, only the cost centres listed with addWay qualify.
        return new QFilter(qfField, "in", DynamicObjectHelper.getFieldList(sysParams, "costcenter"));
    }

    /**
     * 获取手工录入的成本中心过滤条件
     *
     * @param orgId
     * @param addType
     * @param appId
     * @return
     */
    public static QFilter getManualSysParamCostCenterQF(Long orgId, String addType,String appId) {
        String fields = "costcenter";
        QFilter orgQF = new QFilter("accountorg", "=", orgId);
        // Together with the next filter, manual rows and rows with a blank way are left out, so
        // only explicitly non-manual rows are read.
        QFilter addTypeNotQF1 = new QFilter(addType, "!=", SysParamEnum.COMPTYPE_MANUAL.getValue());
        QFilter addTypeNotQF2 = new QFilter(addType, "!=", "");
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] qf = new QFilter[]{orgQF, addTypeNotQF1,addTypeNotQF2,appNumQF};
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", fields, qf);
        if (CadEmptyUtils.isEmpty(sysParams)) {
            // Callers get null rather than a filter when every row is manual or blank, or there
            // are no rows.
            return null;
        }
        boolean hasGlobalNotManul = false;
        List<Object> costCenterIds = new ArrayList<>();
        for (DynamicObject sysParam : sysParams) {
            costCenterIds.add(sysParam.get("costcenter"));
            // The id list keeps the 0 as well; the flag marks an organisation-level non-manual
            // row.
            if (CadEmptyUtils.isEmpty(sysParam.getLong("costcenter"))) {
                //全局非手工
                hasGlobalNotManul = true;
            }
        }
        // Example: rows 7 = AUTO and 9 = AUTO, no organisation row, give "id not in [7, 9]", so
        // every other cost centre counts as manual.
        if (!hasGlobalNotManul) {
            //排除非手工的成本中心
            return new QFilter("id", "not in", costCenterIds);
        }
        //有全局非手工 情况下 需调整逻辑
        QFilter addTypeQF = new QFilter(addType, "=", SysParamEnum.COMPTYPE_MANUAL.getValue());
        // With a global non-manual row, only cost centres explicitly set to manual in this app qualify.
        QFilter[] qf2 = new QFilter[]{orgQF, addTypeQF, appNumQF};
        //查询手工录入配置的成本中心
        DynamicObjectCollection res2 = QueryServiceHelper.query("cad_sysparam", fields, qf2);
        // The -1L sentinel makes the filter select nothing when no cost centre is set to manual.
        if (CadEmptyUtils.isEmpty(res2)) {
            return new QFilter("id", "=", -1L);
        } else {
            return new QFilter("id", "in", DynamicObjectHelper.getFieldList(res2, "costcenter"));
        }
    }


    /**
     * Passes a null orgduty, so no duty condition is added.
     */
    public static List<Object> getSysParamCostCenter(String orgId, String addType, String addWay, String appId) {
        return getSysParamCostCenter(orgId,addType,addWay,appId,null);
    }

    /**
     * 获取归集方式为addWay的成本中心
     *
     * @param orgId
     * @param addType
     * @param addWay
     * @param appId
     * @param orgduty
     * @return
     */
    public static List<Object> getSysParamCostCenter(String orgId, String addType, String addWay, String appId,String orgduty) {
        // An empty orgId becomes 0; a non-numeric one makes Long.parseLong throw
        // NumberFormatException.
        Long orgIdLong = StringUtils.isEmpty(orgId)? 0 : Long.parseLong(orgId);
        List<QFilter> qfList = new ArrayList<>(10);
        qfList.add(new QFilter("accountorg", "=", orgIdLong));
        // The way rule from cad_sysparam is applied to bos_costcenter ids; when it yields the -1L
        // sentinel the result list is empty.
        qfList.add(getSysParamCostCenterQF(orgIdLong, addType, addWay, "id",appId));
        qfList.add(new QFilter("enable", "=", Boolean.TRUE));
        if (!StringUtils.isEmpty(orgduty)){
            // orgduty is matched by the duty's number, not its id.
            qfList.add(new QFilter("orgduty.number", "=", orgduty));
        }
        DynamicObjectCollection dyCostCenter = QueryServiceHelper.query("bos_costcenter",
                "id", qfList.toArray(new QFilter[]{}));
        List<Object> costCenterIds = new ArrayList<>(16);
        if (!CadEmptyUtils.isEmpty(dyCostCenter)){
            dyCostCenter.forEach(p-> costCenterIds.add(p.get("id")));
        }
        // Never null; empty when no enabled cost centre passes the filters.
        return costCenterIds;
    }

    //获取成本参数
    public static DynamicObjectCollection getScaSysParamByOrg(String orgId, String appNum, String fields) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric orgId; the rows are
        // not narrowed by cost centre.
        QFilter orgQF = new QFilter("accountorg", "=", Long.valueOf(orgId));
        QFilter appNumQF = new QFilter("appnum", "=", appNum);
        QFilter[] qf = new QFilter[]{orgQF, appNumQF};
        return QueryServiceHelper.query("cad_sysparam", fields, qf);
    }

    /**
     * 采集时使用最大开始时间
     *
     * @param costAccountBeginDate
     * @param configDate
     * @return
     */
    public static Date useMaxBeginDate(Date costAccountBeginDate, Date configDate) {
        //成本账簿开始时间晚于configDate时使用成本账簿开始时间，否则使用configDate
        if ((costAccountBeginDate != null && configDate != null && costAccountBeginDate.after(configDate))) {
            // Returns the later date; if either argument is null, configDate is returned
            // unchanged.
            return costAccountBeginDate;
        }
        return configDate;
    }

    /**
     * 采集时使用较早的开始时间
     *
     * @param costAccountBeginDate
     * @param configDate
     * @return
     */
    public static Date useMinBeginDate(Date costAccountBeginDate, Date configDate) {
        // Returns the earlier date, with the same null rule as useMaxBeginDate.
        if (costAccountBeginDate != null && configDate != null && costAccountBeginDate.before(configDate)) {
            return costAccountBeginDate;
        }
        return configDate;
    }

    /**
     * 获取采集期间的过滤条件
     *
     * @param actOrg
     * @param costAccount
     * @param field
     * @param appNum
     * @param collectReport
     * @return
     */
    public static QFilter getImportTimeScope(Long actOrg, Long costAccount, String field, String appNum, CollectReport collectReport) {
        //项目成本账簿采集期间取当期
        if ("pct".equals(appNum)) {
            // The pct path returns early: no cost-parameter row is read and the report range
            // becomes the current period's dates.
            return getPctImportTimeScope(costAccount, field, collectReport);
        }
        Date costAccountBeginDate = CostAccountHelper.getCostAccountBeginDate(actOrg, costAccount,appNum);
        Date beginDate = null;
        // Set to false only for an uninitialised account collecting cost objects or plan output;
        // setTimeScopeForCollectReport uses it to choose its reminder.
        Boolean isInit = true;
        DynamicObject sysParam = getSysParamDynamicObject(actOrg,costAccount, appNum);
        // A missing parameter row gives "", which leads to the default begin-date-to-month-end
        // range.
        String importPeriodScope = sysParam == null ? "" : sysParam.getString("importperiodscope");

        if (costAccountBeginDate == null) {
            //抵消价格账簿未初始化且归集计划产量时，从23个月前的月初开始归集
            if (GroupCostHelper.isEliminPrice(costAccount) && collectReport != null && collectReport.getCollectObjectEnum() == CollectObjectEnum.PLAN_OUT) {
                // Checked before the general case; it only applies to eliminated-price accounts
                // collecting plan output, and it sets the same values as the next branch.
                costAccountBeginDate = DateUtils.getMonthFirstDay(-23);
                // useMinBeginDate keeps the earlier of the two month starts, so the range opens at
                // the older one.
                beginDate = useMinBeginDate(costAccountBeginDate, DateUtils.getMonthFirstDay(0));
                isInit = false;
                // Clearing the scope makes getCollectionTime ignore period settings and use
                // beginDate to month end.
                importPeriodScope = "";
            } else if(collectReport != null && (collectReport.getCollectObjectEnum() == CollectObjectEnum.COST_OBJECT ||collectReport.getCollectObjectEnum() == CollectObjectEnum.PLAN_OUT)){
                //成本账簿未初始化且归集成本对象或计划产量时，从23个月前的月初开始归集
                costAccountBeginDate = DateUtils.getMonthFirstDay(-23);
                beginDate = useMinBeginDate(costAccountBeginDate, DateUtils.getMonthFirstDay(0));
                isInit = false;
                importPeriodScope = "";
            } else {
                // Any other collect object with an uninitialised account gets only the month start
                // for offset 0.
                beginDate = DateUtils.getMonthFirstDay(0);
            }
        } else {
            // The later of the account start and the month start, so collection never begins
            // before the account start.
            beginDate = useMaxBeginDate(costAccountBeginDate, DateUtils.getMonthFirstDay(0));
        }
        //如果成本账簿为空，则根据成本核算组织获取一个成本账簿为过滤条件。
        if (CadEmptyUtils.isEmpty(costAccount)) {
            // Done after beginDate is fixed; the replacement account, or 0 when the organisation
            // has none, is used only for the period lookups that follow.
            costAccount = SysParamHelper.getCostAccountByOrg(actOrg,appNum);
        }
        // Uses the same beginDate and scope as the filter below, so the report's range text
        // matches the filter unless a period is missing.
        setTimeScopeForCollectReport(collectReport, actOrg, costAccount, beginDate, importPeriodScope, isInit,appNum);
        return getCollectionTime(costAccount, importPeriodScope, field, beginDate);
    }

    /**
     * @description 根据系统参数中的导入时间范围为归集报告设置期间范围提示
     * @param collectReport 归集报告
     * @param importPeriodScope 导入时间范围
     * @param beginDate 最终算出来的开始时间
     * @return void
     **/
    private static void setTimeScopeForCollectReport(CollectReport collectReport, Long actOrg, Long costAccount,
                                                     Date beginDate, String importPeriodScope, Boolean isInit,String appNum) {
        // Without a report there is nothing to record.
        if (collectReport == null) {
            return;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String range = simpleDateFormat.format(beginDate);
        // Produces "yyyy-MM-dd～yyyy-MM-dd", from beginDate to the end of the current month.
        range = range.concat("～").concat(simpleDateFormat.format(DateUtils.getMonthEndDay(0)));
        //成本对象/计划产量，成本账簿未初始化时，需要提示 成本账簿未初始化
        if (!isInit && (collectReport.getCollectObjectEnum() == CollectObjectEnum.COST_OBJECT || collectReport.getCollectObjectEnum() == CollectObjectEnum.PLAN_OUT)
                && StringUtils.isEmpty(collectReport.getDateRange())) {
            // Only when the report has no date range yet; after one is set, later calls fall
            // through to the other branches.
            CollectReportDetail collectReportDetail = new CollectReportDetail(ResManager.loadKDString("获取归集时间范围", "SysParamHelper_0", "macc-cad-common"));
            collectReportDetail.statusChange(CollectStatus.REMIND,
                    ResManager.loadKDString("成本账簿未初始化，成本对象和计划产量导入时，将放开日期导入。", "SysParamHelper_3", "macc-cad-common"));
            // 加入到归集报告明细列表中并设置归集报告的期间范围提示
            collectReport.getEntryEntity().add(collectReportDetail);
            collectReport.setDateRange(range);
        } else if (StringUtils.isEmpty(importPeriodScope)) {
            CollectReportDetail collectReportDetail = new CollectReportDetail(ResManager.loadKDString("获取归集时间范围", "SysParamHelper_0", "macc-cad-common"));
            collectReportDetail.statusChange(CollectStatus.REMIND,
                    ResManager.loadKDString("未配置时间范围，默认使用当前月。", "SysParamHelper_1", "macc-cad-common"));
            // 加入到归集报告明细列表中并设置归集报告的期间范围提示
            collectReport.getEntryEntity().add(collectReportDetail);
            collectReport.setDateRange(range);
        } else {
            //根据配置获得归集时间范围，并设置归集报告的期间范围提示
            String importPeriodRange = getTimeStrByImportPeriodScope(importPeriodScope,actOrg, costAccount,appNum);
            // No reminder is added here; the period text replaces the computed range unless
            // getTimeStrByImportPeriodScope returned null or empty.
            collectReport.setDateRange(CadEmptyUtils.isEmpty(importPeriodRange) ? range : importPeriodRange);
        }
    }

    /**
     * 项目成本账簿按当前期间获取采集时间过滤条件，无当前期间时使用当前月
     *
     * @param costAccount
     * @param field
     * @param collectReport
     * @return
     */
    public static QFilter getPctImportTimeScope(Long costAccount, String field, CollectReport collectReport) {
        // 0 means the project cost account has no current period.
        long periodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccount);
        Date beginDate = null;
        Date endDate = null;
        // If the period id is set but the bd_period record cannot be loaded, the current month is
        // used as well.
        if (periodId != 0L) {
            DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
            if (currentPeriod != null) {
                beginDate = currentPeriod.getDate("begindate");
                endDate = currentPeriod.getDate("enddate");
            } else {
                beginDate = DateUtils.getMonthFirstDay(0);
                endDate = DateUtils.getMonthEndDay(0);
            }
        } else {
            beginDate = DateUtils.getMonthFirstDay(0);
            endDate = DateUtils.getMonthEndDay(0);
        }
        // Both bounds are inclusive and use the period's dates as loaded.
        QFilter collectionTime = new QFilter(field, ">=", beginDate);
        collectionTime.and(new QFilter(field, "<=", endDate));
        // The report's range is overwritten on every call, whether or not it was already set.
        if (collectReport != null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String beginRange = simpleDateFormat.format(beginDate);
            String endRange = simpleDateFormat.format(endDate);
            String range = beginRange.concat("～").concat(endRange);
            collectReport.setDateRange(range);
        }
        return collectionTime;
    }

    /**
     * 获取项目成本账簿适用的时间范围，取当前期间，无当前期间时使用当前月
     *
     * @param costAccountId
     */
    public static List<Map<String, Date>> getPctImportScopeDate(Long costAccountId) {
        // Same period choice as getPctImportTimeScope, returned as a one-entry list of a map keyed
        // "start" and "end".
        long periodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
        List<Map<String, Date>> importScopeList = new ArrayList<Map<String, Date>>();
        Map<String, Date> importScopeDate = new HashMap<String, Date>(10);
        if (periodId != 0L) {
            DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
            if (currentPeriod != null) {
                importScopeDate.put("start", currentPeriod.getDate("begindate"));
                importScopeDate.put("end", currentPeriod.getDate("enddate"));
            } else {
                importScopeDate.put("start", DateUtils.getMonthFirstDay(0));
                importScopeDate.put("end", DateUtils.getMonthEndDay(0));
            }
        } else {
            importScopeDate.put("start", DateUtils.getMonthFirstDay(0));
            importScopeDate.put("end", DateUtils.getMonthEndDay(0));
        }
        importScopeList.add(importScopeDate);
        return importScopeList;
    }

    /**
     * Map-based counterpart of getImportTimeScope: no report and no special case for uninitialised
     * accounts, so an uninitialised account gets the current month.
     */
    public static List<Map<String, Date>> getImportScopeDate(Long actOrg, Long costAccountId,String appNum) {
        //项目成本账簿采集期间取当期
        if ("pct".equals(appNum)) {
            return getPctImportScopeDate(costAccountId);
        }
        Date costAccountBeginDate = CostAccountHelper.getCostAccountBeginDate(actOrg, costAccountId,appNum);
        Date beginDate = null;
        if (costAccountBeginDate == null) {
            beginDate = DateUtils.getMonthFirstDay(0);
        } else {
            beginDate = useMaxBeginDate(costAccountBeginDate, DateUtils.getMonthFirstDay(0));
        }
        List<Map<String, Date>> importScopeList = new ArrayList<Map<String, Date>>();
        Map<String, Date> importScopeDate = new HashMap<String, Date>(16);
        // This default map is returned whenever no scope is configured or the period that the
        // scope needs is missing.
        importScopeDate.put("start", beginDate);
        importScopeDate.put("end", DateUtils.getMonthEndDay(0));
        DynamicObject sysParam = getSysParamDynamicObject(actOrg,costAccountId, appNum);
        if (sysParam == null || StringUtils.isEmpty(sysParam.getString("importperiodscope"))) {
            importScopeList.add(importScopeDate);
            return importScopeList;
        }
        String importPeriodScope = sysParam.getString("importperiodscope");
        //如果成本账簿为空，则根据成本核算组织获取一个成本账簿为过滤条件。
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            // Replaced only after the default dates are computed, so the begin date still uses the
            // account that was passed in.
            costAccountId = SysParamHelper.getCostAccountByOrg(actOrg, appNum);
        }
        // The next period is looked up from the current period's id, or from null when there is no
        // current period.
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        DynamicObject nextPeriod = PeriodHelper.getNextPeriod(currentPeriod == null ? null : currentPeriod.getLong("id"));
        // The scope is tested by substring: "currentperiod" alone gives the current period,
        // "nextperiod" alone gives the next one, and both give the current begin date to the next
        // period's end.
        if (importPeriodScope.contains("currentperiod") && !importPeriodScope.contains("nextperiod")) {
            if (currentPeriod == null) {
                importScopeList.add(importScopeDate);
                return importScopeList;
            }
            importScopeDate.put("start", currentPeriod.getDate("begindate"));
            importScopeDate.put("end", DateUtils.getDayEndTime(currentPeriod.getDate("enddate")));
            importScopeList.add(importScopeDate);
            return importScopeList;
        } else if (!importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
            if (nextPeriod == null) {
                importScopeList.add(importScopeDate);
                return importScopeList;
            }
            importScopeDate.put("start", nextPeriod.getDate("begindate"));
            importScopeDate.put("end", DateUtils.getDayEndTime(nextPeriod.getDate("enddate")));
            importScopeList.add(importScopeDate);
            return importScopeList;
        } else if (importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
            if (currentPeriod == null) {
                importScopeList.add(importScopeDate);
                return importScopeList;
            }
            Date startDate = currentPeriod.getDate("begindate");
            Date endDate = DateUtils.getDayEndTime(currentPeriod.getDate("enddate"));
            // With both names but no next period, the range stays on the current period alone.
            if (nextPeriod != null) {
                endDate = DateUtils.getDayEndTime(nextPeriod.getDate("enddate"));
            }
            importScopeDate.put("start", startDate);
            importScopeDate.put("end", endDate);
        }
        // Reached with both names, or when the scope contains neither name and the default map is
        // kept.
        importScopeList.add(importScopeDate);
        return importScopeList;
    }

    /**
     * Reads the collection-tab row first for the given cost account, then for any account of this
     * organisation and app; a null actOrg becomes -1L and a null costAccount becomes 0L.
     */
    public static DynamicObject getSysParamDynamicObject(Long actOrg,Long costAccount, String appNum) {
        QFilter qfScope = new QFilter("actorg", "=", actOrg == null ? -1L : actOrg);
        qfScope.and(new QFilter("tab", "=", "costaccumultabpage"));
        qfScope.and(new QFilter("appnum", "=", appNum));
        QFilter qfCostAccount = new QFilter("collcostaccount", "=", costAccount == null ? 0L : costAccount);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_sysparam", "importperiodscope,importtimescope,num",
                new QFilter[] {qfScope, qfCostAccount});
        // Fallback without the cost-account condition, so an organisation-wide row applies when no
        // row names this account.
        if (dynamicObject == null) {
            dynamicObject = QueryServiceHelper.queryOne("cad_sysparam", "importperiodscope,importtimescope,num",
                    new QFilter[] {qfScope});
        }
        return dynamicObject;
    }

    /**
     * Filter form of the period choice in getImportScopeDate; the default range is defaultDate to
     * the end of the current month.
     */
    private static QFilter getCollectionTime(Long costAccount, String importPeriodScope, String field, Date defaultDate) {
        QFilter collectionTime = new QFilter(field, ">=", defaultDate);
        collectionTime.and(new QFilter(field, "<=", DateUtils.getMonthEndDay(0)));
        if (StringUtils.isEmpty(importPeriodScope)) {
            return collectionTime;
        }
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccount);
        DynamicObject nextPeriod = PeriodHelper.getNextPeriod(currentPeriod == null ? null : currentPeriod.getLong("id"));
        // Each period bound is passed through DateUtils.getDayEndTime before use as the upper
        // limit.
        if (importPeriodScope.contains("currentperiod") && !importPeriodScope.contains("nextperiod")) {
            if (currentPeriod == null) {
                return collectionTime;
            }
            collectionTime = new QFilter(field, ">=", currentPeriod.getDate("begindate"));
            collectionTime.and(new QFilter(field, "<=", DateUtils.getDayEndTime(currentPeriod.getDate("enddate"))));
            return collectionTime;
        } else if (!importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
            if (nextPeriod == null) {
                return collectionTime;
            }
            collectionTime = new QFilter(field, ">=", nextPeriod.getDate("begindate"));
            collectionTime.and(new QFilter(field, "<=", DateUtils.getDayEndTime(nextPeriod.getDate("enddate"))));
            return collectionTime;
        } else if (importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
            if (currentPeriod == null) {
                return collectionTime;
            }
            Date startDate = currentPeriod.getDate("begindate");
            Date endDate = DateUtils.getDayEndTime(currentPeriod.getDate("enddate"));
            if (nextPeriod != null) {
                endDate = DateUtils.getDayEndTime(nextPeriod.getDate("enddate"));
            }
            collectionTime = new QFilter(field, ">=", startDate);
            collectionTime.and(new QFilter(field, "<=", endDate));
            return collectionTime;
        }
        return collectionTime;
    }

    /**
     * Collects the distinct comma-separated ranges across all rows of this organisation and app,
     * from the column chosen by billType; any other type reads billrange.
     */
    public static List<String> getSysImportBillRanges(Long org, String billType,String appNum) {
        QFilter filter = new QFilter("accountorg", "=", org);
        filter.and("appnum", "=", appNum);
        String fields = "billrange";
        if ("cad_factnedoutputbill".equals(billType)) {
            fields = "billrange";
        }
        if ("sca_resourceuse".equals(billType)) {
            fields = "resourcerange";
        }
        if ("sca_matusecollect".equals(billType) || "aca_matusecollect".equals(billType)) {
            fields = "matcollectrange";
        }
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", fields, new QFilter[] {filter});
        List<String> billRanges = new ArrayList<>(10);
        for (DynamicObject sysParam : sysParams) {
            String ranges = sysParam.getString(fields);
            // Example: rows "a,,b" and "b,c" give [a, b, c]; empty pieces are skipped.
            String[] split = ranges.split(",");
            for (String s : split) {
                if (CadEmptyUtils.isEmpty(s)) {
                    continue;
                }
                // List.contains keeps the order of first appearance and drops duplicates.
                if (!billRanges.contains(s)) {
                    billRanges.add(s);
                }
            }
        }
        return billRanges;
    }

    /**
     * Returns "begin～end" as yyyy-MM-dd text, or null when scope or organisation is empty, the
     * needed period is missing, or the scope names neither period.
     */
    public static String getTimeStrByImportPeriodScope(String importPeriodScope,Long orgId, Long costAccountId,String appNum) {
        if (CadEmptyUtils.isEmpty(importPeriodScope) || CadEmptyUtils.isEmpty(orgId)) {
            return null;
        }
        String start = "";
        String end = "";
        //如果成本账簿为空，则根据成本核算组织获取一个成本账簿为过滤条件。
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            // Substitutes the organisation's main cost account, as getImportTimeScope does, so the
            // text matches the filter built there.
            costAccountId = SysParamHelper.getCostAccountByOrg(orgId, appNum);
        }
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        DynamicObject nextPeriod = PeriodHelper.getNextPeriod(currentPeriod == null ? null : currentPeriod.getLong("id"));
        if (importPeriodScope.contains("currentperiod") && !importPeriodScope.contains("nextperiod")) {
            if (currentPeriod == null) {
                return null;
            }
            start = DateUtils.formatDate(currentPeriod.getDate("begindate"), "yyyy-MM-dd");
            end = DateUtils.formatDate(currentPeriod.getDate("enddate"), "yyyy-MM-dd");
            return start + "～" + end;
        } else if (!importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
            if (nextPeriod == null) {
                return null;
            }
            start = DateUtils.formatDate(nextPeriod.getDate("begindate"), "yyyy-MM-dd");
            end = DateUtils.formatDate(nextPeriod.getDate("enddate"), "yyyy-MM-dd");
            return start + "～" + end;
        } else if (importPeriodScope.contains("currentperiod") && importPeriodScope.contains("nextperiod")) {
            if (currentPeriod == null) {
                return null;
            }
            start = DateUtils.formatDate(currentPeriod.getDate("begindate"), "yyyy-MM-dd");
            end = DateUtils.formatDate(currentPeriod.getDate("enddate"), "yyyy-MM-dd");
            // With both periods configured, the end moves to the next period's end when there is
            // one.
            if (nextPeriod != null) {
                end = DateUtils.formatDate(nextPeriod.getDate("enddate"), "yyyy-MM-dd");
            }
            return start + "～" + end;
        }
        return null;
    }

    /**
     * 获取作用方式是否启用
     * 
     * @param org
     * @param appnum
     * @param value
     * @return
     */
    public static Boolean getEnableEffectByOrg(Long org, String appnum, String value) {
        //项目成本的自定义制费动因始终启用
        if ("pct".equals(appnum) && "sca_diycostdriver".equals(value)) {
            return true;
        }
        //成本核算的自定义制费动因、成本中心组、计划制费动因始终启用
        if ("sca".equals(appnum) && ("sca_diycostdriver".equals(value) || "cad_costcentergroup".equals(value) || "cad_plancostdriver".equals(value))) {
            return true;
        }
        // Both org and value are required; the settings-tab rows are loaded, and an empty appnum
        // leaves out the app condition.
        if (!CadEmptyUtils.isEmpty(org) && value != null) {
            QFilter acctOrgFilter = new QFilter("actorg", "=", org);
            acctOrgFilter.and("tab", "=", "settingtabpage");
            if (!CadEmptyUtils.isEmpty(appnum)) {
                acctOrgFilter.and("appnum", "=", appnum);
            }
            DynamicObject[] costAccumulParams =
                BusinessDataServiceHelper.load("cad_sysparam", "id,actorg,effectcontrol", new QFilter[] {acctOrgFilter});
            if (costAccumulParams.length > 0) {
                // Only the first loaded row is checked, with a substring test: effectcontrol
                // "a,bc" matches value "bc" and also "b".
                String effectcontrol = costAccumulParams[0].getString("effectcontrol");
                if (CadEmptyUtils.isEmpty(effectcontrol)) {
                    return false;
                } else {
                    return effectcontrol.contains(value);
                }
            } else {
                return false;
            }
        }
        return false;
    }



    /**
     * 是否按成本对象合并单据
     * 
     * @param orgId
     * @param costAccountId
     * @param appId
     * @return
     */
    public static Boolean isMergeBill(Long orgId, Long costAccountId,String appId) {
        // The eca app never merges.
        if ("eca".equals(appId)) {
            return false;
        }
        // Merging is the default: the result is false only if a row for this org, account, tab and
        // app has ismergebill set to false, and with no row at all it is true.
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId), new QFilter("costaccount", "=", costAccountId),
            new QFilter("tab", "=", "costaccounttabpage"), new QFilter("appnum", "=", appId), new QFilter("ismergebill", "=", false)};
        boolean isNotMergeBill = QueryServiceHelper.exists("cad_sysparam", filters);
        return !isNotMergeBill;
    }

    /**
     * @description 获得应用于同一归集单的需要排除的来源单据Id的条件
     * @param org
     * @param collectionbill
     * @param appNum
     * @return java.util.Map<java.lang.String, java.util.Map<java.lang.String, java.util.Set<java.lang.Long>>>
     **/
    public static Map<String, Map<String, Set<Long>>> getNotNeedCollectBillBizIdsMap(Long org, String collectionbill,String appNum) {
        // Maps each source bill to two id sets, keyed "biztype" and "invscheme"; unlike the
        // five-argument overload, empty ids are added as read.
        Map<String, Map<String, Set<Long>>> resultMap = new HashMap<>(16);
        QFilter filter = new QFilter("org", "=", org);
        filter.and("bizsettingentry.collectionbill", "=", collectionbill);
        filter.and("appnum", "=", appNum);
        // Columns are aliased so the row can be read by the short names used below.
        DataSet ccSetting = QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.SysParamHelper#getNotNeedCollectBillBizIdsMap", "cad_costcollectionsetting", "org,bizsettingentry.collectionbill collectionbill,bizsettingentry.sourcebill sourcebill,bizsettingentry.biztype.fbasedataid.id biztype,bizsettingentry.invscheme.fbasedataid.id invscheme", new QFilter[] {filter}, null);
        if (ccSetting == null) {
            return resultMap;
        }
        while (ccSetting.hasNext()) {
            Row row = ccSetting.next();
            // Rows for the same source bill merge into one inner map.
            Map<String, Set<Long>> bizIdsMap = resultMap.computeIfAbsent(row.getString("sourcebill"), p -> new HashMap<>());
            bizIdsMap.computeIfAbsent("biztype", p -> new HashSet<>()).add(row.getLong("biztype"));
            bizIdsMap.computeIfAbsent("invscheme", p -> new HashSet<>()).add(row.getLong("invscheme"));
        }
        return resultMap;
    }

    /**
     * @description 获得排除的来源单据Id的条件
     * @param org
     * @param collectionBillType
     * @param sourceBillType
     * @param selectFields
     * @param appNum
     * @return java.util.Map<java.lang.String, java.util.Set<java.lang.Long>>
     **/
    public static Map<String, Set<Long>> getNotNeedCollectBillBizIdsMap(Long org, String collectionBillType, String sourceBillType, String selectFields,String appNum) {
        // The keys are the selected column names, each mapped to the set of non-empty ids read
        // from it.
        Map<String, Set<Long>> resultMap = new HashMap<>(16);
        QFilter filter = new QFilter("org", "=", org);
        filter.and("bizsettingentry.collectionbill", "=", collectionBillType);
        filter.and("bizsettingentry.sourcebill", "=", sourceBillType);
        filter.and("appnum", "=", appNum);
        DataSet ccSetting = QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.SysParamHelper#getNotNeedCollectBillBizIdsMap", "cad_costcollectionsetting", selectFields, new QFilter[] {filter}, null);
        // Each comma-separated piece is used as the row's column name and as the map key.
        String[] selectFieldStr = selectFields.split(",");
        if (ccSetting == null) {
            return resultMap;
        }
        while (ccSetting.hasNext()) {
            Row row = ccSetting.next();
            for (String selectField : selectFieldStr) {
                Long biz = row.getLong(selectField);
                if (CadEmptyUtils.isEmpty(biz)) {
                    continue;
                }
                resultMap.computeIfAbsent(selectField, p -> new HashSet<>()).add(biz);
            }
        }
        return resultMap;
    }
    /**
     * @description 获得排除的来源单据Id的条件
     * @param org
     * @param collectionBillType
     * @param sourceBillType
     * @param selectField
     * @param appNum
     * @return java.util.Set<java.lang.Long>
     **/
    public static Set<Long> getNotNeedCollectBillBizIds(Long org, String collectionBillType, String sourceBillType, String selectField,String appNum) {
        // Single-column form: ids are added without an empty check.
        Set<Long> bizIds = new HashSet<>(10);
        QFilter filter = new QFilter("org", "=", org);
        filter.and("bizsettingentry.collectionbill", "=", collectionBillType);
        filter.and("bizsettingentry.sourcebill", "=", sourceBillType);
        filter.and("appnum", "=", appNum);
        DataSet ccSetting = QueryServiceHelper.queryDataSet("kd.macc.cad.common.helper.SysParamHelper#getNotNeedCollectBillBizIds", "cad_costcollectionsetting", selectField, new QFilter[] {filter}, null);
        if (ccSetting == null) {
            return bizIds;
        }
        while (ccSetting.hasNext()) {
            Row row = ccSetting.next();
            Long biz = row.getLong(selectField);
            bizIds.add(biz);
        }
        return bizIds;
    }

    /**
     * 获取成本参数中配置的归集方式，成本中心无配置时取组织级配置
     *
     * @param accountOrg
     * @param costCenter
     * @param newTypeKey
     * @param appNum
     * @return
     */
    public static String getCollectParamNewType(String accountOrg, String costCenter, String newTypeKey, String appNum) {
        String result = "";
        List<QFilter> filters = new ArrayList<>();
        // Long.valueOf throws NumberFormatException for non-numeric text; an empty value adds no
        // filter.
        if (!CadEmptyUtils.isEmpty(accountOrg)) {
            filters.add(new QFilter("accountorg", "=", Long.valueOf(accountOrg)));
        }
        if (!CadEmptyUtils.isEmpty(costCenter)) {
            filters.add(new QFilter("costcenter", "=", Long.valueOf(costCenter)));
        }
        QFilter appnumFilter = null;
        if (appNum != null) {
            appnumFilter = new QFilter("appnum", "=", appNum);
        }
        DynamicObject queryOne = null;
        //组织和成本中心都有值时，先按成本中心取，取不到再取组织级配置
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 2) {
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }
            queryOne = QueryServiceHelper.queryOne("cad_sysparam", newTypeKey, filters.toArray(new QFilter[] {}));
            if (queryOne == null) {
                List<QFilter> filters2 = new ArrayList<>();
                filters2.add(new QFilter("accountorg", "=", Long.valueOf(accountOrg)));
                filters2.add(new QFilter("costcenter", "=", 0L));
                if (appnumFilter != null) {
                    filters2.add(appnumFilter);
                }
                queryOne = QueryServiceHelper.queryOne("cad_sysparam", newTypeKey, filters2.toArray(new QFilter[] {}));
            }
        }
        //只有一个条件时，任一配置为手工则返回手工，否则取第一条
        if (!CadEmptyUtils.isEmpty(filters) && filters.size() == 1) {
            // Only one of organisation or cost centre is set, so several rows may match.
            if (appnumFilter != null) {
                filters.add(appnumFilter);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("cad_sysparam", newTypeKey, filters.toArray(new QFilter[] {}));
            if (!CadEmptyUtils.isEmpty(query)) {
                for (DynamicObject dynamicObject : query) {
                    // "MANUAL" wins whatever the row order; rows AUTO then MANUAL give "MANUAL",
                    // otherwise the first row's value is used.
                    if ("MANUAL".equals(dynamicObject.getString(newTypeKey))) {
                        return "MANUAL";
                    }
                }
                queryOne = (DynamicObject) query.get(0);
            }
        }
        if (queryOne != null) {
            result = queryOne.getString(newTypeKey);
        }
        // "" when neither filter was set or no row matched.
        return result;
    }

    /**
     * 根据归集范围与已勾选的成本中心，获取成本参数中配置的归集范围与成本中心间的关系
     *
     * @param org
     * @param billType
     * @param appNum
     * @param costCenterList
     * @return
     */
    public static Map<String, List<Long>> getInnerSysByCostCenter(Long org, String billType, String appNum, List<Long> costCenterList) {
        // The input is copied, so costCenterList must not be null.
        List<Long> costCenters = new ArrayList<>(10);
        costCenters.addAll(costCenterList);
        List<QFilter> filters = new ArrayList<>();
        QFilter orgQf = new QFilter("accountorg", "=", org);
        if (!CadEmptyUtils.isEmpty(org)) {
            filters.add(orgQf);
        }
        filters.add(new QFilter("appnum", "=", appNum));
        String field = "";
        // Each bill type reads only rows whose way is OBJECTRULE, or INNERSYSIMPORT for material
        // use, together with its range column; a null billType makes the switch throw
        // NullPointerException.
        switch (billType) {
            case "cad_plannedoutputbill":
                filters.add(new QFilter("plancollecttype", "=", "OBJECTRULE"));
                field = "plancollectrange";
                break;
            case "cad_factnedoutputbill":
                filters.add(new QFilter("completetype", "=", "OBJECTRULE"));
                field = "billrange";
                break;
            case "sca_resourceuse":
                filters.add(new QFilter("resourceusetype", "=", "OBJECTRULE"));
                field = "resourcerange";
                break;
            case "sca_matusecollect":
            case "aca_matusecollect":
                filters.add(new QFilter("matcollectway", "=", "INNERSYSIMPORT"));
                field = "matcollectrange";
                break;
            default:
                break;
        }
        //传入的成本中心为空，则将此组织下类型为4的成本中心计算在内
        if (costCenters == null || costCenters.isEmpty()) {
            // With no cost centres given, CostCenterHelper supplies them for this organisation
            // with type 4.
            costCenters = CostCenterHelper.getCostCenterByOrg(org, new Long[] {4L});
        }
        if (costCenters == null) {
            costCenters = new ArrayList<>(10);
        }
        DynamicObjectCollection sysParam = QueryServiceHelper.query("cad_sysparam", field + ",costcenter", filters.toArray(new QFilter[] {}));
        Map<String, List<Long>> map = new HashMap<>(16);
        DynamicObject mainDynamicObject = null;
        // Cost centres still here after the loop are those with no row of their own.
        List<Long> unCostCenters = costCenters;
        for (DynamicObject dy : sysParam) {
            // Example: rows 7 = "a,b" and 0 = "b,c" with input [7, 8] give a = [7], b = [7, 8], c
            // = [8].
            String[] ranges = dy.getString(field).split(",");
            Long costcenter = dy.getLong("costcenter");
            // Rows for cost centres outside the list are ignored, except the organisation-level
            // row below.
            if (costCenters.contains(costcenter)) {
                for (String range : ranges) {
                    if (!CadEmptyUtils.isEmpty(range)) {
                        List<Long> list = new ArrayList<>(10);
                        if (map.containsKey(range)) {
                            list = map.get(range);
                        }
                        list.add(costcenter);
                        map.put(range, list);
                    }
                }
                unCostCenters.remove(costcenter);
            }
            //存在全局的归集范围，需要将未单独配置的成本中心纳入进来
            if (CadEmptyUtils.isEmpty(costcenter)) {
                // The organisation-level row only supplies ranges for the cost centres left
                // without a row of their own.
                mainDynamicObject = dy;
            }
        }
        if (mainDynamicObject != null) {
            String[] ranges = mainDynamicObject.getString(field).split(",");
            for (String range : ranges) {
                if (!CadEmptyUtils.isEmpty(range)) {
                    if (map.containsKey(range)) {
                        List<Long> list = map.get(range);
                        list.addAll(unCostCenters);
                        map.put(range, list);
                    } else {
                        // Every range added in this branch shares the same unCostCenters list
                        // instance.
                        map.put(range, unCostCenters);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Resolves the entity metadata by form number; only bill entities have a bill-type parameter
     * form, so other entities and missing metadata give null.
     */
    public static DynamicObject getBillTypeParameter(String formId, long billTypeId) {
        String id = MetadataDao.getIdByNumber(formId, MetaCategory.Entity);
        EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
        if (meta == null) {
            return null;
        }
        MainEntity entity = (MainEntity) meta.getRootEntity();
        if (entity instanceof BillEntity) {
            String paramFormId = ((BillEntity) entity).getBillTypePara();
            return (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId);
        } else {
            return null;
        }

    }

    /**
     * @param orgId 核算组织
     * @param appId
     * @return Long 成本账簿id 主账簿优先
     * @description 获得组织下的主成本账簿
     **/
    public static Long getCostAccountByOrg(Long orgId,String appId) {
        // Returns 0L when organisation or app is empty or no account matches.
        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(appId)) {
            return 0L;
        }
        QFilter filter = new QFilter("calorg", "in", orgId);
        QFilter enableFilter = new QFilter("enable", "=", true);
        QFilter statusFilter = new QFilter("status", "=", "C");
        if(!CadEmptyUtils.isEmpty(orgId)) {
        	filter.and(StartCostHelper.getEnableQfilterByOrg(orgId,null,appId));
        }
        // Enabled accounts with status C only; sorting puts the main account first and then the
        // rest by number, so the first row is the main account when one exists.
        DynamicObjectCollection ccs = QueryServiceHelper.query("cal_bd_costaccount", "id,name", new QFilter[] {filter,statusFilter,enableFilter}, "ismainaccount desc,number asc");
        return CollectionUtils.isEmpty(ccs) ? 0L : ((DynamicObject) ccs.get(0)).getLong("id");
    }

    /**
     * Reads rows for every account in the set, with no app or organisation condition.
     */
    public static DynamicObjectCollection getRestoreCalcRangeByCostAccount(Set<Long> costAccIdSet) {
        QFilter prdQFilter = new QFilter("costaccount", "in", costAccIdSet);
        DynamicObjectCollection resCol =
            QueryServiceHelper.query("cad_sysparam", "id,restoredimension,restorecalcrange", prdQFilter.toArray());
        return resCol;
    }
}
