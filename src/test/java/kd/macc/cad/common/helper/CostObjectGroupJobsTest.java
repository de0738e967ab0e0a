/*
 * Exercises the cost-object helpers against the stub host: product-group rebuilding and weighting,
 * existing cost objects per cost center, financial-close checks, calc keys, track-number and
 * plan-cost settings, and product-group reads. Each test starts from a host wiped in setUp, which
 * also declares reference fields and seeds the org and cost account that every seeding helper
 * writes in. The private helpers build source data in dependency order: materials, then a BOM, a
 * manufacturing order whose child entries point at the main entry, and cost objects bound to those
 * entries. Assertions then read back through the query and load helpers.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.user;
import static kd.macc.cad.common.helper.CostObjectJobsTest.date;
import static kd.macc.cad.common.helper.Seed.entry;
import static kd.macc.cad.common.helper.Seed.load;
import static kd.macc.cad.common.helper.Seed.obj;
import static kd.macc.cad.common.helper.Seed.save;
import static kd.macc.cad.common.helper.Seed.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.dto.Keycol;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs around cost objects: product groups, financial-close checks, calc keys, track-number and plan-cost
 * settings, product-group reads.
 */
class CostObjectGroupJobsTest {

    /**
     * Recreated per test in setUp. Cost objects, groups and settings all carry these ids, so
     * assertions on calorg and on map keys depend on them.
     */
    private long org;
    private long acct;

    @BeforeEach
    void setUp() {
        // Wipes stubbed entities so ids and query results from an earlier test cannot leak into
        // the next.
        Host.reset();
        // The static keycol cache is not touched by Host.reset. Clearing it stops a keycol id
        // cached in an earlier test from being returned after its row is gone.
        CalcKeyHelper.accountKeycolLocalCache.clear();
        user("77");
        // Maps each reference field of cad_costobject to its target entity, so paths such as
        // productgroup or mainproobj resolve when queried.
        for (String[] ref : new String[][] {{"org", "bos_org"}, {"costaccount", "cal_bd_costaccount"},
            {"material", "bd_material"}, {"auxpty", "bd_flexauxprop"}, {"bomversion", "pdm_mftbom"},
            {"productgroup", "cad_productintogroup"}, {"mainproobj", "cad_costobject"}}) {
            Host.declareRef("cad_costobject", ref[0], ref[1]);
        }
        for (String[] ref : new String[][] {{"material", "bd_material"}, {"matversion", "pdm_mftbom"},
            {"auxpty", "bd_flexauxprop"}}) {
            Host.declareRef("cad_productintogroup.entryentity", ref[0], ref[1]);
        }
        // masterid points back into bd_material itself. The material helper fills it with the
        // material's own id.
        Host.declareRef("bd_material", "masterid", "bd_material");
        org = seed("bos_org", "number", "O1", "name", "Plant");
        acct = seed("cal_bd_costaccount", "number", "A1");
    }

    // ---------------------------------------------------------------- seeding

    static long material(String number) {
        // After the seed, masterid is set to the material's own id and saved again. Lookups keyed
        // by master id, such as getExistsTypeMaterial, therefore return the plain material id.
        long id = seed("bd_material", "number", number, "name", number);
        DynamicObject m = load("bd_material", id);
        m.set("masterid", id);
        save(m);
        return id;
    }

    /**
     * Builds an audited (billstatus C), RO cost object for the source entry probill, with weight 1
     * and zero references. The varargs are name/value pairs applied after the defaults so they
     * override them; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private long costObject(long probill, String producttype, Object... more) {
        DynamicObject co = obj("cad_costobject", "billno", "CO" + probill, "org", org, "costaccount", acct,
            "probill", probill, "biztype", "RO", "billstatus", "C", "producttype", producttype,
            "weight", BigDecimal.ONE, "srcbilltype", "pom_mftorder", "ficlose", false, "auxpty", 0L, "bomversion", 0L,
            "mainproobj", 0L, "productgroup", 0L);
        for (int i = 0; i < more.length; i += 2) {
            co.set((String) more[i], more[i + 1]);
        }
        return save(co);
    }

    /** An order whose first entry is the main product and the others its children; returns the entry ids. */
    private long[] order(String billno, long bom, long main, String[] childTypes, long... children) {
        // Seeds a fresh bill type on every call; each order gets its own type row with number
        // pom_mftorder.
        DynamicObject billType = load("bos_billtype", seed("bos_billtype", "number", "pom_mftorder",
            "billformid", "pom_mftorder"));
        DynamicObject bill = obj("pom_mftorder", "billno", billno, "org", org, "billtype", billType);
        // The main entry is seq 1, product type C, business status C, with a close-book date of
        // 2024-03-20 that the financial-close test later moves per entry.
        entry(bill, "treeentryentity", "seq", 1, "pid", 0L, "producttype", "C", "material", load("bd_material", main),
            "bomid", load("pdm_mftbom", bom), "bizstatus", "C", "closebookdate", date(2024, 3, 20));
        // childTypes must be at least as long as children; child i gets seq i + 2.
        for (int i = 0; i < children.length; i++) {
            entry(bill, "treeentryentity", "seq", i + 2, "pid", 0L, "producttype", childTypes[i],
                "material", load("bd_material", children[i]), "bizstatus", "C", "closebookdate", date(2024, 3, 20));
        }
        // Entry ids exist only after the first save. The bill is saved, reloaded, every child's
        // pid is pointed at the main entry's id, then saved again.
        long id = save(bill);
        DynamicObject saved = load("pom_mftorder", id);
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("treeentryentity");
        long mainEntry = rows.get(0).getLong("id");
        for (int i = 1; i < rows.size(); i++) {
            rows.get(i).set("pid", mainEntry);
        }
        save(saved);
        // Ids come back in row order, so index 0 is always the main entry.
        return rows.stream().mapToLong(r -> r.getLong("id")).toArray();
    }

    /**
     * Every co-product gets one copentry with the same quantity. A material left out of the BOM
     * has no line here.
     */
    private long bom(int qty, long... coProducts) {
        DynamicObject bom = obj("pdm_mftbom", "number", "B1");
        for (long coProduct : coProducts) {
            entry(bom, "copentry", "copentrytype", "10720", "copentrymaterial", load("bd_material", coProduct),
                "copentryqty", new BigDecimal(qty));
        }
        return save(bom);
    }

    private DynamicObjectCollection groupEntries() {
        // A null filter returns the entries of every group in the store, ordered by entry seq.
        // Callers must filter by group id when several groups exist.
        return QueryServiceHelper.query("cad_productintogroup", "id,grouptype,calorg,entryentity.material material,"
            + "entryentity.weight weight,entryentity.seq seq,entryentity.alloctype alloctype", null, "entryentity.seq");
    }

    // ---------------------------------------------------------------- 7./8. product groups

    @Test
    void rebuildsProductGroupWithBomWeights() {
        long main = material("P");
        long co = material("Q");
        long by = material("R");
        // The BOM lists only Q. R is a child of type B with no BOM line.
        long[] entries = order("MO1", bom(4, co), main, new String[] {"A", "B"}, co, by);
        // A group with no entries, attached to the main cost object; rebuilding must delete it,
        // not reuse it.
        DynamicObject empty = obj("cad_productintogroup", "number", "G0", "grouptype", "1");
        long emptyGroup = save(empty);
        // No cost object is created for the by-product entry, yet the rebuilt group has three
        // entries, so its members come from the order entries.
        long mainObj = costObject(entries[0], "C", "productgroup", emptyGroup);
        long coObj = costObject(entries[1], "A");

        // The return value is 1 for this one main cost object and 0 below for an id with no cost
        // object.
        assertEquals(1, CostObjectProductGroupHelper.fixProductGroupByCostObject(new Object[] {mainObj}, "cad"));

        // the empty group is gone, one group holds the main product, the co-product and the by-product
        assertFalse(QueryServiceHelper.exists("cad_productintogroup",
            new QFilter[] {new QFilter("id", "=", emptyGroup)}));
        DynamicObjectCollection rows = groupEntries();
        assertEquals(3, rows.size());
        long group = rows.get(0).getLong("id");
        assertNotEquals(emptyGroup, group);
        assertEquals("1", rows.get(0).getString("grouptype"));
        assertEquals(org, rows.get(0).getLong("calorg"));
        List<Long> mats = new ArrayList<>();
        List<Integer> seqs = new ArrayList<>();
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject r : rows) {
            mats.add(r.getLong("material"));
            seqs.add(r.getInt("seq"));
            sum = sum.add(r.getBigDecimal("weight"));
        }
        assertEquals(Arrays.asList(main, co, by), mats);
        assertEquals(Arrays.asList(1, 2, 3), seqs);
        // weights: main 1, co-product 1/4 from the BOM, by-product without a BOM line 1; shares of 2.25 to
        // ten places, the rounding gap on the heaviest, so they sum to 1
        assertEquals(0, BigDecimal.ONE.compareTo(sum));
        // Raw weights 1, 0.25 and 1 total 2.25. 0.25/2.25 rounds to 0.1111111111 and each 1/2.25
        // to 0.4444444444, which sums to 0.9999999999. The missing 0.0000000001 lands on one of
        // the two equal heaviest, giving 0.8888888889 together.
        assertEquals(0, new BigDecimal("0.1111111111").compareTo(rows.get(1).getBigDecimal("weight")));
        assertEquals(0, new BigDecimal("0.8888888889").compareTo(rows.get(0).getBigDecimal("weight")
            .add(rows.get(2).getBigDecimal("weight"))));

        DynamicObject m = load("cad_costobject", mainObj);
        DynamicObject c = load("cad_costobject", coObj);
        assertEquals(group, m.getLong("productgroup"));
        assertEquals(group, c.getLong("productgroup"));
        // The main cost object's weight is copied from its own group entry, whichever of the two
        // heaviest took the gap.
        assertEquals(0, rows.get(0).getBigDecimal("weight").compareTo(m.getBigDecimal("weight")));
        assertEquals(0, new BigDecimal("0.1111111111").compareTo(c.getBigDecimal("weight")));
        // Only the co-product points at the main cost object; the main one keeps 0.
        assertEquals(mainObj, c.getLong("mainproobj"));
        assertEquals(0L, m.getLong("mainproobj"));

        // a second run, from the co-product, widens to its main product and finds the group again
        CostObjectProductGroupHelper.fixProductGroupByCostObject(new Object[] {coObj}, "cad");
        // Still three entries and the same group id: the rerun updates the group in place, it does
        // not add a second one.
        assertEquals(3, groupEntries().size());
        assertEquals(group, groupEntries().get(0).getLong("id"));
        // 12345 was never seeded as a cost object.
        assertEquals(0, CostObjectProductGroupHelper.fixProductGroupByCostObject(new Object[] {12345L}, "cad"));

        // two co-products of BOM quantity 4: raw weights 1, 0.25 and 0.25 round to shares summing to
        // 1.0000000001, so the overshoot is taken off the heaviest
        long main2 = material("S");
        long co2 = material("T");
        long co3 = material("U");
        long[] entries2 = order("MO2", bom(4, co2, co3), main2, new String[] {"A", "A"}, co2, co3);
        long mainObj2 = costObject(entries2[0], "C");
        costObject(entries2[1], "A");
        costObject(entries2[2], "A");
        CostObjectProductGroupHelper.fixProductGroupByCostObject(new Object[] {mainObj2}, "cad");
        DynamicObject m2 = load("cad_costobject", mainObj2);
        sum = BigDecimal.ZERO;
        // groupEntries also returns the first group's rows, so only rows of m2's group are summed.
        for (DynamicObject r : groupEntries()) {
            if (r.getLong("id") == m2.getLong("productgroup")) {
                sum = sum.add(r.getBigDecimal("weight"));
            }
        }
        assertEquals(0, BigDecimal.ONE.compareTo(sum));
        // 1/1.5 rounds to 0.6666666667, and each 0.25/1.5 to 0.1666666667. The overshoot of
        // 0.0000000001 is subtracted from the main product, giving 0.6666666666.
        assertEquals(0, new BigDecimal("0.6666666666").compareTo(m2.getBigDecimal("weight")));
    }

    @Test
    void scaTakesWeightsFromSyncedGroups() {
        long main = material("P");
        long co = material("Q");
        long[] entries = order("MO1", bom(4, co), main, new String[] {"A"}, co);
        // The org and account parameter is seeded with relatmatbygroup on.
        seed("cad_sysparam", "org", org, "costaccount", acct, "relatmatbygroup", true, "stdcalcbyroute", false,
            "itembysubelement", false);
        // An audited type 4 group valid from 2000 to 2999. Its 0.6/0.4 split differs from the
        // BOM-derived 1/1.25 = 0.8 and 0.25/1.25 = 0.2, so the result shows which source was used.
        DynamicObject synced = obj("cad_productintogroup", "number", "GS", "grouptype", "4", "calorg", org,
            "status", "C", "effectdate", date(2000, 1, 1), "expdate", date(2999, 1, 1));
        entry(synced, "entryentity", "material", main, "producttype", "C", "weight", new BigDecimal("0.6"));
        entry(synced, "entryentity", "material", co, "producttype", "A", "weight", new BigDecimal("0.4"));
        save(synced);
        costObject(entries[0], "C");
        long coObj = costObject(entries[1], "A");

        // Run under sca and started from the co-product, as in the second run above.
        CostObjectProductGroupHelper.fixProductGroupByCostObject(new Object[] {coObj}, "sca");
        // Filtering on grouptype 1 keeps the synced type 4 group out of the rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_productintogroup", "entryentity.weight weight,"
            + "entryentity.alloctype alloctype", new QFilter[] {new QFilter("grouptype", "=", "1")}, "entryentity.seq");
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("0.6").compareTo(rows.get(0).getBigDecimal("weight")));
        assertEquals(0, new BigDecimal("0.4").compareTo(rows.get(1).getBigDecimal("weight")));
        // Both rebuilt entries carry alloctype "2", while the default-built groups in
        // productGroupReads use "1".
        assertEquals("2", rows.get(0).getString("alloctype"));
        assertEquals("2", rows.get(1).getString("alloctype"));
    }

    @Test
    void existingCostObjectsPerCostCenter() {
        long cc = seed("bos_costcenter", "number", "CC01");
        long mat = material("P");
        // Only 501 is expected back. 502 differs in business status and biztype SO, and 503 sits
        // in another cost center that is not asked for.
        costObject(501L, "C", "costcenter", cc, "material", mat, "bizstatus", "A");
        costObject(502L, "C", "costcenter", cc, "material", mat, "bizstatus", "B", "biztype", "SO");
        costObject(503L, "C", "costcenter", seed("bos_costcenter", "number", "CC02"), "bizstatus", "A");
        Map<String, Set<Long>> entries = CostObjectProductGroupHelper.getExistCostObjectManuEntryIdsMap(org,
            Collections.singletonList(cc), null);
        // Keys are the org id and cost-center id concatenated as strings with no separator.
        assertEquals(Collections.singletonMap(org + "" + cc, Collections.singleton(501L)), entries);
        Map<String, List<String>> mats = CostObjectProductGroupHelper.getExistCostObjectMaterialMap(org,
            Collections.singletonList(cc), true);
        // A single entry comes back for the cost center, though 501 and 502 share the material.
        assertEquals(Collections.singletonList(mat + "@0@0"), mats.get(org + "" + cc));
    }

    // ---------------------------------------------------------------- financial close

    private long period(int year, int number, Date end) {
        // periodType must be seeded before this is called; only the financial-close test sets it.
        return seed("bd_period", "number", year + "-" + number, "periodtype", load("bd_periodtype", periodType),
            "periodyear", year, "periodnumber", number, "isadjustperiod", false, "enddate", end);
    }

    private long periodType;

    /**
     * Writes one finalResult entry with the given ending quantity and end-adjustment quantity;
     * both amounts are zero.
     */
    private void calcResult(long costObject, long period, String qty, String adjQty) {
        DynamicObject result = obj("aca_calcresult", "costaccount", acct, "period", period, "costobject", costObject);
        entry(result, "entryentity", "type", "finalResult", "pdendqty", new BigDecimal(qty), "pdendamount",
            BigDecimal.ZERO, "endadjqty", new BigDecimal(adjQty), "endadjamt", BigDecimal.ZERO);
        save(result);
    }

    @Test
    void financialCloseChecksSourceEntriesWipAndPlannedOutput() {
        periodType = seed("bd_periodtype", "number", "PT");
        long feb = period(2024, 2, date(2024, 2, 29));
        long mar = period(2024, 3, date(2024, 3, 31));
        long main = material("P");
        // A bare BOM with no co-product lines.
        long[] entries = order("MO1", seed("pdm_mftbom", "number", "B0"), main, new String[] {"A", "B"},
            material("Q"), material("R"));
        // Entry 1's close-book date moves to 2024-04-02, after the March end of 2024-03-31. Entry
        // 2's business status moves to B.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pom_mftorder", "treeentryentity.bizstatus,"
            + "treeentryentity.closebookdate", new QFilter[] {new QFilter("billno", "=", "MO1")});
        bill.getDynamicObjectCollection("treeentryentity").get(1).set("closebookdate", date(2024, 4, 2));
        bill.getDynamicObjectCollection("treeentryentity").get(2).set("bizstatus", "B");
        save(bill);
        long co1 = costObject(entries[0], "C");
        long co2 = costObject(entries[1], "A");
        // Only co3 is marked financially closed.
        long co3 = costObject(entries[2], "B", "ficlose", true);
        // A cost object for an entry that is not in the list, which must never appear in results.
        costObject(999L, "C");

        // source entries -> their audited RO cost objects, optionally by close flag
        List<Long> entryIds = new ArrayList<>();
        for (long e : entries) {
            entryIds.add(e);
        }
        // With the close flag false, entries[2] drops out because its cost object co3 has ficlose
        // true.
        Map<Long, List<Long>> bySrc = CostObjectFiCloseHelper.getCostObjectBySrcBill(
            CostObjectFiCloseHelper.getCostObjectFilterBySrcBill(entryIds, "pom_mftorder", false), entryIds.size());
        assertEquals(new HashSet<>(Arrays.asList(entries[0], entries[1])), bySrc.keySet());
        assertEquals(Collections.singletonList(co1), bySrc.get(entries[0]));
        // past 2000 entry ids the batched filter still selects only the given entries
        List<Long> many = new ArrayList<>(entryIds);
        // The negative ids match no entry; they only push the list past the batching size.
        for (long i = 1; i <= 2000; i++) {
            many.add(-i);
        }
        // A null close flag applies no ficlose condition, so all three entries come back.
        bySrc = CostObjectFiCloseHelper.getCostObjectBySrcBill(
            CostObjectFiCloseHelper.getCostObjectFilterBySrcBill(many, "pom_mftorder", null), many.size());
        assertEquals(new HashSet<>(entryIds), bySrc.keySet());

        // entries closed after the period end or not closed at all
        Map<String, List<Long>> illegal = CostObjectFiCloseHelper.validateSrcMftBillCloseDate(mar,
            Collections.singletonMap("pom_mftorder", entryIds));
        // entries[1] closed after the March period end and entries[2] is not in status C; the main
        // entry closed on 2024-03-20 passes.
        assertEquals(new HashSet<>(Arrays.asList(entries[1], entries[2])), new HashSet<>(illegal.get("pom_mftorder")));

        // ending WIP of this period, else of the previous one
        calcResult(co1, mar, "5", "-5");
        calcResult(co2, mar, "3", "0");
        calcResult(co3, feb, "1", "0");
        assertEquals(new HashSet<>(Arrays.asList(co2, co3)),
            CostObjectFiCloseHelper.validateWipProduct(mar, new HashSet<>(Arrays.asList(co1, co2, co3))));

        // cost objects without a closed planned-output bill of aca from a legal source
        seed("cad_plannedoutputbill", "costobject", co1, "closestatu", true, "appnum", "aca", "source", "1");
        seed("cad_plannedoutputbill", "costobject", co2, "closestatu", true, "appnum", "aca", "source", "4");
        seed("cad_plannedoutputbill", "costobject", co3, "closestatu", false, "appnum", "aca", "source", "1");
        Map<Long, Long> entryToObj = new HashMap<>();
        entryToObj.put(entries[0], co1);
        entryToObj.put(entries[1], co2);
        entryToObj.put(entries[2], co3);
        assertEquals(new HashSet<>(Arrays.asList(co2, co3)), CostObjectFiCloseHelper.validatePlanBillCloseStatus(
            Collections.singletonMap("pom_mftorder", entryToObj)));
    }

    // ---------------------------------------------------------------- calc keys

    @Test
    void calcKeyOfAnObjectFollowsItsEntityFields() {
        long mat = material("P");
        // Seeding a keycol row carrying f_a and f_b before the object is built; both fields then
        // appear in the key string below.
        seed("cad_keycol", "keycol", "seed", "f_a", "", "f_b", "");
        DynamicObject co = obj("cad_costobject", "material", load("bd_material", mat), "lot", "L1", "f_b", "x",
            "f_a", "y");

        // true allows a missing key row to be created.
        Keycol created = CalcKeyHelper.getCalcKey(co, true);
        assertTrue(created.getId() > 0);
        DynamicObject row = load("cad_keycol", created.getId());
        assertEquals(mat, row.getLong("material"));
        assertEquals("L1", row.getString("lot"));
        // The key string lists material and lot first, then the extension fields in name order
        // f_a, f_b, although the object sets f_b first. It ends with a trailing comma.
        assertEquals(CalcKeyHelper.getKeyStr("material:" + mat + ",lot:L1,f_a:y,f_b:x,"), row.getString("keycol"));
        // the same values from the price-dimension settings, extension fields listed in any order
        DynamicObject setting = obj("cad_calcdimension", "dimension", ",material,lot,");
        entry(setting, "entryentity", "field", "f_b");
        entry(setting, "entryentity", "field", "f_a");
        Map<String, Object> params = new HashMap<>();
        params.put("material", mat);
        params.put("lot", "L1");
        params.put("f_a", "y");
        params.put("f_b", "x");
        assertEquals(created.getId(), CalcKeyHelper.getKeyColByDimension(Collections.singletonMap(mat, setting), params)
            .getId());
        // without a setting the key is the material alone, stored on first use
        Keycol byMaterial = CalcKeyHelper.getKeyColByDimension(null, params);
        assertNotEquals(created.getId(), byMaterial.getId());
        // Finds that stored material-only row without creating, even though material is passed as
        // a raw id here.
        assertEquals(byMaterial.getId(), CalcKeyHelper.getCalcKey(obj("cad_costobject", "material", mat), false).getId());
        // an unknown combination is not stored when not asked to
        assertEquals(0L, CalcKeyHelper.getCalcKey(obj("cad_costobject", "material", mat, "lot", "L2"), false).getId());
        // An entity name the helper does not know yields 0 even with create on.
        assertEquals(0L, CalcKeyHelper.getCalcKey(obj("cad_unknown", "material", mat), true).getId());
    }

    // ---------------------------------------------------------------- 11./12. settings

    @Test
    void trackNumberSettingsByOrg() {
        // biztype on the entry is a multi-select reference whose rows hold the value in
        // fbasedataid.
        Host.declareMulRef("cad_tracknumber_setting.bizsettingentry", "biztype", "bd_biztype");
        long b1 = seed("bd_biztype", "number", "B1");
        long b2 = seed("bd_biztype", "number", "B2");
        long b3 = seed("bd_biztype", "number", "B3");
        DynamicObject s = obj("cad_tracknumber_setting", "org", org, "costaccount", acct, "enable", "1");
        DynamicObject tracked = entry(s, "bizsettingentry", "istrack", true);
        tracked.getDynamicObjectCollection("biztype").addNew().set("fbasedataid", load("bd_biztype", b1));
        tracked.getDynamicObjectCollection("biztype").addNew().set("fbasedataid", load("bd_biztype", b2));
        DynamicObject untracked = entry(s, "bizsettingentry", "istrack", false);
        untracked.getDynamicObjectCollection("biztype").addNew().set("fbasedataid", load("bd_biztype", b3));
        // Levels are saved 2 then 1; the rule list read back is in level order R1, R2.
        entry(s, "entryentity", "level", 2, "trackrule", "R2");
        entry(s, "entryentity", "level", 1, "trackrule", "R1");
        long id = save(s);
        // another org's setting whose tracked entry has no business type
        long org2 = seed("bos_org", "number", "O2");
        DynamicObject s2 = obj("cad_tracknumber_setting", "org", org2, "costaccount", acct, "enable", "1");
        entry(s2, "bizsettingentry", "istrack", true);
        save(s2);

        // Excluding its own id leaves no other setting for this org and account, whereas 0
        // excludes nothing.
        assertFalse(TrackNumberSettingHelper.isHasTrackNumberSetting(org, acct, id));
        assertTrue(TrackNumberSettingHelper.isHasTrackNumberSetting(org, acct, 0L));
        // A null org set reads every org. b3 sits only on an untracked entry and is left out.
        // org2's tracked entry has no business types and yields an empty set.
        Map<Long, Map<String, Set<Long>>> info = TrackNumberSettingHelper.getIsTrackNumberSettingInfo(null);
        assertEquals(new HashSet<>(Arrays.asList(org, org2)), info.keySet());
        assertEquals(new HashSet<>(Arrays.asList(b1, b2)), info.get(org).get("biztype"));
        assertTrue(info.get(org2).get("biztype").isEmpty());
        assertEquals(Collections.singleton(org),
            TrackNumberSettingHelper.getIsTrackNumberSettingInfo(Collections.singleton(org)).keySet());
        assertEquals(Collections.singletonMap(org, Arrays.asList("R1", "R2")),
            TrackNumberSettingHelper.getTrackNumberSettingInfo(Collections.singleton(org)));
    }

    @Test
    void planCostSettingsByOrg() {
        Host.declareMulRef("cad_plancost_setting.bizsettingentry", "biztype", "bd_biztype");
        Host.declareMulRef("cad_plancost_setting.bizsettingentry", "transactiontype", "im_transactiontype");
        long b1 = seed("bd_biztype", "number", "B1");
        long t1 = seed("im_transactiontype", "number", "T1");
        long t2 = seed("im_transactiontype", "number", "T2");
        DynamicObject s = obj("cad_plancost_setting", "org", org, "costaccount", acct, "enable", "1");
        DynamicObject e = entry(s, "bizsettingentry", "isplancost", true);
        e.getDynamicObjectCollection("biztype").addNew().set("fbasedataid", load("bd_biztype", b1));
        e.getDynamicObjectCollection("transactiontype").addNew().set("fbasedataid", load("im_transactiontype", t1));
        e.getDynamicObjectCollection("transactiontype").addNew().set("fbasedataid", load("im_transactiontype", t2));
        // an entry with transaction types only
        entry(s, "bizsettingentry", "isplancost", true).getDynamicObjectCollection("transactiontype").addNew()
            .set("fbasedataid", load("im_transactiontype", t2));
        long id = save(s);

        // Same exclusion rule as the track-number check: its own id hides the only setting, 0
        // hides none.
        assertFalse(PlanCostSettingHelper.isHasPlnCostSetting(org, acct, id));
        assertTrue(PlanCostSettingHelper.isHasPlnCostSetting(org, acct, 0L));
        Map<String, Set<Long>> info = PlanCostSettingHelper.getIsPlanCostSettingInfo(Collections.singleton(org)).get(org);
        assertEquals(Collections.singleton(b1), info.get("biztype"));
        assertEquals(new HashSet<>(Arrays.asList(t1, t2)), info.get("transactiontype"));
        // The cost-account id is not an org with a setting, so nothing comes back.
        assertTrue(PlanCostSettingHelper.getIsPlanCostSettingInfo(Collections.singleton(acct)).isEmpty());
    }

    // ---------------------------------------------------------------- product-group reads

    private long group(String type, String status, Date expires, long... materials) {
        // Group numbers are "G" + type + status, e.g. "G1C". Each material entry has product type
        // 01 and two weight rows.
        DynamicObject g = obj("cad_productintogroup", "number", "G" + type + status, "grouptype", type, "calorg", org,
            "status", status, "effectdate", date(2000, 1, 1), "expdate", expires, "probill", 0L, "manuorg", org);
        for (long m : materials) {
            DynamicObject e = entry(g, "entryentity", "material", m, "producttype", "01", "weight", BigDecimal.ONE,
                "alloctype", "1");
            entry(e, "weightentry", "element", 11L, "subelement", 12L, "allocweight", BigDecimal.ONE);
            entry(e, "weightentry", "element", 21L, "subelement", 22L, "allocweight", BigDecimal.TEN);
        }
        return save(g);
    }

    @Test
    void productGroupReads() {
        long m1 = material("M1");
        long m2 = material("M2");
        // Only this group is type 4, audited and unexpired. The others fail on expiry (2020),
        // status A, or type 1.
        long valid = group("4", "C", date(2999, 1, 1), m1, m2);
        group("4", "C", date(2020, 1, 1), m1);
        group("4", "A", date(2999, 1, 1), m1);
        group("1", "C", date(2999, 1, 1), m1);

        // Asking for m1 returns every entry of the matching group, m2 included: 2 materials × 2
        // weight rows gives 4 rows.
        DataSet ds = ProductGroupHelper.getStdCalcPrdGroupDataSet(Collections.singleton(org),
            Collections.singleton(m1), "4", new Date());
        int rows = 0;
        Set<Long> materials = new HashSet<>();
        for (Row r : ds) {
            rows++;
            assertEquals(valid, (long) r.getLong("prdgroupid"));
            materials.add(r.getLong("material"));
        }
        assertEquals(4, rows);
        assertEquals(new HashSet<>(Arrays.asList(m1, m2)), materials);

        long costType = seed("cad_costtype", "number", "CT");
        // Links the cost type to the org for 2000 to 2999 so the cost-type overload resolves the
        // same org. Asking by m2 again yields the valid group's 4 rows.
        seed("cal_bd_costtypeorg", "costtype", costType, "calorg", org, "bizstatus", "1",
            "effectdate", date(2000, 1, 1), "invaliddate", date(2999, 1, 1));
        ds = ProductGroupHelper.getStdCalcPrdGroupDataSet(costType, Collections.singleton(m2), new Date());
        rows = 0;
        for (Row r : ds) {
            rows++;
        }
        assertEquals(4, rows);

        // Only m1 maps to the type 1 group's number "G1C". m2, which is only in a type 4 group, is
        // absent.
        Map<Long, String> byMaster = ProductGroupHelper.getExistsTypeMaterial(org, "01");
        assertEquals(Collections.singletonMap(m1, "G1C"), byMaster);
        // No entry has product type "04".
        assertNull(ProductGroupHelper.getExistsTypeMaterial(org, "04").get(m1));
    }
}
