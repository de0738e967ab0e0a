/*
 * Checks the shared-material allocation jobs against the in-memory host. Each test resets the host
 * and seeds a January 2025 period, two material groups and two materials. It then saves use bills,
 * allocation standards, cost records or allocation bills through the builders below and asserts
 * what MatAllocDataHelper, MatAllocImportHelper, MatAllocStdHelper and MatAllocHelper return,
 * delete or create. accountMap supplies the cost-account context these helpers read. Remote
 * services are stubbed per test with Host.registerService, and costRequests keeps what the cost
 * stub was asked. Host.declareRef calls come before the saves and queries that depend on them.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.user;
import static kd.macc.cad.common.helper.CostCenterAllocJobsTest.row;
import static kd.macc.cad.common.helper.Seed.d;
import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.output.AllocResult;

/** Jobs of shared-material allocation (MatAlloc*Helper), over the in-memory host. */
class MatAllocJobsTest {

    /**
     * Org id put on every seeded bill and in accountMap, so the helpers' org filters match the
     * seeded data.
     */
    private static final long ORG = 101L;
    /**
     * Cost account of the run; bills saved with account 0 or 999 exercise the shared-account and
     * foreign-account cases.
     */
    private static final long ACCT = 201L;
    /**
     * Sub-element stored against element 5001 in setUp; the standard-cost test expects built
     * entries to carry element 5001.
     */
    private static final long DEF_SUBELEMENT = 773175233367685120L;

    /**
     * Id of the 2025-01-01..2025-01-31 period; use bills dated in February fall outside it.
     */
    private long period;
    /**
     * Material under group "01"; m2 sits under "01!02" and is also listed in that group's detail.
     */
    private DynamicObject m1;
    private DynamicObject m2;

    @BeforeEach
    void setUp() {
        // Host.reset drops stored objects and registered services, and the cache is cleared as
        // well, so values cached by an earlier test cannot leak into this one.
        Host.reset();
        SubElementAndMatHelper.clearSubElementConfigCache(null);
        user("77");
        period = id(save("bd_period", "begindate", d(2025, 1, 1), "enddate", d(2025, 1, 31)));
        // Declares the parent field and the "!" separator, so longnumber "01!02" makes sub a child
        // of "01"; the driver test relies on this when m2 matches the standard row of group "01".
        Host.declareParent("bd_materialgroup", "parent", "!");
        // Group standard 5: a standard whose header materialgroupstandard differs from it produces
        // group conflicts, as standardsWithDimensionsAndGroupConflicts shows.
        DynamicObject group = save("bd_materialgroup", "number", "01", "longnumber", "01", "standard", 5L);
        DynamicObject sub = save("bd_materialgroup", "number", "02", "longnumber", "01!02", "standard", 5L);
        m1 = save("bd_material", "number", "M1", "name", "steel", "isenablematerialversion", false, "isuseauxpty",
                false, "group", group);
        m2 = save("bd_material", "number", "M2", "name", "paint", "isenablematerialversion", false, "isuseauxpty",
                false, "group", sub);
        save("bd_materialgroupdetail", "group", sub, "material", id(m2));
        // Maps element 5001 to DEF_SUBELEMENT; built standard-cost entries are expected to report
        // elemententry 5001.
        save("cad_elementdetail", "element", 5001L, "subelement", DEF_SUBELEMENT);
    }

    /**
     * Returns a fresh map on each call because tests add keys such as matUseBillIds to their own
     * copy; amtprecision 2 is what rounds the built amounts to two places.
     */
    private Map<String, Object> accountMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("org", ORG);
        map.put("manuorg", 0L);
        map.put("costaccountId", ACCT);
        map.put("currentperiodId", period);
        map.put("appnum", "sca");
        map.put("costaccountnum", "CA01");
        map.put("currencyId", 1L);
        map.put("amtprecision", 2);
        map.put("useMatVer", false);
        return map;
    }

    /** A saved, audited sca_matusecollect bill; entries: material, qty, source entry id, cost object, ... */
    private DynamicObject useBill(String billno, long account, Date bookdate, Object[]... entries) {
        // Header of an audited bill (status C, audited 2025-01-20); sourcebillid 800 is the
        // bizbillid that record() uses, so cost records can be linked to entries.
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("sca_matusecollect");
        b.set("billno", billno);
        b.set("org", ORG);
        b.set("manuorg", 0L);
        b.set("costcenter", 61L);
        b.set("costaccount", account);
        b.set("appnum", "sca");
        b.set("billstatus", "C");
        b.set("bookdate", bookdate);
        b.set("bizdate", bookdate);
        b.set("auditdate", d(2025, 1, 20));
        b.set("srcauditdate", d(2025, 1, 19));
        b.set("sourcebillid", 800L);
        for (Object[] e : entries) {
            // seq counts up from 1 as rows are added; the import later numbers bills from it, e.g.
            // MU1_1_CA01 for seq 1 on account CA01.
            row(b, "entryentity", "seq", b.getDynamicObjectCollection("entryentity").size() + 1, "material", e[0],
                    "qty", new BigDecimal((String) e[1]), "sourcebillentryid", e[2], "costobject", e[3]);
        }
        // Saved before returning so entry ids exist for entry() and for the allocation bills that
        // point at them.
        SaveServiceHelper.save(new DynamicObject[] {b});
        return b;
    }

    /**
     * Id of the zero-based i-th entry of a saved use bill.
     */
    private static long entry(DynamicObject bill, int i) {
        return id(bill.getDynamicObjectCollection("entryentity").get(i));
    }

    /**
     * An allocation bill tied to a use entry through matcollect; the import test expects one dated
     * 2025-01-20, the bill's audit date, to be kept, and earlier-dated ones to be deleted as
     * stale.
     */
    private DynamicObject alloc(long matcollect, Date srcAudit) {
        return save("sca_matalloc", "org", ORG, "costaccount", ACCT, "period", period, "appnum", "sca",
                "matcollect", matcollect, "nsrcauditdate", srcAudit);
    }

    @Test
    void importPicksAuditedUnallocatedEntriesAndReplacesStaleAllocations() {
        // One entry template reused for every row: 3 units of m1, no source entry, no cost object.
        Object[] e = {id(m1), "3", 0L, 0L};
        DynamicObject bill = useBill("MU1", ACCT, d(2025, 1, 10), e, e, e);
        DynamicObject shared = useBill("MU2", 0L, d(2025, 1, 11), e);
        DynamicObject foreign = useBill("MU3", 999L, d(2025, 1, 11), e);
        useBill("MU4", ACCT, d(2025, 2, 11), e);
        DynamicObject current = alloc(entry(bill, 1), d(2025, 1, 20));
        DynamicObject stale = alloc(entry(bill, 2), d(2025, 1, 2));

        // Expected result: MU1 entries 0 and 2 plus the shared-account MU2 entry. MU3 belongs to
        // account 999 and MU4 is booked in February. MU1 entry 1 already has a current allocation,
        // and entry 2's stale allocation is deleted so that entry is offered again.
        Set<Long> ids = new HashSet<>(MatAllocDataHelper.getImportDataToList(accountMap(), "sca"));

        assertEquals(new HashSet<>(Arrays.asList(entry(bill, 0), entry(bill, 2), entry(shared, 0))), ids);
        assertNotNull(BusinessDataServiceHelper.loadSingle(id(current), "sca_matalloc"));
        assertNull(BusinessDataServiceHelper.loadSingle(id(stale), "sca_matalloc"));
        Set<Long> rows = new HashSet<>();
        // getImportData must return the same entries as rows carrying entryid.
        for (DynamicObject r : MatAllocDataHelper.getImportData(accountMap(), "sca")) {
            rows.add(r.getLong("entryid"));
        }
        assertEquals(new HashSet<>(Arrays.asList(entry(bill, 0), entry(bill, 2), entry(shared, 0))), rows);
        // A new stale allocation on entry 0 checks that the restricted run below deletes it too.
        DynamicObject staleAgain = alloc(entry(bill, 0), d(2025, 1, 3));
        Map<String, Object> chosen = accountMap();
        // matUseBillIds narrows the candidates: entry 1 is still allocated and the MU3 entry is on
        // a foreign account, so only entry 0 is returned.
        chosen.put("matUseBillIds", new HashSet<>(Arrays.asList(entry(bill, 0), entry(bill, 1), entry(foreign, 0))));
        assertEquals(Collections.singletonList(entry(bill, 0)), MatAllocDataHelper.getImportDataToList(chosen, "sca"));
        assertNull(BusinessDataServiceHelper.loadSingle(id(staleAgain), "sca_matalloc"));
    }

    /**
     * Maps each listed sca_matalloc field to the entity it refers to; the driver test calls it
     * before saving allocation bills.
     */
    private void declareAllocRefs() {
        for (String[] p : new String[][] {{"org", "bos_org"}, {"costaccount", "cal_bd_costaccount"},
            {"costcenter", "bos_costcenter"}, {"manuorg", "bos_org"}, {"material", "bd_material"},
            {"matversion", "bd_materialversion"}, {"auxpty", "bd_auxproperty"}, {"costdriver", "cad_costdriver"}}) {
            Host.declareRef("sca_matalloc", p[0], p[1]);
        }
    }

    /** A sca_matallocstd bill; rows: costcenter, material, material group, driver. */
    private DynamicObject std(long account, long headerStandard, Object[]... rows) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("sca_matallocstd");
        s.set("billno", "STD" + account);
        s.set("org", ORG);
        s.set("manuorg", 0L);
        s.set("costaccount", account);
        s.set("appnum", "sca");
        s.set("billstatus", "C");
        s.set("expdate", d(2099, 1, 1));
        s.set("materialgroupstandard", headerStandard);
        for (Object[] r : rows) {
            row(s, "allocentry", "costcenter", r[0], "bmaterial", r[1], "materialgroup", r[2], "costdriver", r[3],
                    "allocdim", r.length > 4 ? r[4] : "");
        }
        SaveServiceHelper.save(new DynamicObject[] {s});
        return s;
    }

    private DynamicObject group(String longnumber) {
        return QueryServiceHelper.queryOne("bd_materialgroup", "id,standard,longnumber",
                new QFilter[] {new QFilter("longnumber", "=", longnumber)});
    }

    /**
     * Declares the allocentry group reference first, then returns the id of the group with that
     * longnumber.
     */
    private long groupId(String longnumber) {
        Host.declareRef("sca_matallocstd.allocentry", "materialgroup", "bd_materialgroup");
        return group(longnumber).getLong("id");
    }

    @Test
    void unallocatedBillsWithoutDriverGetTheMatchingStandardsDriver() {
        // The ACCT standard maps center 61 with m1 to driver 11 and any center on group "01" to
        // 12; the shared standard (driver 13) is ignored because ACCT has its own.
        declareAllocRefs();
        std(ACCT, 0L, new Object[] {61L, id(m1), 0L, 11L}, new Object[] {0L, 0L, groupId("01"), 12L});
        std(0L, 0L, new Object[] {0L, 0L, 0L, 13L});
        DynamicObject byMaterial = save("sca_matalloc", "org", ORG, "costaccount", ACCT, "costcenter", 61L,
                "material", id(m1), "allocstatus", "0");
        DynamicObject byGroup = save("sca_matalloc", "org", ORG, "costaccount", ACCT, "costcenter", 62L,
                "material", id(m2), "allocstatus", "0");
        DynamicObject unmatched = save("sca_matalloc", "org", ORG, "costaccount", ACCT, "costcenter", 62L,
                "material", 999L, "allocstatus", "0");
        DynamicObject allocated = save("sca_matalloc", "org", ORG, "costaccount", ACCT, "costcenter", 61L,
                "material", id(m1), "allocstatus", "1");

        // Expected: byMaterial gets 11, and byGroup gets 12 because m2's group "01!02" lies under
        // "01". The unknown material 999 stays 0, and the bill with allocstatus "1" is not
        // touched.
        MatAllocDataHelper.setMatAllocStdNull(new HashSet<>(Arrays.asList(id(byMaterial), id(byGroup), id(unmatched),
                id(allocated))));

        assertEquals(11L, driver(byMaterial));
        assertEquals(12L, driver(byGroup));
        assertEquals(0L, driver(unmatched));
        assertEquals(0L, driver(allocated));
    }

    private static long driver(DynamicObject alloc) {
        return BusinessDataServiceHelper.loadSingle(id(alloc), "sca_matalloc").getLong("costdriver");
    }

    @Test
    void sharedStandardsFallBackToAnyAccountOnlyWhenTheAccountHasNone() {
        // With only a shared standard, the map built for ACCT falls back to it and yields 13.
        std(0L, 0L, new Object[] {0L, 0L, 0L, 13L});
        assertEquals(Long.valueOf(13L), MatAllocDataHelper.getMatAllocStdCostDriver(ORG, 0L, 61L, id(m1), 0L, 0L, 0L,
                MatAllocDataHelper.getMatAllocStdMap(ORG, ACCT, "sca")));
        std(ACCT, 0L, new Object[] {61L, 0L, 0L, 14L});
        // The map is rebuilt after the ACCT standard is saved. Center 61 then gets 14, and center
        // 62 gets 0 rather than the shared 13.
        Map<String, Long> map = MatAllocDataHelper.getMatAllocStdMap(ORG, ACCT, "sca");
        assertEquals(Long.valueOf(14L), MatAllocDataHelper.getMatAllocStdCostDriver(ORG, 0L, 61L, id(m1), 0L, 0L, 0L, map));
        assertEquals(Long.valueOf(0L), MatAllocDataHelper.getMatAllocStdCostDriver(ORG, 0L, 62L, id(m1), 0L, 0L, 0L, map));
    }

    @Test
    void materialStandardWithoutCenterOutranksCenterStandardForAnyMaterial() {
        // The keys are taken as the helper uses them. The material-only key (40) beats the center
        // key (30), and it also beats the 50 key in the third assertion, which the second
        // assertion shows is matched when it stands alone.
        Map<String, Long> map = new HashMap<>();
        map.put("1@0@3@0@0@0@0", 30L);
        map.put("1@0@0@4@0@0@0", 40L);
        map.put("1@2@3@0@0@0@4", 50L);
        assertEquals(Long.valueOf(40L), MatAllocDataHelper.getMatAllocStdCostDriver(1L, 0L, 3L, 4L, null, null, 0L, map));
        assertEquals(Long.valueOf(50L), MatAllocDataHelper.getMatAllocStdCostDriver(1L, 2L, 3L, 5L, null, null, 0L,
                Collections.singletonMap("1@2@3@0@0@0@5", 50L)));
        assertEquals(Long.valueOf(40L), MatAllocDataHelper.getMatAllocStdCostDriver(1L, 2L, 3L, 4L, null, null, 0L, map));
    }

    @Test
    void lookupsForBillBuilding() {
        // The stub answers each request with method name plus material mapped to args[1]. So
        // {material 7} with args[1] false must come back as {"getMatCost7": false}, showing
        // getMatCost forwards its array to the service's getMatCost.
        Host.registerService("MatCostInfoService", (method, args) -> {
            Map<String, Object> answer = new HashMap<>();
            for (Object p : (Set<?>) args[0]) {
                answer.put(method + ((Map<?, ?>) p).get("material"), args[1]);
            }
            return answer;
        });
        Set<Map<String, Object>> request = Collections.singleton(Collections.singletonMap("material", (Object) 7L));
        assertEquals(Collections.singletonMap("getMatCost7", false), MatAllocDataHelper.getMatCost(new Object[] {request, false}));

        // Only account ACCT, status C, datatype B records count: 82 (datatype A) and 83 (account
        // 999) are dropped. The result is grouped by bizbillid 800 and 801, then by entry.
        record(ACCT, "C", "B", 800L, 81L, "12", "5", "7");
        record(ACCT, "C", "A", 800L, 82L, "99", "99");
        record(999L, "C", "B", 800L, 83L, "99", "99");
        record(ACCT, "C", "B", 801L, 84L, "6", "6");
        Map<Long, Map<Long, List<DynamicObject>>> records = MatAllocDataHelper.getCalCostRecord(ACCT, Arrays.asList(81L, 82L, 83L, 84L));
        assertEquals(new HashSet<>(Arrays.asList(800L, 801L)), records.keySet());
        assertEquals(Collections.singleton(81L), records.get(800L).keySet());
        // Entry 81 yields two rows, one per sub-cost (5 and 7), each also carrying the entry's
        // actualcost of 12.
        List<DynamicObject> subs = records.get(800L).get(81L);
        assertEquals(2, subs.size());
        assertEquals(0, new BigDecimal("12").compareTo(subs.get(0).getBigDecimal("actualcost")));

        Map<Long, DynamicObject> matMap = new HashMap<>();
        DynamicObject cached = BusinessDataServiceHelper.newDynamicObject("bd_material");
        matMap.put(id(m1), cached);
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject("sca_matusecollect");
        use.set("material", id(m2));
        DynamicObject use1 = BusinessDataServiceHelper.newDynamicObject("sca_matusecollect");
        use1.set("material", id(m1));
        // m1 is already cached, so it is left as the same object; m2 is loaded and stored with
        // materialname "paint" and isusematver false.
        MatAllocDataHelper.dealBatchDataToSca(Arrays.asList(use, use1), accountMap(), matMap, new HashMap<>());
        assertTrue(cached == matMap.get(id(m1)));
        assertEquals("paint", matMap.get(id(m2)).getString("materialname"));
        assertFalse(matMap.get(id(m2)).getBoolean("isusematver"));
    }

    /** A cost record of a bill entry; subCosts are the sub-element actual costs (element 1, 2, ...). */
    private void record(long account, String status, String datatype, long bizBill, long bizEntry, String actual,
            String... subCosts) {
        // The record shares bookdate 2025-01-18 and material 501 across entries; account, status
        // and datatype are set by the caller so the lookup filters can be tested.
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
        r.set("costaccount", account);
        r.set("billstatus", status);
        r.set("datatype", datatype);
        r.set("bizbillid", bizBill);
        r.set("bookdate", d(2025, 1, 18));
        r.set("storageorgunit", 71L);
        DynamicObject e = row(r, "entry", "bizbillentryid", bizEntry, "actualcost", new BigDecimal(actual),
                "material", 501L, "accounttype", "C");
        // Sub-costs get elements 1, 2, ... and sub-elements 11, 12, ..., matching the element
        // numbering of price().
        long element = 1;
        for (String cost : subCosts) {
            row(e, "subentrycostelement", "sub_actualcost", new BigDecimal(cost), "sub_unitactualcost",
                    new BigDecimal(cost), "costelement", element, "costsubelement", 10 + element++);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
    }

    /**
     * Request sets passed to the cost stub, in call order.
     */
    private final List<Set<?>> costRequests = new ArrayList<>();

    /** Answers MatCostInfoService.getMatCost with two standard price rows for material m1. */
    private void matCostService() {
        // Only m1 gets an answer, keyed by the request's fields joined with "#". It returns three
        // price rows: 1.235 (datatype 2, element 1), 0.333 (datatype 3, element 2) and 50
        // (datatype 1, element 3).
        Host.registerService("MatCostInfoService", (method, args) -> {
            costRequests.add((Set<?>) args[0]);
            Map<String, List<Map<String, Object>>> answer = new HashMap<>();
            for (Object o : (Set<?>) args[0]) {
                Map<?, ?> p = (Map<?, ?>) o;
                if (!p.get("material").equals(id(m1))) {
                    continue;
                }
                String key = p.get("org") + "#" + p.get("invorg") + "#" + p.get("costaccount") + "#" + p.get("material")
                        + "#" + p.get("matversion") + "#" + p.get("auxpty") + "#" + p.get("date");
                answer.put(key, Arrays.asList(price(9001L, "2", "1.235", 1L), price(9002L, "3", "0.333", 2L),
                        price(9003L, "1", "50", 3L)));
            }
            return answer;
        });
    }

    private static Map<String, Object> price(long id, String datatype, String stdprice, long element) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("datatype", datatype);
        m.put("stdprice", new BigDecimal(stdprice));
        m.put("element", element);
        m.put("subelement", 10 + element);
        return m;
    }

    @Test
    void allocationBillsAreBuiltFromStandardCostsAndFromCostRecords() {
        matCostService();
        std(ACCT, 0L, new Object[] {61L, id(m1), 0L, 11L});
        // Entry 1 has no cost object and becomes a shared allocation. Entry 2 has cost object 31
        // and becomes a direct allocation priced from standard costs. Entry 3 (m2, source entry
        // 85) is priced from the cost record of bill 800.
        useBill("MU1", ACCT, d(2025, 1, 10), new Object[] {id(m1), "3", 0L, 0L},
                new Object[] {id(m1), "3", 0L, 31L}, new Object[] {id(m2), "4", 85L, 32L});
        record(ACCT, "C", "B", 800L, 85L, "10", "6", "4");

        AllocResult result = MatAllocImportHelper.toAlloc(Collections.singletonList(accountMap()), "sca");

        assertTrue(result.isSuccess(), String.valueOf(result.getReasonMap()));
        assertEquals("3", result.getReasonMap().get("successQty"));
        Map<String, DynamicObject> saved = new HashMap<>();
        for (DynamicObject a : BusinessDataServiceHelper.load("sca_matalloc", "id,billno,billstatus,useamount,costdriver,entrysrc,"
                + "allocstatus,matcostinfo,usetype,entryentity.price,entryentity.amount,entryentity.elemententry,"
                + "entryentity.subentryentity.standardamt", null)) {
            saved.put(a.getString("billno"), a);
        }
        assertEquals(new HashSet<>(Arrays.asList("MU1_1_CA01", "MU1_2_CA01", "MU1_3_CA01")), saved.keySet());
        DynamicObject shared = saved.get("MU1_1_CA01");
        // Worked value: 3 × 1.235 = 3.705 rounds to 3.71 and 3 × 0.333 = 0.999 rounds to 1.00,
        // giving 4.71. The datatype 1 row of 50 is not part of the sum. Price 1.568 is 1.235 +
        // 0.333.
        assertEquals(0, new BigDecimal("4.71").compareTo(shared.getBigDecimal("useamount")));
        assertEquals(11L, shared.getLong("costdriver"));
        // matcostinfo is expected to be the id of the first price row.
        assertEquals(9001L, shared.getLong("matcostinfo"));
        DynamicObject direct = saved.get("MU1_2_CA01");
        assertEquals("calcres", direct.getString("entrysrc"));
        // The shared bill stays in status A, while the direct bill with a cost object is saved in
        // status C.
        assertEquals("A", shared.getString("billstatus"));
        assertEquals("C", direct.getString("billstatus"));
        DynamicObject stdEntry = direct.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("1.568").compareTo(stdEntry.getBigDecimal("price")));
        assertEquals(0, new BigDecimal("4.71").compareTo(stdEntry.getBigDecimal("amount")));
        assertEquals(5001L, stdEntry.getLong("elemententry"));
        assertEquals(new BigDecimal("4.71"), sum(stdEntry.getDynamicObjectCollection("subentryentity")));
        DynamicObject fromRecord = saved.get("MU1_3_CA01");
        assertEquals("calrec", fromRecord.getString("entrysrc"));
        // Record amount 10 for 4 units gives price 10 / 4 = 2.5.
        assertEquals(0, new BigDecimal("10").compareTo(fromRecord.getBigDecimal("useamount")));
        DynamicObject recEntry = fromRecord.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("2.5").compareTo(recEntry.getBigDecimal("price")));
        assertEquals(0, new BigDecimal("10").compareTo(sum(recEntry.getDynamicObjectCollection("subentryentity"))));
        // m2 is priced from its cost record, so only m1 reaches the cost service.
        assertEquals(Collections.singleton(id(m1)), materials(costRequests.get(0)));
        assertEquals(3, result.getSuccessCount());

        // A second run finds no unallocated entries and fails, and the bill count stays at 3.
        assertFalse(MatAllocImportHelper.toAlloc(Collections.singletonList(accountMap()), "sca").isSuccess());
        assertEquals(3, BusinessDataServiceHelper.load("sca_matalloc", "id", null).length);
    }

    private static Set<Object> materials(Set<?> request) {
        Set<Object> out = new HashSet<>();
        for (Object p : request) {
            out.add(((Map<?, ?>) p).get("material"));
        }
        return out;
    }

    /**
     * Sums standardamt and sets scale 2 so assertEquals can compare with "4.71" exactly; setScale
     * without a rounding mode throws ArithmeticException if the sum has more non-zero decimals.
     */
    private static BigDecimal sum(DynamicObjectCollection subs) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject s : subs) {
            total = total.add(s.getBigDecimal("standardamt"));
        }
        return total.setScale(2);
    }

    @Test
    void rowsWithoutCostInfoFailTheImportWithOneMessagePerSourceBill() {
        matCostService();
        // m2 gets no answer from the cost stub, so all three rows fail.
        useBill("MU1", ACCT, d(2025, 1, 10), new Object[] {id(m2), "3", 0L, 0L}, new Object[] {id(m2), "2", 0L, 0L});
        useBill("MU2", ACCT, d(2025, 1, 10), new Object[] {id(m2), "1", 0L, 0L});

        AllocResult result = MatAllocImportHelper.toAlloc(Collections.singletonList(accountMap()), "sca");

        assertFalse(result.isSuccess());
        assertEquals(3, result.getFailCount());
        List<String> messages = new ArrayList<>();
        for (String[] error : result.getErrorList()) {
            messages.add(error[2]);
        }
        String missing = "物料“paint”的物料成本信息不存在。";
        // The expected messages are one summary line and one line per source bill; MU1's two
        // failing rows must give a single message, which the size check of 3 confirms.
        assertEquals(new HashSet<>(Arrays.asList("导入成功0条，导入失败3条。", "MU1：" + missing, "MU2：" + missing)),
                new HashSet<>(messages));
        assertEquals(3, messages.size());
    }

    @Test
    void standardsWithDimensionsAndGroupConflicts() {
        // The header group standard 6 differs from the groups' standard 5. That produces a
        // conflict for the group row, while the material row names dimensions "lot,project".
        DynamicObject std = std(ACCT, 6L, new Object[] {61L, id(m1), 0L, 11L, "lot,project"},
                new Object[] {0L, 0L, groupId("01"), 12L});
        Set<String> dims = new HashSet<>();
        Map<String, Tuple<String, String>> conflict = new HashMap<>();

        Map<String, String> map = MatAllocStdHelper.getMatAllocStdMap(ORG, ACCT, "sca", conflict, dims);

        // "lot" is reported as "lotcoderule" and "project" as itself in the dimension set.
        assertEquals(new HashSet<>(Arrays.asList("lotcoderule", "project")), dims);
        // Drivers come back as "driver@dimensions": "11@lot,project" for the material row and
        // "12@" for the group row with none.
        assertEquals("11@lot,project", MatAllocStdHelper.getMatAllocStdCostDriver(ORG, 0L, 61L, id(m1), 0L, 0L, 0L, map));
        String groupKey = ORG + "@0@0@0@0@0@" + id(m2);
        assertEquals(Collections.singleton(groupKey), conflict.keySet());
        assertEquals("12@", MatAllocStdHelper.getMatAllocStdCostDriver(ORG, 0L, 62L, id(m2), 0L, 0L, 0L, map));
        Map<Long, Set<String>> errors = new HashMap<>();
        // The conflict-aware overload returns "" for a conflicting group match and files an error
        // under center 62 naming the standard's billno.
        assertEquals("", MatAllocStdHelper.getMatAllocStdCostDriver(ORG, 0L, 62L, id(m2), 0L, 0L, 0L, map, conflict, errors));
        assertEquals(Collections.singleton(62L), errors.keySet());
        assertTrue(errors.get(62L).iterator().next().contains(std.getString("billno")));

        DynamicObject same = BusinessDataServiceHelper.loadSingle(std.getPkValue(), "sca_matallocstd");
        same.set("materialgroupstandard", 5L);
        SaveServiceHelper.save(new DynamicObject[] {same});
        conflict.clear();
        // After the header standard is set to the groups' 5, no conflict is reported; dims may be
        // passed as null.
        MatAllocStdHelper.getMatAllocStdMap(ORG, ACCT, "sca", conflict, null);
        assertTrue(conflict.isEmpty());
    }

    @Test
    void groupAccountImportsConfirmedLeafAllocationsOnceWithItsCostRecords() {
        // GCA is the group account; its group setting lists leaf accounts CA01 and CA02 with their
        // legal orgs.
        DynamicObject leaf = save("cal_bd_costaccount", "number", "CA01");
        DynamicObject settledLeaf = save("cal_bd_costaccount", "number", "CA02");
        DynamicObject groupAcct = save("cal_bd_costaccount", "number", "GCA");
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("cad_grpcostsetting");
        setting.set("costaccount", id(groupAcct));
        setting.set("grpcostmode", "group");
        row(setting, "grpcostentry", "corpcostaccount", leaf, "corporg", save("bos_org", "number", "C1"));
        row(setting, "grpcostentry", "corpcostaccount", settledLeaf, "corporg", save("bos_org", "number", "C2"));
        DynamicObject next = save("bd_period", "begindate", d(2025, 2, 1), "enddate", d(2025, 2, 28));
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        row(ctrl, "entry", "costaccount", leaf, "currentperiod",
                BusinessDataServiceHelper.loadSingle(period, "bd_period"));
        // CA02's current period is already February while CA01 is still in January, so the first
        // import must fail with the not-closed message.
        row(ctrl, "entry", "costaccount", settledLeaf, "currentperiod", next);
        SaveServiceHelper.save(new DynamicObject[] {setting, ctrl});
        // Only the first allocation (status "2", quantity 5) is expected to be imported. The
        // others have status "1" or quantity 0.
        DynamicObject src = leafAlloc(leaf, "2", "5");
        leafAlloc(leaf, "1", "5");
        leafAlloc(leaf, "2", "0");
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
        rec.set("costaccount", groupAcct);
        rec.set("calorg", 111L);
        rec.set("billstatus", "C");
        rec.set("datatype", "B");
        // The group account's cost record is linked through bizbillentryid 85, the leaf
        // allocation's matusesrcbillentryid, and supplies matcostinfo 9001.
        row(rec, "entry", "bizbillentryid", 85L, "actualcost", new BigDecimal("10"), "matcostid", 9001L);
        SaveServiceHelper.save(new DynamicObject[] {rec});
        Map<String, Object> in = new HashMap<>();
        in.put("costaccountId", id(groupAcct));
        in.put("org", 111L);
        in.put("currentperiodId", period);
        in.put("appnum", "aca");
        in.put("user", 77L);

        assertEquals("导入失败。集团范围内的法人组织对应的成本账簿未结账。", MatAllocHelper.toAEcaAlloc(in, "p13").get("msg"));
        DynamicObject ctrlRow = BusinessDataServiceHelper.loadSingle(ctrl.getPkValue(), "cal_sysctrlentity");
        ctrlRow.getDynamicObjectCollection("entry").get(0).set("currentperiod", next);
        SaveServiceHelper.save(new DynamicObject[] {ctrlRow});
        // Moving CA01 to February closes every leaf, so this run succeeds.
        Map<String, String> out = MatAllocHelper.toAEcaAlloc(in, "p13");

        assertEquals("success", out.get("type"));
        assertEquals("1", out.get("successQty"));
        QFilter groupFilter = new QFilter("costaccount", "=", id(groupAcct));
        DynamicObject[] bills = BusinessDataServiceHelper.load("aca_matalloc",
                "billno,org,srcallocbillid,costrecordentryid,matcostinfo,alloctor,entryentity.qty", groupFilter.toArray());
        assertEquals(1, bills.length);
        // The leaf billno MC1_1_CA01 is renumbered with the group account number; org comes from
        // the input map (111), and both cost-object entries are copied.
        assertEquals("MC1_1_GCA", bills[0].getString("billno"));
        assertEquals(111L, bills[0].getLong("org"));
        assertEquals(id(src), bills[0].getLong("srcallocbillid"));
        assertEquals(id(rec), bills[0].getLong("costrecordentryid"));
        assertEquals(9001L, bills[0].getLong("matcostinfo"));
        assertEquals(2, bills[0].getDynamicObjectCollection("entryentity").size());
        // Re-running imports nothing new: the run is not a success and one group bill remains.
        assertFalse("success".equals(MatAllocHelper.toAEcaAlloc(in, "p13").get("type")));
        assertEquals(1, BusinessDataServiceHelper.load("aca_matalloc", "id", groupFilter.toArray()).length);
    }

    /**
     * Every leaf allocation gets the same billno and source entry 85. Each has two cost-object
     * entries (31, 32) of 2.5 units with allocvalue 1; only status and useqty vary.
     */
    private DynamicObject leafAlloc(DynamicObject leaf, String status, String qty) {
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
        a.set("billno", "MC1_1_CA01");
        a.set("org", ORG);
        a.set("costaccount", leaf);
        a.set("period", period);
        a.set("allocstatus", status);
        a.set("useqty", new BigDecimal(qty));
        a.set("material", id(m1));
        a.set("matusesrcbillentryid", 85L);
        for (long co : new long[] {31L, 32L}) {
            row(a, "entryentity", "costobejctentry", co, "qty", new BigDecimal("2.5"), "allocvalue", BigDecimal.ONE);
        }
        SaveServiceHelper.save(new DynamicObject[] {a});
        return a;
    }
}
