/*
 * Tests the cost-update helpers against seeded rows. setUp saves six consecutive monthly periods
 * and one enabled cost account, and links that account to the cost type with business status "1".
 * Most tests then call started() to give each account a start and a current period. The
 * period-range helpers read those periods, and the tests compare their output with period ids
 * picked through p(i). Other tests seed background parameters, system parameters, result rows and
 * update bills, then assert on the ids, maps and show parameters the helpers return. The static
 * calc-key cache is cleared before each test along with the stored data.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.user;
import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.constants.CostInfoRptParam;
import kd.macc.cad.common.constants.StorageInfoRptParam;

/**
 * Jobs of cost update: periods a cost type's update covers, report period filters, update switches and
 * limits, calc keys an update bill affects, result report launch and the update wizard. Monthly periods p(0)..p(5)
 * run from three months before this month (p(3)) to two months after it.
 */
class CostUpdateJobsTest {

    private DynamicObject type;
    private DynamicObject policy;
    private DynamicObject org;
    private DynamicObject acct;
    /**
     * Linked to acct through one cal_bd_costtypeorg row that is valid from 2000 to 2999, so the
     * link holds on any test date.
     */
    private DynamicObject costType;
    /**
     * Six monthly periods in ascending month order, with index 3 holding the current month; tests
     * name them by index through p(i).
     */
    private final List<DynamicObject> periods = new ArrayList<>();

    @BeforeEach
    void setUp() {
        // Host.reset runs first so rows seeded by an earlier test are gone. The calc-key cache is
        // a static field, so it is cleared as well; otherwise it could still hold entries that
        // belong to the earlier data.
        Host.reset();
        CalcKeyHelper.accountKeycolLocalCache.clear();
        type = save("bd_periodtype", "number", "M");
        // Starting three months back puts the current month at index 3: if now is 2024-05, the
        // periods run 2024-02..2024-07 and p(3) is 2024-05.
        YearMonth first = YearMonth.now().minusMonths(3);
        for (int i = 0; i < 6; i++) {
            YearMonth ym = first.plusMonths(i);
            // begindate is midnight of the first day and enddate is 86399 seconds after midnight
            // of the last day (23:59:59). Any moment in the month therefore falls between them.
            periods.add(save("bd_period", "number", ym.toString(), "periodtype", type, "periodyear", ym.getYear(),
                    "periodnumber", ym.getMonthValue(), "isadjustperiod", false, "begindate", date(ym.atDay(1), 0),
                    "enddate", date(ym.atEndOfMonth(), 86399)));
        }
        policy = save("cal_bd_calpolicy", "number", "P", "periodtype", type);
        org = save("bos_org", "number", "O");
        acct = account("A");
        costType = save("cad_costtype", "number", "CT");
        typeOrg(costType, acct, "1");
    }

    // ---------------------------------------------------------------- seeding

    private static DynamicObject store(DynamicObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    private static Date date(LocalDate day, int seconds) {
        // Takes the start of the day in the system default zone, adds the given seconds and
        // converts to a Date; date(day, 0) is local midnight.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).plusSeconds(seconds).toInstant());
    }

    private static Date d(int y, int m, int day) {
        return date(LocalDate.of(y, m, day), 0);
    }

    private long p(int i) {
        return id(periods.get(i));
    }

    private DynamicObject account(String number) {
        return save("cal_bd_costaccount", "number", number, "calorg", org, "calpolicy", policy, "enable", true);
    }

    /**
     * The validity window from 2000-01-01 to 2999-12-31 keeps the link effective whatever today
     * is. Tests pass "1" for accounts that should count and "0" for one the range results leave
     * out.
     */
    private void typeOrg(DynamicObject ct, DynamicObject account, String bizStatus) {
        save("cal_bd_costtypeorg", "costtype", ct, "calorg", org, "costaccount", account, "bizstatus", bizStatus,
                "effectdate", d(2000, 1, 1), "invaliddate", d(2999, 12, 31));
    }

    /** accountStartCurrent: account, start period index, current period index (-1: none), ... */
    private void started(Object... accountStartCurrent) {
        // Builds one sca_startstdcost bill and one cal_sysctrlentity, each holding one entry per
        // triple of account, start index and current index. The indexes are cast to Integer, so
        // they must be int literals.
        DynamicObject start = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        for (int i = 0; i < accountStartCurrent.length; i += 3) {
            DynamicObject startPeriod = periods.get((Integer) accountStartCurrent[i + 1]);
            int cur = (Integer) accountStartCurrent[i + 2];
            DynamicObject e = start.getDynamicObjectCollection("entryentity").addNew();
            e.set("costaccount", accountStartCurrent[i]);
            e.set("isenabled", true);
            e.set("calpolicy", policy);
            e.set("startperiod", startPeriod);
            e = ctrl.getDynamicObjectCollection("entry").addNew();
            e.set("costaccount", accountStartCurrent[i]);
            e.set("startperiod", startPeriod);
            // A negative current index stores 0L, so that account has a start period but no
            // current one.
            e.set("currentperiod", cur < 0 ? 0L : periods.get(cur));
        }
        store(start, "org", org, "appnum", "sca");
        store(ctrl, "org", org);
    }

    /**
     * Runs the query ordered by id and collects the ids in that order; the list assertions compare
     * in that order. A null filter passes a null filter array.
     */
    private static List<Long> ids(String entity, QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter == null ? null : filter.toArray(), "id")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    // ---------------------------------------------------------------- update period range

    @Test
    void periodsOfACostTypeFollowTheBackgroundParameter() {
        // The account starts at p(1) and its current period is p(2).
        started(acct, 1, 2);
        long ct = id(costType);

        // every account has ended its initialisation: the period of today and the next one
        assertEquals(Arrays.asList(p(3), p(4)), CostUpdateHelper.getPeriodIds(ct));
        // The saved background parameter stays in place for the rest of the test, so every later
        // call in it runs in current-period mode.
        save("cad_bgparam", "key", "costUpdateGetCurrPeriod", "value", "1");
        // current-period mode: the current period and the next one
        assertEquals(Arrays.asList(p(2), p(3)), CostUpdateHelper.getPeriodIds(ct));
        assertEquals(Long.valueOf(p(2)), CostUpdateHelper.getCurPeriodId(ct));
        assertTrue(CostUpdateHelper.isEndInit(ct));
        assertEquals(Arrays.asList(p(2), p(3)), CostUpdateHelper.getPeriodIds(id(org), id(acct)));
        // An org id with no start or control rows gives an empty list, not null.
        assertEquals(Collections.emptyList(), CostUpdateHelper.getPeriodIds(id(org) + 99, id(acct)));
    }

    @Test
    void untilEveryAccountEndsInitTheRangeOpensBeforeTheLatestStart() {
        // B joins the cost type with status "1" and X with status "0". X is later given start and
        // current period p(0), yet p(0) never shows up in the range.
        DynamicObject other = account("B");
        typeOrg(costType, other, "1");
        DynamicObject expired = account("X");
        typeOrg(costType, expired, "0");
        // The account the update walks first has a current period, the other has none.
        Map<Long, Long> walk = new HashMap<>(16);
        walk.put(id(acct), 0L);
        walk.put(id(other), 0L);
        // The keys are compared after unboxing, so this is a value comparison. A HashMap of the
        // same capacity holding both ids decides which account gets the current period, so the
        // test does not depend on which id hashes first.
        boolean acctFirst = walk.keySet().iterator().next() == id(acct);
        started(acctFirst ? acct : other, 1, 2, acctFirst ? other : acct, 2, -1, expired, 0, 0);
        long ct = id(costType);

        // The latest start is p(2); the range opens one period before it, at p(1), and runs up to
        // p(3), the current month.
        assertEquals(Arrays.asList(p(1), p(2), p(3)), CostUpdateHelper.getPeriodIds(ct));
        assertEquals(Arrays.asList(p(1), p(2), p(3)), CostUpdateHelper.getPeriodIdsNew(ct));
        // An unknown cost type id has no ended initialisation.
        assertFalse(CostUpdateHelper.isEndInit(ct + 99));
    }

    // ---------------------------------------------------------------- period and validity filters

    @Test
    void reportPeriodFiltersStartAtTheEarliestStartPeriod() {
        // The start is p(2) and the current period is p(3), so the start is no longer the current
        // period.
        started(acct, 2, 3);
        // An adjustment period saved last, so it has the highest id. It shows up through the
        // cost-type filter but not through the org/account filter.
        DynamicObject adjust = save("bd_period", "number", "adj", "periodtype", type, "periodyear", 2999,
                "periodnumber", 13, "isadjustperiod", true);
        List<Long> fromStart = Arrays.asList(p(2), p(3), p(4), p(5));

        assertEquals(fromStart, ids("bd_period", CostUpdateHelper.getRptPeriodQFilter(id(org), id(acct))));
        List<Long> withAdjust = new ArrayList<>(fromStart);
        withAdjust.add(id(adjust));
        assertEquals(withAdjust, ids("bd_period", CostUpdateHelper.getRptPeriodQFilter(id(costType))));
        // For an unknown cost type the filter matches no period at all.
        assertEquals(Collections.emptyList(), ids("bd_period", CostUpdateHelper.getRptPeriodQFilter(id(costType) + 99)));

        // a start period that is still the current period opens the range one period earlier
        org = save("bos_org", "number", "O2");
        DynamicObject acct2 = account("B");
        DynamicObject ct2 = save("cad_costtype", "number", "CT2");
        typeOrg(ct2, acct2, "1");
        started(acct2, 2, 2);
        assertEquals(p(1), ids("bd_period", CostUpdateHelper.getRptPeriodQFilter(id(ct2))).get(0));
    }

    @Test
    void validityFiltersKeepRecordsOverlappingThePeriod() {
        // Of the five material-1 prices, only those overlapping March survive. The April one
        // starts after the window. The one expiring on 1 March, the window's first day, is
        // dropped. The one effective and expiring on 5 March is dropped too.
        Date[] march = {d(2024, 3, 1), d(2024, 3, 31)};
        Date never = d(2999, 12, 31);
        long coversStart = id(save("cad_purprices", "material", 1L, "effectdate", d(2024, 2, 1), "expdate", d(2024, 3, 15)));
        long startsInside = id(save("cad_purprices", "material", 1L, "effectdate", d(2024, 3, 10), "expdate", never));
        save("cad_purprices", "material", 1L, "effectdate", d(2024, 4, 1), "expdate", never);
        save("cad_purprices", "material", 1L, "effectdate", d(2024, 1, 1), "expdate", d(2024, 3, 1));
        save("cad_purprices", "material", 1L, "effectdate", d(2024, 3, 5), "expdate", d(2024, 3, 5));
        long otherMaterial = id(save("cad_purprices", "material", 2L, "effectdate", d(2024, 2, 1), "expdate", never));

        List<QFilter> filters = new ArrayList<>(Collections.singletonList(new QFilter("material", "=", 1L)));
        // The result still has one element, and filters.get(0) afterwards selects only material-1
        // rows valid in March. The period condition is joined to the caller's filter, not added as
        // a second one.
        assertEquals(1, CostUpdateHelper.getPeriodQFilter(filters, march).size());
        assertEquals(Arrays.asList(coversStart, startsInside), ids("cad_purprices", filters.get(0)));
        // Without a caller filter, the other material's open-ended price is kept as well.
        assertEquals(Arrays.asList(coversStart, startsInside, otherMaterial),
                ids("cad_purprices", CostUpdateHelper.getPeriodQFilter(march)));

        // isQueryPeriod is true only while the queryperiod filter item holds a value; null gives
        // false.
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo().put("queryperiod", periods.get(3)));
        assertTrue(CostUpdateHelper.isQueryPeriod(param));
        param.setFilter(new FilterInfo().put("queryperiod", null));
        assertFalse(CostUpdateHelper.isQueryPeriod(param));
    }

    // ---------------------------------------------------------------- update switches and limits

    private DynamicObject sysParam(DynamicObject account, String app, boolean byPeriod, boolean allUpdate) {
        return save("cad_sysparam", "org", org, "costaccount", account, "tab", "costaccounttabpage", "appnum", app,
                "isupdatebyperiod", byPeriod, "isallupdate", allUpdate);
    }

    @Test
    void updateSwitchesMustAgreeAcrossTheAccountsOfACostType() {
        DynamicObject other = account("B");
        typeOrg(costType, other, "1");
        // The two sca rows disagree on by-period. other also has an aca row with all-update off.
        sysParam(acct, "sca", true, true);
        DynamicObject second = sysParam(other, "sca", false, true);
        sysParam(other, "aca", true, false);
        long ct = id(costType);

        // When the accounts of the cost type disagree, the mixed-switches message comes back as
        // the string result instead of "true" or "false".
        assertEquals("目标成本类型关联了多个账簿，且部分启用按期进行成本更新，部分没有启用按期进行成本更新。",
                CostUpdateHelper.getIsUpdateByPeriod(ct));
        assertFalse(CostUpdateHelper.isUpdateByPeriod(ct));
        // Still true although other's aca row has all-update off, so only the sca rows decide.
        assertTrue(CostUpdateHelper.getIsAllUpdate(ct));
        assertTrue(CostUpdateHelper.isUpdateByPeriod(id(org), id(acct)));
        assertFalse(CostUpdateHelper.isUpdateByPeriod(id(org), id(other)));
        // Once both sca rows agree on by-period, the cost type reads as by-period; all-update
        // turns false because one sca row now has it off.
        store(second, "isupdatebyperiod", true, "isallupdate", false);
        assertTrue(CostUpdateHelper.isUpdateByPeriod(ct));
        assertFalse(CostUpdateHelper.getIsAllUpdate(ct));
        // An unknown cost type gives the string "false".
        assertEquals("false", CostUpdateHelper.getIsUpdateByPeriod(ct + 99));

        save("cad_costupdatenew", "srccosttype", 1L, "targetcosttype", 2L, "updatestatus", "N", "iscalccurlevel", true);
        save("cad_costupdatenew", "srccosttype", 3L, "targetcosttype", 2L, "updatestatus", "Y", "iscalccurlevel", true);
        // Only the bill with this source and target pair, status "N" and iscalccurlevel set,
        // answers true. Swapping the ids, or matching a status "Y" bill, gives false.
        assertTrue(CostUpdateHelper.isUpdateCurLevel(1L, 2L));
        assertFalse(CostUpdateHelper.isUpdateCurLevel(2L, 1L));
        assertFalse(CostUpdateHelper.isUpdateCurLevel(3L, 2L));
    }

    @Test
    void updateLimitCountsTheEstablishedRowsAndPermissionIsTheUsers() {
        Host.declareTable("cad_costupdateestablished.costentry", "T_CAD_COSTUPESTBISH_COST");
        DynamicObject big = BusinessDataServiceHelper.newDynamicObject("cad_costupdateestablished");
        DynamicObject small = BusinessDataServiceHelper.newDynamicObject("cad_costupdateestablished");
        // big gets three costentry rows (materials 10, 11, 12) and small gets two (10, 11).
        for (int i = 0; i < 3; i++) {
            big.getDynamicObjectCollection("costentry").addNew().set("material", 10L + i);
            if (i < 2) {
                small.getDynamicObjectCollection("costentry").addNew().set("material", 10L + i);
            }
        }
        store(big, "billno", "E1");
        store(small, "billno", "E2");
        save("im_invdbparam", "key", "costupdate_maxsize", "value", "2");

        // With costupdate_maxsize 2, three rows give true and two rows give false; a count equal
        // to the limit does not turn the flag on.
        assertTrue(CostUpdateHelper.isEnabledUpdate(id(big)));
        assertFalse(CostUpdateHelper.isEnabledUpdate(id(small)));

        // The current user becomes 7. The permission row for user 8 on cad_costtype must not grant
        // user 7 anything.
        user("7");
        save("perm_userperm", "user", 7L, "app", "sca", "entity", "cad_costupdatenew", "permitem", "0+QWS0TKCRIL");
        save("perm_userperm", "user", 8L, "app", "sca", "entity", "cad_costtype", "permitem", "0+QWS0TKCRIL");
        assertTrue(CostUpdateHelper.hasUpdatePerm("cad_costupdatenew"));
        assertFalse(CostUpdateHelper.hasUpdatePerm("cad_costtype"));
    }

    // ---------------------------------------------------------------- affected calc keys

    private static long key(Map<String, Object> values) {
        return CalcKeyHelper.getCalcKey(values, Collections.emptyList(), true).getId();
    }

    private static Map<String, Object> dims(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Saves a result row of the given entity for the cost type, with key, root node and one
     * entryentity row per sub key. It is marked main data and not a leaf.
     */
    private static DynamicObject result(String entity, long costType, long keycol, String root, long... subKeys) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject(entity);
        for (long sub : subKeys) {
            r.getDynamicObjectCollection("entryentity").addNew().set("subkeycolid", sub);
        }
        return store(r, "costtype", costType, "keycolid", keycol, "rootnode", root, "calcrecord", 0L,
                "ismaindata", true, "isleaf", false, "material", 0L);
    }

    @Test
    void updateBillAffectsItsKeysDirectlyAndTheirTreesIndirectly() {
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject m2 = save("bd_material", "number", "M2");
        DynamicObject group = save("bd_materialgroup", "number", "G");
        // The group's masterid can point to itself only after the first save has given it an id.
        store(group, "masterid", id(group));
        save("bd_materialgroupdetail", "group", group, "material", m2);
        long src = id(costType);
        long k1 = key(dims("material", id(m1)));
        // Result 201 belongs to m2, which the bill reaches through group G. Result 205 holds k1 as
        // a sub key in the same root N1. Root N2 and the other cost type's row (208) stay outside.
        store(result("cad_calcsimulationresult", src, 201L, "N1", 204L), "material", id(m2));
        result("cad_calcsimulationresult", src, 205L, "N1", k1);
        result("cad_calcsimulationresult", src, 206L, "N2", 207L);
        result("cad_calcsimulationresult", src + 1, 208L, "N1");
        save("cad_calcpurprices", "costtype", src, "material", m2, "keycolid", 203L);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        bill.getDynamicObjectCollection("entryentity").addNew().set("material", m1);
        bill.getDynamicObjectCollection("entryentity").addNew().set("matgrp", group);
        store(bill, "srccosttype", costType, "iscalccurlevel", false);

        Map<Long, String> expected = new HashMap<>();
        expected.put(k1, "1");
        expected.put(201L, "1");
        expected.put(203L, "1");
        expected.put(204L, "2");
        expected.put(205L, "2");
        // "1" marks keys the bill reaches directly: k1 for m1, and 201 and 203 for m2 through its
        // group. "2" marks keys reached through the tree N1: 204, a sub key of 201, and 205, whose
        // entry holds k1.
        assertEquals(expected, CostUpdateHelper.getRelatedKeyCols(bill));

        // With iscalccurlevel on, the indirect "2" keys drop out and only the direct ones stay.
        store(bill, "iscalccurlevel", true);
        expected.remove(204L);
        expected.remove(205L);
        assertEquals(expected, CostUpdateHelper.getRelatedKeyCols(bill));
    }

    @Test
    void trackingNumberBillsWalkTheTrackingResults() {
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject track = save("bd_tracknumber", "number", "T1");
        long src = id(costType);
        // The key combines material and tracking number, the same pair the bill entry carries.
        long k1 = key(dims("material", id(m1), "tracknumber", id(track)));
        DynamicObject top = BusinessDataServiceHelper.newDynamicObject("cad_trackstdcalcresult");
        top.getDynamicObjectCollection("entryentity").addNew().set("entrylevel", 0);
        store(top, "costtype", src, "keycolid", k1, "rootnode", "R", "ismaindata", true, "isleaf", false);
        DynamicObject below = BusinessDataServiceHelper.newDynamicObject("cad_trackstdcalcresult");
        below.getDynamicObjectCollection("entryentity").addNew().set("entrylevel", 0);
        // A leaf under the same root R, with a key no bill entry names; it is marked "2" through
        // the tree.
        store(below, "costtype", src, "keycolid", 301L, "rootnode", "R", "ismaindata", true, "isleaf", true);
        DynamicObject group = save("bd_materialgroup", "number", "G");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        DynamicObject e = bill.getDynamicObjectCollection("entryentity").addNew();
        e.set("material", m1);
        e.set("tracknumber", track);
        bill.getDynamicObjectCollection("entryentity").addNew().set("matgrp", group);
        store(bill, "srccosttype", costType);

        Map<Long, String> expected = new HashMap<>();
        expected.put(k1, "1");
        expected.put(301L, "2");
        assertEquals(expected, CostUpdateHelper.getRelatedKeyCols(bill));

        // a bill of material groups alone whose materials have no results marks the placeholder key 1
        DynamicObject groupsOnly = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        groupsOnly.getDynamicObjectCollection("entryentity").addNew().set("matgrp", group);
        store(groupsOnly, "srccosttype", costType, "iscalccurlevel", true);
        assertEquals(Collections.singletonMap(1L, "1"), CostUpdateHelper.getRelatedKeyCols(groupsOnly));
    }

    // ---------------------------------------------------------------- result report launch, 6. wizard

    @Test
    void resultReportsCarryTheUpdateBillsAndThePeriodOfTheUpdate() {
        // attachtargetcosttype is declared a multi-reference to cad_costtype, so a bill can attach
        // further target cost types to its own.
        Host.declareMulRef("cad_costupdatenew", "attachtargetcosttype", "cad_costtype");
        DynamicObject e1 = save("cad_costupdateestablished", "billno", "E1");
        DynamicObject e2 = save("cad_costupdateestablished", "billno", "E2");
        DynamicObject e3 = save("cad_costupdateestablished", "billno", "E3");
        DynamicObject other = save("cad_costtype", "number", "CT2");
        // Of the four update bills, only those with status "Y" and an established bill count. The
        // direct target and an attached target match alike.
        DynamicObject bill = save("cad_costupdatenew", "targetcosttype", costType, "updatestatus", "Y",
                "updatebillid", id(e1), "updatetime", new Date());
        DynamicObject attached = BusinessDataServiceHelper.newDynamicObject("cad_costupdatenew");
        attached.getDynamicObjectCollection("attachtargetcosttype").addNew().set("fbasedataid", costType);
        store(attached, "targetcosttype", other, "updatestatus", "Y", "updatebillid", id(e2));
        save("cad_costupdatenew", "targetcosttype", costType, "updatestatus", "N", "updatebillid", id(e3));
        DynamicObject alone = save("cad_costupdatenew", "targetcosttype", other, "updatestatus", "Y",
                "updatetime", new Date());
        Map<String, Long> updates = new HashMap<>();
        updates.put("E1", id(bill));
        updates.put("E2", id(attached));

        // The map goes from the established bill's billno to the update bill id. E3's bill has
        // status "N" and alone has no established bill, so both are left out.
        assertEquals(updates, CostUpdateHelper.getUpdateIds(new HashSet<>(Collections.singleton(id(costType)))));

        ReportShowParameter cost = CostUpdateHelper.getReportShowParameter("costinforpt", id(bill));
        assertEquals("cad_costinforpt", cost.getFormId());
        assertEquals(ShowType.MainNewTabPage, cost.getOpenStyle().getShowType());
        assertEquals("HyperLink", cost.getCustomParam("source"));
        assertTrue(cost.isHasRight());
        // The cost report stores its parameter as JSON under the parameter class's name.
        CostInfoRptParam costParam = SerializationUtils.fromJsonString(
                (String) cost.getCustomParam(CostInfoRptParam.class.getName()), CostInfoRptParam.class);
        assertEquals(Collections.singletonList(id(costType)), costParam.getTargetCostTypeIds());
        assertEquals(updates, costParam.getUpdateIds());
        assertEquals(Collections.singletonList(id(bill)), costParam.getUpdateBillIds());

        for (String report : new String[] {"storageinforpt", "productinforpt"}) {
            ReportShowParameter shown = CostUpdateHelper.getReportShowParameter(report, id(bill));
            assertEquals("cad_" + report, shown.getFormId());
            // Takes the first custom parameter value as the JSON of the storage report parameter.
            String json = (String) shown.getCustomParams().values().iterator().next();
            StorageInfoRptParam param = SerializationUtils.fromJsonString(json, StorageInfoRptParam.class);
            assertEquals(Long.valueOf(id(org)), param.getOrgId());
            assertEquals(Long.valueOf(id(acct)), param.getCostAccountId());
            // Start and end are both p(3): the update time is now, and no started() rows were
            // seeded here.
            assertEquals(Long.valueOf(p(3)), param.getStartPeriodId());
            assertEquals(Long.valueOf(p(3)), param.getEndPeriodId());
            assertEquals(Collections.singletonList(id(bill)), param.getUpdateBillIds());
            // a target cost type without an active org has no storage or product report
            assertNull(CostUpdateHelper.getReportShowParameter(report, id(alone)));
        }
    }

    @Test
    void updateWizardOpensInANewTabForTheUpdateBill() {
        // The view's page id must become the parent page id of the wizard it shows.
        IFormView view = new IFormView(new FormShowParameter(), "page-1");
        Map<String, Object> params = new HashMap<>();
        params.put("from", "list");
        params.put("costupdateid", 1L);

        // The passed id 42 replaces the costupdateid 1 from params, while the from value is
        // carried over unchanged.
        CostUpdateHelper.showUpdateWizard(view, params, 42L);

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cad_updatewizard", shown.getFormId());
        assertEquals("成本更新向导", shown.getCaption());
        assertEquals(42L, shown.getCustomParam("costupdateid"));
        assertEquals("list", shown.getCustomParam("from"));
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("page-1", shown.getParentPageId());
    }
}
