/*
 * Tests the cost-center material allocation helper against the in-memory host, which setUp resets
 * and reseeds before every test. The seed is a current user, one period, and two cost centers,
 * ccMat and ccProd, whose org duties differ. The builder methods below assemble collect bills,
 * allocation standards, allocation bills and cost records, then persist them through saveAll. The
 * tests then call the helper and compare its maps, batches, filled bills, data sets and reports
 * with values worked out from that seed. The field calls collects the arguments of every stubbed
 * allocation service call made within a test.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.user;
import static kd.macc.cad.common.helper.Seed.d;
import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.dto.CostCenterMatAllocParam;
import kd.macc.cad.common.output.AllocResult;

/** Jobs of cost-center material allocation (CostCenterAllocHelper), over the in-memory host. */
class CostCenterAllocJobsTest {

    private static final long ORG = 101L;
    private static final long ACCT = 201L;
    /**
     * A period id that no bill in these tests uses, so queries filtered on it find nothing.
     */
    private static final long PERIOD_OTHER = 302L;
    private static final String APP = "aca";

    /**
     * Assigned by setUp for each test; the host chooses the id, so tests read it back rather than
     * hard-code it.
     */
    private long period;
    /**
     * ccMat's collect bills feed the source grouping. In the first test, ccProd's bills are left
     * out of that grouping, and in the carry-over test ccProd is the beneficiary that is kept.
     */
    private DynamicObject ccMat;
    private DynamicObject ccProd;

    @BeforeEach
    void setUp() {
        // Must run before any save so ids, rows and registered services from an earlier test
        // cannot leak into this one.
        Host.reset();
        // The later creator assertions expect 77, the id of this user.
        user("77");
        period = id(save("bd_period", "begindate", d(2025, 1, 1), "enddate", d(2025, 1, 31)));
        DynamicObject duty1 = save("bos_orgfunction", "number", "1");
        // Only this duty gets a fixed id; duty1's id is left to the host.
        DynamicObject duty4 = save("bos_orgfunction", "id", 4L, "number", "4");
        ccMat = save("bos_costcenter", "number", "CC1", "orgduty", duty1);
        ccProd = save("bos_costcenter", "number", "CC4", "orgduty", duty4);
    }

    /**
     * Appends a row to the owner's entry collection and sets alternating name/value pairs on it.
     * kv must have even length and String names, or the loop throws. The row is stored only when
     * its owner is saved.
     */
    static DynamicObject row(DynamicObject owner, String entry, Object... kv) {
        DynamicObject r = owner.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    /**
     * Reads the period field, so it is only meaningful after setUp has run.
     */
    private CostCenterMatAllocParam param() {
        return new CostCenterMatAllocParam(ORG, ACCT, APP, period);
    }

    /** An aca_matusecollect bill (not saved); entries are added by the caller. */
    private DynamicObject collect(String billno, DynamicObject cc, Date bookdate, String status, long account) {
        // The bill is left unsaved so callers can add entries first; srcbilltype and collconfig
        // feed the merge key checked in the first test.
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.ACA_MAT_USE_COLLECT);
        b.set("billno", billno);
        b.set("org", ORG);
        b.set("costaccount", account);
        b.set("appnum", APP);
        b.set("bookdate", bookdate);
        b.set("billstatus", status);
        b.set("costcenter", cc);
        b.set("srcbilltype", "im_materialreqoutbill");
        b.set("collconfig", 0L);
        return b;
    }

    /**
     * The seq argument is evaluated before row calls addNew, so the first entry gets 1, the second
     * 2, and so on; every entry carries qty 5.
     */
    private static DynamicObject use(DynamicObject bill, long material, long keycol) {
        return row(bill, "entryentity", "seq", bill.getDynamicObjectCollection("entryentity").size() + 1,
                "material", material, "keycolid", keycol, "productgroup", 0L,
                "isrework", false, "qty", new BigDecimal("5"));
    }

    /**
     * Ids of bills and their entry rows are only read after this save, which is why tests call
     * id(...) afterwards.
     */
    private static void saveAll(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    @Test
    void sourceEntriesAreGroupedByMergeKeyAndKeptTogetherInBatches() {
        // Bill a has four entries. e1 and e2 share material 501, so they land under one key, and
        // e3 (502) gets its own. cited is dropped because an allocation bill already refers to it.
        // Each later bill breaks exactly one rule: booked after the period, status A instead of C,
        // the ccProd center, or account 999.
        DynamicObject a = collect("MC1", ccMat, d(2025, 1, 10), "C", ACCT);
        DynamicObject e1 = use(a, 501L, 7L);
        DynamicObject e2 = use(a, 501L, 7L);
        DynamicObject e3 = use(a, 502L, 7L);
        DynamicObject cited = use(a, 503L, 7L);
        DynamicObject late = collect("MC2", ccMat, d(2025, 2, 1), "C", ACCT);
        use(late, 501L, 7L);
        DynamicObject draft = collect("MC3", ccMat, d(2025, 1, 10), "A", ACCT);
        use(draft, 501L, 7L);
        DynamicObject production = collect("MC4", ccProd, d(2025, 1, 10), "C", ACCT);
        use(production, 501L, 7L);
        DynamicObject otherAccount = collect("MC5", ccMat, d(2025, 1, 10), "C", 999L);
        use(otherAccount, 501L, 7L);
        saveAll(a, late, draft, production, otherAccount);
        // Saving this allocation bill, with cited's id in its srcbillentryentity, is what removes
        // cited from the result.
        DynamicObject alloc = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.COST_CENTER_ALLOC);
        alloc.set("org", ORG);
        alloc.set("costaccount", ACCT);
        alloc.set("period", period);
        alloc.set("appnum", APP);
        row(alloc, "srcbillentryentity", "srcbillentryid", id(cited));
        saveAll(alloc);

        Map<String, Set<Long>> map = CostCenterAllocHelper.getSrcBillEntryId(param());

        Map<String, Set<Long>> expected = new HashMap<>();
        // The key reads cost center id, source bill type, keycolid 7, the zero and false values
        // set by use and collect, then the material id last, for example ...@0@501.
        String prefix = id(ccMat) + "@im_materialreqoutbill@7@0@false@0@";
        expected.put(prefix + 501, new HashSet<>(Arrays.asList(id(e1), id(e2))));
        expected.put(prefix + 502, Collections.singleton(id(e3)));
        assertEquals(expected, map);
        // A period id matching no period yields null, not an empty map.
        assertNull(CostCenterAllocHelper.getSrcBillEntryId(new CostCenterMatAllocParam(ORG, ACCT, APP, 12345L)));
    }

    @Test
    void partitionFillsBatchesWithWholeKeysOnly() {
        // A LinkedHashMap fixes the key order a, b, c, d with sizes 4, 2, 2, 1, so the batch trace
        // is deterministic.
        Map<String, Set<Long>> map = new LinkedHashMap<>();
        map.put("a", new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L)));
        map.put("b", new HashSet<>(Arrays.asList(5L, 6L)));
        map.put("c", new HashSet<>(Arrays.asList(7L, 8L)));
        map.put("d", Collections.singleton(9L));

        // With limit 3, batch 0 takes all 4 ids of a, because a key is never split. Batch 1 takes
        // b (2, below the limit) and then c (reaching 4). d's single id forms the last batch.
        List<List<Long>> batches = CostCenterAllocHelper.partition(map, 3);

        assertEquals(3, batches.size());
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L)), new HashSet<>(batches.get(0)));
        assertEquals(new HashSet<>(Arrays.asList(5L, 6L, 7L, 8L)), new HashSet<>(batches.get(1)));
        assertEquals(Collections.singletonList(9L), batches.get(2));
        // A limit of 0 gives no batches at all.
        assertTrue(CostCenterAllocHelper.partition(map, 0).isEmpty());
    }

    @Test
    void allocationBillIsBuiltFromTheCollectEntryAndItsSharedExtensionFields() {
        // The collect bill gets header extensions ext_note (text) and ext_weight (decimal), plus
        // entry extensions ext_dim and ext_line, so the test can check which of them reach the
        // allocation bill.
        DynamicObject bill = collect("MC1", ccMat, d(2025, 1, 10), "C", ACCT);
        bill.set("ext_note", "night shift");
        bill.set("ext_weight", new BigDecimal("2"));
        DynamicObject entry = use(bill, 501L, 7L);
        entry.set("ext_dim", "D-9");
        entry.set("ext_line", "x");
        saveAll(bill);
        // Never saved. On the allocation bill it sets ext_note as text, ext_weight as text rather
        // than a decimal, and ext_line only inside an entry.
        DynamicObject shape = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.COST_CENTER_ALLOC);
        shape.set("ext_note", "");
        shape.set("ext_weight", "text");
        row(shape, "entryentity", "ext_line", "y");
        CostCenterMatAllocParam param = param();
        // The currency and cost account number are set because the expected billno ends in this
        // account number.
        param.setCurrencyId(1L);
        param.setCostAccountNumber("CA01");

        Map<String, IDataEntityProperty> extra = CostCenterAllocHelper.getExtraFieldMap();
        // The caller's own field set adds ext_dim, which must come back under the plain alias
        // ext_dim so rows.get(0).getString("ext_dim") works.
        String fields = CostCenterAllocHelper.getSelectFields(param, extra,
                new HashSet<>(Arrays.asList("material", "ext_dim")));
        DynamicObjectCollection rows = QueryServiceHelper.query(CostCenterAllocHelper.ACA_MAT_USE_COLLECT, fields,
                new QFilter[] {new QFilter("entryentity.id", "in", Collections.singletonList(id(entry)))});
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.COST_CENTER_ALLOC);
        Date now = new Date();
        // fillBillField copies the collect row into the allocation bill and stamps the given date.
        // fillBillExtraField then copies only the fields named in extra.
        CostCenterAllocHelper.fillBillField(target, rows.get(0), now, param);
        CostCenterAllocHelper.fillBillExtraField(target, rows.get(0), extra);

        // Of the four extensions, only ext_note, a header text field on both bills, is kept. The
        // mismatched ext_weight and the entry field ext_line are not.
        assertEquals(Collections.singleton("ext_note"), extra.keySet());
        assertTrue(fields.contains("entryentity.ext_dim as ext_dim"));
        assertEquals("D-9", rows.get(0).getString("ext_dim"));
        // The billno joins the source billno MC1, the entry seq 1 and the cost account number CA01
        // with underscores.
        assertEquals("MC1_1_CA01", target.getString("billno"));
        assertEquals(id(ccMat), target.getLong("costcenter"));
        assertEquals(501L, target.getLong("material"));
        assertEquals(period, target.getLong("period"));
        assertEquals(id(entry), target.getLong("matcollectentryid"));
        assertEquals("night shift", target.getString("ext_note"));
        // A freshly built allocation bill starts with billstatus A, allocstatus 0 and the current
        // user as creator.
        assertEquals("A", target.getString("billstatus"));
        assertEquals("0", target.getString("allocstatus"));
        assertEquals(77L, target.getLong("creator"));
        // With a null cost account, getSelectFields returns an empty string instead of a field
        // list.
        assertEquals("", CostCenterAllocHelper.getSelectFields(new CostCenterMatAllocParam(ORG, null, APP, period),
                extra, new HashSet<>()));
    }

    @Test
    void costRecordsOfSourceBillsAreTheAuditedNonInitialOnesByEntry() {
        // Only record 91 pairs datatype B with billstatus C for bill 900. Record 92 differs in
        // datatype, 93 in status, and 94 belongs to bill 901.
        record(900L, "B", "C", 91L, "10");
        record(900L, "A", "C", 92L, "20");
        record(900L, "B", "A", 93L, "30");
        record(901L, "B", "C", 94L, "40");

        // The result is keyed by bizbillentryid, not by the bill id passed in.
        Map<Long, DynamicObject> map = CostCenterAllocHelper.getCostRecordBySourceBillId(ACCT, Arrays.asList(900L));

        assertEquals(Collections.singleton(91L), map.keySet());
        // compareTo is used so the check ignores BigDecimal scale.
        assertEquals(0, new BigDecimal("10").compareTo(map.get(91L).getBigDecimal("actualcost")));
    }

    /**
     * Builds and saves one cost record with one entry for material 501 under ACCT.
     */
    private DynamicObject record(long bizBill, String datatype, String status, long bizEntry, String cost) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.COST_RECORD);
        r.set("costaccount", ACCT);
        r.set("bizbillid", bizBill);
        r.set("datatype", datatype);
        r.set("billstatus", status);
        row(r, "entry", "bizbillentryid", bizEntry, "actualcost", new BigDecimal(cost), "material", 501L);
        saveAll(r);
        return r;
    }

    private Map<String, String> seedStandards(Set<String> dims) {
        // Declares parent links for material groups, with "!" separating levels in longnumber, so
        // sub (01!02) and otherStandard (01!03) count as children of top.
        Host.declareParent("bd_materialgroup", "parent", "!");
        DynamicObject top = save("bd_materialgroup", "number", "01", "longnumber", "01", "standard", 5L);
        DynamicObject sub = save("bd_materialgroup", "number", "02", "longnumber", "01!02", "standard", 5L);
        // prefixed's longnumber starts with the same characters as top's, but it is not a child,
        // so its material 603 must not inherit top's driver.
        DynamicObject prefixed = save("bd_materialgroup", "number", "010", "longnumber", "010", "standard", 5L);
        // otherStandard is a child of top, but under standard 6, so its material 604 is not
        // expanded either.
        DynamicObject otherStandard = save("bd_materialgroup", "number", "03", "longnumber", "01!03", "standard", 6L);
        // The detail rows are saved in an order unrelated to the group hierarchy.
        save("bd_materialgroupdetail", "group", prefixed, "material", 603L);
        save("bd_materialgroupdetail", "group", otherStandard, "material", 604L);
        save("bd_materialgroupdetail", "group", sub, "material", 602L);
        save("bd_materialgroupdetail", "group", top, "material", 601L);
        // std holds two rows: an exact row (ccMat, material 501, driver 11, two alloc dimensions)
        // and a group row for top (driver 12).
        DynamicObject std = std("C", d(2099, 1, 1), ACCT);
        row(std, "entryentity", "costcenter", id(ccMat), "material", 501L, "costdriver", 11L, "allocdim", "lot,project");
        row(std, "entryentity", "materialgroup", top, "costdriver", 12L);
        // A standard saved with cost account 0 adds a center-only row with driver 13.
        DynamicObject anyAccount = std("C", d(2099, 1, 1), 0L);
        row(anyAccount, "entryentity", "costcenter", id(ccMat), "costdriver", 13L);
        // An expiry date long past (driver 14) and draft status A (driver 15) keep these two
        // standards out of the result.
        DynamicObject expired = std("C", d(2020, 1, 1), ACCT);
        row(expired, "entryentity", "costcenter", id(ccMat), "material", 502L, "costdriver", 14L);
        DynamicObject draft = std("A", d(2099, 1, 1), ACCT);
        row(draft, "entryentity", "costcenter", id(ccMat), "material", 502L, "costdriver", 15L);
        saveAll(std, anyAccount, expired, draft);
        // The helper fills dims with the dimension names it reads from allocdim while it builds
        // the key-to-"driver@allocdim" map.
        return CostCenterAllocHelper.getCostCenterMatAllocStandard(param(), dims);
    }

    /**
     * Builds an unsaved allocation standard for ORG and APP with the given status, expiry date and
     * account.
     */
    private DynamicObject std(String status, Date expdate, long account) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.COST_CENTER_ALLOC_STANDARD);
        s.set("org", ORG);
        s.set("costaccount", account);
        s.set("appnum", APP);
        s.set("billstatus", status);
        s.set("expdate", expdate);
        return s;
    }

    /**
     * Builds an unsaved allocation bill with only the fields that the cost-driver lookup and the
     * service call read.
     */
    private DynamicObject allocBill(long costCenter, long material) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.COST_CENTER_ALLOC);
        b.set("org", ORG);
        b.set("costaccount", ACCT);
        b.set("costcenter", costCenter);
        b.set("material", material);
        return b;
    }

    @Test
    void costDriverComesFromTheMostSpecificEffectiveStandard() {
        Set<String> dims = new HashSet<>();
        // dims starts empty so the assertion below shows what the helper put into it.
        Map<String, String> map = seedStandards(dims);

        String base = ORG + "@" + ACCT + "@";
        Map<String, String> expected = new HashMap<>();
        // Each value is driver id, "@", allocdim. Group and center rows carry no allocdim, so
        // their values end in "@".
        expected.put(base + id(ccMat) + "@501@0", "11@lot,project");
        expected.put(base + "0@601@0@0", "12@");
        expected.put(base + "0@602@0@0", "12@");
        // Because its standard's account is 0, this entry's key has 0 in the account position.
        expected.put(ORG + "@0@" + id(ccMat) + "@0@0", "13@");
        assertEquals(expected, map);
        // The allocdim text "lot,project" turns into the dimension names lotcoderule and project.
        assertEquals(new HashSet<>(Arrays.asList("lotcoderule", "project")), dims);

        DynamicObject exact = allocBill(id(ccMat), 501L);
        // setBillCostDriver returns the key it matched and copies that entry's driver and allocdim
        // onto the bill.
        assertEquals(base + id(ccMat) + "@501@0", CostCenterAllocHelper.setBillCostDriver(exact, map));
        assertEquals(11L, exact.getLong("costdriver"));
        assertEquals("lot,project", exact.getString("allocdim"));
        DynamicObject grouped = allocBill(id(ccMat), 602L);
        assertEquals(base + "0@602@0@0", CostCenterAllocHelper.setBillCostDriver(grouped, map));
        assertEquals(12L, grouped.getLong("costdriver"));
        // The empty allocdim after "12@" leaves the bill's allocdim null.
        assertNull(grouped.get("allocdim"));
        DynamicObject other = allocBill(id(ccMat), 777L);
        // Material 777 has no material or group entry, so the lookup falls back to the center-only
        // entry, driver 13.
        CostCenterAllocHelper.setBillCostDriver(other, map);
        assertEquals(13L, other.getLong("costdriver"));
        DynamicObject none = allocBill(id(ccProd), 777L);
        // ccProd with material 777 matches nothing. The result is an empty string and costdriver
        // stays unset.
        assertEquals("", CostCenterAllocHelper.setBillCostDriver(none, map));
        assertNull(none.get("costdriver"));
        // Passing null for dims gives the same map, so collecting dimensions is optional.
        assertEquals(map, CostCenterAllocHelper.getCostCenterMatAllocStandard(param(), null));
    }

    @Test
    void costCenterStandardOfAnyAccountOutranksAccountStandardOfAnyCenter() {
        Map<String, String> map = new HashMap<>();
        // Keys are org@account@center@material@auxpty. The three entries are: account without
        // center, center without account, and account plus center without material.
        map.put("1@2@0@4@5", "20@null");
        map.put("1@0@3@4@5", "30@null");
        map.put("1@2@3@0@0", "40@null");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.COST_CENTER_ALLOC);
        bill.set("org", 1L);
        bill.set("costaccount", 2L);
        bill.set("costcenter", 3L);
        bill.set("material", 4L);
        bill.set("auxpty", 5L);

        // The center-specific entry of any account (driver 30) wins over the account-specific
        // entry of any center (driver 20).
        assertEquals("1@0@3@4@5", CostCenterAllocHelper.setBillCostDriver(bill, map));
        assertEquals(30L, bill.getLong("costdriver"));
        map.remove("1@0@3@4@5");
        map.remove("1@2@0@4@5");
        // Once both material-level entries are removed, the bill falls back to the center-level
        // entry with material and auxpty 0, driver 40.
        assertEquals("1@2@3@0@0", CostCenterAllocHelper.setBillCostDriver(bill, map));
        assertEquals(40L, bill.getLong("costdriver"));
    }

    /**
     * JUnit 5 creates a new test instance per test method by default, so this list starts empty in
     * every test.
     */
    private final List<Object[]> calls = new ArrayList<>();

    private void allocService(Object answer) {
        // Each call's arguments are recorded before the answer is given. A RuntimeException answer
        // is thrown to simulate a failing service; any other value is returned as the result.
        Host.registerService("MatCostcenterAllocService", (method, args) -> {
            calls.add(args);
            if (answer instanceof RuntimeException) {
                throw (RuntimeException) answer;
            }
            return answer;
        });
    }

    private DynamicObject savedAllocBill(Long driver) {
        // Declares org, costaccount, period and costdriver on the allocation bill as references to
        // base data before saving, so the helper can read them from the stored bill.
        Host.declareRef(CostCenterAllocHelper.COST_CENTER_ALLOC, "org", "bos_org");
        Host.declareRef(CostCenterAllocHelper.COST_CENTER_ALLOC, "costaccount", "cal_bd_costaccount");
        Host.declareRef(CostCenterAllocHelper.COST_CENTER_ALLOC, "period", "bd_period");
        Host.declareRef(CostCenterAllocHelper.COST_CENTER_ALLOC, "costdriver", "cad_costdriver");
        DynamicObject b = allocBill(id(ccMat), 501L);
        b.set("period", period);
        b.set("billno", "MC1_1_CA01");
        // A null driver leaves costdriver unset, which the shared-allocation test needs.
        if (driver != null) {
            b.set("costdriver", driver);
        }
        saveAll(b);
        return b;
    }

    @Test
    void allocationRunsThroughTheServiceAndItsErrorsLandInTheSavedReport() {
        DynamicObject bill = savedAllocBill(11L);
        Map<String, Object> answer = new HashMap<>();
        // Each error row holds a check item, a cost center id and a message. The helper turns it
        // into a detail row of the saved report.
        answer.put("errorMsg", Collections.singletonList(new Object[] {"3", id(ccMat), "no value"}));
        allocService(answer);

        AllocResult result = CostCenterAllocHelper.matCostcenterAlloc(bill);

        assertFalse(result.isSuccess());
        Object[] args = calls.get(0);
        // The first four service arguments are org, account, period and the list of bill ids.
        assertEquals(Arrays.asList(ORG, ACCT, period, Collections.singletonList(id(bill))), Arrays.asList(args).subList(0, 4));
        Map<?, ?> params = (Map<?, ?>) args[4];
        // The fifth argument maps each bill id to its cost driver, here bill to 11, alongside
        // status "1".
        assertEquals(Collections.singletonMap(id(bill), 11L), params.get("costdriver"));
        assertEquals("1", params.get("status"));
        DynamicObject report = QueryServiceHelper.queryOne("cad_allocreport", "id,status,org,period",
                new QFilter[] {new QFilter("org", "=", ORG)});
        assertEquals(AllocReport.STATUS_ERROR, report.getString("status"));
        assertEquals(period, report.getLong("period"));
        DynamicObjectCollection details = QueryServiceHelper.query("cad_allocreportdetail", "checkitem,costcenter,detail",
                new QFilter[] {new QFilter("report", "=", report.getLong("id"))});
        assertEquals(1, details.size());
        assertEquals("3", details.get(0).getString("checkitem"));
        assertEquals("no value", details.get(0).getString("detail"));

        // An empty error list counts as success.
        allocService(Collections.singletonMap("errorMsg", new ArrayList<>()));
        assertTrue(CostCenterAllocHelper.matCostcenterAlloc(bill).isSuccess());
        // When the service throws, the result is a failure and the exception message is stored as
        // a report detail.
        allocService(new IllegalStateException("service down"));
        assertFalse(CostCenterAllocHelper.matCostcenterAlloc(bill).isSuccess());
        assertEquals(1, QueryServiceHelper.query("cad_allocreportdetail", "id",
                new QFilter[] {new QFilter("detail", "=", "service down")}).size());
    }

    @Test
    void billsWithoutCostDriverAreReportedAndLeftOutOfTheSharedAllocation() {
        DynamicObject with = savedAllocBill(11L);
        DynamicObject without = savedAllocBill(null);
        // A null error list adds no details from the service.
        allocService(Collections.singletonMap("errorMsg", null));
        AllocReport report = AllocReportHelper.initReport(ORG, ACCT, period, 0L, "10", APP);
        List<DynamicObject> bills = Arrays.asList(
                BusinessDataServiceHelper.loadSingle(id(with), CostCenterAllocHelper.COST_CENTER_ALLOC),
                BusinessDataServiceHelper.loadSingle(id(without), CostCenterAllocHelper.COST_CENTER_ALLOC));

        // Only the bill that has a driver is passed to the service. The other bill becomes one
        // report detail with check item "2", which sets the report status to error.
        CostCenterAllocHelper.coAlloc(bills, param(), report);

        assertEquals(Collections.singletonList(id(with)), calls.get(0)[3]);
        assertEquals(1, report.getDetails().size());
        assertEquals("2", report.getDetails().get(0)[0]);
        assertEquals(AllocReport.STATUS_ERROR, report.getStatus());
    }

    /**
     * Saves an allocation bill with one beneficiary entry (qty 2, amount 8) and one
     * srcbillentryentity row per source id. ext_note is made unique per bill so the carry-over can
     * be traced.
     */
    private DynamicObject confirmed(String billno, String status, DynamicObject benef, long... srcEntries) {
        DynamicObject b = allocBill(id(ccMat), 501L);
        b.set("billno", billno);
        b.set("period", period);
        b.set("appnum", APP);
        b.set("allocstatus", status);
        b.set("ext_note", "n-" + billno);
        row(b, "entryentity", "seq", 1, "benefcostcenter", benef, "allocqty", new BigDecimal("2"), "allocamount",
                new BigDecimal("8"));
        for (long src : srcEntries) {
            row(b, "srcbillentryentity", "srcbillentryid", src);
        }
        saveAll(b);
        return b;
    }

    @Test
    void confirmedAllocationsToProductionCentersAreCarriedToAnalysisBills() {
        // Only A1 has allocstatus 2 and beneficiary ccProd. A2 differs in status and A3 in
        // beneficiary.
        confirmed("A1", "2", ccProd, 41L, 42L);
        confirmed("A2", "1", ccProd, 43L);
        confirmed("A3", "2", ccMat, 44L);
        DynamicObject analysis = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.ACA_MAT_USE_ALLOC);
        analysis.set("org", ORG);
        analysis.set("period", period);
        analysis.set("costaccount", ACCT);
        analysis.set("appnum", APP);
        analysis.set("ext_note", "");
        // The existing analysis bill already refers to source 42, so of A1's sources only 41
        // remains to import.
        row(analysis, "srcmergeentry", "srcmermatcollid", 42L);
        saveAll(analysis);
        Map<String, Object> in = new HashMap<>();
        in.put("org", ORG);
        in.put("currentperiodId", period);
        in.put("costaccountId", ACCT);
        in.put("appnum", APP);

        // The input map uses keys org, currentperiodId, costaccountId and appnum.
        assertEquals(Collections.singletonList(41L), CostCenterAllocHelper.getImportDataEntryId(in));

        Map<String, IDataEntityProperty> extra = CostCenterAllocHelper.getExtraFieldMapWithMatUseAlloc();
        String fields = CostCenterAllocHelper.getMatUseAllocImportFields(extra, Collections.singleton("material"));
        DynamicObject src = QueryServiceHelper.query(CostCenterAllocHelper.COST_CENTER_ALLOC, fields,
                new QFilter[] {new QFilter("srcbillentryentity.srcbillentryid", "=", 41L)}).get(0);
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.ACA_MAT_USE_ALLOC);
        // The target billno is the source billno plus the entry seq (A1_1). The beneficiary center
        // becomes costcenter, material becomes product, allocqty and allocamount become useqty and
        // useamount, and ext_note is carried over.
        CostCenterAllocHelper.setMatAllocBillInfo(target, src, new Date(), extra);

        assertEquals("A1_1", target.getString("billno"));
        assertEquals(id(ccProd), target.getLong("costcenter"));
        assertEquals(501L, target.getLong("product"));
        assertEquals(0, new BigDecimal("2").compareTo(target.getBigDecimal("useqty")));
        assertEquals(0, new BigDecimal("8").compareTo(target.getBigDecimal("useamount")));
        assertEquals("n-A1", target.getString("ext_note"));
        assertEquals(77L, target.getLong("creator"));
    }

    @Test
    void checkDataSetsSelectTheBillsOfTheContextByStatus() {
        confirmed("A1", "2", ccProd, 41L);
        confirmed("A2", "1", ccProd, 43L);
        confirmed("A3", "2", ccMat, 44L);
        DynamicObject analysis = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.ACA_MAT_USE_ALLOC);
        analysis.set("billno", "M1");
        analysis.set("org", ORG);
        analysis.set("period", period);
        analysis.set("costaccount", ACCT);
        analysis.set("appnum", APP);
        analysis.set("collconfig", 0L);
        DynamicObject linked = BusinessDataServiceHelper.newDynamicObject(CostCenterAllocHelper.ACA_MAT_USE_ALLOC);
        linked.set("billno", "M2");
        linked.set("org", ORG);
        linked.set("period", period);
        linked.set("costaccount", ACCT);
        linked.set("appnum", APP);
        linked.set("collconfig", 5L);
        saveAll(analysis, linked);
        CalcCheckContext ctx = new CalcCheckContext();
        ctx.setOrgId(ORG);
        ctx.setCostAccountId(ACCT);
        ctx.setPeriodId(period);
        ctx.setAppNum(APP);

        // This data set lists every bill of the context with its source entry ids, whatever the
        // status or beneficiary.
        assertEquals(Arrays.asList("A1:41", "A2:43", "A3:44"),
                read(CostCenterAllocHelper.getCostCenterMatAllocBillDataSet(ctx), "ccbillno", "srcentryid"));
        // Only A2, allocstatus 1, counts as unconfirmed; it is reported with its own cost center.
        assertEquals(Collections.singletonList("A2:" + id(ccMat)),
                read(CostCenterAllocHelper.getUnConfirmCostCenterMatAllocBillDataSet(ctx), "billno", "costcenter"));
        // Only A1 is both confirmed and aimed at ccProd, with a count of 1.
        assertEquals(Collections.singletonList("A1:" + id(ccProd) + ":1"), read(
                CostCenterAllocHelper.getConfirmCostCenterMatAllocBillDataSet(ctx), "billno", "benefcostcenter", "count"));
        // M2 is left out because its collconfig is 5; M1, with collconfig 0, is reported with
        // count 1.
        assertEquals(Collections.singletonList("M1:1"),
                read(CostCenterAllocHelper.getExistsMatAllocBillFromCostCenterMatAlloc(ctx), "billno", "count"));
        // Switching the context to PERIOD_OTHER leaves the data set empty.
        ctx.setPeriodId(PERIOD_OTHER);
        assertTrue(CostCenterAllocHelper.getCostCenterMatAllocBillDataSet(ctx).isEmpty());
    }

    /**
     * Flattens each row into its field values joined by ":" and sorts the lines, so assertions do
     * not depend on row order.
     */
    private static List<String> read(DataSet ds, String... fields) {
        List<String> out = new ArrayList<>();
        for (Row r : ds) {
            StringBuilder sb = new StringBuilder();
            for (String f : fields) {
                sb.append(sb.length() == 0 ? "" : ":").append(r.getString(f));
            }
            out.add(sb.toString());
        }
        Collections.sort(out);
        return out;
    }

    @Test
    void negatedBusinessTypesOfACostAccount() {
        // Declares negatebiztype as a multi-select reference to bd_biztype, with each selection
        // held in an fbasedataid row.
        Host.declareMulRef("cad_sysparam", "negatebiztype", "bd_biztype");
        DynamicObject x1 = save("bd_biztype", "number", "X1");
        DynamicObject x2 = save("bd_biztype", "number", "X2");
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
        param.set("costaccount", ACCT);
        row(param, "negatebiztype", "fbasedataid", x1);
        row(param, "negatebiztype", "fbasedataid", x2);
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("cad_sysparam");
        other.set("costaccount", 999L);
        row(other, "negatebiztype", "fbasedataid", x2);
        saveAll(param, other);

        // Types configured under account 999 stay out of ACCT's id set.
        assertEquals(new HashSet<>(Arrays.asList(id(x1), id(x2))),
                CostCenterAllocHelper.getNegateBizTypeIdSetByCostAccount(ACCT));
        String numbers = CostCenterAllocHelper.getNegateBizTypeNumberByCostAccount(ACCT);
        // The numbers come back as a quoted, comma-separated list in parentheses, in either order,
        // so both orders are accepted.
        assertTrue("('X1','X2')".equals(numbers) || "('X2','X1')".equals(numbers), numbers);
        assertEquals("('X2')", CostCenterAllocHelper.getNegateBizTypeNumberByCostAccount(999L));
        // An account with no system parameter yields null, not an empty list.
        assertNull(CostCenterAllocHelper.getNegateBizTypeNumberByCostAccount(555L));
    }
}
