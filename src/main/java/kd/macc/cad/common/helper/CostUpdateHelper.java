/*
 * Static helpers for the cost update feature, mostly answering questions about a cost type. Most
 * period methods run the same chain of queries. First they take the calc org and cost account
 * pairs valid now from cal_bd_costtypeorg. Next they take the enabled sca opening rows for those
 * pairs from sca_startstdcost, giving period types and start periods. Then they read current
 * periods for the same pairs from cal_sysctrlentity and pick period ids or build period QFilters
 * from them. Other methods compare bill contents, read sca switches in cad_sysparam, gather the
 * key columns an update bill touches, map result bill numbers to update ids, and build form or
 * report show parameters.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.constants.CostInfoRptParam;
import kd.macc.cad.common.constants.ProductInfoRptParam;
import kd.macc.cad.common.constants.StorageInfoRptParam;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;

public class CostUpdateHelper {

    private static Log logger = LogFactory.getLog(CostUpdateHelper.class);

    /**
     * Algo key for the queryDataSet calls in getRelatedKeyCols; isEnabledUpdate declares a local
     * variable of the same name that hides it.
     */
    private final static String algoKey = "kd.macc.cad.common.helper.CostUpdateHelper";

    /**
     * Fully qualified class name offered to callers as a constant; nothing in this class reads it.
     */
    public final static String CLOSECALLBACK_LISTCLASS = "kd.macc.cad.formplugin.costupdatebill.CostUpdateNewListPlugin";

    /**
     * Fully qualified class name offered to callers as a constant, like the list variant above;
     * nothing in this class reads it.
     */
    public final static String CLOSECALLBACK_FROMCLASS = "kd.macc.cad.formplugin.costupdatebill.CostUpdateNewEditPlugin";

    //自动结束计算用户id
    public final static Long AUTOENDCAL_USERID = 1L;

    /**
     * Reads the current user's row in cad_userdatarecord. Returns true only when such a row exists
     * and its audittoconfirm flag is set; a user with no row gets false.
     */
    public static boolean isAuditToUpdateConfirmPage() {
        QFilter userIdFilter = new QFilter("user", "=", RequestContext.getOrCreate().getCurrUserId());
        DynamicObject userRecord = QueryServiceHelper.queryOne("cad_userdatarecord", "audittoconfirm", new QFilter[] { userIdFilter });
        if(userRecord != null) {
            if(userRecord.getBoolean("audittoconfirm")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens cad_updatewizard as a new main tab in edit status, parented to the given view's page.
     * The update id is passed as the custom parameter costupdateid, next to whatever the caller
     * put in customParams.
     */
    public static void showUpdateWizard(IFormView view, Map<String,Object> customParams, Object costUpdateId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cad_updatewizard");
        formShowParameter.setCaption(ResManager.loadKDString("成本更新向导", "CostUpdateHelper_4", "macc-cad-common", new Object[0]));
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setCustomParam("costupdateid", costUpdateId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setParentPageId(view.getPageId());
        view.showForm(formShowParameter);
    }

    /**
     * 是否自动调用结束期初页面
     * @return
     */
    public static boolean isAutoEndPeriodCalPage() {
        // Always returns false, so any caller that branches on this value never takes the
        // automatic path.
        return Boolean.FALSE;
    }
    /**
     * 判断目标物料和目标分录是否变化
     *
     * @param sourceBill
     * @param targetResource
     * @return
     */
    public static Boolean isEqualFields(DynamicObject sourceBill, DynamicObject targetResource) {
        // Each side is reduced to a text signature made of element id, subelement id, qty and
        // amount, joined by '#', for example "11#22#5.00#10.00". BigDecimal.toString keeps the
        // scale, so 5.0 and 5.00 count as different.
        String SPLIT = "#";
        String src = sourceBill.getLong("element.id") + SPLIT + sourceBill.getLong("subelement.id") + SPLIT + sourceBill.getBigDecimal("qty") + SPLIT + sourceBill.getBigDecimal("amount");
        String tar = targetResource.getLong("element.id") + SPLIT + targetResource.getLong("subelement.id") + SPLIT + targetResource.getBigDecimal("qty") + SPLIT + targetResource.getBigDecimal("amount");
        // When the header signatures differ, the method returns before the entry rows are built.
        if (!src.equals(tar)) {
            return false;
        }
        // Entry rows become sets of signatures, so row order does not matter. Duplicate rows
        // collapse into one: [A, A] on one side and [A] on the other are judged equal.
        Set<String> srcEntrys = new HashSet<String>(10);
        Set<String> tarEntrys = new HashSet<String>(10);
        DynamicObjectCollection srcEntryEntities = sourceBill.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection tarEntryEntities = targetResource.getDynamicObjectCollection("entryentity");
        srcEntryEntities.forEach(p -> srcEntrys.add(p.getLong("attaelement.id") + SPLIT + p.getLong("attasubelement.id") + SPLIT + p.getBigDecimal("attaqty") + SPLIT + p.getBigDecimal("attaamt")));
        tarEntryEntities.forEach(p -> tarEntrys.add(p.getLong("attaelement.id") + SPLIT + p.getLong("attasubelement.id") + SPLIT + p.getBigDecimal("attaqty") + SPLIT + p.getBigDecimal("attaamt")));
        // Sets of equal size, where removing the target set leaves the source set empty, hold
        // exactly the same signatures.
        if (srcEntrys.size() != tarEntrys.size()) {
            return false;
        }
        srcEntrys.removeAll(tarEntrys);
        if (!CadEmptyUtils.isEmpty(srcEntrys)) {
            return false;
        }
        return true;
    }

    /**
     * @param costTypeId
     * @return
     */
    public static boolean isUpdateByPeriod(Long costTypeId) {
        // True only when getIsUpdateByPeriod yields the text "true". Both the "false" text and the
        // mixed-configuration message give false.
        String statu = getIsUpdateByPeriod(costTypeId);
        return Boolean.TRUE.toString().equals(statu);
    }

    /**
     * 获取成本类型对应的成本账簿
     *
     * @param costTypeId
     * @return
     */
    public static Long getCostAccountByCostType(Long costTypeId) {
        // A cost type org row counts as valid when its bizstatus is "1" and now lies in the range
        // [effectdate, invaliddate). The same four conditions recur in the methods below.
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };

        // queryOne keeps a single row, so when several orgs share the cost type only one account
        // comes back. When no valid row exists the result is 0L rather than null.
        DynamicObject costTypeOrgs = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costaccount", filters);
        if (costTypeOrgs == null) {
            return 0L;
        }
        return costTypeOrgs.getLong("costaccount");
    }

    /**
     * 成本类型对应的成本账簿当前会计期间Id
     *
     * @param costTypeId
     * @return
     */
    public static Long getCurPeriodId (Long costTypeId) {
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        QFilter filter = null;
        QFilter f;
        // The pairs are OR-ed together, each as org and account, giving for example (org=A and
        // account=1) or (org=B and account=2). The start-cost query then matches only those exact
        // combinations.
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            f = new QFilter("org", "=", costTypeOrg.getLong("calorg"));
            f.and("entryentity.costaccount", "=", costTypeOrg.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        if (filter == null) {
            return null;
        }
        filters = new QFilter[] { filter, new QFilter("appnum", "=", "sca"), new QFilter("entryentity.isenabled", "=", Boolean.TRUE) };

        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost",
                "org,entryentity.costaccount costaccount,entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod", filters);
        // After the loop this holds the start period of the last row. It serves only to check that
        // some row carried a start period.
        Long startPeriodId = 0L;
        Set<Long> typeIds = new HashSet<Long>(16);
        filter = null;
        for (DynamicObject startStdCost : startStdCosts) {
            startPeriodId = startStdCost.getLong("startperiod");
            typeIds.add(startStdCost.getLong("periodtype"));
            f = new QFilter("org", "=", startStdCost.getLong("org"));
            f.and("entry.costaccount", "=", startStdCost.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        // No period type or no start period means no enabled opening data, so there is no current
        // period to report.
        if (typeIds.isEmpty() || CadEmptyUtils.isEmpty(startPeriodId)) {
            return null;
        }
        // Keeps system control entries whose account is enabled and whose start period is set and
        // non-zero. queryOne then returns one current period even when several pairs match.
        filters = new QFilter[] { filter, new QFilter("entry.costaccount.enable", "=", Boolean.TRUE), new QFilter("entry.startperiod", "!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null") };

        // 获取当前期间
        DynamicObject curPeriod = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod as currentperiod", filters);
        if (curPeriod == null) {
            return null;
        }
        return curPeriod.getLong("currentperiod");
    }

    public static List<Long> getPeriodIds(Long costTypeId) {
        // Background parameter costUpdateGetCurrPeriod, default 0. The value 1 selects the
        // calculation based on the current period; any other value selects getPeriodIdsForNew,
        // which may switch to system-date periods.
        boolean isGetCurrPeriod = CadBgParamUtils.getCadParamForInt("costUpdateGetCurrPeriod", 0) == 1;
        if(isGetCurrPeriod){
            return getPeriodIdsForOld(costTypeId);
        }else{
            return getPeriodIdsForNew(costTypeId);
        }
    }
    /**
     * 根据系统日期获取成本类型对应的期间
     * @param costTypeId
     * @return
     */
    public static List<Long> getPeriodIdsForSysDate(Long costTypeId) {
        // 期间列表
        List<Long> result = new ArrayList<Long>(1);
        // Returns at most two ids: the period that contains today for the cost account of the
        // first valid cost type org row, then the next period if one exists. Any other orgs of the
        // cost type are ignored.
        Date date = TimeServiceHelper.now();
        // 成本类型对应的组织
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        if (costTypeOrgs == null || costTypeOrgs.size() == 0) {
            return result;
        }

        // Only the first row's cost account is used to resolve the calendar, even when several
        // orgs are linked.
        Long costAccountId = costTypeOrgs.get(0).getLong("costaccount");
        // 获取系统日期对应的期间Id
        DynamicObject curPeriod = PeriodHelper.getPeriodByDate(new Date(), costAccountId);
        //获取下期间
        DynamicObject nextPeriod = PeriodHelper.getNextPeriod(curPeriod.getLong("id"));
        result.add(curPeriod.getLong("id"));
        if(nextPeriod!=null){
            result.add(nextPeriod.getLong("id"));
        }
        return result;
    }
    /**
     * 成本结束期初
     * @param costTypeId
     * @return
     */
    public static Boolean isEndInit(Long costTypeId) {
        // Returns true when the sca opening data enabled for the cost type's org and account pairs
        // leads to a system control row whose current period is set. Each missing link on the way
        // returns false.
        Date date = TimeServiceHelper.now();
    	// 获取成本类型组织关联成本账簿
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };

        // 获取成本类型组织关联的成本账簿
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        if(CadEmptyUtils.isEmpty(costTypeOrgs)){
        	return Boolean.FALSE;
        }
        // 组织
        QFilter filter = null;
        QFilter f = null;
        // 获取组织对应的期初数据
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            f = new QFilter("org", "=", costTypeOrg.getLong("calorg"));
            f.and("entryentity.costaccount", "=", costTypeOrg.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        if (filter == null) {
        	return Boolean.FALSE;
        }
        filters = new QFilter[] { filter, new QFilter("appnum", "=", "sca"), new QFilter("entryentity.isenabled", "=", Boolean.TRUE) };
        // 期初数据
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost",
                "org,entryentity.costaccount costaccount,entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod", filters);
        Long startPeriodId = 0L;
        Set<Long> typeIds = new HashSet<Long>(16);
        filter = null;
        // 获取最大的期初期间
        for (DynamicObject startStdCost : startStdCosts) {
            // Keeps the largest start period id by numeric value. As in getCurPeriodId, the value
            // is only checked for emptiness afterwards.
            if(startPeriodId==0L || startPeriodId<startStdCost.getLong("startperiod")){
                startPeriodId = startStdCost.getLong("startperiod");
            }
            typeIds.add(startStdCost.getLong("periodtype"));
            f = new QFilter("org", "=", startStdCost.getLong("org"));
            f.and("entry.costaccount", "=", startStdCost.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        if (typeIds.isEmpty() || CadEmptyUtils.isEmpty(startPeriodId)) {
        	return Boolean.FALSE;
        }
        filters = new QFilter[] { filter, new QFilter("entry.costaccount.enable", "=", Boolean.TRUE), new QFilter("entry.startperiod", "!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null") };

        // 获取当前期间
        DynamicObject curPeriod = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod as currentperiod", filters);
        if (curPeriod == null) {
        	return Boolean.FALSE;
        }
        // 当前期间
        Long currentPeriodId = curPeriod.getLong("currentperiod");
        // A system control row can exist before a current period is recorded; an empty current
        // period counts as not ended.
        if(CadEmptyUtils.isEmpty(currentPeriodId)){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 按当前期间取数的更新期间逻辑
     * @param costTypeId
     * @return
     */
    public static List<Long> getPeriodIdsForOld(Long costTypeId) {
        // 期间列表
        List<Long> result = new ArrayList<Long>(1);
        // Builds the period list from the latest start period and the latest current period across
        // all linked accounts. The latest period from which data may be read decides where the
        // list starts, and getPeriodIds(Set, Date) fills it. Any query that finds nothing yields
        // an empty list.
        Date date = TimeServiceHelper.now();
        // 获取成本类型组织关联成本账簿
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };

        // 获取成本类型组织关联的成本账簿
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        // 组织
        QFilter filter = null;
        QFilter f = null;
        // 获取组织对应的期初数据
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            f = new QFilter("org", "=", costTypeOrg.getLong("calorg"));
            f.and("entryentity.costaccount", "=", costTypeOrg.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        if (filter == null) {
            return result;
        }

        filters = new QFilter[] { filter, new QFilter("appnum", "=", "sca"), new QFilter("entryentity.isenabled", "=", Boolean.TRUE) };
        // 期初数据
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost",
                "org,entryentity.costaccount costaccount,entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod", filters);

        // 储存成本账簿和期初期间的映射
        Map<Long, Long> costAccountStartPeriodMap = new HashMap<Long, Long>(16);
        Set<Long> typeIds = new HashSet<Long>(16);
        Long startPeriodId;
        filter = null;
        // 获取最大的期初期间
        for (DynamicObject startStdCost : startStdCosts) {
            // 获取每个成本账簿的期初期间
            startPeriodId = startStdCost.getLong("startperiod");
            // 启用日历和业务日历成本期间没有启用
            if (CadEmptyUtils.isEmpty(startPeriodId)) {
                // Accounts without a start period are left out of the map, the type set and the
                // filter, so they do not affect the maxima below.
                continue;
            }
            costAccountStartPeriodMap.put(startStdCost.getLong("costaccount"), startPeriodId);
            typeIds.add(startStdCost.getLong("periodtype"));
            f = new QFilter("org", "=", startStdCost.getLong("org"));
            f.and("entry.costaccount", "=", startStdCost.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        // Both checks are needed because typeIds is filled only for rows that passed the
        // start-period check.
        if (typeIds.isEmpty() || CadEmptyUtils.isEmpty(costAccountStartPeriodMap)) {
            return result;
        }
        filters = new QFilter[] { filter, new QFilter("entry.costaccount.enable", "=", Boolean.TRUE), new QFilter("entry.startperiod", "!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null") };

        // 获取最大的当前期间
        Long currentPeriodId;
        Map<Long, Long> costAccountCurrPeriodMap = new HashMap<Long, Long>(16);
        // Also reads the account id so each current period can be paired with its account's start
        // period in the loop below.
        DynamicObjectCollection curPeriods = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount costaccount,entry.currentperiod as currentperiod", filters);
        if (CadEmptyUtils.isEmpty(curPeriods)) {
            return result;
        }
        for (DynamicObject curPeriod : curPeriods) {
            currentPeriodId = curPeriod.getLong("currentperiod");
            costAccountCurrPeriodMap.put(curPeriod.getLong("costaccount"), currentPeriodId);
        }

        // Zero means nothing has been picked yet. Periods are ordered with
        // PeriodHelper.compare2period on the loaded bd_period objects, where a result of 1 means
        // the first period is later, so the maxima follow calendar order rather than id order.
        Long maxStartPeriod = 0L;
        Long maxCurrentPeriod = 0L;
        Long costAccountId;
        Long startPeriodId_;
        Long currPeriodId;
        for (Map.Entry<Long, Long> entry : costAccountStartPeriodMap.entrySet()) {
            costAccountId = entry.getKey();
            startPeriodId_ = entry.getValue();// 期初期间
            currPeriodId = costAccountCurrPeriodMap.get(costAccountId);// 当前期间

            // 期初期间
            if (CadEmptyUtils.isEmpty(maxStartPeriod) ||
                    PeriodHelper.compare2period(getPeriodDyo(startPeriodId_), getPeriodDyo(maxStartPeriod)) == 1) {
                // The first account always sets the start maximum. After that, only a later start
                // period replaces it.
                maxStartPeriod = startPeriodId_;
            }
            //当前期间
            if (CadEmptyUtils.isEmpty(maxCurrentPeriod) ||
                    (!CadEmptyUtils.isEmpty(currPeriodId) &&
                            PeriodHelper.compare2period(getPeriodDyo(currPeriodId), getPeriodDyo(maxCurrentPeriod)) == 1)) {
                // While the current maximum is empty, any value replaces it, even an empty one.
                // Once it holds a period, only a non-empty, later current period can replace it.
                maxCurrentPeriod = currPeriodId;
            }
        }
        logger.info("maxStartPeriod:{}；maxCurrentPeriod:{}", maxStartPeriod, maxCurrentPeriod);
        // Case choice. With start P3 and current P5, the list begins at P5's start date. With
        // start and current both P5, the period before P5 is added first. With start P6 and
        // current P5, or no current period at all, the else branch begins at P6.
        if (!CadEmptyUtils.isEmpty(maxCurrentPeriod) && PeriodHelper.compare2period(getPeriodDyo(maxStartPeriod), getPeriodDyo(maxCurrentPeriod)) != 1) {
            // The start date of the chosen period is the cut-off passed to getPeriodIds(Set,
            // Date); without exactly two dates there is no cut-off and the list stays empty.
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(maxCurrentPeriod);
            if (dates == null || dates.length != 2) {
                return result;
            }
            List<Long> periodIds = new ArrayList<Long>(3);
            // 获取上一个期间
            // 如果启用日历成本期间与业务日历成本期间没有结束期初的话就以启用日历成本期间为取数期间
            // 反之如果结束期初都在同一期间只能以业务日历成本期间为取数期间
            if(maxStartPeriod.equals(maxCurrentPeriod)){
                DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(maxCurrentPeriod);
                if(previousPeriod!=null){
                    periodIds.add(previousPeriod.getLong("id"));
                }
            }
            // 期间类型为业务期间的所有期间大于等于当前期间
            periodIds.addAll(getPeriodIds(typeIds, dates[0]));
            // Ids are returned in this order: the optional previous period, then the sorted ids
            // from getPeriodIds(Set, Date).
            return periodIds;
        } else {
            // The start period is later than every current period, or no current period exists.
            // The period before the start period is always added first when there is one.
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(maxStartPeriod);
            if (dates == null || dates.length != 2) {
                return result;
            }
            List<Long> periodIds = new ArrayList<Long>(3);
            // 获取上一个期间
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(maxStartPeriod);
            if(previousPeriod!=null){
                periodIds.add(previousPeriod.getLong("id"));
            }
            // 期间类型为业务期间的所有期间大于等于期初期间
            periodIds.addAll(getPeriodIds(typeIds, dates[0]));
            return periodIds;
        }
    }

    /**
     * 获取成本类型对应的期间
     *
     * @param costTypeId
     * @return
     */
    public static List<Long> getPeriodIdsForNew(Long costTypeId) {
        // 期间列表
        List<Long> result = new ArrayList<Long>(1);
        // Same chain as getPeriodIdsForOld, with one extra step. When every linked account already
        // has a current period, the result comes from getPeriodIdsForSysDate instead of the start
        // and current maxima.
        Date date = TimeServiceHelper.now();
        // 获取成本类型组织关联成本账簿
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };

        // 获取成本类型组织关联的成本账簿
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        // 组织
        QFilter filter = null;
        QFilter f = null;
        // 获取组织对应的期初数据
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            f = new QFilter("org", "=", costTypeOrg.getLong("calorg"));
            f.and("entryentity.costaccount", "=", costTypeOrg.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        if (filter == null) {
            return result;
        }

        filters = new QFilter[] { filter, new QFilter("appnum", "=", "sca"), new QFilter("entryentity.isenabled", "=", Boolean.TRUE) };
        // 期初数据
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost",
                "org,entryentity.costaccount costaccount,entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod", filters);

        // 储存成本账簿和期初期间的映射
        Map<Long, Long> costAccountStartPeriodMap = new HashMap<Long, Long>(16);
        Set<Long> typeIds = new HashSet<Long>(16);
        Long startPeriodId;
        filter = null;
        // 获取最大的期初期间
        for (DynamicObject startStdCost : startStdCosts) {
            // 获取每个成本账簿的期初期间
            startPeriodId = startStdCost.getLong("startperiod");
            // 启用日历和业务日历成本期间没有启用
            if (CadEmptyUtils.isEmpty(startPeriodId)) {
                continue;
            }
            costAccountStartPeriodMap.put(startStdCost.getLong("costaccount"), startPeriodId);
            typeIds.add(startStdCost.getLong("periodtype"));
            f = new QFilter("org", "=", startStdCost.getLong("org"));
            f.and("entry.costaccount", "=", startStdCost.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        if (typeIds.isEmpty() || CadEmptyUtils.isEmpty(costAccountStartPeriodMap)) {
            return result;
        }
        filters = new QFilter[] { filter, new QFilter("entry.costaccount.enable", "=", Boolean.TRUE), new QFilter("entry.startperiod", "!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null") };

        // 获取最大的当前期间
        Long currentPeriodId;
        Map<Long, Long> costAccountCurrPeriodMap = new HashMap<Long, Long>(16);
        // Starts true and turns false as soon as any fetched account lacks a current period. A
        // single empty one keeps the method on the start/current calculation below.
        Boolean isEndInit = Boolean.TRUE;
        DynamicObjectCollection curPeriods = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount costaccount,entry.currentperiod as currentperiod", filters);
        if (CadEmptyUtils.isEmpty(curPeriods)) {
            return result;
        }
        for (DynamicObject curPeriod : curPeriods) {
            currentPeriodId = curPeriod.getLong("currentperiod");
            costAccountCurrPeriodMap.put(curPeriod.getLong("costaccount"), currentPeriodId);
            if(CadEmptyUtils.isEmpty(currentPeriodId)){
                isEndInit = Boolean.FALSE;
            }
        }
        if(isEndInit){
            // Every account has a current period here, so the list becomes today's period plus the
            // next one for the first linked account.
            return getPeriodIdsForSysDate(costTypeId);
        }

        Long maxStartPeriod = 0L;
        Long maxCurrentPeriod = 0L;
        Long costAccountId;
        Long startPeriodId_;
        Long currPeriodId;
        for (Map.Entry<Long, Long> entry : costAccountStartPeriodMap.entrySet()) {
            costAccountId = entry.getKey();
            startPeriodId_ = entry.getValue();// 期初期间
            currPeriodId = costAccountCurrPeriodMap.get(costAccountId);// 当前期间

            // 期初期间
            if (CadEmptyUtils.isEmpty(maxStartPeriod) ||
                    PeriodHelper.compare2period(getPeriodDyo(startPeriodId_), getPeriodDyo(maxStartPeriod)) == 1) {
                maxStartPeriod = startPeriodId_;
            }
            //当前期间
            if (CadEmptyUtils.isEmpty(maxCurrentPeriod) ||
                    (!CadEmptyUtils.isEmpty(currPeriodId) &&
                            PeriodHelper.compare2period(getPeriodDyo(currPeriodId), getPeriodDyo(maxCurrentPeriod)) == 1)) {
                maxCurrentPeriod = currPeriodId;
            }
        }
        logger.info("maxStartPeriod:{}；maxCurrentPeriod:{}", maxStartPeriod, maxCurrentPeriod);
        // Same case choice as in getPeriodIdsForOld. When start equals current, the period before
        // them is added first; when start is later or current is missing, the list is anchored on
        // the start period.
        if (!CadEmptyUtils.isEmpty(maxCurrentPeriod) && PeriodHelper.compare2period(getPeriodDyo(maxStartPeriod), getPeriodDyo(maxCurrentPeriod)) != 1) {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(maxCurrentPeriod);
            if (dates == null || dates.length != 2) {
                return result;
            }
            List<Long> periodIds = new ArrayList<Long>(3);
            // 获取上一个期间
            // 如果启用日历成本期间与业务日历成本期间没有结束期初的话就以启用日历成本期间为取数期间
            // 反之如果结束期初都在同一期间只能以业务日历成本期间为取数期间
            if(maxStartPeriod.equals(maxCurrentPeriod)){
                DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(maxCurrentPeriod);
                if(previousPeriod!=null){
                    periodIds.add(previousPeriod.getLong("id"));
                }
            }
            // 期间类型为业务期间的所有期间大于等于当前期间
            periodIds.addAll(getPeriodIds(typeIds, dates[0]));
            return periodIds;
        } else {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(maxStartPeriod);
            if (dates == null || dates.length != 2) {
                return result;
            }
            List<Long> periodIds = new ArrayList<Long>(3);
            // 获取上一个期间
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(maxStartPeriod);
            if(previousPeriod!=null){
                periodIds.add(previousPeriod.getLong("id"));
            }
            // 期间类型为业务期间的所有期间大于等于期初期间
            periodIds.addAll(getPeriodIds(typeIds, dates[0]));
            return periodIds;
        }
    }

    /**
     * 获取成本类型对应的期间
     *
     * @param costTypeId
     * @return
     */
    public static List<Long> getPeriodIdsNew(Long costTypeId) {
        // 期间列表
        List<Long> result = new ArrayList<Long>(1);
        // Same steps as getPeriodIdsForNew up to the maxima. The final choice differs: any
        // non-empty current maximum is used as the anchor, even one earlier than the start
        // maximum.
        Date date = TimeServiceHelper.now();
        // 获取成本类型组织关联成本账簿
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };

        // 获取成本类型组织关联的成本账簿
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        // 组织
        QFilter filter = null;
        QFilter f = null;
        // 获取组织对应的期初数据
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            f = new QFilter("org", "=", costTypeOrg.getLong("calorg"));
            f.and("entryentity.costaccount", "=", costTypeOrg.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        if (filter == null) {
            return result;
        }

        filters = new QFilter[] { filter, new QFilter("appnum", "=", "sca"), new QFilter("entryentity.isenabled", "=", Boolean.TRUE) };
        // 期初数据
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost",
                "org,entryentity.costaccount costaccount,entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod", filters);

        // 储存成本账簿和期初期间的映射
        Map<Long, Long> costAccountStartPeriodMap = new HashMap<Long, Long>(16);
        Set<Long> typeIds = new HashSet<Long>(16);
        Long startPeriodId;
        filter = null;
        // 获取最大的期初期间
        for (DynamicObject startStdCost : startStdCosts) {
            // 获取每个成本账簿的期初期间
            startPeriodId = startStdCost.getLong("startperiod");
            // 启用日历和业务日历成本期间没有启用
            if (CadEmptyUtils.isEmpty(startPeriodId)) {
                continue;
            }
            costAccountStartPeriodMap.put(startStdCost.getLong("costaccount"), startPeriodId);
            typeIds.add(startStdCost.getLong("periodtype"));
            f = new QFilter("org", "=", startStdCost.getLong("org"));
            f.and("entry.costaccount", "=", startStdCost.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        if (typeIds.isEmpty() || CadEmptyUtils.isEmpty(costAccountStartPeriodMap)) {
            return result;
        }
        filters = new QFilter[] { filter, new QFilter("entry.costaccount.enable", "=", Boolean.TRUE), new QFilter("entry.startperiod", "!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null") };

        // 获取最大的当前期间
        Long currentPeriodId;
        Map<Long, Long> costAccountCurrPeriodMap = new HashMap<Long, Long>(16);
        Boolean isEndInit = Boolean.TRUE;
        DynamicObjectCollection curPeriods = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount costaccount,entry.currentperiod as currentperiod", filters);
        if (CadEmptyUtils.isEmpty(curPeriods)) {
            return result;
        }
        for (DynamicObject curPeriod : curPeriods) {
            currentPeriodId = curPeriod.getLong("currentperiod");
            costAccountCurrPeriodMap.put(curPeriod.getLong("costaccount"), currentPeriodId);
            if(CadEmptyUtils.isEmpty(currentPeriodId)){
                isEndInit = Boolean.FALSE;
            }
        }
        // When every account has a current period, the system-date periods are used, as in
        // getPeriodIdsForNew.
        if(isEndInit){
            return getPeriodIdsForSysDate(costTypeId);
        }

        Long maxStartPeriod = 0L;
        Long maxCurrentPeriod = 0L;
        Long costAccountId;
        Long startPeriodId_;
        Long currPeriodId;
        for (Map.Entry<Long, Long> entry : costAccountStartPeriodMap.entrySet()) {
            costAccountId = entry.getKey();
            startPeriodId_ = entry.getValue();// 期初期间
            currPeriodId = costAccountCurrPeriodMap.get(costAccountId);// 当前期间

            // 期初期间
            if (CadEmptyUtils.isEmpty(maxStartPeriod) ||
                    PeriodHelper.compare2period(getPeriodDyo(startPeriodId_), getPeriodDyo(maxStartPeriod)) == 1) {
                maxStartPeriod = startPeriodId_;
            }
            //当前期间
            if (CadEmptyUtils.isEmpty(maxCurrentPeriod) ||
                    (!CadEmptyUtils.isEmpty(currPeriodId) &&
                            PeriodHelper.compare2period(getPeriodDyo(currPeriodId), getPeriodDyo(maxCurrentPeriod)) == 1)) {
                maxCurrentPeriod = currPeriodId;
            }
        }
        // Only the emptiness of the current maximum decides the branch here. For example, start P6
        // and current P5 anchors on P5, where getPeriodIdsForNew would anchor on P6.
        if (CadEmptyUtils.isEmpty(maxCurrentPeriod)) {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(maxStartPeriod);
            if (dates == null || dates.length != 2) {
                return result;
            }
            List<Long> periodIds = new ArrayList<Long>(3);
            // 获取上一个期间
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(maxStartPeriod);
            if(previousPeriod!=null){
                periodIds.add(previousPeriod.getLong("id"));
            }
            // 期间类型为业务期间的所有期间大于等于期初期间
            periodIds.addAll(getPeriodIds(typeIds, dates[0]));
            return periodIds;
        } else {
            Date[] dates = PeriodHelper.getPeriodStartAndEndTime(maxCurrentPeriod);
            if (dates == null || dates.length != 2) {
                return result;
            }
            List<Long> periodIds = new ArrayList<Long>(3);
            // The previous period is added only when start and current coincide. Otherwise the
            // list begins at the current period's own entry.
            if(maxStartPeriod.equals(maxCurrentPeriod)){
                DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(maxCurrentPeriod);
                if(previousPeriod!=null){
                    periodIds.add(previousPeriod.getLong("id"));
                }
            }
            periodIds.addAll(getPeriodIds(typeIds, dates[0]));
            return periodIds;
        }
    }

    /**
     * Loads the full bd_period object for a comparison. Each compare2period call in the loops
     * above loads two of them, so each linked account adds period loads.
     */
    private static DynamicObject getPeriodDyo(Long periodId) {
        return BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
    }

    /**
     * Single org and account version. The period types come from the enabled sca opening rows, and
     * the list is anchored on the current period's start date from cal_sysctrlentity. There is no
     * previous period and no comparison against the start period.
     */
    public static List<Long> getPeriodIds(Long orgId, Long costAccountId) {
        // 期间列表
        List<Long> result = new ArrayList<Long>(1);
        // 期初
        QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId), new QFilter("entryentity.costaccount", "=", costAccountId),
                new QFilter("appnum", "=", "sca"), new QFilter("entryentity.isenabled", "=", Boolean.TRUE) };

        DynamicObjectCollection startStdCost = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype", filters);

        Set<Long> typeIds = new HashSet<Long>(16);
        startStdCost.forEach(p -> typeIds.add(p.getLong("periodtype")));

        // Without enabled opening data there is no period type to list.
        if (typeIds.isEmpty()) {
            return result;
        }

        // Same system control conditions as the cost type methods, limited to the given org and
        // account.
        filters = new QFilter[] { new QFilter("org.id", "=", orgId), new QFilter("entry.costaccount", "=", costAccountId),
                new QFilter("entry.costaccount.enable", "=", Boolean.TRUE), new QFilter("entry.startperiod", "!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null") };
        // 获取当前期间
        DynamicObject curPeriod = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod as currentperiod", filters);
        if (curPeriod == null) {
            return result;
        }

        // 期间开始和结束日期
        Date[] dates = PeriodHelper.getPeriodStartAndEndTime(curPeriod.getLong("currentperiod"));
        // The current period's start date is the cut-off; without a start and end date pair the
        // list stays empty.
        if (dates == null || dates.length != 2) {
            return result;
        }

        return getPeriodIds(typeIds, dates[0]);
    }

    /**
     * 期间范围过滤Qfilter
     */
    public static QFilter getRptPeriodQFilter(Long costTypeId) {
        // A filter on id -1 stands in for the result whenever a step finds nothing, so callers
        // always get a non-null QFilter.
        QFilter result = new QFilter("id", "=", -1L);
        Date date = TimeServiceHelper.now();
        // 获取成本类型组织关联成本账簿
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };
        // 成本类型组织及关联成本账簿
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        // 成本账簿
        QFilter filter = null;
        QFilter f;
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            f = new QFilter("org", "=", costTypeOrg.getLong("calorg"));
            f.and("entryentity.costaccount", "=", costTypeOrg.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        if (filter == null) {
            return result;
        }

        // 过滤多个组织中的期初成本账簿启用
        filters = new QFilter[] { filter, new QFilter("appnum", "=", "sca"), new QFilter("entryentity.isenabled", "=", Boolean.TRUE) };
        // Sorted by start period ascending with a limit of 1, so only the opening row with the
        // smallest start period id across all orgs is used.
        DynamicObjectCollection startStdCosts = QueryServiceHelper.query("sca_startstdcost",
                "org,entryentity.costaccount costaccount,entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod", filters, "entryentity.startperiod asc", 1);
        if (CadEmptyUtils.isEmpty(startStdCosts)) {
            return result;
        }

        DynamicObject startStd = startStdCosts.get(0);
        Long startPeriodId = startStd.getLong("startperiod");

        // 组织
        filter = null;
        // The system control filter is rebuilt for that one row's org and account only. filter was
        // just reset to null, so the branch below always takes f.
        f = new QFilter("org", "=", startStd.getLong("org"));
        f.and("entry.costaccount", "=", startStd.getLong("costaccount"));
        if (filter == null) {
            filter = f;
        }
        // An opening row without a start period cannot bound a range, so the id -1 filter is
        // returned.
        if (CadEmptyUtils.isEmpty(startPeriodId)) {
            return result;
        }
        filters = new QFilter[] { filter, new QFilter("entry.costaccount.enable", "=", Boolean.TRUE), new QFilter("entry.startperiod", "!=", 0L),
                new QFilter("entry.startperiod", "is not null", "null") };

        // 获取当前期间
        DynamicObject curPeriod = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod as currentperiod", filters);
        if (curPeriod == null) {
            return result;
        }
        Long currentPeriod = curPeriod.getLong("currentperiod");

        // Limits to the opening row's period type, using an 'in' condition with a single value.
        result = new QFilter("periodtype", "in", startStd.getLong("periodtype"));
        // When start and current coincide, the lower bound moves back one period. For example,
        // start = current = P5 gives id >= P4, and with no previous period it falls back to id >=
        // P5. The bound compares id values, not dates.
        if (startPeriodId.equals(currentPeriod)) {
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(currentPeriod);
            if (previousPeriod != null) {
                result.and("id", ">=", previousPeriod.getLong("id"));
            } else {
                result.and("id", ">=", startStd.getLong("startperiod"));
            }
        } else {
            result.and("id", ">=", startStd.getLong("startperiod"));
        }

        return result;
    }

    /**
     * 期间范围过滤Qfilter
     */
    public static QFilter getRptPeriodQFilter(Long orgId, Long costAccountId) {
        // Org and account version. It uses the earliest enabled start period, excludes adjustment
        // periods and does not look at the current period.
        QFilter result = new QFilter("id", "=", -1L);

        // 期初
        QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId), new QFilter("entryentity.costaccount", "=", costAccountId),
                new QFilter("appnum", "=", "sca"), new QFilter("entryentity.isenabled", "=", Boolean.TRUE) };

        DynamicObjectCollection startStdCost = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype,entryentity.startperiod startperiod",
                filters, "entryentity.startperiod asc", 1);

        // No enabled opening row leaves the id -1 filter in place.
        if (startStdCost.isEmpty()) {
            return result;
        }
        DynamicObject startStd = startStdCost.get(0);

        result = new QFilter("periodtype", "=", startStd.getLong("periodtype"));
        result.and(new QFilter("isadjustperiod", "=", false));
        result.and("id", ">=", startStd.getLong("startperiod"));

        return result;
    }

    /**
     * Picks periods of the given types whose end date is after the cut-off, excluding adjustment
     * periods, in end-date order. For each type it keeps the first two. With monthly periods and a
     * cut-off at the start of May, May and June are kept.
     */
    private static List<Long> getPeriodIds(Set<Long> typeIds, Date date) {
        // 获取期间类型最小的未来期间
        QFilter[] filters = new QFilter[] { new QFilter("periodtype", "in", typeIds),
                new QFilter("enddate", ">", date),
                new QFilter("isadjustperiod", "=", Boolean.FALSE) };
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodtype", filters, "enddate asc");

        // Lists grouped by period type; a list is stored in the map only when an id is added to
        // it.
        Map<Long, List<Long>> mapTypes = new HashMap<Long, List<Long>>(16);
        Long periodType;
        List<Long> periodIds;
        for (DynamicObject period : periods) {
            periodType = period.getLong("periodtype");
            periodIds = mapTypes.get(periodType);
            if (periodIds == null) {
                periodIds = new ArrayList<Long>(1);
            }

            // Once a type holds two ids, its later periods are skipped. Since the query is sorted
            // by end date, the two kept ids are the earliest matches.
            if (periodIds.size() > 1) {
                continue;
            } else {
                periodIds.add(period.getLong("id"));
                mapTypes.put(periodType, periodIds);
            }
        }
        // 返回所有不同的期间类型的最小未来期间
        List<Long> periodIds_ = new ArrayList<Long>(16);
        for (Map.Entry<Long, List<Long>> mapType : mapTypes.entrySet()) {
            periodIds_.addAll(mapType.getValue());
        }
        // The merged ids of all types are sorted by id value, not by date, so ids of different
        // calendars can interleave.
        periodIds_.sort(Comparator.naturalOrder());
        return periodIds_;

    }

    public static Boolean isUpdateCurLevel(Long srcCostTypeId, Long targetCostTypeId) {
        // True when an update bill from the source to the target cost type exists with
        // updatestatus 'N' and iscalccurlevel set.
        QFilter[] filters = new QFilter[] { new QFilter("srccosttype", "=", srcCostTypeId),
                new QFilter("targetcosttype", "=", targetCostTypeId),
                new QFilter("updatestatus", "=", 'N'),
                new QFilter("iscalccurlevel", "=", Boolean.TRUE) };
        return QueryServiceHelper.exists("cad_costupdatenew", filters);
    }

    /**
     * 设置期间范围(成本数据库表已拆分)
     * @param filters
     * @param periodtime
     * @return
     */
    public static List<QFilter> getPeriodQFilter(List<QFilter> filters,Date[] periodtime) {
        // ANDs all given conditions onto the first filter in the list. The QFilter objects passed
        // in are therefore changed, not copied.
        QFilter allFilters = null;
        for (QFilter f : filters) {
            if (allFilters == null) {
                allFilters = f;
            } else {
                allFilters.and(f);
            }
        }
        // An empty list comes back unchanged, with no period condition added.
        if(allFilters==null){
            return filters;
        }
        // Rows whose effectdate equals expdate are excluded from both branches.
        allFilters.and(QFilter.of("effectdate != expdate", null));
        // Copies let the two branches add their own date conditions without affecting each other.
        QFilter filter1 = allFilters.copy();
        QFilter filter2 = allFilters.copy();
        Date startDate = periodtime[0];
        // 期间结束时间
        Date endDate = DateUtils.getLastSecond(periodtime[1],-1);
        // 较前时间
        filter1.and(new QFilter("effectdate", "<=", startDate).and(new QFilter("expdate", ">", startDate)));
        //包含时间
        filter2.and(new QFilter("effectdate", ">=", startDate).and(new QFilter("effectdate", "<", endDate)));
        // The caller's list is cleared and refilled with the single combined filter, so the list
        // passed in is also the one returned.
        filters.clear();
        filters.add(filter1.or(filter2));
        return filters;
    }
    /**
     * 设置期间范围(成本数据库表已拆分)
     * @param filters
     * @param periodtime
     * @return
     */
    public static List<QFilter> getPeriodQF(List<QFilter> filters,Date[] periodtime) {
        // Appends to the caller's list rather than merging. A row overlaps the period when its
        // effectdate is on or before the period end and its expdate is after the period start. For
        // a May period, 20 Apr to 3 May passes, while 1 Jun onward fails.
        filters.add(QFilter.of("effectdate != expdate", null));
        Date startDate = periodtime[0];
        Date endDate = periodtime[1];
        QFilter filter1 = new QFilter("effectdate", "<=", endDate).and(new QFilter("expdate", ">", startDate));
        filters.add(filter1);
        return filters;
    }

    /**
     * Same two-branch overlap as the list version above, with no caller conditions, as a
     * standalone filter.
     */
    public static QFilter getPeriodQFilter(Date[] periodtime) {
        QFilter allFilters = QFilter.of("effectdate != expdate", null);
        QFilter filter1 = allFilters.copy();
        QFilter filter2 = allFilters.copy();
        Date startDate = periodtime[0];
        // 期间结束时间
        Date endDate = DateUtils.getLastSecond(periodtime[1], -1);
        // 较前时间
        filter1.and(new QFilter("effectdate", "<=", startDate).and(new QFilter("expdate", ">", startDate)));
        //包含时间
        filter2.and(new QFilter("effectdate", ">=", startDate).and(new QFilter("effectdate", "<", endDate)));
        return filter1.or(filter2);
    }

    /**
     * 是否按期间更新
     *
     * @param orgId
     * @param costAccountId
     * @return
     */
    public static Boolean isUpdateByPeriod(Long orgId, Long costAccountId) {
        // True when a costaccounttabpage row of cad_sysparam for sca has isupdatebyperiod set for
        // this org and account.
        QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId), new QFilter("costaccount", "=", costAccountId),
                new QFilter("tab", "=", "costaccounttabpage"), new QFilter("appnum", "=", "sca"),
                new QFilter("isupdatebyperiod", "=", Boolean.TRUE) };
        return QueryServiceHelper.exists("cad_sysparam", filters);
    }

    /**
     * 是否查询一期间
     *
     * @param param
     * @return
     */
    public static Boolean isQueryPeriod(ReportQueryParam param) {
        // True only when the report filter has a queryperiod with a non-zero id.
        FilterInfo filterInfo = param.getFilter();
        DynamicObject queryPeriod = filterInfo.getDynamicObject("queryperiod");
        if (queryPeriod != null && queryPeriod.getLong("id") != 0L) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Returns the text "true", the text "false" or a localized message for a mixed setup. Callers
     * must compare the result with "true" rather than parse it as a boolean.
     */
    public static String getIsUpdateByPeriod(Long costTypeId) {
        Date date = TimeServiceHelper.now();
        // 获取成本类型组织关联成本账簿
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        // 成本账簿
        QFilter filter = null;
        QFilter f;
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            f = new QFilter("org", "=", costTypeOrg.getLong("calorg"));
            // cad_sysparam holds costaccount on the header, so the filter uses "costaccount"
            // rather than the entry path used for sca_startstdcost.
            f.and("costaccount", "=", costTypeOrg.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        if (filter == null) {
            return Boolean.FALSE.toString();
        }

        filters = new QFilter[] { filter, new QFilter("tab", "=", "costaccounttabpage"), new QFilter("appnum", "=", "sca") };

        DynamicObjectCollection sysParam = QueryServiceHelper.query("cad_sysparam", "isupdatebyperiod", filters);
        // A cost type with no parameter rows counts as not updating by period.
        if (sysParam.isEmpty()) {
            return Boolean.FALSE.toString();
        }
        Set<Boolean> isPeriods = new HashSet<Boolean>(2);
        sysParam.forEach(p -> isPeriods.add(p.getBoolean("isupdatebyperiod")));
        // All rows true gives "true", for example {true}. A mix such as {true, false} gives the
        // message, and {false} alone gives "false".
        if (isPeriods.size() == 1 && isPeriods.contains(Boolean.TRUE)) {
            return Boolean.TRUE.toString();
        }
        if (isPeriods.size() == 2) {
            return ResManager.loadKDString("目标成本类型关联了多个账簿，且部分启用按期进行成本更新，部分没有启用按期进行成本更新。", "CostUpdateHelper_2", "macc-cad-common", new Object[0]);
        }
        return Boolean.FALSE.toString();
    }

    /**
     * 判断是否全部关联的账簿是否都勾选了全部更新
     *
     * @param costTypeId
     * @return
     */
    public static Boolean getIsAllUpdate(Long costTypeId) {
        // Uses the same lookup as getIsUpdateByPeriod, but returns a plain Boolean. It is true
        // only when every matching row has isallupdate set.
        Date date = TimeServiceHelper.now();
        // 获取成本类型组织关联成本账簿
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", costTypeId), new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };
        DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount", filters);
        // 成本账簿
        QFilter filter = null;
        QFilter f;
        for (DynamicObject costTypeOrg : costTypeOrgs) {
            f = new QFilter("org", "=", costTypeOrg.getLong("calorg"));
            f.and("costaccount", "=", costTypeOrg.getLong("costaccount"));
            if (filter == null) {
                filter = f;
            }else {
                filter.or(f);
            }
        }
        if (filter == null) {
            return Boolean.FALSE;
        }
        filters = new QFilter[] { filter, new QFilter("tab", "=", "costaccounttabpage"), new QFilter("appnum", "=", "sca") };

        DynamicObjectCollection sysParam = QueryServiceHelper.query("cad_sysparam", "isallupdate", filters);

        if (sysParam.isEmpty()) {
            return Boolean.FALSE;
        }
        Set<Boolean> isAllUpdates = new HashSet<Boolean>(2);
        sysParam.forEach(p -> isAllUpdates.add(p.getBoolean("isallupdate")));

        // A mix of true and false, or only false, yields false.
        return isAllUpdates.size() == 1 && isAllUpdates.contains(Boolean.TRUE);
    }

    /**
     * 获取受影响的KeyId
     *
     * @param updateBill
     * @return Map<keyColId,是否直接更新>
     */
    public static Map<Long, String> getRelatedKeyCols(DynamicObject updateBill) {
        // 更新keyCol-是否直接更新
        Map<Long, String> relatedKeyColMap = new HashMap<Long, String>(16);
        // 可计算再算的keyCol - 是否直接更新
        Map<Long, String> relateCalcPurKeyColMap = new HashMap<Long, String>(16);
        //获取分录
        DynamicObjectCollection entrys = updateBill.getDynamicObjectCollection("entryentity");
        // A bill without entries affects nothing, so the map is returned empty. In the map, "1"
        // marks a key column changed directly and "2" one reached only through a shared root node.
        if (entrys.isEmpty()) {
            return relatedKeyColMap;
        }
        // 物料组
        Set<Long> matGrpIds = new HashSet<Long>(16);
        // 构造唯一键参数用
        Map<String, Object> values = new HashMap<>(7);
        Long tracknumber;
        Long material;
        // 更新框-是否追踪号更新（计划追踪号）
        Boolean isTrackUpdate = Boolean.FALSE;
        // A single entry with a tracking number switches the whole bill to the tracking-result
        // tables used below.
        for (DynamicObject entry : entrys) {
            tracknumber = entry.getLong("tracknumber.id");
            if (!CadEmptyUtils.isEmpty(tracknumber)) {
                isTrackUpdate = Boolean.TRUE;
            }
            material = entry.getLong("material.id");
            // 汇总受影响的物料组
            Long matGrpId = entry.getLong("matgrp.id");
            // An entry with a material gives its key column from these eight fields. An entry with
            // only a material group is collected and expanded further down.
            if (!CadEmptyUtils.isEmpty(material)) {
                values.clear();
                values.put("material", entry.getLong("material.id"));
                values.put("matvers", entry.getLong("matversion.id"));
                values.put("auxproperty", entry.getLong("auxprop.id"));
                values.put("project", entry.getLong("project.id"));
                values.put("tracknumber", entry.getLong("tracknumber.id"));
                values.put("configuredcode", entry.getLong("configuredcode.id"));
                values.put("lot", entry.getString("lot"));
                values.put("wbs", entry.getLong("wbs.id"));

                Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), Boolean.FALSE).getId();
                // Entries whose key comes back empty are logged and skipped.
                if (CadEmptyUtils.isEmpty(keyColId)) {
                    logger.info("更新申请单keycol= {}", keyColId);
                    continue;
                }
                relatedKeyColMap.put(keyColId, "1");
            } else if (!CadEmptyUtils.isEmpty(matGrpId)) {
                matGrpIds.add(matGrpId);
            }
        }
        // 汇总受影响的分组下的物料
        if (!CadEmptyUtils.isEmpty(matGrpIds)) {
            // Material groups are matched on group.masterid. The query yields the materials in
            // those groups, and those materials' key columns are then looked up.
            QFilter[] filters = new QFilter[] { new QFilter("group.masterid", "in", matGrpIds) };
            List<Long> materialIds = new ArrayList<Long>(16);
            // 查询物料组对应的物料
            DynamicObjectCollection matGroups = QueryServiceHelper.query("bd_materialgroupdetail", "material", filters);
            matGroups.forEach(p -> materialIds.add(p.getLong("material")));
            if (!CadEmptyUtils.isEmpty(materialIds)) {
                // 目标的成本类型
                QFilter filter = new QFilter("costtype", "=", updateBill.getLong("srccosttype.id"));
                filter.and("material", "in", materialIds);
                // 获取结果
                filter.and("calcrecord", "=", CadEmptyUtils.isEmpty(updateBill.getLong("calcrecord.id")) ? Long.parseLong("0") : updateBill.getLong("calcrecord.id"));
                // Only main-data, non-leaf simulation results of the bill's calc record (0 when
                // the bill has none) under the source cost type count as directly affected.
                filter.and("ismaindata", "=", 1);
                // 非组件
                filter.and("isleaf", "=", "0");
                DynamicObjectCollection calcs = QueryServiceHelper.query("cad_calcsimulationresult", "keycolid", new QFilter[] { filter });
                for (DynamicObject calc : calcs) {
                    relatedKeyColMap.put(calc.getLong("keycolid"), "1");
                }
                // 参考采购
                filter = new QFilter("costtype", "=", updateBill.getLong("srccosttype.id"));
                filter.and("material", "in", materialIds);
                // 获取结果
                DynamicObjectCollection purPrices = QueryServiceHelper.query("cad_calcpurprices", "keycolid", new QFilter[] { filter });
                // Purchase-price key columns are kept apart. They are merged into the result later
                // but never used to search for root nodes.
                for (DynamicObject purPrice : purPrices) {
                    relateCalcPurKeyColMap.put(purPrice.getLong("keycolid"), "1");
                }

            }
            // 获取不到受影响的keyCol时放入默认值
            if (CadEmptyUtils.isEmpty(relatedKeyColMap)) {
                // When groups were given but nothing matched, the fixed key 1 is inserted so the
                // map is not empty.
                relatedKeyColMap.put(1L, "1");
            }
        }
        logger.info(String.format("relatedKeyColMap:%s", relatedKeyColMap));

        // For a bill that recalculates only the current level, no root expansion is done. The
        // direct keys plus the purchase-price keys are returned as they are.
        if (updateBill.getBoolean("iscalccurlevel")) {
            relatedKeyColMap.putAll(relateCalcPurKeyColMap);
            return relatedKeyColMap;
        }

        // Snapshot taken before the purchase-price keys are merged, so only the direct keys drive
        // the root node search.
        Set<Long> keyColIds = new HashSet<Long>(16);
        keyColIds.addAll(relatedKeyColMap.keySet());

        DataSet calcData = null;
        // 目标的成本类型
        QFilter costTypeFilter = new QFilter("costtype", "=", updateBill.getLong("srccosttype.id"));
        // 若追踪号更新则无组件受影响
        QFilter entryQFilter = new QFilter("entryentity.entrylevel", "=", 0);
        // 获取结果
        QFilter calcRecordFilter = new QFilter("calcrecord", "=", CadEmptyUtils.isEmpty(updateBill.getLong("calcrecord.id")) ? Long.parseLong("0") : updateBill.getLong("calcrecord.id"));

        logger.info("isTrackUpdate:{}", isTrackUpdate);

        // Non-tracking case: a simulation result counts when its own key column or any entry's sub
        // key column is in the set, within the calc record. Tracking case: only entry-level-0,
        // main, non-leaf tracking standard results with an empty effectdate count.
        if (Boolean.FALSE.equals(isTrackUpdate)) {
            // 受更新影响的KeyCol
            QFilter keyColFilter = new QFilter("keycolid", "in", keyColIds);
            // 取所有结果
            keyColFilter.or("entryentity.subkeycolid", "in", keyColIds);

            calcData = QueryServiceHelper.queryDataSet(algoKey, "cad_calcsimulationresult", "rootnode", new QFilter[] { costTypeFilter, keyColFilter, calcRecordFilter }, null);
        } else {
            QFilter keyColFilter = new QFilter("keycolid", "in", keyColIds);
            keyColFilter.and("ismaindata", "=", 1);
            keyColFilter.and("isleaf", "=", "0");
            // 取所有标准成本
            keyColFilter.and("effectdate", "is null", null);
            calcData = QueryServiceHelper.queryDataSet(algoKey, "cad_trackstdcalcresult", "rootnode", new QFilter[] { costTypeFilter, entryQFilter, keyColFilter }, null);
        }
        // 影响的根节点id
        Set<String> rootnodesIds = new HashSet<String>(10);
        // Root node ids are collected as text and the dataset is closed right after.
        Iterator<Row> it = calcData.iterator();
        while (it.hasNext()) {
            rootnodesIds.add(it.next().getString("rootnode"));
        }
        DataSetUtils.colse(calcData);
        // Purchase-price keys are added as "1" before the early return, so they are part of the
        // result even when no root is found.
        relatedKeyColMap.putAll(relateCalcPurKeyColMap);
        if (CadEmptyUtils.isEmpty(rootnodesIds)) {
            return relatedKeyColMap;
        }

        // 获取根节点对应的所有keyColid
        QFilter rootNodesIsFilter = new QFilter("rootnode", "in", rootnodesIds);
        DataSet relateDataSet = null;
        // 所有中间结果
        if (Boolean.FALSE.equals(isTrackUpdate)) {
            // Every result under the affected roots is read, with its sub key columns. The
            // tracking table has no sub key column, so a constant 0 stands in its place there.
            relateDataSet = QueryServiceHelper.queryDataSet(algoKey, "cad_calcsimulationresult", "keycolid,entryentity.subkeycolid subkeycolid", new QFilter[] { costTypeFilter,
                    rootNodesIsFilter, calcRecordFilter }, null);
        } else {
            relateDataSet = QueryServiceHelper.queryDataSet(algoKey, "cad_trackstdcalcresult", "keycolid,0L subkeycolid", new QFilter[] { costTypeFilter, rootNodesIsFilter,
                    entryQFilter }, null);
        }

        it = relateDataSet.iterator();
        Row row;
        Long keyColId;
        Long subKeyColId;
        // 所有受影响的keyCol
        while (it.hasNext()) {
            row = it.next();
            // New key columns become "2", while keys already marked "1" stay "1". For example, the
            // bill targets key 10, result 20 holds 10 as a sub key, and root R covers 20 and 30:
            // 10 stays "1", while 20 and 30 become "2".
            keyColId = row.getLong("keycolid");
            // 若不包含且不为空置为间接影响
            if (!relatedKeyColMap.containsKey(keyColId) && !CadEmptyUtils.isEmpty(keyColId)) {
                relatedKeyColMap.put(keyColId, "2");
            }
            subKeyColId = row.getLong("subkeycolid");
            // Empty sub key columns, including the constant 0 of the tracking query, are skipped.
            if (!relatedKeyColMap.containsKey(subKeyColId) && !CadEmptyUtils.isEmpty(subKeyColId)) {
                relatedKeyColMap.put(subKeyColId, "2");
            }
        }
        DataSetUtils.colse(relateDataSet);
        logger.info(String.format("relatedKeyColMap：%s", relatedKeyColMap));
        return relatedKeyColMap;
    }

    /**
     * Maps each result bill number to the update bill id. Only bills with updatestatus "Y" count,
     * whose target or attached target cost type is in the given set.
     */
    public static Map<String, Long> getUpdateIds(Set<Long> tarCostTypeIds) {
        Map<String, Long> result = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(tarCostTypeIds)) {
            return result;
        }
        // 根据目标类型获取更新申请单中成本更新结果id
        //目标成本类型与附加成本类型做过滤
        QFilter costTypeFilter = new QFilter("targetcosttype", "in", tarCostTypeIds);
        costTypeFilter.or(new QFilter("attachtargetcosttype.fbasedataid", "in", tarCostTypeIds));
        QFilter[] filters = { costTypeFilter, new QFilter("updatestatus", "=", "Y") };
        DataSet updateNewDataSet = QueryServiceHelper.queryDataSet("CostUpdateHelper.getUpdateNumbers.updateNew", "cad_costupdatenew", "id updateid, updatebillid establishedid",
                filters, null);
        if (updateNewDataSet.isEmpty()) {
            return result;
        }
        // 成本更新确定成本结果id
        DataSet establishedDataSet = updateNewDataSet.copy();
        List<Long> establishedIds = new ArrayList<Long>(16);
        Iterator<Row> it = establishedDataSet.iterator();
        while (it.hasNext()) {
            establishedIds.add(it.next().getLong("establishedid"));
        }
        filters = new QFilter[] { new QFilter("id", "in", establishedIds) };
        establishedDataSet = QueryServiceHelper.queryDataSet("CostUpdateHelper.getUpdateNumbers.updateEtablished", "cad_costupdateestablished", "id,billno establishedno", filters, null);
        if (establishedDataSet.isEmpty()) {
            return result;
        }

        // A left join keeps every update row. Rows without a matching result bill get an empty
        // number and are dropped in the loop.
        DataSet data = updateNewDataSet.leftJoin(establishedDataSet).on("establishedid", "id").select(new String[] { "updateid", "establishedno" }).finish();
        Long updateId;
        String establishedNo;
        Row row;
        it = data.iterator();
        while (it.hasNext()) {
            row = it.next();
            establishedNo = row.getString("establishedno");
            updateId = row.getLong("updateid");
            if (CadEmptyUtils.isEmpty(establishedNo) || CadEmptyUtils.isEmpty(updateId)) {
                continue;
            }
            // If two update bills point to the same result bill number, the later row read wins.
            result.put(establishedNo , updateId);
        }
        return result;
    }

    /**
     * 打开报表
     *
     * @param key
     * @param updateBillId
     * @return
     */
    public static ReportShowParameter getReportShowParameter(String key, Long updateBillId) {
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 更新申请单
        String selectFields = "id,targetcosttype,updatetime";
        QFilter[] filters = new QFilter[] { new QFilter("id", "=", updateBillId) };
        // The update bill is read by id. Its target cost type and update time drive the report
        // parameters below.
        DynamicObject updateBill = QueryServiceHelper.queryOne("cad_costupdatenew", selectFields, filters);
        // 目标成本类型
        Long tarCostTypeId = updateBill.getLong("targetcosttype");
        // 组织,成本账簿
        DynamicObject costTypeOrg = getCostTypeOrgInfo(tarCostTypeId);
        // The key picks the report. The cost info report needs only cost type and update ids. The
        // storage and product reports also need an org and account and return null when the cost
        // type has none.
        switch (key) {
            // 成本数据表
            case "costinforpt":
                showParameter.setFormId("cad_costinforpt");
                CostInfoRptParam costParam = new CostInfoRptParam();
                costParam.setTargetCostTypeIds(Collections.singletonList(tarCostTypeId));
                costParam.setUpdateIds(getUpdateIds(Collections.singleton(tarCostTypeId)));
                costParam.setUpdateBillIds(Lists.newArrayList(updateBillId));
                showParameter.setCustomParam(CostInfoRptParam.class.getName(), SerializationUtils.toJsonString(costParam));
                break;

            case "storageinforpt":
                showParameter.setFormId("cad_storageinforpt");
                if (costTypeOrg == null) {
                    return null;
                }
                StorageInfoRptParam storageParam = new StorageInfoRptParam();
                storageParam.setOrgId(costTypeOrg.getLong("calorg"));
                storageParam.setCostAccountId(costTypeOrg.getLong("costaccount"));
                // 期间
                DynamicObject period = PeriodHelper.getPeriodByDate(updateBill.getDate("updatetime"), costTypeOrg.getLong("costaccount"));
                // Start and end are both the period that contains the update time, so the report
                // opens on one period.
                storageParam.setStartPeriodId(period.getLong("id"));
                storageParam.setEndPeriodId(period.getLong("id"));
                storageParam.setUpdateBillIds(Lists.newArrayList(updateBill.getLong("id")));
                showParameter.setCustomParam(StorageInfoRptParam.class.getName(), SerializationUtils.toJsonString(storageParam));
                break;

            case "productinforpt":
                showParameter.setFormId("cad_productinforpt");
                if (costTypeOrg == null) {
                    return null;
                }
                ProductInfoRptParam productParam = new ProductInfoRptParam();
                productParam.setOrgId(costTypeOrg.getLong("calorg"));
                productParam.setCostAccountId(costTypeOrg.getLong("costaccount"));
                // 期间
                period = PeriodHelper.getPeriodByDate(updateBill.getDate("updatetime"), costTypeOrg.getLong("costaccount"));
                productParam.setStartPeriodId(period.getLong("id"));
                productParam.setEndPeriodId(period.getLong("id"));
                productParam.setUpdateBillIds(Lists.newArrayList(updateBillId));
                showParameter.setCustomParam(ProductInfoRptParam.class.getName(), SerializationUtils.toJsonString(productParam));

                break;
            // An unknown key leaves the form id unset, but the parameter is still returned with
            // the common settings below.
            default:
                break;
        }

        // 从更新申请单超链接跳转到更新结果报表标识
        showParameter.setCustomParam("source", "HyperLink");
        // 是否有菜单权限
        showParameter.setHasRight(true);

        return showParameter;
    }

    /**
     * Takes the first valid cost type org row (bizstatus "1", now inside its validity range), or
     * null when there is none.
     */
    private static DynamicObject getCostTypeOrgInfo(Long tarCostTypeId) {
        Date date = TimeServiceHelper.now();
        QFilter[] filters = new QFilter[] { new QFilter("costtype", "=", tarCostTypeId), new QFilter("bizstatus", "=", "1"),
                new QFilter("effectdate", "<=", date), new QFilter("invaliddate", ">", date) };
        return QueryServiceHelper.queryOne("cal_bd_costtypeorg", "calorg,costaccount", filters);
    }

    /**
     * 更新结果对应的名称
     * @param entityName
     * @param ids
     * @return
     */
    public static List<String> getNumberByIds(String entityName,List<Long> ids) {
        // Returns the number of each row found, in query order. Ids with no row add nothing, so
        // the result can be shorter than the input.
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
        DynamicObjectCollection tracks = QueryServiceHelper.query(entityName, "number", filters);
        List<String> numbers = new ArrayList<String>(tracks.size());
        tracks.forEach(p -> numbers.add(p.getString("number")));
        return numbers;
    }

    /**
     * 成本更新是否达到上限
     * @param establishedId
     * @return
     */
    public static boolean isEnabledUpdate(Long establishedId) {
    	// 算法标志
    	String algoKey = "kd.macc.cad.common.helper.CostUpdateHelper.isEnableUpdate";
    	// 默认20万更新结果
    	int maxSize = CadBgParamUtils.getScmParamForInt("costupdate_maxsize", 200000);
    	// 当前结果
    	int size = 0;
    	// Counts the rows of T_CAD_COSTUPESTBISH_COST whose FID is the given id, on the "cal"
    	// route.
    	String sql = "SELECT COUNT(1) FSIZE FROM T_CAD_COSTUPESTBISH_COST WHERE FID = " + establishedId;
    	DataSet sizeData = DB.queryDataSet(algoKey, new DBRoute("cal"), sql);
    	Iterator<Row> it = sizeData.iterator();
    	// An empty result leaves the count at 0.
    	if(it.hasNext()) {
    		size = Integer.parseInt(it.next().get("FSIZE").toString());
    	}
    	logger.info(String.format("T_IM_INVDBPARAM表设置的最大量为%s，当前“成本更新”页签数据量为%s", maxSize, size));
    	// True only when the count is above the configured maximum (default 200000). A count equal
    	// to the maximum gives false.
    	return maxSize < size ;
    }
    /**
     * 更新结果中是否按追踪号建账或计划追踪号做受控汇总或建账
     * @param entityName
     * @param ids
     * @param field
     * @return
     */
    public static String isUpdateByKeyCol(String entityName,List<Long> ids,String field) {
        // A row matches when its lot differs from a single space, or when its configured code,
        // tracking number or project id is positive.
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids), new QFilter("lot", "!=", " ").or(new QFilter("configuredcode", ">", 0L)
                .or(new QFilter("tracknumber", ">", 0L).or(new QFilter("project", ">", 0L)))) };
        DynamicObjectCollection datas = QueryServiceHelper.query(entityName, field, filters);
        // Null, not an empty string, means no row matched.
        if(datas.isEmpty()) {
            return null;
        }
        StringBuilder sg = new StringBuilder();
        for(DynamicObject data : datas) {
            sg.append("、");
            sg.append(data.getString(field));
        }
        // Every value is prefixed with "、", and the first one is then cut off. ["A", "B"] gives
        // "、A、B", then "A、B".
        return sg.substring(1);
    }

    /**
     * 判断用户有没有某实体的更新权限
     * @param entityName
     * @return
     */
    public static boolean hasUpdatePerm(String entityName) {
        DispatchService service = ServiceLookup.lookup(DispatchService.class, "sca");
        Long userId = RequestContext.get().getCurrUserId();
        String appId = "sca";
        String permItemId = "0+QWS0TKCRIL";
        // Checks the current user's permission on the given entity in app "sca" against the fixed
        // permission item id above.
        return PermissionServiceHelper.checkPermission(userId, appId, entityName, permItemId);
    }
}
