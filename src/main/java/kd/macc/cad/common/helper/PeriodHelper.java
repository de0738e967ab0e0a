/*
 * Looks up accounting periods in bd_period, and the current period, start period and enabled flag
 * that each cost account keeps in entry rows of cal_sysctrlentity. The app "pct" takes a separate
 * path through pct_costaccountperiod and sca_startstdcost. Single-account lookups such as
 * getCurrentPeriod, getStartPeriod, getCurrentPeriodType, getCurrentPeriodenddate and isEndInit
 * all go through getSysCtrlEntity(Long), which returns the matching entry row, and then read one
 * field from it. Neighbouring periods are found by periodyear and periodnumber within one period
 * type, and compare2period orders periods by their begin and end dates. The class keeps no state:
 * each method runs its own queries, and missing data comes back as null, 0 or an empty collection
 * depending on the method.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 会计期间帮助类
 *
 */
public class PeriodHelper {

    /**
     * 获取项目期间的期间类型
     * @param periodId
     * @return
     */
    public static long getPeriodTypeByProjectPeriodId(Long periodId){
        // 0 stands for "no period type" when periodId is empty or no project account is in it.
        if(CadEmptyUtils.isEmpty(periodId)){
            return 0L;
        }
        // 通过pct_costaccountperiod的calpolicy取期间类型
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pct_costaccountperiod", "calpolicy.periodtype.id periodtypeid",
                new QFilter("period", "=", periodId).toArray());
        // The period type is reached through the record's calpolicy reference. queryOne yields a
        // single row, so if several rows share the period, only one of them decides the result.
        return dynamicObject == null ? 0L : dynamicObject.getLong("periodtypeid");
    }

    /**
     * 获取会计期间，批量查询会计期间
     * @param periodIds
     * @return
     */
    public static Map<Long, DynamicObject> getPeriodById(Long[] periodIds){
        // Null or empty input returns an immutable empty map without querying, so callers must not
        // add entries to the result.
        if(periodIds == null || periodIds.length == 0){
            return Collections.emptyMap();
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_period",
                "id, name", new QFilter("id", "in", periodIds).toArray());
        if(CadEmptyUtils.isEmpty(collection)){
            return Collections.emptyMap();
        }
        // Keyed by period id. Each value is the queried row with only id and name, so no other
        // period field can be read from it.
        Map<Long, DynamicObject> result = new HashMap<>(collection.size());
        for(DynamicObject dynamicObject : collection){
            result.put(dynamicObject.getLong("id"), dynamicObject);
        }
        return result;
    }

    /**
     * 根据核算账簿获取项目核算初始期间
     * @param costAccountId
     * @return
     */
    public static long getProjectCostAccountStartPeriod(Long costAccountId){
        // Returns 0 both when CadEmptyUtils finds the id empty and when no start record matches.
        if(CadEmptyUtils.isEmpty(costAccountId)){
            return 0L;
        }
        // Only start records whose appnum is "pct" are searched. The account is matched on
        // entryentity.costaccount and the result is read from the aliased entryentity.startperiod.
        QFilter appFilter = new QFilter("appnum", "=", "pct");
        QFilter costAccountFilter = new QFilter("entryentity.costaccount", "=", costAccountId);
        DynamicObject costAccount = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.startperiod startperiod",
                new QFilter[]{appFilter,costAccountFilter});
        if(costAccount == null){
            return 0L;
        }
        return costAccount.getLong("startperiod");
    }

    /**
     * 根据核算账簿获取项目当前期间
     * @param costAccountId
     * @return
     */
    public static long getProjectCostAccountCurrentPeriod(Long costAccountId){
        // Delegates to the batch overload with a one-element set, so both forms read the same
        // pct_costaccountperiod rows. A result of 0 means no row was found.
        if(costAccountId == null){
            return 0L;
        }

        Map<Long, Long> costAccountPeriodMap = getProjectCostAccountCurrentPeriod(Collections.singleton(costAccountId));
        if(CadEmptyUtils.isEmpty(costAccountPeriodMap)){
            return 0L;
        }
        return costAccountPeriodMap.getOrDefault(costAccountId, 0L);
    }

    /**
     * 批量查询项目核算账簿当前期间
     * @param costAccountCollection
     * @return
     */
    public static Map<Long, Long> getProjectCostAccountCurrentPeriod(Collection<Long> costAccountCollection){
        // Null or empty input returns an immutable empty map without touching the database.
        if(costAccountCollection == null || costAccountCollection.isEmpty()){
            return Collections.emptyMap();
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("pct_costaccountperiod",
                "costaccount, period", new QFilter("costaccount", "in", costAccountCollection).toArray());
        if(CadEmptyUtils.isEmpty(collection)){
            return Collections.emptyMap();
        }
        // Maps cost account id to period id. If several rows share an account, put keeps the row
        // read last, so the result then depends on query order.
        Map<Long, Long> result = new HashMap<>(collection.size());
        for(DynamicObject dynamicObject : collection){
            long costAccount = dynamicObject.getLong("costaccount");
            long period = dynamicObject.getLong("period");
            result.put(costAccount, period);
        }
        return result;
    }

    /**
     * 根据期间类型获取会计期间下拉框
     *
     * @return
     */
    public static List<ComboItem> getPeriodItems(Long periodType) {
        // 初始化数据
        List<ComboItem> comboItemList = new ArrayList<>();
        // 按期间类型过滤
        QFilter orgFilter = new QFilter("periodtype.id", "=", periodType);
        // Lists every bd_period row of the given type, including adjustment periods because no
        // isadjustperiod filter is set. Each combo value is the period id as text and each caption
        // is the period name.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bd_period",
                "id,name", orgFilter.toArray());
        for (DynamicObject dy : dynamicObjectCollection) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(dy.getString("name")));
            item.setValue(dy.getString("id"));
            if (!comboItemList.contains(item)) {
                comboItemList.add(item);
            }
        }
        return comboItemList;
    }

    /**
     * 根据账簿获取当前期间（基础核算，成本核算的当前期间）
     *
     * @param costAccountID
     * @return
     */
    @SdkDeprecated
    public static DynamicObject getCurrentPeriod(Long costAccountID) {
        // 条件过滤
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        // Returns the current period of the account's cal_sysctrlentity entry, or null when
        // getSysCtrlEntity finds no entry for costAccountID.
        if (sysCtrl != null) {
            return sysCtrl.getDynamicObject("currentperiod");
        }
        return null;
    }

    /**
     * Chooses the period source by app number. "pct" reads the period id from
     * pct_costaccountperiod and then loads id, name, begindate and enddate from bd_period. Any
     * other value, null included, goes through the cal_sysctrlentity entry, so the shape of the
     * returned object differs between the two paths.
     */
    public static DynamicObject getCurrentPeriodByApp(Long costAccountId, String appNum){
        if("pct".equals(appNum)){
            long periodId = PeriodHelper.getProjectCostAccountCurrentPeriod(costAccountId);
            // 0 is the batch lookup's marker for no project period, so null is returned without
            // loading bd_period.
            if(periodId == 0L){
                return null;
            }

            return BusinessDataServiceHelper.loadSingle("bd_period",
                    "id,name,begindate,enddate",
                    new QFilter[]{new QFilter("id", "=", periodId)});
        }
        else {
            return getCurrentPeriod(costAccountId);
        }
    }

    /**
     * 获取当前期间和上期[id,[id]]
     *
     * @param costAccountID
     * @return
     */
    public static List<Long> getCurrentPreviousPeriod(Long costAccountID) {
        // Holds at most two ids in a fixed order: index 0 is the current period and index 1 the
        // previous one. The list is empty when the account has no entry or its entry has no
        // current period.
        List<Long> periodIds = new ArrayList<>(10);
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            DynamicObject currentPeriod = sysCtrl.getDynamicObject("currentperiod");
            if (currentPeriod != null) {
                periodIds.add(currentPeriod.getLong("id"));
                // The previous period is searched by year and number within the current period's
                // type. For period 1 of a year it is the last regular period of an earlier year,
                // if one exists.
                DynamicObject prePeriod = getPreviousPeriod(periodIds.get(0));
                if (prePeriod != null) {
                    periodIds.add(prePeriod.getLong("id"));
                }
            }
        }
        return periodIds;
    }

    /**
     * 根据账簿信息区分开立的当前期间，开立时间，结束时间（基础核算，成本核算的当前、开始期间）
     *
     * @param costAccountID
     * @return
     */
    public static DynamicObject getCurrentPeriodAndEnAblePeriod(Long costAccountID) {
        // 条件过滤
        QFilter costAccountQf = new QFilter("entry.costaccount.id", "=", costAccountID);
        // Only records with entry.isenabled true are considered. A record that is found is then
        // scanned for the entry whose costaccount equals costAccountID.
        QFilter isEnabledQf = new QFilter("entry.isenabled", "=", true);
        String fields = "org,entry.costaccount,entry.currentperiod,entry.startperiod";
        // 添加查询条件，根据账簿id查询实体
        DynamicObject sysPeriod = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", fields,
                new QFilter[]{costAccountQf, isEnabledQf});
        DynamicObject retValue = null;
        // Returns the entry row rather than the record, so callers read currentperiod and
        // startperiod directly. Returns null when there is no record or no matching entry.
        if (sysPeriod == null) {
            return null;
        } else {
            // 根据返回结果取对应的核算账簿的当前期间
            DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entryInfo = entrys.get(i);
                long recordCostAccountID = entryInfo.getLong("costaccount.id");
                // costAccountID is unboxed for this comparison, so the match is by numeric value
                // and not by Long identity.
                if (costAccountID == recordCostAccountID) {
                    retValue = entryInfo;
                    break;
                }
            }
            return retValue;
        }
    }

    /**
     * 凭证删除校验，期间在凭证时间之前则允许删除，其余提示错误。
     *
     * @param billEntityNumber 单据编码
     * @param billToVch
     * @return
     */
    public static Map<Long, String> voucherInCurrentPeriod(String billEntityNumber, Map<Long, Long> billToVch) {
        // Keyed by voucher id, not by bill id. An empty map means none of the vouchers is blocked
        // from deletion.
        Map<Long, String> errorMap = new HashMap<>(16);
        // Bill ids and voucher ids are collected into two sets so that each table is queried once
        // with an in filter.
        Set<Long> billIdSet = new HashSet<>(10);
        Set<Long> voucherIdSet = new HashSet<>(10);
        for (Map.Entry<Long, Long> billVoucherEntry : billToVch.entrySet()) {
            Long billId = billVoucherEntry.getKey();
            billIdSet.add(billId);
            Long voucherId = billVoucherEntry.getValue();
            voucherIdSet.add(voucherId);
        }
        //查询主表信息单据信息
        QFilter billFilter = new QFilter("id", "in", billIdSet);
        DynamicObjectCollection bills = QueryServiceHelper.query(billEntityNumber, "id,org,costaccount",
                new QFilter[]{billFilter});

        // If none of the bills is found, the checking loop is skipped and the empty error map is
        // returned.
        if (!CadEmptyUtils.isEmpty(bills)) {
            // If a bill id appears in more than one row, the merge function keeps the costaccount
            // seen first.
            Map<Long, Long> billCostAccountMap = bills.stream().collect(Collectors.toMap(x -> x.getLong("id"),
                    y -> y.getLong("costaccount"), (o1, o2) -> o1));

            Set<Long> costAccountIds = bills.stream().map(e -> e.getLong("costaccount"))
                    .collect(Collectors.toSet());
            //查询appNumber和账簿是一个对应关系
            Map<Long, String> costAccountAndAppNumberMap = StartCostHelper.getAppNumberByStartCost(costAccountIds);
            //账簿当前期间
            Map<Long, DynamicObject> costAccountPeriodMap = getAccountCurrentPeriodDynamicObject(costAccountIds);

            //查询凭证
            QFilter voucherFilter = new QFilter("id", "in", voucherIdSet);
            DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,bookeddate",
                    new QFilter[]{voucherFilter});
            // Maps voucher id to booked date. A voucher missing from gl_voucher has no date and
            // never produces an error.
            Map<Long, Date> voucherDateMap = vouchers.stream().collect(Collectors.toMap(x -> x.getLong("id"),
                    y -> y.getDate("bookeddate"), (o1, o2) -> o1));
            //凭证记账日期早于账簿当前期间开始日期的不可删除，并提示来源系统
            for (Map.Entry<Long, Long> entry : billToVch.entrySet()) {
                // Example: bill 7 maps to voucher 30, and bill 7 has costaccount 5. If account 5's
                // current period begins on the first day of a month, a voucher booked on any
                // earlier day gets an error under key 30. A voucher booked on or after that day
                // passes.
                Long billId = entry.getKey();
                Long costAccountId = billCostAccountMap.get(billId);
                if(costAccountId != null){
                    String appNumber = costAccountAndAppNumberMap.get(costAccountId);
                    // AppIdHelper turns the app number into the display name placed in the
                    // message.
                    String appName = AppIdHelper.getAppName(appNumber == null ? "sca" : appNumber);
                    if (costAccountPeriodMap != null) {
                        DynamicObject currentPeriod = costAccountPeriodMap.get(costAccountId);
                        if (currentPeriod != null) {
                            Long voucherId = entry.getValue();
                            Date bookDate = voucherDateMap.get(voucherId);
                            // before is strict, so a booked date equal to the current period's
                            // begindate is allowed.
                            if (bookDate != null && bookDate.before(currentPeriod.getDate("begindate"))) {
                                // The message text is loaded from resource "PeriodHelper_1" in
                                // "macc-cad-common", with the app name filled into its %s.
                                errorMap.put(voucherId, String.format(ResManager.loadKDString("凭证来源系统为“%s”，不能删除已结账核算期间的凭证。", "PeriodHelper_1", "macc-cad-common"), appName));
                            }
                        }
                    }
                }
            }
        }
        return errorMap;
    }

    /**
     * 批量查询账簿对应的当前期间（基础核算的当前期间）
     *
     * @param costAccountIDs
     * @return
     */
    public static Map<Long, Long> getAccountCurrentPeriod(Set<Long> costAccountIDs) {
        // Maps cost account id to current period id for each requested account that has an entry.
        // Accounts without an entry are absent from the map.
        Map<Long, Long> retValue = new HashMap<>(16);
        // 条件过滤
        QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIDs);
        String fields = "org,entry.currentperiod,entry.costaccount";
        // 添加查询条件，根据账簿id查询实体
        DynamicObject[] sysPeriods = BusinessDataServiceHelper.load("cal_sysctrlentity", fields,
                new QFilter[]{filter});
        // null is returned only when load itself returns null. Otherwise the map may be empty.
        if (sysPeriods == null) {
            return null;
        } else {
            // 根据返回结果取对应的核算账簿的当前期间
            for (DynamicObject sysPeriod : sysPeriods) {
                DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entryInfo = entrys.get(i);
                    long recordCostAccountID = entryInfo.getLong("costaccount.id");
                    long currentperiodID = entryInfo.getLong("currentperiod.id");
                    // A loaded record can carry entries of other accounts, so each entry is
                    // checked against the requested set.
                    if (costAccountIDs.contains(recordCostAccountID)) {
                        // putIfAbsent keeps the first entry met for an account when that account
                        // appears in several records.
                        retValue.putIfAbsent(recordCostAccountID, currentperiodID);
                    }
                }
            }
            return retValue;
        }
    }

    /**
     * 批量查询账簿对应的当前期间动态对象，（基础核算的当前期间）
     *
     * @param costAccountIDs
     * @return
     */
    public static Map<Long, DynamicObject> getAccountCurrentPeriodDynamicObject(Set<Long> costAccountIDs) {
        // Searches the same way as getAccountCurrentPeriod, but each value is the current period
        // object instead of its id. voucherInCurrentPeriod relies on this form.
        Map<Long, DynamicObject> retValue = new HashMap<>(16);
        // 条件过滤
        QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIDs);
        String fields = "org,entry.currentperiod,entry.costaccount";
        // 添加查询条件，根据账簿id查询实体
        DynamicObject[] sysPeriods = BusinessDataServiceHelper.load("cal_sysctrlentity", fields,
                new QFilter[]{filter});
        if (sysPeriods == null) {
            return null;
        } else {
            // 根据返回结果取对应的核算账簿的当前期间
            for (DynamicObject sysPeriod : sysPeriods) {
                DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entryInfo = entrys.get(i);
                    long recordCostAccountID = entryInfo.getLong("costaccount.id");
                    DynamicObject currentperiod = entryInfo.getDynamicObject("currentperiod");
                    if (costAccountIDs.contains(recordCostAccountID)) {
                        // The first entry wins, as in getAccountCurrentPeriod. An entry without a
                        // current period is stored with a null value.
                        retValue.putIfAbsent(recordCostAccountID, currentperiod);
                    }
                }
            }
            return retValue;
        }
    }

    public static Set<DynamicObject> getAccountCurrentPeriods(Set<Long> costAccountIDs){
        // Gathers the current periods of all requested accounts into one set. Which account a
        // period came from is not kept.
        Set<DynamicObject> curPeriods = Sets.newHashSet();

        // 条件过滤
        QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIDs);
        String fields = "org,entry.currentperiod,entry.costaccount";
        // 添加查询条件，根据账簿id查询实体
        DynamicObject[] sysPeriods = BusinessDataServiceHelper.load("cal_sysctrlentity", fields,
                new QFilter[]{filter});
        // Returns null when load returns null, unlike the empty set returned when nothing matches.
        if (sysPeriods == null) {
            return null;
        } else {
            // 根据返回结果取对应的核算账簿的当前期间
            for (DynamicObject sysPeriod : sysPeriods) {
                DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entryInfo = entrys.get(i);
                    long recordCostAccountID = entryInfo.getLong("costaccount.id");
                    DynamicObject currentPeriod = entryInfo.getDynamicObject("currentperiod");
                    if (costAccountIDs.contains(recordCostAccountID)) {
                        curPeriods.add(currentPeriod);
                    }
                }
            }
        }

        return curPeriods;
    }

    /**
     * 获取期间类型
     *
     * @param costAccountID
     * @return
     */
    public static DynamicObject getCurrentPeriodType(Long costAccountID) {
        // 条件过滤
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            // calpolicy.periodtype is among the fields that getSysCtrlEntity loads into the entry.
            // Returns null without an entry.
            return sysCtrl.getDynamicObject("calpolicy.periodtype");
        }
        return null;
    }

    /**
     * 获取当前期间结束日期
     * @param costAccountID
     * @return
     */
    public static Date getCurrentPeriodenddate(Long costAccountID) {
        // 条件过滤
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            // Reads the end date through the loaded currentperiod.enddate field, without loading
            // the period itself.
            return sysCtrl.getDate("currentperiod.enddate");
        }
        return null;
    }

    /**
     * 根据日期获取核算账簿期间类型对应的期间
     *
     * @param date
     * @param costAccountID
     * @return
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountID) {

        // The period type comes from the account's calpolicy in cal_bd_costaccount. An unknown
        // account gives type 0, and the date lookup then searches with that value.
        QFilter filter = new QFilter("id", "=", costAccountID);
        String fields = "calpolicy,calpolicy.periodtype";
        // 获取期间类型
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});
        // 根据期间类型获取期间
        return PeriodHelper.getPeriodByDate(date, null, value == null ? 0 : value.getLong("calpolicy.periodtype"));
    }

    /**
     * 比较两个期间的大小
     *
     * @param period1
     * @param period2
     * @return
     */
    public static int compare2period(DynamicObject period1, DynamicObject period2) {
        // Returns 0 when begin and end dates both match, 1 when period1 lies after period2, -1
        // when it lies before, and 1 for any other overlap. A shared boundary day counts as after
        // or before. Overlapping periods give 1 in both argument orders. Example: if period1 spans
        // days 1 to 31 of a month and period2 days 1 to 28 of the next month, period1's enddate is
        // before period2's begindate, so the result is -1.
        int result = 1;
        // 如果两个期间起始时间和结束时间一致, 两个期间相等
        if (period1.get("begindate").equals(period2.get("begindate")) && period1.get("enddate").equals(
                period2.get("enddate"))) {
            result = 0;
        } else if (period1.getDate("begindate").after(period2.getDate("enddate")) || period1.get("begindate").equals(
                period2.get("enddate"))) {
            // 如果1期间起始时间在2期间结束时间之后, 代表1期间比2期间晚
            result = 1;
        } else if (period1.getDate("enddate").before(period2.getDate("begindate")) || period1.get("enddate").equals(
                period2.get("begindate"))) {
            // 如果1期间结束时间在2期间起始时间之前, 代表1期间比2期间早
            result = -1;
        }
        // 其余场景视为期间交叉, 返回1
        return result;
    }

    /**
     * 根据日期获取期间类型对应的期间
     *
     * @param date
     * @param selectField
     * @param periodType
     * @return
     */
    public static DynamicObject getPeriodByDate(Date date, String selectField, long periodType) {
        // A null selectField falls back to id, name, number, beginDate and enddate.
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        // Both bounds are inclusive, so a date equal to a period's begin or end date matches that
        // period. Adjustment periods are excluded.
        QFilter f = new QFilter("beginDate", "<=", date);
        QFilter g = new QFilter("enddate", ">=", date);
        QFilter t = new QFilter("periodtype", "=", periodType);
        QFilter q = new QFilter("isadjustperiod", "=", Boolean.FALSE);
        // Returns a single row, or null when no regular period of that type covers the date.
        return QueryServiceHelper.queryOne("bd_period", selectField, new QFilter[]{f, g, t, q});
    }

    /**
     * 根据期间号获取期间
     *
     * @param year
     * @param periodNum
     * @param selectField
     * @param periodType
     * @return
     */
    public static DynamicObject getPeriodByNumber(int year, int periodNum, String selectField, long periodType) {
        // A null selectField falls back to the same default field list as getPeriodByDate.
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        // Unlike getPeriodByDate, this lookup does not exclude adjustment periods.
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter g = new QFilter("periodnumber", "=", periodNum);
        QFilter t = new QFilter("periodtype", "=", periodType);
        return QueryServiceHelper.queryOne("bd_period", selectField, new QFilter[]{f, g, t});
    }

    /**
     * Returns null for a null id. Otherwise curPeriodId must name an existing bd_period, because
     * the loaded period's periodtype is read directly.
     */
    public static DynamicObject getPreviousPeriod(Object curPeriodId) {
        if (curPeriodId == null) {
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        // Earlier periods of the same type are those in the same year with a lower number, or in
        // any lower year. pfilter is widened with the year condition through or.
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", "<", currPeriod.getInt("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);

        QFilter pYear = new QFilter("periodyear", "<", currPeriod.getInt("periodyear"));
        pfilter.or(pYear);

        // Adjustment periods are skipped, so the result is never an adjustment period.
        QFilter q = new QFilter("isadjustperiod", "=", Boolean.FALSE);

        // Sorting by year and number in descending order puts the nearest earlier period first.
        // Example: for year 5, number 1, no same-year row matches, so the first row is the
        // highest-numbered regular period of year 4.
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter, q},
                "periodyear desc, periodnumber desc");
        if (cols.size() > 0) {
            // Only the id of the first row is used; the period is then reloaded in full from
            // bd_period.
            return BusinessDataServiceHelper.loadSingle((Long) ((DynamicObject) cols.get(0)).getLong("id"), type);
        }
        return null;
    }

    /**
     * Mirrors getPreviousPeriod with later years and higher numbers. Returns null for a null id or
     * when no later regular period of the type exists.
     */
    public static DynamicObject getNextPeriod(Object curPeriodId) {
        if (curPeriodId == null) {
            return null;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", ">", currPeriod.getInt("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);

        QFilter pYear = new QFilter("periodyear", ">", currPeriod.getInt("periodyear"));
        pfilter.or(pYear);

        QFilter q = new QFilter("isadjustperiod", "=", Boolean.FALSE);

        // Ascending order puts the nearest later period first. After the last regular period of a
        // year, this is the lowest-numbered regular period of the next year that has periods.
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter, q},
                "periodyear asc, periodnumber asc");
        if (cols.size() > 0) {
            return BusinessDataServiceHelper.loadSingle((Long) ((DynamicObject) cols.get(0)).getLong("id"), type);
        }
        return null;
    }

    /**
     * 根据当前期间获取上期
     *
     * @param periodId
     * @return
     */
    public static Long getPrePeriodId(Object periodId) {
        // Returns 0L, not null, both for a null id and when no earlier period exists.
        // getNextPeriodId returns null in the same case.
        if (periodId == null) {
            return 0L;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(periodId, type);
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
        QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
        QFilter filterNum = new QFilter("periodnumber", "<", currPeriod.getInt("periodnumber"));
        QFilter pfilter = filterYear.and(filterNum);

        QFilter pYear = new QFilter("periodyear", "<", currPeriod.getInt("periodyear"));
        pfilter.or(pYear);

        QFilter q = new QFilter("isadjustperiod", "=", false);

        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter, q},
                "periodyear desc, periodnumber desc");
        if (cols.size() > 0) {
            // The found period is loaded again only to read back its id.
            return BusinessDataServiceHelper.loadSingle(((DynamicObject) cols.get(0)).getLong("id"), type).getLong("id");
        }
        return 0L;
    }

    /**
     * 根据当前期间获取下期ID
     *
     * @param curPeriodId
     * @return
     */
    public static Long getNextPeriodId(Long curPeriodId) {
        // Returns null when there is no next period or when curPeriodId is null.
        DynamicObject rs = getNextPeriod(curPeriodId);
        if (rs != null) {
            return rs.getLong("id");
        }
        return null;
    }

    /**
     * Returns the start period of the account's cal_sysctrlentity entry, or null without an entry.
     */
    public static DynamicObject getStartPeriod(Long costAccountID) {
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            return sysCtrl.getDynamicObject("startperiod");
        }
        return null;
    }

    /**
     * 获取核算账簿的当前期间，初始期间，是否开立信息
     *
     * @param costAccountID
     * @return
     */
    public static DynamicObject getSysCtrlEntity(Long costAccountID) {
        // 条件过滤
        DynamicObject retValue = null;
        // The loaded fields cover what the single-account helpers read from the entry: current and
        // start periods with their dates, the calpolicy period type, and isenabled.
        QFilter filter = new QFilter("entry.costaccount.id", "=", costAccountID);
        String fields = "org,entry.currentperiod,entry.startperiod,entry.costaccount,entry.currentperiod.begindate,"
                + "entry.currentperiod.enddate,entry.startperiod.begindate,entry.startperiod.enddate,entry.calpolicy,"
                + "entry.calpolicy.periodtype,entry.isenabled";
        // 添加查询条件，根据账簿id查询实体
        DynamicObject sysPeriod = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", fields,
                new QFilter[]{filter});
        // The loaded record can hold entries for several accounts, so the matching entry is picked
        // by costaccount id in the loop below.
        if (sysPeriod == null) {
            return null;
        } else {
            // 根据返回结果取对应的核算账簿的当前期间
            DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entryInfo = entrys.get(i);
                long recordCostAccountID = entryInfo.getLong("costaccount.id");
                if (costAccountID == recordCostAccountID) {
                    retValue = entryInfo;
                    break;
                }
            }
            // Returns null when the record holds no entry for costAccountID.
            return retValue;
        }
    }

    /**
     * 根据年份和期间号获取期间
     *
     * @return
     */
    public static DynamicObject getPeriodByYearMonth(long costAccountID, String selectField, int year, int month) {
        // 条件过滤
        QFilter filter = new QFilter("id", "=", costAccountID);
        // costAccountID must match a cal_bd_costaccount row, because its period type is read from
        // value directly.
        String fields = "calpolicy,calpolicy.periodtype";
        // 获取期间类型
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate";
        }
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter g = new QFilter("periodnumber", "=", month);
        QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        QFilter q = new QFilter("isadjustperiod", "=", Boolean.FALSE);
        // Loads the regular period of the account's type with the given year, where month is
        // matched against periodnumber. Returns null when no such period exists.
        return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[]{f, g, t, q});
    }

    /**
     * 获取年内所有期间ID
     *
     * @param costAccountID
     * @param year
     * @return
     */
    public static List<Long> getPeriodByYear(long costAccountID, int year) {
        // Returns the ids of all regular periods of the year for the account's period type, in
        // query order. The list is empty when no period exists, and the account must exist in
        // cal_bd_costaccount.
        List<Long> periodIds = new ArrayList<>(10);
        // 条件过滤
        QFilter filter = new QFilter("id", "=", costAccountID);
        String fields = "calpolicy,calpolicy.periodtype";
        // 获取期间类型
        DynamicObject value = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});
        String selectField = "id,name,number,beginDate,enddate";
        QFilter f = new QFilter("periodyear", "=", year);
        QFilter t = new QFilter("periodtype", "=", value.getLong("calpolicy.periodtype"));
        QFilter q = new QFilter("isadjustperiod", "=", Boolean.FALSE);
        DynamicObjectCollection collection =
                QueryServiceHelper.query("bd_period", selectField, new QFilter[]{f, t, q});
        if (collection != null && collection.size() > 0) {
            periodIds = collection.stream()
                    .map(e -> e.getLong("id")).collect(Collectors.toList());
        }
        return periodIds;
    }

    /**
     * 批量查询核算账簿的系统控制信息
     *
     * @param costAccountIds
     * @return
     */
    public static DynamicObjectCollection getSysCtrlEntity(Long[] costAccountIds, String selects) {
        // Unlike the single-account overload, this returns flat query rows. When selects is null,
        // the fields are aliased as currentperiod, startperiod and costaccount.
        QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIds);
        if (selects == null) {
            selects = "org,entry.currentperiod as currentperiod,entry.startperiod as startperiod,entry.costaccount as costaccount";
        }
        DynamicObjectCollection sysPeriods = QueryServiceHelper.query("cal_sysctrlentity", selects,
                new QFilter[]{filter});
        return sysPeriods;
    }

    /**
     * 获取是否已结束初始化
     *
     * @return
     */
    public static boolean isEndInit(Long costAccountID) {
        // Returns false both when the account has no entry and when the entry's isenabled flag is
        // false.
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
        if (sysCtrl != null) {
            return sysCtrl.getBoolean("isenabled");
        }
        return false;
    }

    /**
     * 获取两个期间时间段内的所有期间id
     *
     * @param startPeriod
     * @param endPeriod
     * @return
     */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
        // The period type comes from startPeriod only; endPeriod supplies just the upper date.
        Object periodType = startPeriod.get("periodtype.id");
        Date begindate = startPeriod.getDate("begindate");
        Date enddate = endPeriod.getDate("enddate");
        // Returns each period of that type that lies wholly between startPeriod's begindate and
        // endPeriod's enddate, including adjustment periods. No sort order is passed, and the
        // limit is 9999 keys.
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
        QFilter beginDateFilter = new QFilter("begindate", ">=", begindate);
        QFilter endDateFilter = new QFilter("enddate", "<=", enddate);
        return QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[]{periodTypeFilter, beginDateFilter,
                        endDateFilter}, null, 9999);
    }

    /**
     * 通过期间ID列表获取时间区间;
     * 时间区间：取第一个期间的开始时间，和最后一个期间的结束时间
     *
     * @param periodIds
     * @return
     */
    @SdkDeprecated
    public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
        // Returns null, not an empty map, when none of the ids is found.
        Map<String, Date> date = new HashMap<>(10);
        // 根据传入的期间范围, 到期间表中查询期间信息
        QFilter qfIds = new QFilter("id", "in", periodIds);
        // Sorted by begindate, so the first row gives the earliest start. The end date is taken
        // from the row with the latest begindate.
        DynamicObjectCollection period = QueryServiceHelper.query("bd_period", "begindate,enddate", new QFilter[]{qfIds}, "begindate");
        if (period.size() == 0) {
            return null;
        } else {
            // 开始时间
            date.put("begindate", period.get(0).getDate("begindate"));
            // 结束时间
            date.put("enddate", period.get(period.size() - 1).getDate("enddate"));
            return date;
        }
    }

    /**
     * 获取期间的结束时间
     *
     * @param periodIds
     * @return
     */
    public static Map<Long, Date> getEndDateByPeriod(Set<Long> periodIds) {
        Map<Long, Date> date = new HashMap<>(10);
        // 根据传入的期间范围, 到期间表中查询期间信息
        QFilter qfIds = new QFilter("id", "in", periodIds);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,enddate", new QFilter[]{qfIds});
        // Returns null, not an empty map, when none of the ids is found. Otherwise the map holds
        // each found period id with its enddate.
        if (periods.size() == 0) {
            return null;
        } else {

            for (DynamicObject period : periods) {
                date.put(period.getLong("id"), period.getDate("enddate"));
            }
            return date;
        }
    }

    /**
     * 获取期间的开始结束日期；当前日期落在期间内时，结束日期取当前日期
     *
     * @param period
     * @return
     */
    public static Map<String, Date> getPeriodBeginDateAndEndDate(DynamicObject period) {
        // Example: for a period from day 1 to day 30 with the server clock on day 12, the result
        // is begindate day 1 and enddate day 12. With the clock outside the period, enddate stays
        // day 30.
        Map<String, Date> resultPeriod = new HashMap<>(16);
        // 开始时间
        Date beginDate = period.getDate("begindate");
        // 结束日期
        Date endDate = period.getDate("enddate");
        resultPeriod.put("begindate", beginDate);
        // 当前日期在期间内时，结束日期取当前服务器日期
        Date curDate = TimeServiceHelper.now();
        // Both ends are inclusive, and the comparison uses TimeServiceHelper.now() including its
        // time of day.
        if (beginDate.compareTo(curDate) <= 0 && curDate.compareTo(endDate) <= 0) {
            resultPeriod.put("enddate", curDate);
        } else {
            resultPeriod.put("enddate", endDate);
        }
        return resultPeriod;
    }

    /**
     * 根据期间ID获取开始结束日期
     *
     * @param periodId
     * @return
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        // Loads only begindate and enddate through a sub entity type, from cache where possible.
        // Index 0 of the result is the begin date and index 1 the end date.
        List<String> selectFields = new ArrayList<>(2);
        selectFields.add("begindate");
        selectFields.add("enddate");
        MainEntityType type = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_period", selectFields);
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(
                new Object[]{periodId}, type);
        if (CadEmptyUtils.isEmpty(periods)) {
            return null;
        }
        // Returns null when the cache load has nothing for periodId.
        DynamicObject period = periods.get(periodId);
        if (period == null) {
            return null;
        }
        return new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    /**
     * 获取所有期间的结束时间
     *
     * @return
     */
    public static Map<Long, Date> getPeriodLastDate() {
        // Reads every bd_period row with no filter. Returns null when no period exists, otherwise
        // a map of id to enddate.
        Map<Long, Date> date = new HashMap<>(100);
        // 查询所有期间
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,enddate", new QFilter[]{});
        if (periods.size() == 0) {
            return null;
        } else {
            for (DynamicObject period : periods) {
                date.put(period.getLong("id"), period.getDate("enddate"));
            }
            return date;
        }
    }

    /**
     * 获取当前期间 上期 上上期
     *
     * @param org
     * @return
     */
    public static List<ComboItem> getCurPrePre(Long org) {
        // org is passed to getCurrentPeriod as a cost account id. Up to three items are added:
        // current first, then previous, then the period before that. The chain stops at the first
        // missing period.
        List<ComboItem> comboItemArrayList = Lists.newArrayList();
        if (org != null) {
            DynamicObject period = getCurrentPeriod(org);
            if (getComboItem(period) != null) {
                comboItemArrayList.add(getComboItem(period));
            }
            if (period != null) {
                DynamicObject prePeriod = getPreviousPeriod(period.getLong("id"));
                if (getComboItem(prePeriod) != null) {
                    comboItemArrayList.add(getComboItem(prePeriod));
                }
                if (prePeriod != null) {
                    DynamicObject prePrePeriod = getPreviousPeriod(prePeriod.getLong("id"));
                    if (getComboItem(prePrePeriod) != null) {
                        comboItemArrayList.add(getComboItem(prePrePeriod));
                    }
                }
            }
        }
        return comboItemArrayList;
    }

    /**
     * Builds an item whose caption is the period name and whose value is the period id as text. A
     * null period gives null.
     */
    private static ComboItem getComboItem(DynamicObject period) {
        if (period == null) {
            return null;
        }
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(new LocaleString(period.getString("name")));
        comboItem.setValue(period.getString("id"));
        return comboItem;
    }

    /**
     * 查询具有最大期间的那个账簿的期间
     *
     * @param costAccountIDs
     * @return
     */
    public static DynamicObject getMaxCurrentPeriod(List<Long> costAccountIDs) {
        // Returns the latest current period among the given accounts, or null if none of them has
        // an entry.
        QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIDs);
        String fields = "org,entry.currentperiod,entry.costaccount";
        // 添加查询条件，根据账簿id查询实体
        DynamicObject[] sysPeriods = BusinessDataServiceHelper.load("cal_sysctrlentity", fields,
                new QFilter[]{filter});
        if (sysPeriods == null) {
            return null;
        }
        // A loaded record may hold entries of other accounts too; only those of costAccountIDs
        // take part in the maximum.
        DynamicObject maxPeriod = null;
        for (DynamicObject sysPeriod : sysPeriods) {
            DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entryInfo = entrys.get(i);
                if (!costAccountIDs.contains(entryInfo.getLong("costaccount.id"))) {
                    continue;
                }
                DynamicObject currentPeriod = entryInfo.getDynamicObject("currentperiod");
                if (maxPeriod == null) {
                    maxPeriod = currentPeriod;
                } else {
                    // Only a -1 result replaces the running maximum. Equal or overlapping periods
                    // keep the one met first.
                    maxPeriod = compare2period(maxPeriod, currentPeriod) == -1 ? currentPeriod : maxPeriod;
                }
            }
        }
        return maxPeriod;
    }

    /**
     * 根据核算组织查询所用核算账簿中最大的当前期间
     *
     * @param acctOrg
     * @param appnum
     * @return
     */
    public static Long getMaxPeriodByAcctOrg(Long acctOrg, String appnum) {
        // CostAccountHelper supplies the accounts that the org uses for appnum. A result of 0
        // means there is no such account or no current period was found.
        List<Long> costaccountList =
                CostAccountHelper.getOrgUseStdCostAccount(acctOrg, appnum);
        if (costaccountList.size() > 0) {
            DynamicObject period = PeriodHelper.getMaxCurrentPeriod(costaccountList);
            if (period != null) {
                return period.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 获取期间集合
     *
     * @param acctOrg
     * @param appnum
     * @return
     */
    public static Set<DynamicObject> getPeriodsByAcctOrg(Long acctOrg, String appnum) {
        // Returns an empty set when the org uses no account; otherwise it returns what
        // getAccountCurrentPeriods returns.
        Set<DynamicObject> curPeriods = Sets.newHashSet();
        List<Long> costaccountList =
                CostAccountHelper.getOrgUseStdCostAccount(acctOrg, appnum);
        if (costaccountList.size() > 0) {
            curPeriods = PeriodHelper.getAccountCurrentPeriods(new HashSet<>(costaccountList));
        }
        return curPeriods;
    }

    /**
     * 业务日期是否在核算组织所用核算账簿的某个当前期间内
     *
     * @param bizeDate
     * @param acctOrg
     * @param appnum
     * @return
     */
    public static boolean isCurPeriodBizDate(Date bizeDate, Long acctOrg, String appnum) {
        // Returns true as soon as one current period contains bizeDate, with both ends inclusive.
        // Example: if two accounts have current periods in different months, a date inside either
        // month returns true.
        boolean isCurPeriodBizDate = false;
        Set<DynamicObject> curPeriods = getPeriodsByAcctOrg(acctOrg, appnum);
        for (DynamicObject period : curPeriods) {
            // The period objects come from cal_sysctrlentity entries, and their dates are read
            // through the beginDate and enddate fields.
            Date beginDate = period.getDate("beginDate");
            Date enddate = period.getDate("enddate");
            if ((bizeDate.compareTo(beginDate) >= 0) && (bizeDate.compareTo(enddate) <= 0)) {
                isCurPeriodBizDate = true;
                break;
            }
        }
        return isCurPeriodBizDate;
    }

    /**
     * 根据期间ID获取开始结束日期
     *
     * @param periodIds
     * @return
     */
    public static Map<Long, Date[]> getPeriodStartAndEndTime(Set<Long> periodIds) {
        // Unlike the single-id overload, this never returns null; ids that are not found are left
        // out of the map.
        Map<Long, Date[]> periodStartEndTime = new HashMap<>(periodIds.size());
        List<String> selectFields = new ArrayList<>(2);
        selectFields.add("begindate");
        selectFields.add("enddate");
        selectFields.add("id");
        // id is loaded along with the two dates.
        MainEntityType type = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_period", selectFields);
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(
                periodIds.toArray(new Object[0]), type);
        if (!CadEmptyUtils.isEmpty(periods)) {
            for (Long periodId : periodIds) {
                DynamicObject period = periods.get(periodId);
                if (period == null) {
                    continue;
                }
                Date[] dates = new Date[]{period.getDate("begindate"), period.getDate("enddate")};
                periodStartEndTime.put(periodId, dates);
            }
        }
        return periodStartEndTime;
    }

    /**
     * 批量查询核算账簿的组织、期间类型、初始期间和当前期间
     *
     * @param costAccountIds
     * @return
     */
    public static DynamicObjectCollection getSysCtrlEntity(List<Long> costAccountIds) {
        // Rows are aliased orgid, acctid, periodtype, startperiod and currentperiod, so callers
        // read these names.
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);

        String selects = "org orgid,entry.costaccount acctid,entry.calpolicy.periodtype periodtype,entry.startperiod "
                + "startperiod,entry.currentperiod currentperiod";
        DynamicObjectCollection sysPeriods = QueryServiceHelper.query("cal_sysctrlentity", selects,
                new QFilter[]{filter});
        return sysPeriods;
    }

    /**
     * 获取当前期间所在年度截至当前期间的所有期间ID
     *
     * @return
     */
    public static Set<Long> getCurPeriodYear(Long curPeriodId) {
        // Returns an empty set for a null id or for a period missing from the cache. Otherwise it
        // returns periods of the same type and year numbered up to the current one. Example:
        // current number 3 gives numbers 1, 2 and 3, plus any adjustment period numbered no
        // higher, since none are filtered out.
        Set<Long> periodSet = new HashSet<>(10);
        if (curPeriodId == null) {
            return periodSet;
        }
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, type);
        if (currPeriod == null) {
            return periodSet;
        }
        Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
        QFilter filter = new QFilter("periodtype.id", "=", periodtypeid);
        filter.and("periodyear", "=", currPeriod.getInt("periodyear"));
        filter.and("periodnumber", "<=", currPeriod.getInt("periodnumber"));
        DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id",
                filter.toArray(), null);
        if (cols.size() > 0) {
            for (DynamicObject dyn : cols) {
                periodSet.add(dyn.getLong("id"));

            }
        }
        return periodSet;
    }

    /**
     * Loads the period from cache and delegates. An unknown id gives an empty list.
     */
    public static List<Long> getPeriodIdByType(Long curPeriodId, String gainType) {
        String entityName = "bd_period";
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(curPeriodId, type);
        if (currPeriod == null) {
            return new ArrayList<>(0);
        }
        return getPeriodIdByType(currPeriod, gainType);
    }

    /**
     * 根据不同类型获取期间
     *
     * @param curPeriodDyn
     * @param gainType 1-去年本期；2-本年截至本期；3-去年截至同期
     * @return
     */
    public static List<Long> getPeriodIdByType(DynamicObject curPeriodDyn, String gainType) {
        if (curPeriodDyn == null) {
            return new ArrayList<>(0);
        }
        // Passes the period's type, year and number to the private overload. A null period gives
        // an empty list.
        return getPeriodIdByType(curPeriodDyn.getLong("periodtype.id"), curPeriodDyn.getInt("periodyear"),
                curPeriodDyn.getInt("periodnumber"), gainType);
    }

    /**
     * gainType selects the added conditions. Any value other than "1", "2" or "3", null included,
     * adds none, so all periods of the type are returned. Example: periodyear 5 and periodnumber 3
     * with "3" selects numbers 1, 2 and 3 of year 4.
     */
    private static List<Long> getPeriodIdByType(Long periodType, int periodyear, int periodnumber,
                                                String gainType) {
        // 期间类型过滤
        QFilter periodFilter = new QFilter("periodtype", "=", periodType);
        // 1-去年本期
        if ("1".equals(gainType)) {
            // A year below 1 maps to -1 as the previous year.
            periodFilter.and("periodyear", "=", periodyear - 1 < 0 ? -1 : periodyear - 1);
            periodFilter.and("periodnumber", "=", periodnumber);
        }
        if ("2".equals(gainType)) {
            // 本年截至本期
            List<Integer> periodnums = new ArrayList<>(10);
            // Collects numbers 1 through periodnumber; a periodnumber below 1 leaves the list
            // empty.
            for (int i = 1; i <= periodnumber; i++) {
                periodnums.add(i);
            }
            periodFilter.and("periodyear", "=", periodyear);
            periodFilter.and("periodnumber", "in", periodnums);
        }
        if ("3".equals(gainType)) {
            // 去年截至同期
            List<Integer> periodnums = new ArrayList<>(10);
            for (int i = 1; i <= periodnumber; i++) {
                periodnums.add(i);
            }
            // Unlike type "1", the previous year is used here without mapping low years to -1.
            periodFilter.and("periodyear", "=", periodyear - 1);
            periodFilter.and("periodnumber", "in", periodnums);
        }
        // Adjustment periods are not filtered out here. Ids come back in query order.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray());
        List<Long> list = new ArrayList<>(12);
        periods.forEach(p -> {
            list.add(p.getLong("id"));
        });
        return list;
    }

    /**
     * 获取核算期间所有年份
     *
     * @param costAccountId
     * @return
     */
    public static Set<Long> getYearByCostAccount(long costAccountId) {
        Set<Long> set = new HashSet<>(12);
        // Keeps regular periods only, with '0' on isadjustperiod, narrowed by the account's filter
        // from StartCostHelper.getPlanPeriodFilter. The set holds distinct years.
        QFilter periodFilter = new QFilter("isadjustperiod", "=", '0');
        QFilter startPeriodFilter = StartCostHelper.getPlanPeriodFilter(costAccountId);
        periodFilter.and(startPeriodFilter);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
                "id,periodyear,periodnumber", periodFilter.toArray());
        periods.forEach(p -> {
            set.add(p.getLong("periodyear"));
        });
        return set;
    }

    /**
     * 获取期间所有年份
     *
     * @param periodIds
     * @return
     */
    public static Set<Long> getYearByPeriod(List<Long> periodIds) {
        Set<Long> set = new HashSet<>(12);
        // Returns the distinct years of the given periods, skipping adjustment periods.
        QFilter periodFilter = new QFilter("isadjustperiod", "=", '0');
        QFilter qfIds = new QFilter("id", "in", periodIds);
        periodFilter.and(qfIds);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
                "id,periodyear,periodnumber", periodFilter.toArray());
        periods.forEach(p -> {
            set.add(p.getLong("periodyear"));
        });
        return set;
    }

    /**
     * 获取对应期间类型的期间编号
     * @param periodType
     * @param periodYear
     * @return
     */
    public static Set<Long> getNumberByTypeYear(long periodType, long periodYear) {
        // Returns the distinct period numbers of the regular periods of the given type and year.
        QFilter periodFilter = new QFilter("periodtype", "=", periodType);
        periodFilter.and(new QFilter("periodyear", "=", periodYear));
        periodFilter.and(new QFilter("isadjustperiod", "=", '0'));
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period",
                "id,periodyear,periodnumber", periodFilter.toArray());
        Set<Long> set = new HashSet<>(12);
        periods.forEach(p -> {
            set.add(p.getLong("periodnumber"));
        });
        return set;
    }

}
