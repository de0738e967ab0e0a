/*
 * Drives the manufacturing fee import against the in-memory host and Store. setUp builds shared
 * base data (org, currency, cost account, a January 2026 period, gl and ap apps, account book,
 * account view, expense item, two cost centers) and stubs ProfitCenterService and mfgFeeService.
 * Most tests seed vouchers or AP payables plus an import scheme, call
 * MfgfeeBillImportHelper.importMfgFeeBillBySys through run(), and check the fee bills, the stored
 * report and the stub's captured calls. The mfgFeeService stub appends its argument array to
 * serviceCalls and returns serviceAnswer, whose successQty is added to the run's own count. The
 * last group drives MfgfeeBillHelper's voucher import into sca/aca bills on top of legacyFixture.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static kd.macc.cad.common.helper.Seed.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.output.ExecuteResult;

/** Jobs of the manufacturing fee import. */
class MfgfeeImportJobsTest {

    /**
     * Base data built in setUp and shared by every test; the builders below read these fields.
     */
    private DynamicObject org, currency, ca, period, glApp, apApp, bookType, book, account, exp, cc, cc2;
    /**
     * Argument arrays of each mfgFeeService call; empty means a run stopped before the config
     * step.
     */
    private final List<Object[]> serviceCalls = new ArrayList<>();
    /**
     * Returned by the mfgFeeService stub; tests change successQty or add type/msg to steer the
     * run's result.
     */
    private Map<String, String> serviceAnswer;

    @BeforeEach
    void setUp() {
        Host.reset();
        RequestContext.get().setUserId("7");
        // Multi-select fields must be declared before schemes, bills or fee bills using them are
        // saved.
        Host.declareMulRef("sca_mfgfeeimpsch", "accountviews", "bd_accountview");
        Host.declareMulRef("cad_mfgfeebill", "mulsrcsys", "bos_devportal_bizapp");
        Host.declareMulRef("sca_mfgfeebill", "mulsrcsys", "bos_devportal_bizapp");
        for (String[] ref : new String[][]{{"costcenter", "bos_costcenter"}, {"costobject", "cad_costobject"},
                {"period", "bd_period"}, {"expenseitem", "er_expenseitemedit"}, {"currency", "bd_currency"}}) {
            Host.declareRef("cad_mfgfeebill", ref[0], ref[1]);
        }
        // Profit centers are off by default; tests re-register this service to switch them on.
        Host.registerService("ProfitCenterService", (m, a) -> Boolean.FALSE);
        serviceAnswer = new HashMap<>();
        // This "2" is why expected success counts read 1 + 2 and 3 + 2.
        serviceAnswer.put("successQty", "2");
        serviceAnswer.put("isCollConfig", "true");
        Host.registerService("mfgFeeService", (m, a) -> {
            serviceCalls.add(a);
            return serviceAnswer;
        });
        // an id of its own: OrgHelper caches multi-factory orgs by id for the life of the class
        org = save("bos_org", "id", 10_010_000_001L, "number", "O1", "name", "Org 1");
        currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        ca = save("cal_bd_costaccount", "number", "CA1", "enable", true, "accountcosttype", "A",
                "calpolicy", save("cal_bd_accountpolicy", "number", "P1", "currency", currency));
        period = save("bd_period", "number", "202601", "begindate", d(1, 1), "enddate", d(1, 31));
        glApp = save("bos_devportal_bizapp", "number", "gl", "deploystatus", "2");
        apApp = save("bos_devportal_bizapp", "number", "ap", "deploystatus", "2");
        bookType = save("bd_accountbookstype", "number", "BT", "accounttype", "1");
        book = save("bd_accountbook", "number", "B1", "org", org, "bookstype", bookType, "basecurrency", currency);
        // Its validity runs from d(-300, 1) to d(900, 1), so it is valid for every period used
        // here; master() points masterid at itself.
        account = master(save("bd_accountview", "number", "5101", "isleaf", true, "dc", "1",
                "startdate", d(-300, 1), "enddate", d(900, 1)));
        exp = master(save("er_expenseitemedit", "number", "E1"));
        // Both cost centers get org function "4", the duty the GL and AP schemes are run with.
        cc = costCenter("CC1", "4");
        cc2 = costCenter("CC2", "4");
    }

    // ---- the import run ----

    @Test
    void glRunMergesAuditedVoucherEntriesIntoOneBillAndStoresTheReport() {
        // The scheme imports debitlocal of account vouchers into cost center cc with expense item
        // exp.
        glScheme("GL1", account);
        DynamicObject v = voucher("V1", entry(account, 100, 0, null), entry(account, 50, 0, null), entry(account, 0, 10, null));
        // An unposted voucher is ignored, so its 999 never reaches the total: 100 + 50 = 150.
        DynamicObject unposted = voucher("V0", entry(account, 999, 0, null));
        unposted.set("ispost", false);
        SaveServiceHelper.save(new DynamicObject[]{unposted});

        Map<String, Object> p = params();
        ExecuteResult result = run(p, list(cc), null);

        List<DynamicObject> bills = Store.all("cad_mfgfeebill");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertAmount(150, bill.getBigDecimal("totalamount"));
        assertEquals("VOUCHER", bill.getString("srcbilltype"));
        assertEquals(cc.getPkValue(), bill.getLong("costcenter"));
        assertEquals(exp.getPkValue(), bill.getLong("expenseitem"));
        assertEquals(v.getString("id"), bill.getString("srcbillid"));
        // the debit amount of the third entry is zero, so it is left out
        List<String> merged = Arrays.asList(bill.getString("voucherentry").split("@"));
        assertEquals(2, merged.size());
        assertTrue(entryIds(v).containsAll(merged));
        assertEquals("C", bill.getString("allocmold"));
        assertFalse(bill.getString("billno").isEmpty());
        // One saved bill plus the stub's successQty of 2.
        assertEquals(1 + 2, result.getSuccessQty());
        assertTrue(result.isSuccess());
        // the config service got the selected cost centers, the target bill and the report
        Object[] call = serviceCalls.get(0);
        assertEquals(Collections.singletonList(cc.getPkValue()), call[2]);
        assertEquals("cad_mfgfeebill", call[3]);
        assertNotNull(((Map) call[4]).get("collectReport"));
        // the report row holds the scheme's config and every logged step
        DynamicObject report = Store.get("cad_mfgfee_report", result.getReportId());
        assertNotNull(report);
        assertEquals(1, report.getDynamicObjectCollection("configentry").size());
        assertEquals(period.getPkValue(), report.getDynamicObjectCollection("configentry").get(0).getLong("period"));
        assertTrue(report.getDynamicObjectCollection("stepentry").size() >= 4);
    }

    @Test
    void apRunBuildsOneBillPerCostObjectAndExpenseItemForEstimatesAndFinancePayables() {
        apFixture();
        ExecuteResult result = run(params(), list(cc, cc2), null);

        List<DynamicObject> bills = Store.all("cad_mfgfeebill");
        assertEquals(3, bills.size(), result.getFalseInfo().toString());
        Map<String, BigDecimal> byKey = new HashMap<>();
        for (DynamicObject bill : bills) {
            assertEquals("C", bill.getString("allocmold"));
            assertEquals(exp.getPkValue(), bill.getLong("expenseitem"));
            byKey.put(bill.getString("srcbilltype") + "@" + bill.getLong("costcenter"), bill.getBigDecimal("totalamount"));
        }
        assertAmount(30, byKey.get("AP_BUS@" + cc.getPkValue()));
        assertAmount(12, byKey.get("AP_BUS@" + cc2.getPkValue()));
        assertAmount(20, byKey.get("AP_FI@" + cc.getPkValue()));
        assertEquals(3 + 2, result.getSuccessQty());
    }

    @Test
    void priorPeriodEstimatesAreAddedToTheEstimateBillWithOrWithoutProfitCenters() {
        apFixture();
        // An estimate booked 2025-12-10, before the run's period, adds its 25 to cc's estimate
        // bill: 30 + 25 = 55.
        busBill("AB0", currency, d(0, 10), 25);
        // Each pass re-runs the import; re-runs replace the AP bills of the selected cost centers,
        // so findFirst sees this pass's bill.
        for (boolean profitCenters : new boolean[]{false, true}) {
            Host.registerService("ProfitCenterService", (m, a) -> profitCenters);
            run(params(), list(cc, cc2), null);
            DynamicObject bus = Store.all("cad_mfgfeebill").stream()
                    .filter(b -> "AP_BUS".equals(b.getString("srcbilltype")) && b.getLong("costcenter") == (Long) cc.getPkValue())
                    .findFirst().get();
            assertEquals(0, new BigDecimal(30 + 25).compareTo(bus.getBigDecimal("totalamount")), "profit centers " + profitCenters);
            // With profit centers on, the bill takes the payable's profit center; with them off it
            // stays 0.
            assertEquals(profitCenters ? (Long) profitCenter.getPkValue() : 0L, bus.getLong("profitcenter"));
        }
    }

    @Test
    void priorEstimateWithoutARateCountsAsZeroAndKeepsTheConvertedOnes() {
        apFixture();
        DynamicObject usd = save("bd_currency", "number", "USD", "amtprecision", 2);
        Store.all("ap_init").get(0).set("standardcurrency", usd.getPkValue());   // AP main currency differs: rates apply
        // A 7 USD→CNY rate effective 2025-12-01: AB0a (2025-12-10, 10 USD) converts to 70, and
        // AB0b (2025-11-10, 5 USD) has no rate and counts as 0.
        save("bd_exrate", "fromcurrency", usd, "tocurrency", currency, "exratetable", rateTable, "effectdate", d(0, 1),
                "rate", new BigDecimal(7), "quotetype", false);
        busBill("AB0a", usd, d(0, 10), 10);
        busBill("AB0b", usd, d(-1, 10), 5);                                      // before any rate

        run(params(), list(cc, cc2), null);

        DynamicObject bus = Store.all("cad_mfgfeebill").stream()
                .filter(b -> "AP_BUS".equals(b.getString("srcbilltype")) && b.getLong("costcenter") == (Long) cc.getPkValue())
                .findFirst().get();
        // AB1's 30 is in the bill currency CNY and is expected unchanged, so the total is 30 + 70
        // = 100.
        assertAmount(30 + 10 * 7, bus.getBigDecimal("totalamount"));
    }

    @Test
    void amountsVerifiedBeforeTheStartPeriodAreTakenOffFinancePayablesWithOrWithoutProfitCenters() {
        apFixture();
        // The checkApRecord parameter turns on the verification deduction; the start cost setting
        // names this period as the start.
        save("cad_bgparam", "key", "checkApRecord", "value", true);
        DynamicObject start = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        start.set("org", org);
        set(start.getDynamicObjectCollection("entryentity").addNew(), "costaccount", ca, "isenabled", true, "startperiod", period);
        DynamicObject verify = BusinessDataServiceHelper.newDynamicObject("ap_verifyrecord");
        verify.set("billdate", d(0, 20));
        DynamicObject fi = Store.all("ap_finapbill").get(0);
        set(verify.getDynamicObjectCollection("entry").addNew(), "e_billid", fi.getPkValue(),
                "e_billentryid", fi.getDynamicObjectCollection("detailentry").get(0).getPkValue(), "e_localverifyamt", new BigDecimal(5));
        SaveServiceHelper.save(new DynamicObject[]{start, verify});
        for (boolean profitCenters : new boolean[]{false, true}) {
            Host.registerService("ProfitCenterService", (m, a) -> profitCenters);
            run(params(), list(cc, cc2), null);
            List<DynamicObject> fiBills = Store.all("cad_mfgfeebill").stream()
                    .filter(b -> "AP_FI".equals(b.getString("srcbilltype"))).collect(Collectors.toList());
            assertEquals(1, fiBills.size(), "profit centers " + profitCenters);
            assertAmount(20 - 5, fiBills.get(0).getBigDecimal("totalamount"));
        }
    }

    @Test
    void apRunTakesCostCenterIdsGivenAsText() {
        apFixture();
        // Ids given as strings must select the same cost centers and give the same three bills.
        run(params(), Arrays.asList(cc.getString("id"), cc2.getString("id")), null);
        assertEquals(3, Store.all("cad_mfgfeebill").size());
    }

    @Test
    void glReRunDeletesTheBillOfAVanishedVoucherAndImportsTheNewOne() {
        glScheme("GL1", account);
        DynamicObject v1 = voucher("V1", entry(account, 100, 0, null));
        run(params(), list(cc), null);
        // Removing V1 after the first run makes its bill orphaned; the next run must delete it and
        // import V2's 60.
        Store.remove("gl_voucher", v1.getPkValue());
        voucher("V2", entry(account, 60, 0, null));
        // With the stub counting 0, the success count of 1 is the new bill alone.
        serviceAnswer.put("successQty", "0");

        Map<String, Object> p = params();
        ExecuteResult result = run(p, list(cc), null);

        List<DynamicObject> bills = Store.all("cad_mfgfeebill");
        assertEquals(1, bills.size());
        assertAmount(60, bills.get(0).getBigDecimal("totalamount"));
        assertEquals(1, result.getSuccessQty());
        // The run writes the number of deleted bills back into the caller's map.
        assertEquals(1, p.get("deleteMfgBillIds"));
    }

    @Test
    void reRunReplacesApBillsOnlyForTheSelectedCostCentersAndKeepsVoucherBills() {
        apFixture();
        glScheme("GL1", account);
        voucher("V1", entry(account, 100, 0, null));
        run(params(), list(cc, cc2), null);
        Set<Object> firstIds = Store.all("cad_mfgfeebill").stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        // Three AP bills plus one voucher bill.
        assertEquals(4, firstIds.size());

        Map<String, Object> p = params();
        run(p, list(cc), null);

        // no voucher vanished, so nothing is counted as deleted for a missing voucher
        assertNull(p.get("deleteMfgBillIds"));
        List<DynamicObject> bills = Store.all("cad_mfgfeebill");
        assertEquals(4, bills.size());
        for (DynamicObject bill : bills) {
            boolean kept = firstIds.contains(bill.getPkValue());
            boolean rebuilt = "AP_BUS".equals(bill.getString("srcbilltype")) || "AP_FI".equals(bill.getString("srcbilltype"));
            // AP bills of the selected cost center are rebuilt; the other cost center's AP bill and the voucher bill stay
            assertEquals(rebuilt && bill.getLong("costcenter") == (Long) cc.getPkValue(), !kept);
        }
    }

    @Test
    void checkRunSavesNothingAndReturnsTheBuiltBills() {
        apFixture();
        glScheme("GL1", account);
        voucher("V1", entry(account, 100, 0, null));
        Map<String, Object> p = params();
        // The check operation builds bills without saving or calling the config service, and
        // returns them under checkResult.
        p.put("operation", "check");

        run(p, list(cc, cc2), null);

        assertTrue(Store.all("cad_mfgfeebill").isEmpty());
        assertTrue(serviceCalls.isEmpty());
        List<DynamicObject> built = (List<DynamicObject>) p.get("checkResult");
        assertEquals(4, built.size());
    }

    @Test
    void runWithoutApMainCurrencyStopsBeforeBuildingAnyBill() {
        apFixture();
        // Without any AP initialisation record there is no AP main currency, so the run stops
        // before building bills.
        Store.all("ap_init").forEach(o -> Store.remove("ap_init", o.getPkValue()));

        ExecuteResult result = run(params(), list(cc), null);

        assertFalse(result.isSuccess());
        assertTrue(Store.all("cad_mfgfeebill").isEmpty());
        assertTrue(serviceCalls.isEmpty());
    }

    @Test
    void confirmAnswerOfTheConfigServiceIsReturnedForConfirmation() {
        // A confirm answer fails the run and passes the message through under falseInfo "confirm".
        serviceAnswer.put("type", "confirm");
        serviceAnswer.put("msg", "deviation");
        ExecuteResult result = run(params(), list(cc), null);
        assertFalse(result.isSuccess());
        assertEquals("deviation", result.getFalseInfo().get("confirm"));
    }

    // ---- progress ----

    @Test
    void progressIsReadDuringTheRunAndIsFullAfterIt() {
        String pid = "p-1";
        // Progress is registered under pid before the run so getProgress can read it while the
        // stub runs.
        ProgressHelper.setProgressParam(pid, new ProgressParamDto());
        List<Integer> seen = new ArrayList<>();
        Host.registerService("mfgFeeService", (m, a) -> {
            seen.add(MfgfeeBillImportHelper.getProgress(pid));
            return serviceAnswer;
        });
        glScheme("GL1", account);
        voucher("V1", entry(account, 100, 0, null));

        ExecuteResult result = run(params(), list(cc), pid);

        assertTrue(result.isSuccess(), result.getFalseInfo().toString());
        assertEquals(Collections.singletonList(87), seen);   // step 7 of 8: bills saved
        assertEquals(100, MfgfeeBillImportHelper.getProgress(pid));
        DynamicObject report = Store.get("cad_mfgfee_report", result.getReportId());
        assertEquals(100, report.getInt("progress"));
        // An id with no registered progress reads 0.
        assertEquals(0, MfgfeeBillImportHelper.getProgress("unknown"));
    }

    // ---- assist dimensions and voucher utilities ----

    @Test
    void assistDimensionAndVoucherUtilitiesAnswerFromTheStoredData() {
        DynamicObject srcCc = save("bos_entityobject", "number", "bos_costcenter");
        save("bd_asstacttype", "number", "A1", "flexfield", "f0001", "valuesource", srcCc);
        save("bd_asstacttype", "number", "A2", "flexfield", "f0002", "valuesource", srcCc);
        save("bd_asstacttype", "number", "A3", "flexfield", "f0003",
                "valuesource", save("bos_entityobject", "number", "bd_project"));
        // Only value-source entities that have assist types appear: bos_costcenter with f0001 and
        // f0002. bos_org has none, and f0003 belongs to bd_project, which was not asked for.
        Map<String, List<String>> flex = MfgfeeBillImportHelper.getFlexFieldMap(new String[]{"bos_costcenter", "bos_org"});
        assertEquals(1, flex.size());
        assertEquals(new HashSet<>(Arrays.asList("f0001", "f0002")), new HashSet<>(flex.get("bos_costcenter")));

        LinkedHashMap<String, Object> assist = new LinkedHashMap<>();
        assist.put("f0001", 0);
        assist.put("f0002", "55");
        // f0001 holds 0, so the value of f0002, the string "55", is returned as 55; a field absent
        // from the map gives 0.
        assertEquals(55L, MfgfeeBillImportHelper.getFlexFieldValue(Arrays.asList("f0001", "f0002"), assist));
        assertEquals(0L, MfgfeeBillImportHelper.getFlexFieldValue(Collections.singletonList("f0009"), assist));

        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gl_voucherrow");
        row.set("dc", "1");
        row.set("debitlocal", new BigDecimal("100"));
        row.set("creditlocal", new BigDecimal("30"));
        // With dc "1" debit counts plus and credit minus: 100, -30, and 100 - 30 = 70 for both
        // fields.
        assertAmount(100, MfgfeeBillImportHelper.getVoucherDcAmount(row, Collections.singletonList("debitlocal")));
        assertAmount(-30, MfgfeeBillImportHelper.getVoucherDcAmount(row, Collections.singletonList("creditlocal")));
        assertAmount(70, MfgfeeBillImportHelper.getVoucherDcAmount(row, Arrays.asList("debitlocal", "creditlocal")));
        // dc "-1" flips the signs: -70 for both, and 30 for credit alone.
        row.set("dc", "-1");
        assertAmount(-70, MfgfeeBillImportHelper.getVoucherDcAmount(row, Arrays.asList("debitlocal", "creditlocal")));
        assertAmount(30, MfgfeeBillImportHelper.getVoucherDcAmount(row, Collections.singletonList("creditlocal")));

        DynamicObject exp2 = save("er_expenseitemedit", "number", "E1", "masterid", exp.getPkValue());
        // Maps each expense item to its masterid: exp2 to exp, and exp (master of itself) to
        // itself; an empty input gives an empty map.
        Map<Long, Long> masters = MfgfeeBillImportHelper.expenseitemIdToMasterId(
                Arrays.asList((Long) exp2.getPkValue(), (Long) exp.getPkValue()));
        assertEquals(exp.getPkValue(), masters.get(exp2.getPkValue()));
        assertEquals(exp.getPkValue(), masters.get(exp.getPkValue()));
        assertTrue(MfgfeeBillImportHelper.expenseitemIdToMasterId(Collections.emptyList()).isEmpty());
    }

    @Test
    void accountViewIsReplacedByTheVersionValidAtPeriodEnd() {
        // The old version ends 2025-12-01, and the current one, sharing its masterid, is valid
        // from then on, so at the end of January 2026 only the current one applies.
        DynamicObject old = save("bd_accountview", "number", "6601", "isleaf", true, "dc", "1",
                "startdate", d(-300, 1), "enddate", d(-1, 1));
        master(old);
        DynamicObject current = save("bd_accountview", "number", "6601", "isleaf", true, "dc", "1",
                "startdate", d(-1, 1), "enddate", d(900, 1), "masterid", old.getPkValue());
        Set<Long> ids = Collections.singleton((Long) old.getPkValue());
        assertEquals(Collections.singleton(current.getPkValue()),
                MfgfeeBillImportHelper.tranAccountViewIds(ids, (Long) period.getPkValue()));
        // an account with no version valid at period end is kept as it is
        assertEquals(Collections.singleton(account.getPkValue()), MfgfeeBillImportHelper.tranAccountViewIds(
                Collections.singleton((Long) account.getPkValue()), 0L));

        // the import run reads the vouchers of the current version for a scheme that names the old one
        glScheme("GL1", old);
        voucher("V1", entry(current, 80, 0, null));
        run(params(), list(cc), null);
        assertEquals(1, Store.all("cad_mfgfeebill").size());
    }

    @Test
    void assistConditionsKeepOrDropAVoucherEntry() {
        LinkedHashMap<String, Object> v = new LinkedHashMap<>();
        v.put("f1", 10L);
        v.put("f2", 20L);
        Map<String, List<String>> values = new HashMap<>();
        values.put("f1", Arrays.asList("10", "11"));
        Map<String, String> ops = new HashMap<>();
        // isFilterAssgrp returning true means the entry is dropped. With f1 = 10 and values [10,
        // 11], a blank operator acts as "in", so 10 is kept (false).
        assertFalse(MfgfeeBillImportHelper.isFilterAssgrp(v, values, ops));      // blank operator is "in"
        ops.put("f1", "not in");
        assertTrue(MfgfeeBillImportHelper.isFilterAssgrp(v, values, ops));
        ops.put("f1", "=");
        // "=" with [10, 11] drops, "=" with [10] keeps, and "!=" with [10] drops.
        assertTrue(MfgfeeBillImportHelper.isFilterAssgrp(v, values, ops));       // "=" with two values never keeps
        values.put("f1", Collections.singletonList("10"));
        assertFalse(MfgfeeBillImportHelper.isFilterAssgrp(v, values, ops));
        ops.put("f1", "!=");
        assertTrue(MfgfeeBillImportHelper.isFilterAssgrp(v, values, ops));
        // f2 has no operator, so it is read as "in"; 20 is not in [21], so the entry is dropped
        // even with f1 passing.
        values.put("f2", Collections.singletonList("21"));                        // unconfigured operator: "in"
        ops.put("f1", "in");
        assertTrue(MfgfeeBillImportHelper.isFilterAssgrp(v, values, ops));
        // An entry with no assist values is dropped once conditions exist.
        assertTrue(MfgfeeBillImportHelper.isFilterAssgrp(new LinkedHashMap<>(), values, ops));

        // in a run, a scheme's assist condition selects the matching voucher entry only
        DynamicObject scheme = glScheme("GL1", account);
        // The condition requires cc's id on f0001, so of the 100 and 40 entries only the 100
        // survives.
        scheme.set("assgrp", "{\"f0001\":[\"" + cc.getPkValue() + "\"]}");
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        voucher("V1", entry(account, 100, 0, "{\"f0001\":" + cc.getPkValue() + "}"),
                entry(account, 40, 0, "{\"f0001\":" + cc2.getPkValue() + "}"));
        run(params(), list(cc), null);
        assertAmount(100, Store.all("cad_mfgfeebill").get(0).getBigDecimal("totalamount"));
    }

    // ---- voucher import to sca/aca fee bills ----

    @Test
    void scaVoucherImportBuildsNumbersSavesSubmitsAndAuditsMergedBills() {
        // The scheme reads debitlocal and matches the expense item from assist field f0002. The
        // 100 and 50 entries carry exp and merge into one bill of 150, while the 70 entry has no
        // assist and is not imported.
        legacyFixture("sca", "debitlocal", "4");
        DynamicObject v = legacyVoucher(entry(account, 100, 0, "{\"f0002\":" + exp.getPkValue() + "}"),
                entry(account, 50, 0, "{\"f0002\":" + exp.getPkValue() + "}"),
                entry(account, 70, 0, null));

        ExecuteResult result = MfgfeeBillHelper.importMfgFeeBillBySys((Long) org.getPkValue(),
                Collections.singleton((Long) ca.getPkValue()), "sca", new AutoExecSchemeDTO());

        assertEquals(1, result.getSuccessQty(), result.getFalseInfo().toString());
        List<DynamicObject> bills = Store.all("sca_mfgfeebill");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        // The bill is expected already audited (status C) with a number; modifier stays 0.
        assertEquals("C", bill.getString("billstatus"));
        assertFalse(bill.getString("billno").isEmpty());
        assertAmount(150, bill.getBigDecimal("totalamount"));
        assertEquals("C", bill.getString("allocmold"));
        assertEquals("A", bill.getString("range"));
        assertEquals(0L, bill.getLong("modifier"));
        String entries = bill.getDynamicObjectCollection("mfgfeebillentry").get(0).getString("voucherentry");
        assertEquals(2, entries.split("@").length);
        assertTrue(entryIds(v).containsAll(Arrays.asList(entries.split("@"))));

        // a second run finds every voucher entry imported
        ExecuteResult again = MfgfeeBillHelper.importMfgFeeBillBySys((Long) org.getPkValue(),
                Collections.singleton((Long) ca.getPkValue()), "sca", new AutoExecSchemeDTO());
        assertFalse(again.isSuccess());
        assertEquals(1, Store.all("sca_mfgfeebill").size());
    }

    @Test
    void acaVoucherImportSignsCreditAmountsByTheAccountDirection() {
        // aca reads creditlocal on account view 5101, whose direction is debit ("1").
        legacyFixture("aca", "creditlocal", "1");
        legacyVoucher(entry(account, 0, 40, "{\"f0002\":" + exp.getPkValue() + "}"));

        Map<String, Object> p = new HashMap<>();
        p.put(ca.getString("id"), period.getPkValue());
        p.put("appnum", "aca");
        // The cost-center list mixes "0" with cc's id; the bill's entry must name cc as the
        // benefiting cost center.
        ExecuteResult result = MfgfeeBillHelper.importMfgFeeBillBySys((Long) org.getPkValue(),
                Collections.singleton((Long) ca.getPkValue()), new ArrayList<>(Arrays.asList("0", cc.getPkValue())), p);

        assertEquals(1, result.getSuccessQty(), result.getFalseInfo().toString());
        DynamicObject bill = Store.all("aca_mfgfeebill").get(0);
        // a credit on a debit-direction account lowers the fee, as in the two-amount case
        assertAmount(-40, bill.getBigDecimal("totalamount"));
        assertEquals("A", bill.getString("allocmold"));
        assertEquals(cc.getPkValue(), bill.getDynamicObjectCollection("mfgfeebillentry").get(0).getLong("benefcostcenter"));
    }

    @Test
    void voucherImportWithoutSystemCostCentersReportsManualEntry() {
        // No cad_sysparam exists for sca, so the import reports failure and saves nothing.
        ExecuteResult result = MfgfeeBillHelper.importMfgFeeBillBySys((Long) org.getPkValue(),
                Collections.singleton((Long) ca.getPkValue()), "sca", new AutoExecSchemeDTO());
        assertFalse(result.isSuccess());
        assertTrue(Store.all("sca_mfgfeebill").isEmpty());
    }

    // ---- seeding ----

    private ExecuteResult run(Map<String, Object> p, List<Object> costCenters, String progressId) {
        // Wraps the import for the shared org and single cost account; progressId may be null when
        // progress is not followed.
        return MfgfeeBillImportHelper.importMfgFeeBillBySys((Long) org.getPkValue(),
                new HashSet<>(Collections.singleton((Long) ca.getPkValue())), costCenters, p, progressId);
    }

    /**
     * A new map per call because the run writes results such as deleteMfgBillIds and checkResult
     * back into it; the cost account id, as text, maps to the period to run.
     */
    private Map<String, Object> params() {
        Map<String, Object> p = new HashMap<>();
        p.put(ca.getString("id"), period.getPkValue());
        p.put("appnum", "sca");
        return p;
    }

    private static List<Object> list(DynamicObject... objects) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : objects) {
            ids.add(o.getPkValue());
        }
        return ids;
    }

    /**
     * Each cost center gets its own org function with the given duty number.
     */
    private DynamicObject costCenter(String number, String duty) {
        return save("bos_costcenter", "number", number, "accountorg", org, "enable", true,
                "orgduty", save("bos_orgfunction", "number", duty));
    }

    private DynamicObject glScheme(String billno, DynamicObject accountView) {
        // Fixed cost center cc and expense item exp, amount from debitlocal, restricted to one
        // account view.
        DynamicObject s = scheme(billno, glApp, "gl_voucher");
        set(s.getDynamicObjectCollection("entryentity").addNew(), "costcentertype", "FIXED", "costcenter", cc,
                "expenseitemtype", "FIXED", "expenseitem", exp, "amount", "debitlocal");
        s.getDynamicObjectCollection("accountviews").addNew().set("fbasedataid", accountView);
        SaveServiceHelper.save(new DynamicObject[]{s});
        return s;
    }

    /**
     * Returns an audited scheme header unsaved; callers add entries and save it.
     */
    private DynamicObject scheme(String billno, DynamicObject app, String srcBill) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("sca_mfgfeeimpsch");
        set(s, "billno", billno, "org", org, "costaccount", ca, "billstatus", "C", "appnum", "sca", "srcbizsys", app,
                "accountbook", book, "srcbill", srcBill, "level", 1, "auditdate", d(1, 2));
        return s;
    }

    /**
     * A voucher entry: account view, debit, credit and an assist JSON string or null.
     */
    private static Object[] entry(DynamicObject accountView, int debit, int credit, String assist) {
        return new Object[]{accountView, debit, credit, assist};
    }

    private DynamicObject voucher(String billno, Object[]... entries) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        set(v, "billno", billno, "org", org, "ispost", true, "billstatus", "C", "period", period, "sourcesys", glApp,
                "booktype", bookType, "bookeddate", d(1, 15), "vouchertype", 1L);
        for (Object[] e : entries) {
            DynamicObject row = v.getDynamicObjectCollection("entries").addNew();
            set(row, "eorg", org, "eperiod", period, "account", e[0], "debitlocal", new BigDecimal((int) e[1]),
                    "creditlocal", new BigDecimal((int) e[2]));
            if (e[3] != null) {
                // The assist JSON is stored as its own gl_assgrp object that the row points to.
                row.set("assgrp", save("gl_assgrp", "value", e[3]));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{v});
        return v;
    }

    private static Set<String> entryIds(DynamicObject v) {
        return v.getDynamicObjectCollection("entries").stream().map(r -> r.getString("id")).collect(Collectors.toSet());
    }

    /**
     * Set by apFixture and busBill; busBill needs po, biztype, rateTable, material and
     * profitCenter already built.
     */
    private DynamicObject po, biztype, rateTable, material, profitCenter;

    /** An AP scheme, the AP main currency, a purchase order with two lines of two cost objects and their payables. */
    private void apFixture() {
        DynamicObject s = scheme("AP1", apApp, "ap_freight");
        s.getDynamicObjectCollection("entryentity").addNew().set("expenseitem", exp);
        SaveServiceHelper.save(new DynamicObject[]{s});
        // The AP initialisation record supplies the AP main currency; one test swaps it to USD.
        save("ap_init", "org", org, "isfinishinit", true, "standardcurrency", currency);
        po = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
        set(po, "billno", "PO1", "billstatus", "C");
        for (int seq = 1; seq <= 2; seq++) {
            set(po.getDynamicObjectCollection("billentry").addNew(), "seq", seq, "mftordernumber", "MO1",
                    "mftorderentryseq", seq, "mftorderid", 9000L, "mftorderentryid", 9000L + seq);
        }
        SaveServiceHelper.save(new DynamicObject[]{po});
        save("cad_costobject", "billstatus", "C", "org", org, "costaccount", ca, "probill", 9001L, "costcenter", cc, "isoutsource", false);
        save("cad_costobject", "billstatus", "C", "org", org, "costaccount", ca, "probill", 9002L, "costcenter", cc2, "isoutsource", false);
        biztype = save("bd_biztype", "number", "B5", "domain", "5");
        rateTable = save("bd_exratetable", "number", "R1");
        material = save("bd_material", "number", "M1");
        profitCenter = save("bd_profitcenter", "number", "PC1");
        busBill("AB1", currency, d(1, 10), 30, 12);
        DynamicObject fi = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        set(fi, "billno", "AF1", "billstatus", "C", "biztype", biztype, "org", org, "bookdate", d(1, 20), "istanspay", false,
                "basecurrency", currency, "exratedate", d(1, 20), "exratetable", rateTable, "billtypeid", 1L);
        set(fi.getDynamicObjectCollection("detailentry").addNew(), "expenseitem", exp, "intercostamt", new BigDecimal(20),
                "e_amountbase", new BigDecimal(20), "corebillno", "PO1", "corebillentryseq", 1, "material", material,
                "corebillid", po.getPkValue(), "corebillentryid", po.getDynamicObjectCollection("billentry").get(0).getPkValue(),
                "calorg", org, "profitcenter", profitCenter.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{fi});
    }

    /** An estimated payable with one entry per amount, entry i on purchase order line i + 1. */
    private void busBill(String billno, DynamicObject billCurrency, Date bookdate, int... amounts) {
        DynamicObject bus = BusinessDataServiceHelper.newDynamicObject("ap_busbill");
        set(bus, "billno", billno, "billstatus", "C", "biztype", biztype, "org", org, "bookdate", bookdate, "bizdate", bookdate,
                "basecurrency", billCurrency, "exratedate", bookdate, "exratetable", rateTable, "billtype", 1L);
        // Entry i carries amounts[i] in both intercostamt and e_localamt and is tied to PO line i
        // + 1, so a third amount would need a third PO line.
        for (int i = 0; i < amounts.length; i++) {
            set(bus.getDynamicObjectCollection("entry").addNew(), "e_expenseitem", exp, "intercostamt", new BigDecimal(amounts[i]),
                    "e_localamt", new BigDecimal(amounts[i]), "e_corebillno", "PO1", "e_corebillentryseq", i + 1,
                    "e_material", material, "corebillid", po.getPkValue(),
                    "corebillentryid", po.getDynamicObjectCollection("billentry").get(i).getPkValue(),
                    "e_srcentryid", 0L, "calorg", org, "profitcenter", profitCenter.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{bus});
    }

    /** Cost parameters, current period, assist type and one audited scheme of the voucher import. */
    private void legacyFixture(String app, String amount, String duty) {
        // The cost center's duty is replaced before the run, so sca (duty "4") and aca (duty "1")
        // each get their own.
        cc.set("orgduty", save("bos_orgfunction", "number", duty));
        SaveServiceHelper.save(new DynamicObject[]{cc});
        // The SYS bill type for this app makes the system import apply;
        // voucherImportWithoutSystemCostCentersReportsManualEntry runs without it.
        save("cad_sysparam", "accountorg", org, "costcenter", cc, "mfgfeebilltype", "SYS", "appnum", app);
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        ctrl.set("org", org);
        set(ctrl.getDynamicObjectCollection("entry").addNew(), "costaccount", ca, "currentperiod", period);
        SaveServiceHelper.save(new DynamicObject[]{ctrl});
        // Assist field f0002 is valued from expense items, which lets the MATCH expense item rule
        // find exp on a voucher entry.
        save("bd_asstacttype", "number", "EXP", "flexfield", "f0002",
                "valuesource", save("bos_entityobject", "number", "er_expenseitemedit"));
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("sca_mfgfeeimpsch");
        set(s, "billno", "S1", "org", org, "costaccount", ca, "billstatus", "C", "appnum", app, "isfromgl", true,
                "accountview", account);
        set(s.getDynamicObjectCollection("entryentity").addNew(), "bizdate", "bookeddate", "costcentertype", "FIXED",
                "costcenter", cc, "expenseitemtype", "MATCH", "amount", amount,
                "element", save("cad_elementdef", "number", "EL"), "subelement", save("cad_subelement", "number", "SE"));
        SaveServiceHelper.save(new DynamicObject[]{s});
    }

    private DynamicObject legacyVoucher(Object[]... entries) {
        return voucher("LV1", entries);
    }

    /**
     * Makes the object its own master and saves it, so master-id lookups resolve to it.
     */
    private static DynamicObject master(DynamicObject o) {
        o.set("masterid", o.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** A date in 2026 (month may run outside 1..12 to reach other years). */
    private static Date d(int month, int day) {
        // The day is set on January first and months are added after, so d(0, 10) is 2025-12-10
        // and d(-1, 1) is 2025-11-01. A day past the target month's end is clamped: d(2, 31) is
        // 2026-02-28.
        LocalDate date = LocalDate.of(2026, 1, day).plusMonths(month - 1);
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static void assertAmount(int expected, BigDecimal actual) {
        assertNotNull(actual);
        // compareTo ignores scale, so 150 matches 150.00.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "amount " + actual);
    }
}
