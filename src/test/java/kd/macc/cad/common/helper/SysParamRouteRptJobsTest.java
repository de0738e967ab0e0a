/*
 * Checks, against rows seeded into a freshly reset Host, how SysParamHelper,
 * CostRouterImportHelper, BomRouterHelper, MacRptHelper, InputOutputRptHelper and CadBgParamUtils
 * read stored configuration and turn it into filters, maps and report parameters. Each test first
 * builds its rows: the org from setUp, cost centres, parameter rows, periods and bills. It then
 * calls the helper and compares the ids or values returned, using select, ids, dated or router.
 * setUp runs before every test, so tests share only the static bill counter and whatever the
 * helpers keep in static state. Id lists are sorted on both sides, so storage order never matters.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.d;
import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static kd.macc.cad.common.helper.Seed.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.constants.InputOutputRptParam;
import kd.macc.cad.common.constants.StandardMacRptParam;
import kd.macc.cad.common.constants.StdMacMultiLevelAnalyRptParam;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.DateUtils;

/** Jobs of system parameters, route sync, material/BOM helpers and report parameters. */
class SysParamRouteRptJobsTest {

    /**
     * The account org that every test hangs its parameter rows, cost centres, accounts and bills
     * on; setUp saves a new one before each test.
     */
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Host.reset();
        // User 7 owns the sync rule and the permission row saved in later tests, so lookups keyed
        // on the current user find them.
        RequestContext.get().setUserId("7");
        // Declares cad_sysparam's costcenter field as a reference to bos_costcenter, so param()
        // can store a centre's id there; a stored 0 marks the org-wide default row.
        Host.declareRef("cad_sysparam", "costcenter", "bos_costcenter");
        org = save("bos_org", "number", "ORG", "name", "org");
    }

    // ---------------------------------------------------------------- seeding helpers

    static String day(Date date) {
        // Formats to the second rather than to the day, so a bill at 2024-03-31 18:00:00 stays
        // distinct from one at midnight in the asserted lists; a new formatter is built for each
        // call.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** The ids of the stored rows of entity that filters select, sorted. */
    static List<Long> select(String entity, QFilter... filters) {
        // Fetches only the id column and sorts it, so the result compares with ids() whatever
        // order the query returns. No match gives an empty list, which the first test compares
        // with Collections.emptyList().
        return QueryServiceHelper.query(entity, "id", filters).stream().map(r -> r.getLong("id")).sorted()
                .collect(Collectors.toList());
    }

    static List<Long> ids(DynamicObject... objects) {
        // Sorted the same way as select, so ids(c3, c1) equals a query result of [c1, c3].
        return Arrays.stream(objects).map(Seed::id).sorted().collect(Collectors.toList());
    }

    DynamicObject center(String number) {
        // Each centre belongs to the test org, is enabled, has status C and org duty 4. When no
        // centres are chosen, getInnerSysByCostCenter falls back to such centres, as the last
        // assertion of the range test shows.
        return save("bos_costcenter", "number", number, "accountorg", org, "enable", true, "status", "C", "orgduty", 4L);
    }

    /** A cad_sysparam row of org: app, cost centre (0 = the org's default), then field/value pairs. */
    DynamicObject param(String app, Object center, Object... kv) {
        // Saves the row once bare, then again after the extra field/value pairs are applied.
        // center may be a cost centre, whose id is stored, or a raw value such as 0L for the org
        // default.
        DynamicObject p = save("cad_sysparam", "accountorg", org, "appnum", app, "costcenter",
                center instanceof DynamicObject ? id((DynamicObject) center) : center);
        set(p, kv);
        SaveServiceHelper.save(new DynamicObject[] {p});
        return p;
    }

    // ---------------------------------------------------------------- collection way per cost centre

    @Test
    void collectionWayOfACostCentreIsItsOwnRowElseTheOrgDefault() {
        // Collection ways in app sca: C1 has no row and inherits the org default INNERSYSIMPORT,
        // C2 is MANUAL by its own row, and C3 is INNERSYSIMPORT by its own row. The aca row for C1
        // belongs to another app, so it never changes sca's answer, but it is the only row aca
        // has.
        DynamicObject c1 = center("C1"), c2 = center("C2"), c3 = center("C3");
        param("sca", 0L, "matcollectway", "INNERSYSIMPORT");
        param("sca", c2, "matcollectway", "MANUAL");
        param("sca", c3, "matcollectway", "INNERSYSIMPORT");
        param("aca", c1, "matcollectway", "MANUAL");
        long o = id(org);

        QFilter inner = SysParamHelper.getSysParamCostCenterQF(o, "matcollectway", "INNERSYSIMPORT", "sca");
        assertEquals(ids(c1, c3), select("bos_costcenter", inner));
        assertEquals(ids(c2), select("bos_costcenter",
                SysParamHelper.getSysParamCostCenterQF(o, "matcollectway", "MANUAL", "id", "sca")));
        assertEquals(ids(c1, c3), SysParamHelper.getSysParamCostCenter(String.valueOf(o), "matcollectway",
                "INNERSYSIMPORT", "sca").stream().map(x -> (Long) x).sorted().collect(Collectors.toList()));
        // No row names OBJECTRULE and the default is another way, so the filter selects no centre
        // at all.
        assertEquals(Collections.emptyList(), select("bos_costcenter",
                SysParamHelper.getSysParamCostCenterQF(o, "matcollectway", "OBJECTRULE", "sca")));
        // Returns the three sca rows (the default, C2 and C3); the aca row is not counted.
        assertEquals(3, SysParamHelper.getScaSysParamByOrg(String.valueOf(o), "sca", "costcenter,matcollectway").size());
        // without a default row of that way, only the centres configured with it
        assertEquals(ids(c1), select("bos_costcenter",
                SysParamHelper.getSysParamCostCenterQF(o, "matcollectway", "MANUAL", "id", "aca")));
    }

    @Test
    void manualCostCentresAreThoseNotConfiguredOtherwiseInTheSameApp() {
        DynamicObject c1 = center("C1"), c2 = center("C2"), c3 = center("C3");
        long o = id(org);
        // With no cad_sysparam row at all, the helper returns null instead of a filter.
        assertNull(SysParamHelper.getManualSysParamCostCenterQF(o, "matcollectway", "sca"));

        param("sca", c1, "matcollectway", "INNERSYSIMPORT");
        param("sca", c3, "matcollectway", "MANUAL");
        // With no default row, the manual centres are C2, which is unconfigured, and C3, which is
        // set to MANUAL; C1 drops out through its INNERSYSIMPORT row.
        assertEquals(ids(c2, c3), select("bos_costcenter", SysParamHelper.getManualSysParamCostCenterQF(o, "matcollectway", "sca")));

        // with an org-wide non-manual default only the centres set to manual in this app remain
        param("sca", 0L, "matcollectway", "INNERSYSIMPORT");
        param("aca", c2, "matcollectway", "MANUAL");
        // Once an sca default of INNERSYSIMPORT exists, C2 inherits it and leaves the set; the aca
        // MANUAL row on C2 does not bring it back.
        assertEquals(ids(c3), select("bos_costcenter", SysParamHelper.getManualSysParamCostCenterQF(o, "matcollectway", "sca")));
    }

    @Test
    void inSystemRangesMapToTheirCostCentresAndTheDefaultTakesTheRest() {
        // The default row lists R1,R2; C1's own row gives only R1 and C2's only R3. C3's own row
        // is MANUAL, and the expected map gives C3 the default's R1 and R2 instead of its own R4.
        // So R1 maps to [C1, C3], R2 to [C3] and R3 to [C2], and R4 appears nowhere, which keeps
        // the map at three keys.
        DynamicObject c1 = center("C1"), c2 = center("C2"), c3 = center("C3");
        param("sca", 0L, "matcollectway", "INNERSYSIMPORT", "matcollectrange", "R1,R2");
        param("sca", c1, "matcollectway", "INNERSYSIMPORT", "matcollectrange", "R1");
        param("sca", c2, "matcollectway", "INNERSYSIMPORT", "matcollectrange", "R3");
        param("sca", c3, "matcollectway", "MANUAL", "matcollectrange", "R4");
        List<Long> chosen = new ArrayList<>(Arrays.asList(id(c1), id(c2), id(c3)));

        Map<String, List<Long>> byRange = SysParamHelper.getInnerSysByCostCenter(id(org), "sca_matusecollect", "sca", chosen);
        // The chosen list still holds three ids after the call, so the call does not remove
        // entries from it.
        assertEquals(3, chosen.size());
        assertEquals(Arrays.asList(id(c1), id(c3)), byRange.get("R1"));
        assertEquals(Arrays.asList(id(c3)), byRange.get("R2"));
        assertEquals(Arrays.asList(id(c2)), byRange.get("R3"));
        assertEquals(3, byRange.size());
        // no centres chosen: the org's enabled centres of duty 4
        byRange = SysParamHelper.getInnerSysByCostCenter(id(org), "sca_matusecollect", "sca", new ArrayList<>());
        assertEquals(Arrays.asList(id(c3)), byRange.get("R2"));
    }

    // ---------------------------------------------------------------- import time window

    /** Periods 2024-03 and 2024-04 of one type; account of org current in March; app sca. */
    DynamicObject[] periods() {
        // Builds the calendar the import window reads: March and April 2024 periods of one type,
        // and a cost account of the org. It adds an sca_startstdcost entry that enables the
        // account for sca and a cal_sysctrlentity entry whose current period is March. Callers
        // index the returned array as 0 account, 1 March, 2 April.
        DynamicObject type = save("bd_periodtype", "number", "PT");
        DynamicObject mar = save("bd_period", "number", "2024-3", "periodtype", type, "periodyear", 2024, "periodnumber", 3,
                "begindate", d("2024-03-01"), "enddate", d("2024-03-31"), "isadjustperiod", false);
        DynamicObject apr = save("bd_period", "number", "2024-4", "periodtype", type, "periodyear", 2024, "periodnumber", 4,
                "begindate", d("2024-04-01"), "enddate", d("2024-04-30"), "isadjustperiod", false);
        DynamicObject acct = save("cal_bd_costaccount", "number", "CA", "calorg", org, "enable", true, "status", "C");
        DynamicObject start = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        set(start, "org", org, "appnum", "sca");
        set(start.getDynamicObjectCollection("entryentity").addNew(), "costaccount", acct, "isenabled", true);
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        set(ctrl, "org", org);
        set(ctrl.getDynamicObjectCollection("entry").addNew(), "costaccount", acct, "currentperiod", mar, "isenabled", true);
        // start and ctrl are built with newDynamicObject and saved together once their entry rows
        // are added.
        SaveServiceHelper.save(new DynamicObject[] {start, ctrl});
        return new DynamicObject[] {acct, mar, apr};
    }

    DynamicObject scope(DynamicObject acct, String scope) {
        // Saves an sca parameter row on the costaccumultabpage tab that binds the account to an
        // importperiodscope value such as currentperiod or currentperiod,nextperiod; the row is
        // keyed by actorg, not accountorg.
        return save("cad_sysparam", "actorg", org, "tab", "costaccumultabpage", "appnum", "sca", "collcostaccount", acct,
                "importperiodscope", scope);
    }

    /**
     * Counter that names a fresh bill entity for each dated() call (im_bill1, im_bill2, ...), so
     * bills saved in one call never appear in another. It is static and never reset, so the
     * numbering keeps growing across tests.
     */
    static int bills;

    /** Bills dated at the given times; returns the ones the filter on bizdate selects, as their dates. */
    static List<String> dated(QFilter filter, Date... dates) {
        String bill = "im_bill" + (++bills);
        for (Date date : dates) {
            save(bill, "bizdate", date);
        }
        // Queries the bills back through the filter under test, then renders and sorts their dates
        // with day(), so the assertion lists the instants that fell inside the window.
        return QueryServiceHelper.query(bill, "bizdate", new QFilter[] {filter}).stream()
                .map(r -> day(r.getDate("bizdate"))).sorted().collect(Collectors.toList());
    }

    @Test
    void importWindowIsTheConfiguredPeriodsOfTheAccount() {
        // With scope currentperiod the window is March. 2024-02-29 23:00 and 2024-04-01 fall
        // outside, while 2024-03-31 18:00 falls inside, so the window ends at the last moment of
        // the 31st rather than at its midnight. The report records the span date-only, joined by
        // ～.
        DynamicObject[] p = periods();
        long acct = id(p[0]);
        DynamicObject param = scope(p[0], "currentperiod");
        CollectReport report = new CollectReport();
        QFilter window = SysParamHelper.getImportTimeScope(id(org), acct, "bizdate", "sca", report);
        assertEquals(Arrays.asList("2024-03-01 00:00:00", "2024-03-31 18:00:00"), dated(window, d("2024-02-29 23:00:00"),
                d("2024-03-01"), d("2024-03-31 18:00:00"), d("2024-04-01")));
        assertEquals("2024-03-01～2024-03-31", report.getDateRange());

        // The new two-period scope must be saved before the next lookup. getImportScopeDate then
        // returns one merged span from 2024-03-01 00:00:00 to 2024-04-30 23:59:59, not one map per
        // period.
        param.set("importperiodscope", "currentperiod,nextperiod");
        SaveServiceHelper.save(new DynamicObject[] {param});
        List<Map<String, Date>> dates = SysParamHelper.getImportScopeDate(id(org), acct, "sca");
        assertEquals(1, dates.size());
        assertEquals("2024-03-01 00:00:00", day(dates.get(0).get("start")));
        assertEquals("2024-04-30 23:59:59", day(dates.get(0).get("end")));
        assertEquals("2024-03-01～2024-04-30", SysParamHelper.getTimeStrByImportPeriodScope(
                "currentperiod,nextperiod", id(org), acct, "sca"));
        // nextperiod alone yields April even when account 0 is passed, while an empty scope string
        // yields null.
        assertEquals("2024-04-01～2024-04-30", SysParamHelper.getTimeStrByImportPeriodScope("nextperiod", id(org), 0L, "sca"));
        assertNull(SysParamHelper.getTimeStrByImportPeriodScope("", id(org), acct, "sca"));
        // A null report is accepted. The window still ends at 2024-04-30 23:59:59, so noon that
        // day is inside and 2024-05-01 is outside.
        window = SysParamHelper.getImportTimeScope(id(org), acct, "bizdate", "sca", null);
        assertEquals(Arrays.asList("2024-04-30 12:00:00"), dated(window, d("2024-04-30 12:00:00"), d("2024-05-01")));
    }

    @Test
    void withoutAScopeTheWindowIsThisMonthAndAnUninitialisedAccountReachesBack23Months() {
        // Periods are seeded but no scope row exists, so the window falls back to the current
        // calendar month from DateUtils (offset 0). That month's first and end days are inside,
        // the previous month's end is outside, and the report's first entry is marked REMIND.
        DynamicObject[] p = periods();
        Date first = DateUtils.getMonthFirstDay(0), last = DateUtils.getMonthEndDay(0);
        CollectReport report = new CollectReport();
        QFilter window = SysParamHelper.getImportTimeScope(id(org), id(p[0]), "bizdate", "sca", report);
        assertEquals(Arrays.asList(day(first), day(last)), dated(window, first, last, DateUtils.getMonthEndDay(-1)));
        assertEquals(CollectStatus.REMIND.getKey(), report.getEntryEntity().get(0).getStatus());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(first) + "～" + new SimpleDateFormat("yyyy-MM-dd").format(last),
                report.getDateRange());
        List<Map<String, Date>> dates = SysParamHelper.getImportScopeDate(id(org), id(p[0]), "sca");
        // getImportScopeDate gives the same fallback start as the filter.
        assertEquals(first, dates.get(0).get("start"));
        // a scope that names neither period keeps the default window, as the filter does
        scope(p[0], ",");
        dates = SysParamHelper.getImportScopeDate(id(org), id(p[0]), "sca");
        assertEquals(1, dates.size());
        assertEquals(last, dates.get(0).get("end"));

        // an account that was never started, collecting cost objects: from the first of the month 23 months back
        report = new CollectReport();
        report.setCollectObjectEnum(CollectObjectEnum.COST_OBJECT);
        // Account 999 has no start row, so with COST_OBJECT set on the report the window opens at
        // the first day of the month 23 months back. Of the three plans, the end of month -24 is
        // excluded while back and last are included, giving 2.
        window = SysParamHelper.getImportTimeScope(id(org), 999L, "plandate", "aca", report);
        Date back = DateUtils.getMonthFirstDay(-23);
        for (Date date : new Date[] {DateUtils.getMonthEndDay(-24), back, last}) {
            save("im_plan", "plandate", date);
        }
        assertEquals(2, QueryServiceHelper.query("im_plan", "plandate", new QFilter[] {window}).size());
        assertEquals(CollectStatus.REMIND.getKey(), report.getEntryEntity().get(0).getStatus());
        assertTrue(report.getDateRange().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(back)));
    }

    @Test
    void projectAccountsUseTheirCurrentPeriodAsStored() {
        DynamicObject[] p = periods();
        // For app pct the window comes from the pct_costaccountperiod row, here April.
        save("pct_costaccountperiod", "costaccount", p[0], "period", p[2]);
        CollectReport report = new CollectReport();
        QFilter window = SysParamHelper.getImportTimeScope(id(org), id(p[0]), "bizdate", "pct", report);
        // The window ends at the period's enddate as stored, 2024-04-30 00:00:00, so 10:00 that
        // day is excluded, unlike in the sca case.
        assertEquals(Arrays.asList("2024-04-30 00:00:00"), dated(window, d("2024-04-30"), d("2024-04-30 10:00:00")));
        assertEquals("2024-04-01～2024-04-30", report.getDateRange());
        assertEquals(d("2024-04-30"), SysParamHelper.getImportScopeDate(id(org), id(p[0]), "pct").get(0).get("end"));
        // Account 5 has no pct period row, so the start falls back to the current month's first
        // day.
        assertEquals(DateUtils.getMonthFirstDay(0), SysParamHelper.getPctImportScopeDate(5L).get(0).get("start"));
    }

    // ---------------------------------------------------------------- other parameter look-ups

    @Test
    void effectControlMergeFlagAndMainAccountAreReadFromTheParameters() {
        long o = id(org);
        // Without a settingtabpage row, cad_costcentergroup reads as enabled and cad_matalloc as
        // disabled. Once sca's effectcontrol lists cad_matalloc,cad_x, cad_matalloc is enabled but
        // the unlisted cad_y is not, and aca's empty list enables nothing.
        assertTrue(SysParamHelper.getEnableEffectByOrg(o, "sca", "cad_costcentergroup"));
        assertFalse(SysParamHelper.getEnableEffectByOrg(o, "sca", "cad_matalloc"));
        save("cad_sysparam", "actorg", org, "tab", "settingtabpage", "appnum", "sca", "effectcontrol", "cad_matalloc,cad_x");
        save("cad_sysparam", "actorg", org, "tab", "settingtabpage", "appnum", "aca", "effectcontrol", "");
        assertTrue(SysParamHelper.getEnableEffectByOrg(o, "sca", "cad_matalloc"));
        assertFalse(SysParamHelper.getEnableEffectByOrg(o, "sca", "cad_y"));
        assertFalse(SysParamHelper.getEnableEffectByOrg(o, "aca", "cad_matalloc"));

        // Three accounts are enabled for sca. a3 is main but has status A, so it is skipped. With
        // a1 and a2 both non-main the result is a2, numbered 01, ahead of a1's 02.
        DynamicObject a1 = save("cal_bd_costaccount", "number", "02", "calorg", org, "enable", true, "status", "C", "ismainaccount", false);
        DynamicObject a2 = save("cal_bd_costaccount", "number", "01", "calorg", org, "enable", true, "status", "C", "ismainaccount", false);
        DynamicObject a3 = save("cal_bd_costaccount", "number", "00", "calorg", org, "enable", true, "status", "A", "ismainaccount", true);
        DynamicObject start = set(BusinessDataServiceHelper.newDynamicObject("sca_startstdcost"), "org", org, "appnum", "sca");
        for (DynamicObject a : new DynamicObject[] {a1, a2, a3}) {
            set(start.getDynamicObjectCollection("entryentity").addNew(), "costaccount", a, "isenabled", true);
        }
        SaveServiceHelper.save(new DynamicObject[] {start});
        assertEquals(id(a2), SysParamHelper.getCostAccountByOrg(o, "sca"));
        a1.set("ismainaccount", true);
        SaveServiceHelper.save(new DynamicObject[] {a1});
        // Once a1 is saved as main it wins; aca has no start row and gives 0L.
        assertEquals(id(a1), SysParamHelper.getCostAccountByOrg(o, "sca"));
        assertEquals(0L, SysParamHelper.getCostAccountByOrg(o, "aca"));

        // A costaccounttabpage row for a1 sets ismergebill false, so a1 reads false while a2,
        // which has no row, reads true in sca. The same a2 reads false under eca. The restore
        // range R is found from the set of both account ids.
        save("cad_sysparam", "org", org, "costaccount", a1, "tab", "costaccounttabpage", "appnum", "sca", "ismergebill", false,
                "restorecalcrange", "R");
        assertFalse(SysParamHelper.isMergeBill(o, id(a1), "sca"));
        assertTrue(SysParamHelper.isMergeBill(o, id(a2), "sca"));
        assertFalse(SysParamHelper.isMergeBill(o, id(a2), "eca"));
        assertEquals("R", SysParamHelper.getRestoreCalcRangeByCostAccount(new HashSet<>(Arrays.asList(id(a1), id(a2))))
                .get(0).getString("restorecalcrange"));
    }

    @Test
    void excludedBizTypesAndSchemesAreGatheredPerSourceBill() {
        // Declares both multi-select fields of bizsettingentry, so each entry can hold base-data
        // ids in an fbasedataid column.
        Host.declareMulRef("cad_costcollectionsetting.bizsettingentry", "biztype", "bd_biztype");
        Host.declareMulRef("cad_costcollectionsetting.bizsettingentry", "invscheme", "im_invscheme");
        DynamicObject b1 = save("bd_biztype", "number", "B1"), b2 = save("bd_biztype", "number", "B2");
        DynamicObject s1 = save("im_invscheme", "number", "S1");
        DynamicObject setting = set(BusinessDataServiceHelper.newDynamicObject("cad_costcollectionsetting"), "org", org, "appnum", "sca");
        // Four entries: two for material requisition out bills (one with B1 and S1, one with B2),
        // one purchase in bill with B2, and one under another collection bill. A lookup for
        // cad_matusecollect must ignore the last.
        Object[][] rows = {{"cad_matusecollect", "im_materialreqoutbill", b1, s1}, {"cad_matusecollect", "im_materialreqoutbill", b2, null},
                {"cad_matusecollect", "im_purinbill", b2, null}, {"cad_other", "im_purinbill", b1, null}};
        for (Object[] r : rows) {
            DynamicObject e = set(setting.getDynamicObjectCollection("bizsettingentry").addNew(), "collectionbill", r[0], "sourcebill", r[1]);
            e.getDynamicObjectCollection("biztype").addNew().set("fbasedataid", r[2]);
            if (r[3] != null) {
                e.getDynamicObjectCollection("invscheme").addNew().set("fbasedataid", r[3]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {setting});

        // Results are grouped by source bill, then by field. The requisition bill gathers biztypes
        // B1 and B2 and scheme S1, and the purchase bill gathers only B2. cad_other's entry adds
        // no third key.
        Map<String, Map<String, Set<Long>>> bySource = SysParamHelper.getNotNeedCollectBillBizIdsMap(id(org), "cad_matusecollect", "sca");
        assertEquals(new TreeSet<>(Arrays.asList(id(b1), id(b2))), new TreeSet<>(bySource.get("im_materialreqoutbill").get("biztype")));
        assertTrue(bySource.get("im_materialreqoutbill").get("invscheme").contains(id(s1)));
        assertEquals(Collections.singleton(id(b2)), bySource.get("im_purinbill").get("biztype"));
        assertEquals(2, bySource.size());
        // These overloads also take a source bill and a dotted field path, and return only that
        // path's ids, either as a map keyed by the path or as a bare set.
        Map<String, Set<Long>> byField = SysParamHelper.getNotNeedCollectBillBizIdsMap(id(org), "cad_matusecollect",
                "im_materialreqoutbill", "bizsettingentry.invscheme.fbasedataid.id", "sca");
        assertEquals(Collections.singleton(id(s1)), byField.get("bizsettingentry.invscheme.fbasedataid.id"));
        assertEquals(Collections.singleton(id(b2)), SysParamHelper.getNotNeedCollectBillBizIds(id(org), "cad_matusecollect",
                "im_purinbill", "bizsettingentry.biztype.fbasedataid.id", "sca"));
    }

    @Test
    void billTypeParameterIsTheParameterFormRowOfThatBillType() {
        // Registers im_purinbill_param as the parameter form of im_purinbill. Billtype 55 returns
        // its row. Billtype 57, an entity without a declared parameter form, and an unknown entity
        // all give null.
        kd.bos.metadata.dao.MetadataDao.declareBillTypePara("im_purinbill", "im_purinbill_param");
        save("im_purinbill", "billno", "P1");
        save("im_purinbill_param", "billtype", 55L, "autoaudit", true);
        save("im_purinbill_param", "billtype", 56L, "autoaudit", false);
        save("bd_material", "number", "M1");
        assertTrue(SysParamHelper.getBillTypeParameter("im_purinbill", 55L).getBoolean("autoaudit"));
        assertNull(SysParamHelper.getBillTypeParameter("im_purinbill", 57L));
        assertNull(SysParamHelper.getBillTypeParameter("bd_material", 55L));
        assertNull(SysParamHelper.getBillTypeParameter("im_none", 55L));
    }

    // ---------------------------------------------------------------- route sync

    DynamicObject material(String number, boolean aux, String config) {
        // masterid is set to the material's own id, which is known only after the first save,
        // hence the second save.
        DynamicObject m = save("bd_material", "number", number, "status", "C", "enable", true, "isuseauxpty", aux,
                "configproperties", config);
        m.set("masterid", id(m));
        SaveServiceHelper.save(new DynamicObject[] {m});
        return m;
    }

    DynamicObject route(String number, DynamicObject plant, DynamicObject mat, String audit, DynamicObject bom, Object activity) {
        // Builds a pdm_route of the plant for one material: status C, enabled, main process of
        // type A. It has one process entry 10 holding one activity entry with a blank
        // processstage, so any stage on a synced router must come from the activity.
        DynamicObject r = set(BusinessDataServiceHelper.newDynamicObject("pdm_route"), "number", number, "name", number,
                "createorg", plant, "processtype", "A", "ismainprocess", true, "status", "C", "enable", "1", "material", mat,
                "audittime", d(audit), "bomversion", bom, "group", 0L);
        DynamicObject act = set(r.getDynamicObjectCollection("processentry").addNew(), "oprno", "10")
                .getDynamicObjectCollection("actentryentity").addNew();
        set(act, "activity", activity, "processstage", "");
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }

    static DynamicObject router(String number) {
        // Loads a router by number with the fields the sync assertions read; a number that was
        // never synced yields null.
        return BusinessDataServiceHelper.loadSingle("cad_router", "id,number,status,auditor,synctime,sourceid,bomversion,"
                + "ctrlstrategy,createorg,manuorg,keycol,auxproperty,material,processentry.actentryentity.processstage",
                new QFilter[] {new QFilter("number", "=", number)});
    }

    @Test
    void routesAreCopiedIntoCostRoutersByTheUsersSyncRule() {
        // M1 uses aux properties, M3's configproperties is 2 while the others have 1, and M4 falls
        // outside the rule's filter. Two cad_costbom rows share number BOM1, and the one with the
        // later synctime is the newest. The bd_ctrlstrategy row gives cad_router strategy 5.
        DynamicObject plant = save("bos_org", "number", "P", "name", "plant");
        DynamicObject m1 = material("M1", true, "1"), m2 = material("M2", false, "1");
        DynamicObject m3 = material("M3", false, "2"), m4 = material("M4", false, "1");
        DynamicObject stage = save("mpdm_activity", "number", "ACT", "processstage", "S1");
        DynamicObject bom = save("pdm_mftbom", "number", "BOM1");
        save("cad_costbom", "number", "BOM1", "synctime", d("2024-01-01"));
        DynamicObject newest = save("cad_costbom", "number", "BOM1", "synctime", d("2024-02-01"));
        save("bd_ctrlstrategy", "entity", "cad_router", "org", 0L, "ctrlstrategy", "5");
        // a router synced earlier gives cad_router its shape
        DynamicObject old = set(BusinessDataServiceHelper.newDynamicObject("cad_router"), "number", "R0", "name", "R0",
                "manuorg", plant, "material", m2, "auxproperty", 0L, "processtype", "A", "bomversion", newest, "enable", "1",
                "synctime", d("2023-01-01"), "ismainprocess", true, "status", "C", "keycol", "", "audittime", null);
        set(old.getDynamicObjectCollection("processentry").addNew(), "oprno", "10").getDynamicObjectCollection("actentryentity")
                .addNew().set("activity", stage);
        SaveServiceHelper.save(new DynamicObject[] {old});
        DynamicObject r1 = route("R1", plant, m1, "2024-03-01 10:00:00", bom, stage);
        DynamicObject r2 = route("R2", plant, m2, "2024-03-05 10:00:00", null, null);
        // R2-old is an earlier-audited route of M2, so with islatestaudittime only R2 is taken.
        route("R2-old", plant, m2, "2024-03-04 10:00:00", null, null);
        route("R3", plant, m3, "2024-03-05 10:00:00", null, null);
        route("R4", plant, m4, "2024-03-05 10:00:00", null, null);
        List<Long> plants = Collections.singletonList(id(plant));

        // A null org returns an empty map with no tip.
        assertTrue(CostRouterImportHelper.syncRoute(null, plants, "p1").isEmpty());
        // no plants given and none related to the org
        assertTrue(CostRouterImportHelper.syncRoute(id(org), null, "p1").get("tip").contains("委托方生产组织"));
        Map<String, String> result = CostRouterImportHelper.syncRoute(id(org), plants, "p1");
        // Plants are given but user 7 has no cad_syncrulesave row yet, so the call stops with the
        // tip about the missing rule.
        assertTrue(result.get("tip").contains("未设置同步制造工艺路线规则"), result.toString());

        // User 7's rule: incremental sync, latest audit time only, main process routes of type A,
        // and materials M1 to M3 through the filter JSON.
        DynamicObject rule = save("cad_syncrulesave", "user", 7L, "savetype", "B", "isincrementsync", true,
                "islatestaudittime", true, "ismainprocroute", true, "processtype", "A", "matfilter_tag",
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"in\",\"value\":"
                        + "[{\"value\":\"M1\"},{\"value\":\"M2\"},{\"value\":\"M3\"}]}]}");
        result = CostRouterImportHelper.syncRoute(id(org), plants, "p1");
        assertEquals("success", result.get("status"), result.toString());
        // qty is 2 because R1 and R2 are copied; R2-old, R3 (M3) and R4 (M4, outside the filter)
        // are not.
        assertEquals("2", result.get("qty"));
        DynamicObject c1 = router("R1"), c2 = router("R2");
        assertNull(router("R2-old"));
        assertNull(router("R3"));
        assertNull(router("R4"));
        // M1 uses aux properties but the route names none: kept as a draft
        assertEquals("A", c1.getString("status"));
        assertEquals(0L, c1.getLong("auditor"));
        assertEquals("C", c2.getString("status"));
        // The router's synctime is the route's audit time and sourceid is the route id. bomversion
        // is the newest BOM1 cost BOM, createorg is the org and manuorg is the plant. The stage S1
        // comes from the activity, and keycol is filled.
        assertEquals(d("2024-03-01 10:00:00"), c1.getDate("synctime"));
        assertEquals(id(r1), c1.getLong("sourceid"));
        assertEquals(id(newest), c1.getLong("bomversion"));
        assertEquals("5", c1.getString("ctrlstrategy"));
        assertEquals(id(org), c1.getLong("createorg"));
        assertEquals(id(plant), c1.getLong("manuorg"));
        assertEquals("S1", c1.getDynamicObjectCollection("processentry").get(0).getDynamicObjectCollection("actentryentity")
                .get(0).getString("processstage"));
        assertFalse(c1.getString("keycol").isEmpty());

        // A second incremental run finds nothing newer and returns the already-synced tip.
        assertTrue(CostRouterImportHelper.syncRoute(id(org), plants, "p1").get("tip").contains("已经同步到最新了"));
        // full sync takes again a route audited since
        r2.set("audittime", d("2024-03-06 10:00:00"));
        SaveServiceHelper.save(new DynamicObject[] {r2});
        // With incremental sync turned off, only the re-audited R2 is synced again (qty 1). The
        // earlier R2 router stays, leaving two routers with that number.
        rule.set("isincrementsync", false);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        result = CostRouterImportHelper.syncRoute(id(org), plants, "p1");
        assertEquals("1", result.get("qty"), result.toString());
        assertEquals(2, QueryServiceHelper.query("cad_router", "id", new QFilter[] {new QFilter("number", "=", "R2")}).size());
    }

    // ---------------------------------------------------------------- material flags, cost types, aux properties

    @Test
    void materialFlagsComeFromTheMaterialAndItsAuxPropertyRows() {
        // B is producible and purchasable, P only producible, and N neither. The single-material
        // form joins the labels with a comma. The list form maps each id, as a string, to its
        // labels and leaves N out, hence size 2.
        DynamicObject both = save("bd_material", "number", "B", "enableproduct", true, "enablepur", true);
        DynamicObject made = save("bd_material", "number", "P", "enableproduct", true, "enablepur", false,
                "isenablematerialversion", true);
        DynamicObject none = save("bd_material", "number", "N", "enableproduct", false, "enablepur", false);
        assertEquals("可生产,可采购", BomRouterHelper.getMatBizCtrl(both));
        Map<Object, String> byId = BomRouterHelper.getMatBizCtrl(QueryServiceHelper.query("bd_material",
                "id,enableproduct,enablepur", new QFilter[0]));
        assertEquals("可生产", byId.get(made.getString("id")));
        assertEquals(2, byId.size());
        assertTrue(BomRouterHelper.isEnableMatversion(made));
        assertFalse(BomRouterHelper.isEnableMatversion(none));

        // A uses aux properties and has one entry that does not affect price, so isEnableAuxprop
        // is false and enableAuxNotEffCost is true. Adding an affecting entry in memory, without
        // saving, turns isEnableAuxprop true, so both methods read the object's entries as they
        // stand. Clearing isuseauxpty makes both false.
        DynamicObject aux = save("bd_material", "number", "A", "isuseauxpty", true);
        set(aux.getDynamicObjectCollection("auxptyentry").addNew(), "isaffectprice", false);
        SaveServiceHelper.save(new DynamicObject[] {aux});
        assertFalse(BomRouterHelper.isEnableAuxprop(aux));
        assertTrue(BomRouterHelper.enableAuxNotEffCost(aux));
        set(aux.getDynamicObjectCollection("auxptyentry").addNew(), "isaffectprice", true);
        assertTrue(BomRouterHelper.isEnableAuxprop(aux));
        aux.set("isuseauxpty", false);
        assertFalse(BomRouterHelper.isEnableAuxprop(aux));
        assertFalse(BomRouterHelper.enableAuxNotEffCost(aux));
    }

    @Test
    void costTypesOfTheLoginOrgAndTheSimulatedOnesAreFound() {
        // With the login org set, getAllCostTypes for aca returns only T1: T0 is type 0, T2 is
        // disabled, T3 is type 2 and T4 belongs to another org. For sca it returns two.
        RequestContext.get().setOrgId(id(org));
        DynamicObject other = save("bos_org", "number", "O2");
        DynamicObject sim = save("cad_costtype", "number", "T1", "type", "1", "enable", true, "status", "C", "createorg", org);
        DynamicObject actual = save("cad_costtype", "number", "T0", "type", "0", "enable", true, "status", "C", "createorg", org);
        DynamicObject foreign = save("cad_costtype", "number", "T4", "type", "1", "enable", true, "status", "C", "createorg", other);
        save("cad_costtype", "number", "T2", "type", "1", "enable", false, "status", "C", "createorg", org);
        save("cad_costtype", "number", "T3", "type", "2", "enable", true, "status", "C", "createorg", org);
        assertEquals(Arrays.asList("T1"), Arrays.stream(BomRouterHelper.getAllCostTypes("aca")).map(t -> t.getString("number"))
                .collect(Collectors.toList()));
        assertEquals(2, BomRouterHelper.getAllCostTypes("sca").length);
        // "0" is the actual-cost type code, not a blank type
        assertEquals(id(actual), BomRouterHelper.getCurOrgCostTypeId("0"));
        assertEquals(id(sim), BomRouterHelper.getCurOrgCostTypeId("1"));
        // With the login org switched to O2, null finds its type-1 T4, while type 0 finds none and
        // gives 0L.
        RequestContext.get().setOrgId(id(other));
        assertEquals(id(foreign), BomRouterHelper.getCurOrgCostTypeId(null));
        assertEquals(0L, BomRouterHelper.getCurOrgCostTypeId("0"));
        // Type 1 counts as simulated and selects the simulation result entity; type 0 selects the
        // effective result entity.
        assertTrue(BomRouterHelper.isAnalogCostType(id(sim)));
        assertFalse(BomRouterHelper.isAnalogCostType(id(actual)));
        assertEquals("cad_calcsimulationresult", MacRptHelper.getCaclEntityBy(id(sim)));
        assertEquals("cad_calceffectiveresult", MacRptHelper.getCaclEntityBy(id(actual)));
    }

    @Test
    void auxPropertyTextNamesEachValueAndMissingAffectingPropertiesAreReported() {
        // Color's valuetype 1 reads the name from the bd_color row its source entity names, and
        // Size's valuetype 2 reads from bos_assistantdata_detail. Note's valuetype 3 uses the raw
        // value. The parts follow the LinkedHashSet order and are joined with ||.
        DynamicObject srcEntity = save("bos_entityobject", "number", "bd_color");
        DynamicObject red = save("bd_color", "name", "red");
        DynamicObject size = save("bos_assistantdata_detail", "name", "XL");
        DynamicObject color = save("bd_auxproperty", "name", "Color", "flexfield", "f1", "valuetype", 1, "valuesource", srcEntity);
        DynamicObject sz = save("bd_auxproperty", "name", "Size", "flexfield", "f2", "valuetype", 2, "valuesource", null);
        DynamicObject note = save("bd_auxproperty", "name", "Note", "flexfield", "f3", "valuetype", 3);
        Set<Long> all = new java.util.LinkedHashSet<>(Arrays.asList(id(color), id(sz), id(note)));
        String flex = "{\"f1\":" + id(red) + ",\"f2\":" + id(size) + ",\"f3\":abc}";
        assertEquals("Color:red||Size:XL||Note:abc", BomRouterHelper.getAuptyInfo(all, flex));
        // Properties missing from the JSON are left out. Text that is not a JSON object gives
        // null, and an empty object gives an empty string.
        assertEquals("Color:red", BomRouterHelper.getAuptyInfo(all, "{\"f1\":" + id(red) + "}"));
        assertNull(BomRouterHelper.getAuptyInfo(all, "f1"));
        assertEquals("", BomRouterHelper.getAuptyInfo(all, "{}"));

        // Material M requires Color, which affects price, and also has Note, which does not.
        DynamicObject mat = save("bd_material", "number", "M");
        set(mat.getDynamicObjectCollection("auxptyentry").addNew(), "auxpty", color, "isaffectprice", true);
        set(mat.getDynamicObjectCollection("auxptyentry").addNew(), "auxpty", note, "isaffectprice", false);
        SaveServiceHelper.save(new DynamicObject[] {mat});
        DynamicObject value = save("bd_flexauxprop_bd", "value", "{\"f3\":\"x\"}");
        // A null value, or one that fills only Note, yields the message. Once f1 is filled the
        // check returns null, and a null material also returns null.
        assertEquals("辅助属性未填写。", BomRouterHelper.validateAuxptyMustInput(mat, null));
        assertEquals("辅助属性未填写。", BomRouterHelper.validateAuxptyMustInput(mat, value));
        value.set("value", "{\"f1\":" + id(red) + "}");
        assertNull(BomRouterHelper.validateAuxptyMustInput(mat, value));
        assertNull(BomRouterHelper.validateAuxptyMustInput(null, value));
    }

    // ---------------------------------------------------------------- standard-cost and multi-level reports

    static kd.bos.entity.report.ReportQueryParam query(Object... kv) {
        // Puts the arguments into a FilterInfo as name/value pairs, in order.
        kd.bos.entity.report.FilterInfo filter = new kd.bos.entity.report.FilterInfo();
        for (int i = 0; i < kv.length; i += 2) {
            filter.put((String) kv[i], kv[i + 1]);
        }
        kd.bos.entity.report.ReportQueryParam q = new kd.bos.entity.report.ReportQueryParam();
        q.setFilter(filter);
        return q;
    }

    @Test
    void reportParametersTakeTheChosenOrGivenOrVisibleProducts() {
        // M3 belongs to O2 yet is grouped with M1 under group G of standard S1.
        DynamicObject other = save("bos_org", "number", "O2");
        DynamicObject ct = save("cad_costtype", "number", "T0", "type", "0", "createorg", org);
        DynamicObject std = save("bd_materialgroupstandard", "number", "S1");
        DynamicObject group = save("bd_materialgroup", "number", "G", "standard", std);
        DynamicObject m1 = save("bd_material", "number", "M1", "status", "C", "enable", true, "createorg", org);
        DynamicObject m2 = save("bd_material", "number", "M2", "status", "C", "enable", true, "createorg", org);
        DynamicObject m3 = save("bd_material", "number", "M3", "status", "C", "enable", true, "createorg", other);
        save("bd_materialgroupdetail", "group", group, "material", m1);
        save("bd_materialgroupdetail", "group", group, "material", m3);
        DynamicObject period = save("bd_period", "number", "P");

        // Materials chosen in mulmaterial win even from another org, so the products are {M3}.
        // queryperiod gives the period id, isdetail sets isDateial, and configured codes default
        // to [0].
        StandardMacRptParam chosen = MacRptHelper.getRptParam(query("costtype", ct, "mulmaterial",
                QueryServiceHelper.query("bd_material", "id", new QFilter[] {new QFilter("number", "=", "M3")}),
                "auxprop", 7L, "queryperiod", period, "isdetail", true, "mullot", "L1,L2", "materialgrpstd", std));
        assertEquals(Collections.singleton(id(m3)), chosen.getProducts());
        assertEquals(id(period), chosen.getQueryPeriodId());
        assertEquals(Collections.singletonList(0L), chosen.getConfiguredCodeIds());
        assertTrue(chosen.isDateial());
        // matIds given as a comma string yields {M1, M2}. With neither matIds nor mulmaterial, the
        // org's visible materials M1 and M2 are taken.
        StandardMacRptParam given = MacRptHelper.getRptParam(query("costtype", ct, "matIds", id(m1) + "," + id(m2),
                "materialgrpstd", std));
        assertEquals(new HashSet<>(Arrays.asList(id(m1), id(m2))), given.getProducts());
        StandardMacRptParam visible = MacRptHelper.getRptParam(query("costtype", ct, "materialgrpstd", std));
        assertEquals(new HashSet<>(Arrays.asList(id(m1), id(m2))), visible.getProducts());
        // Group G holds M1 and M3, but only M1, which belongs to the org, is kept.
        StandardMacRptParam grouped = MacRptHelper.getRptParam(query("costtype", ct, "materialgrpstd", std,
                "mulproductgroup", QueryServiceHelper.query("bd_materialgroup", "id", new QFilter[0])));
        assertEquals(Collections.singleton(id(m1)), grouped.getProducts());
        // no group standard chosen: the fixed default standard
        save("bd_materialgroupstandard", "id", 730148448254487552L, "number", "DEFAULT");
        assertEquals("DEFAULT", MacRptHelper.getRptParam(query("costtype", ct)).getMaterialgrpstd().getString("number"));
    }

    @Test
    void reportFiltersSelectTheCostTypeAndTheTrackedSimulationRows() {
        DynamicObject ct = save("cad_costtype", "number", "T0", "type", "0");
        DynamicObject simCt = save("cad_costtype", "number", "T1", "type", "1");
        // Five cad_stdcostresult rows: (T0, track 0, L1), (T0, track 5, L1), (T0, track 0, L3),
        // (T1, track 0, L2) and (T0, track 0, L2, aux 7). Lots L1,L2 under T0 leave two matches.
        Object[][] rows = {{ct, 0L, "L1", 0L}, {ct, 5L, "L1", 0L}, {ct, 0L, "L3", 0L}, {simCt, 0L, "L2", 0L}, {ct, 0L, "L2", 7L}};
        for (Object[] r : rows) {
            save("cad_stdcostresult", "costtype", r[0], "tracknumber", r[1], "lot", r[2], "configuredcode", 0L,
                    "auxproperty", r[3], "auxpty", r[3]);
        }
        StandardMacRptParam param = MacRptHelper.getRptParam(query("costtype", ct, "matIds", "11", "mullot", "L1,L2"));
        assertEquals(2, select("cad_stdcostresult", MacRptHelper.getCommonFiltersBy(param).toArray(new QFilter[0])).size());
        // Tracking by tracknumber, with simCt as the simulated type, widens the common filters to
        // three rows.
        param.setTrackKeyCols(Collections.singleton("tracknumber"));
        param.setSimCosttypeId(id(simCt));
        assertEquals(3, select("cad_stdcostresult", MacRptHelper.getCommonFiltersBy(param).toArray(new QFilter[0])).size());
        // The out filters with auxprop 7 select only the T0 row with aux 7.
        param.setAuxprop(7L);
        assertEquals(1, select("cad_stdcostresult", MacRptHelper.getOutFiltersBy(param).toArray(new QFilter[0])).size());
        // With T1 as the cost type and aux 0, only T1's L2 row matches.
        param.setCostType(simCt);
        param.setAuxprop(0L);
        assertEquals(1, select("cad_stdcostresult", MacRptHelper.getCommonFiltersBy(param).toArray(new QFilter[0])).size());
    }

    @Test
    void multiLevelReportFindsRootAndParentMaterials() {
        DynamicObject ct = save("cad_costtype", "number", "T0", "type", "0");
        DynamicObject cp = save("cad_costtype", "number", "T1", "type", "1");
        DynamicObject a = save("bd_material", "number", "A"), b = save("bd_material", "number", "B");
        DynamicObject c = save("bd_material", "number", "C");
        // Five effective results, each with one element entry: A at level 0; B at levels 1 and 0;
        // C at level 2 as a leaf; and C at level 0 under the compare type T1.
        Object[][] rows = {{ct, a, 0, "0"}, {ct, b, 1, "0"}, {ct, b, 0, "0"}, {ct, c, 2, "1"}, {cp, c, 0, "0"}};
        for (Object[] r : rows) {
            DynamicObject res = save("cad_calceffectiveresult", "costtype", r[0], "material", r[1], "level", r[2], "isleaf", r[3],
                    "bom", 1L, "matvers", 0L, "auxproperty", 0L);
            set(res.getDynamicObjectCollection("entryentity").addNew(), "element", 9L);
            SaveServiceHelper.save(new DynamicObject[] {res});
        }
        DynamicObject main = save("cad_multilevelrpt", "costtype", ct, "costtypecp", cp, "querymaterial", b, "auxprop", 0L,
                "ismultilevel", true, "querylevel", 1);
        // The report row's ismultilevel and querylevel 1 become isDateial true and query level 1;
        // the filters for B at level 1 select one row.
        StdMacMultiLevelAnalyRptParam param = MacRptHelper.getMultiLevelRptParam(main);
        assertTrue(param.isDateial());
        assertEquals(1, param.getQueryLevel());
        assertEquals(1, select("cad_calceffectiveresult", MacRptHelper.getMultiLevelCommonFiltersBy(param, false)
                .toArray(new QFilter[0])).size());
        param.setQueryLevel(null);
        param.setMaterial(null);
        assertEquals(1, select("cad_calceffectiveresult", MacRptHelper.getMultiLevelCommonFiltersBy(param, true)
                .toArray(new QFilter[0])).size());
        // getUnCommonRootMatId finds root A for false and root C for true, and the simulation
        // entity gives null. The parent materials collect A, B and C.
        assertEquals(Arrays.asList(id(a)), MacRptHelper.getUnCommonRootMatId("cad_calceffectiveresult", false, param));
        assertEquals(Arrays.asList(id(c)), MacRptHelper.getUnCommonRootMatId("cad_calceffectiveresult", true, param));
        assertNull(MacRptHelper.getUnCommonRootMatId("cad_calcsimulationresult", true, param));
        assertEquals(new HashSet<Object>(Arrays.asList(id(a), id(b), id(c))), MacRptHelper.getParentMatIds(param));
    }

    @Test
    void multiLevelRowHelpersCompareFormatAndConvertValues() {
        Map<String, Object> row = new HashMap<>();
        row.put("qty", 0);
        row.put("qty_cp", new java.math.BigDecimal("5"));
        row.put("amt", null);
        Map<String, Object> next = new HashMap<>();
        next.put("qty", 0);
        // A zero and a null each compare equal to the next row's value; qty_cp 5 against a missing
        // key does not.
        assertTrue(MacRptHelper.getItemsIsEqual(row, next, "qty"));
        assertTrue(MacRptHelper.getItemsIsEqual(row, next, "amt"));
        assertFalse(MacRptHelper.getItemsIsEqual(row, next, "qty_cp"));
        // Given a map and a key, getCompareMapVal returns the value under the key with _cp
        // appended, here 5. Given two values it returns the first, 0.00 or 3, even when the second
        // is null.
        assertEquals(new java.math.BigDecimal("5"), MacRptHelper.getCompareMapVal(row, "qty"));
        assertEquals(new java.math.BigDecimal("0.00"), MacRptHelper.getCompareMapVal(new java.math.BigDecimal("0.00"), 5));
        assertEquals(3, MacRptHelper.getCompareMapVal(3, null));
        // Conversions shown: 4 to 4L, null to BigDecimal.ZERO, and 2 to BigDecimal 2.
        assertEquals(4L, MacRptHelper.getLongFromMapVal(4));
        assertEquals(java.math.BigDecimal.ZERO, MacRptHelper.getBigDecimalFromMapVal(null));
        assertEquals(new java.math.BigDecimal(2), MacRptHelper.getBigDecimalFromMapVal(2));
        // Each level indents by four spaces, so level 2 puts eight spaces before L2; null counts
        // as level 0.
        assertEquals("        L2", MacRptHelper.getLevelFmt(2, "L"));
        assertEquals("L0", MacRptHelper.getLevelFmt(null, "L"));
        // The colours for levels 10 and 12 match while those for 1 and 2 differ. An empty list
        // converts to null rather than to an empty array.
        assertEquals(MacRptHelper.getRowColor(10), MacRptHelper.getRowColor(12));
        assertFalse(MacRptHelper.getRowColor(1).equals(MacRptHelper.getRowColor(2)));
        assertEquals(3, MacRptHelper.listToIntArr(Arrays.asList(1, 2, 3))[2]);
        assertNull(MacRptHelper.listToIntArr(new ArrayList<>()));
    }

    // ---------------------------------------------------------------- input-output report

    @Test
    void inputOutputFiltersFollowTheOrgItsPlantsAndThePlannedDays() {
        // an id of its own: OrgHelper keeps multi-factory orgs in a static map for the JVM's life
        DynamicObject acc = save("bos_org", "id", 916000016L, "number", "IO");
        // acc is given view 10 and the plants view 04, with business relations from acc to P1 and
        // P2. User 7 has a permission row only on P1.
        DynamicObject grp = save("bos_org", "number", "G");
        DynamicObject p1 = save("bos_org", "number", "P1"), p2 = save("bos_org", "number", "P2");
        for (DynamicObject o : new DynamicObject[] {acc, p1, p2}) {
            set(o.getDynamicObjectCollection("structure").addNew(), "view", o == acc ? "10" : "04");
            SaveServiceHelper.save(new DynamicObject[] {o});
        }
        for (DynamicObject p : new DynamicObject[] {p1, p2}) {
            save("bos_org_bizrelation", "number", "R", "fromorg", acc, "fromview", "10", "toorg", p, "toview", "04");
        }
        save("perm_userperm", "user", 7L, "org", p1, "app", "sca", "entity", "cad_plannedoutputbill", "permitem", "47150e89000000ac");
        // Plan rows: 1 acc/P1 on 03-01 00:00; 2 grporg acc/P1 on 03-10 23:00; 3 acc/P2 on 03-05; 4
        // acc/P1 on 03-11; 5 acc/P1 in app aca; 6 org G/P1.
        Object[][] rows = {{acc, null, p1, "2024-03-01 00:00:00", "sca"}, {null, acc, p1, "2024-03-10 23:00:00", "sca"},
                {acc, null, p2, "2024-03-05 00:00:00", "sca"}, {acc, null, p1, "2024-03-11 00:00:00", "sca"},
                {acc, null, p1, "2024-03-05 00:00:00", "aca"}, {grp, null, p1, "2024-03-05 00:00:00", "sca"}};
        for (Object[] r : rows) {
            save("cad_plannedoutputbill", "accountorg", r[0], "grporg", r[1], "manuorg", r[2], "planneddate", d((String) r[3]),
                    "appnum", r[4]);
        }
        kd.bos.entity.report.ReportQueryParam q = query("accountorg", acc, "isshowdetail", true, "appnum", "sca",
                "planneddate_startdate", d("2024-03-01 15:00:00"), "planneddate_enddate", d("2024-03-10"));
        InputOutputRptParam param = InputOutputRptHelper.getRptParam(q);
        assertNull(param.getManuorgIds());
        // The start of 03-01 15:00 still admits row 1 at midnight, so the start is taken by day.
        // Row 2 lacks accountorg, and rows 4, 5 and 6 fail on date, app or org, leaving rows 1 and
        // 3.
        assertEquals(2, select("cad_plannedoutputbill", InputOutputRptHelper.getFiltersByPlan(param, "cad_plannedoutputbill", "sca")
                .toArray(new QFilter[0])).size());
        // an org with an elimination-price account also owns the rows of its group org
        save("cad_grpcostsetting", "org", acc, "grpcostscen", "eliminPrice");
        // Row 2 is now included even though it is at 23:00 on the end date, so the end extends
        // through that day.
        assertEquals(3, select("cad_plannedoutputbill", InputOutputRptHelper.getFiltersByPlan(param, "cad_plannedoutputbill", "sca")
                .toArray(new QFilter[0])).size());
        // a multi-factory org without chosen plants sees only the permitted ones
        save("bos_appparam", "app", "/KIUHEXROK3D", "viewtype", "10", "org", acc, "acctbook", 0L, "name",
                "multifactoryaccount", "value", true);
        // With multifactoryaccount set, rows 1 and 2 on the permitted P1 remain and row 3 on P2
        // drops.
        assertEquals(2, select("cad_plannedoutputbill", InputOutputRptHelper.getFiltersByPlan(param, "cad_plannedoutputbill", "sca")
                .toArray(new QFilter[0])).size());
        // With detail off, P2 chosen and app aca, the start date reads as null. The only aca row
        // is on P1, so nothing matches.
        q.getFilter().put("isshowdetail", false).put("manuorg", QueryServiceHelper.query("bos_org", "id",
                new QFilter[] {new QFilter("number", "=", "P2")})).put("appnum", "aca");
        param = InputOutputRptHelper.getRptParam(q);
        assertEquals(Collections.singleton(id(p2)), param.getManuorgIds());
        assertNull(param.getPlanneddate_startdate());
        assertEquals(0, select("cad_plannedoutputbill", InputOutputRptHelper.getFiltersByPlan(param, "cad_plannedoutputbill", "aca")
                .toArray(new QFilter[0])).size());

        DynamicObject center = center("C1");
        DynamicObject co = save("cad_costobject", "number", "CO");
        // Two fact bills share the org and the centre; only the first has an entry with cost
        // object CO, so only it passes.
        DynamicObject fact = save("cad_factnedoutputbill", "org", acc, "costcenter", center);
        fact.getDynamicObjectCollection("entryentity").addNew().set("costobjectf7", co);
        SaveServiceHelper.save(new DynamicObject[] {fact});
        save("cad_factnedoutputbill", "org", acc, "costcenter", center);
        q.getFilter().put("costcenter", center).put("costobject", co);
        assertEquals(ids(fact), select("cad_factnedoutputbill", InputOutputRptHelper.getFiltersByfactned(
                InputOutputRptHelper.getRptParam(q)).toArray(new QFilter[0])));
    }

    // ---------------------------------------------------------------- background parameters

    @Test
    void backgroundParametersPreferTheOrgRowThenTheGlobalOneThenTheDefault() {
        // Global rows use org 0, and mode also has a row for the org itself; im_invdbparam holds
        // the separate scm parameter.
        save("cad_bgparam", "key", "syncRouteBatchSize", "value", "2", "org", 0L);
        save("cad_bgparam", "key", "ratio", "value", " 1.5 ", "org", 0L);
        save("cad_bgparam", "key", "mode", "value", "G", "org", 0L);
        save("cad_bgparam", "key", "mode", "value", "O", "org", id(org));
        save("cad_bgparam", "key", "bad", "value", "x", "org", 0L);
        save("im_invdbparam", "key", "scm", "value", "12");

        // 2 parses as an int and bad falls back to the default; 1.5 is read despite the
        // surrounding spaces.
        assertEquals(2, CadBgParamUtils.getCadParamForInt("syncRouteBatchSize", 5000));
        assertEquals(5000, CadBgParamUtils.getCadParamForInt("bad", 5000));
        assertEquals(1.5, CadBgParamUtils.getCadParamForDouble("ratio", 0.0));
        assertEquals(0.5, CadBgParamUtils.getCadParamForDouble("bad", 0.5));
        // The org's own row O wins, another org falls back to the global G, and missing keys give
        // the default.
        assertEquals("O", CadBgParamUtils.getCadBgParamForString(id(org), "mode", "D"));
        assertEquals("G", CadBgParamUtils.getCadBgParamForString(id(org) + 1, "mode", "D"));
        assertEquals("D", CadBgParamUtils.getCadBgParamForString(id(org), "none", "D"));
        assertEquals("D", CadBgParamUtils.getCadBgParamForString("none", "D"));
        // The scm readers use im_invdbparam only, so mode, which exists only in cad_bgparam, gives
        // the default 3.
        assertEquals("12", CadBgParamUtils.getScmParamForString("scm", "0"));
        assertEquals(12, CadBgParamUtils.getScmParamForInt("scm", 0));
        assertEquals(3, CadBgParamUtils.getScmParamForInt("mode", 3));
        // Reads false with no row. After isShowManuorg true is saved, the next read returns true,
        // so the earlier read's value is not kept.
        assertFalse(CadBgParamUtils.getBgParamBoolean(kd.macc.cad.common.enums.BgParamEnum.IS_SHOW_MANUORG));
        save("cad_bgparam", "key", "isShowManuorg", "value", "true", "org", 0L);
        assertTrue(CadBgParamUtils.getBgParamBoolean(kd.macc.cad.common.enums.BgParamEnum.IS_SHOW_MANUORG));
    }
}
