/*
 * Tests how calc keys and process-cost data are derived, against a stub host that keeps seeded
 * rows in memory. Each test seeds platform entities through the Seed helpers, calls one
 * CalcKeycolHelper or ProcessCostHelper method, then reloads or queries the rows and compares what
 * was stored. Expected key ids come from key(), which asks CalcKeyHelper for the key of the same
 * dimension values, so equal ids mean the helper built its key from exactly those dimensions.
 * setUp runs before every test and rebuilds the shared org, account, material and aca system
 * parameter, so no test depends on another.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.d;
import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static kd.macc.cad.common.helper.Seed.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.enums.ProcessCostModeEnum;

/**
 * Jobs of calc keys and process cost: dimension configuration, calc keys of cost objects, material
 * allocations, WIP and half-product bills, dimension-to-field mapping, process-cost settings, process matching
 * and start quantities. Org O keeps its actual-cost (aca) dimensions material, lot and xdim (an extension) on
 * account A.
 */
class CalcKeycolJobsTest {

    /**
     * A no-update setting that lists lot under setnull; rows carrying it are expected to get keys
     * and key-field strings with lot removed, as co2 and a2 show.
     */
    private static final String SETNULL_LOT = "{\"setnull\":[\"lot\"]}";

    /**
     * Shared rows, rebuilt in setUp before every test; acaParam is kept so tests can switch its
     * flags or key fields off.
     */
    private DynamicObject org;
    private DynamicObject acct;
    private DynamicObject acaParam;
    private DynamicObject m1;

    @BeforeEach
    void setUp() {
        // Clears the stub host's stored rows and registrations, so ids, parameters and services
        // from an earlier test cannot leak into this one.
        Host.reset();
        // The key-column cache is static, so it is emptied here as well; without that, columns
        // read for an earlier test's account could be served again.
        CalcKeyHelper.accountKeycolLocalCache.clear();
        org = save("bos_org", "number", "O");
        acct = save("cal_bd_costaccount", "number", "A", "calorg", org, "enable", true);
        m1 = save("bd_material", "number", "M1");
        // The key field list carries a leading and trailing comma, and passing true sets both the
        // reductcalckeycol and reductrestorekeycol flags.
        acaParam = sysParam(org, acct, "aca", ",material,lot,xdim,", true);
    }

    // ---------------------------------------------------------------- seeding

    private static DynamicObject store(DynamicObject o, Object... kv) {
        set(o, kv);
        // Saves after setting the fields and returns the same object, so a seeded row can be
        // changed and saved in one chained call.
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Appends a row to the named entry collection and returns that row, so sub-entries can be
     * added to it, as the nested call in the mapping test does.
     */
    private static DynamicObject add(DynamicObject parent, String entry, Object... kv) {
        return set(parent.getDynamicObjectCollection(entry).addNew(), kv);
    }

    /**
     * One cad_sysparam row per org, account and application on the cost-account tab; keys is the
     * comma-separated dimension list read back by the key-column getters.
     */
    private static DynamicObject sysParam(DynamicObject org, DynamicObject account, String app, String keys,
            boolean reduct) {
        return save("cad_sysparam", "org", org, "costaccount", account, "tab", "costaccounttabpage", "appnum", app,
                "calckeyfield", keys, "reductcalckeycol", reduct, "reductrestorekeycol", reduct);
    }

    /**
     * A sorted set for expected dimension names; Set.equals compares by content, so it matches
     * whatever Set the helpers return.
     */
    private static Set<String> keys(String... names) {
        return new TreeSet<>(Arrays.asList(names));
    }

    /** The id of the calc key of the given dimension values (name, value, ...), xdim as the extension. */
    private static long key(Object... kv) {
        // Dimension name and value arrive as pairs read two at a time, so the argument count must
        // be even or the loop reads past the end.
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            // Seeded rows are replaced by their ids, so a test can pass the material row where the
            // key holds the material id.
            values.put((String) kv[i], kv[i + 1] instanceof DynamicObject ? id((DynamicObject) kv[i + 1]) : kv[i + 1]);
        }
        // xdim is passed as the only extension column, matching the extension that setUp
        // configures for account A.
        return CalcKeyHelper.getCalcKey(values, Collections.singletonList("xdim"), true).getId();
    }

    private static DynamicObject load(String entity, DynamicObject o) {
        // Reads the row back from the store by id, so assertions see what the helper saved rather
        // than the caller's in-memory object.
        return BusinessDataServiceHelper.loadSingle(id(o), entity);
    }

    /**
     * Queries one field path of a bill under the alias v and returns one long per matching
     * sub-row, in the order the query yields them.
     */
    private static List<Long> column(String entity, String path, Object billId) {
        List<Long> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, path + " v", new QFilter[] {new QFilter("id", "=", billId)})) {
            values.add(row.getLong("v"));
        }
        return values;
    }

    // ---------------------------------------------------------------- dimension configuration

    @Test
    void dimensionsComeFromTheDiffAllocParameterOrTheAccountParameter() {
        long o = id(org);
        long a = id(acct);
        // With no diffalloccols parameter saved, the diff-alloc config is just calorg and the sca
        // key columns are empty.
        assertEquals("calorg", CalcKeycolHelper.getDiffAllocDimConfig(o));
        assertEquals(keys(), CalcKeycolHelper.getCostaccountKeyCols(o, a, "sca"));
        // Once the parameter exists the sca columns follow it: calorg and warehouse are dropped
        // and assist appears as auxpty, giving auxpty, lot, material and xdim.
        save("bos_appparam", "app", "/KIUHEXROK3D", "viewtype", "10", "org", org, "name", "diffalloccols",
                "value", "calorg,material,assist,lot,warehouse,xdim");
        assertEquals(keys("auxpty", "lot", "material", "xdim"), CalcKeycolHelper.getCostaccountKeyCols(o, a, "sca"));
        // The aca columns still come from the aca system parameter; an unknown account or an
        // application without a parameter gives an empty set.
        assertEquals(keys("lot", "material", "xdim"), CalcKeycolHelper.getCostaccountKeyCols(o, a, "aca"));
        assertEquals(keys(), CalcKeycolHelper.getCostaccountKeyCols(o, a + 99, "aca"));
        assertEquals(keys(), CalcKeycolHelper.getCostaccountKeyCols(o, a, "pca"));
        assertEquals(Collections.singletonList("xdim"),
                CalcKeycolHelper.getExtendKeyCol(keys("auxpty", "lot", "material", "xdim")));

        // Reduction columns for aca come back because setUp saved reduct as true; sca has no
        // system parameter yet, so the result is null.
        assertEquals(keys("lot", "material", "xdim"), CalcKeycolHelper.getCostaccountReductKeyCols(o, a, "aca"));
        assertNull(CalcKeycolHelper.getCostaccountReductKeyCols(o, a, "sca"));
        // An sca parameter with an empty key list and reduct true still yields the diff-alloc
        // columns, so the dimensions come from that parameter, not from calckeyfield.
        DynamicObject sca = sysParam(org, acct, "sca", "", true);
        assertEquals(keys("auxpty", "lot", "material", "xdim"), CalcKeycolHelper.getCostaccountReductKeyCols(o, a, "sca"));
        // Turning off only reductrestorekeycol is enough to make the reduction columns null again.
        store(sca, "reductrestorekeycol", false);
        assertNull(CalcKeycolHelper.getCostaccountReductKeyCols(o, a, "sca"));
    }

    // ---------------------------------------------------------------- cost-object keys

    private static DynamicObject costObject(String lot, long calcKey, String keyFields, String noUpdate, DynamicObject material) {
        // Group key fields start at 0 with the same key field string, so a test can tell whether
        // the normal or the group columns were written.
        return save("cad_costobject", "material", material, "lot", lot, "calckeycol", calcKey, "keycolfield", keyFields,
                "grpcalckeycol", 0L, "grpkeycolfield", keyFields, "noupdatecostfields", noUpdate);
    }

    /** A group account of a new org, the only aca account its start record enables. */
    private DynamicObject groupAccount(DynamicObject groupOrg) {
        // The group account is marked as the main account of its org.
        DynamicObject grp = save("cal_bd_costaccount", "number", "G", "calorg", groupOrg, "enable", true,
                "ismainaccount", true);
        // The group-cost setting puts the org in group mode with the ELIMINPRICE scenario.
        save("cad_grpcostsetting", "org", groupOrg, "costaccount", grp, "grpcostmode", "group",
                "grpcostscen", GroupCostHelper.ELIMINPRICE);
        // A start record whose only entry is the group account, enabled and initialised, for aca.
        DynamicObject start = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        add(start, "entryentity", "costaccount", grp, "isenabled", true, "isinit", true);
        store(start, "org", groupOrg, "appnum", "aca");
        // Group dimensions are material and lot, with reduction off.
        sysParam(groupOrg, grp, "aca", "material,lot", false);
        return grp;
    }

    @Test
    void costObjectKeysAreWrittenToTheColumnsOfTheAccountType() {
        // co1 has no key yet, co2 carries the lot setnull setting, co3 already holds key 999; all
        // three share material M1.
        DynamicObject co1 = costObject("L1", 0L, "material,lot", "", m1);
        DynamicObject co2 = costObject("L2", 0L, "material,lot", SETNULL_LOT, m1);
        DynamicObject co3 = costObject("L1", 999L, "material,lot", "", m1);
        // Each cost object id maps to its key field list and its no-update setting.
        Map<Long, Tuple2<String, String>> map = new HashMap<>();
        for (DynamicObject co : new DynamicObject[] {co1, co2, co3}) {
            map.put(id(co), new Tuple2<>("material,lot", co.getString("noupdatecostfields")));
        }

        CalcKeycolHelper.costobjectGenKeyCol(id(org), id(acct), "aca", map, null, false, false, null);

        // co1 gets the material and lot L1 key, and its key fields are stored sorted with a
        // leading comma: ",lot,material".
        assertEquals(key("material", m1, "lot", "L1"), load("cad_costobject", co1).getLong("calckeycol"));
        assertEquals(",lot,material", load("cad_costobject", co1).getString("keycolfield"));
        // co2's lot is set to null, so its key covers material alone, while its no-update setting
        // is left as it was.
        assertEquals(key("material", m1), load("cad_costobject", co2).getLong("calckeycol"));
        assertEquals(",material", load("cad_costobject", co2).getString("keycolfield"));
        assertEquals(SETNULL_LOT, load("cad_costobject", co2).getString("noupdatecostfields"));
        // A cost object that already has a non-zero key keeps it; this call writes only missing
        // keys.
        assertEquals(999L, load("cad_costobject", co3).getLong("calckeycol"));

        DynamicObject groupOrg = save("bos_org", "number", "G");
        DynamicObject grp = groupAccount(groupOrg);
        DynamicObject co4 = costObject("L4", 0L, "material,lot", "", m1);
        // With the group flag and "group" mode the key goes to grpcalckeycol, and calckeycol stays
        // 0.
        CalcKeycolHelper.costobjectGenKeyCol(id(groupOrg), id(grp), "aca",
                Collections.singletonMap(id(co4), new Tuple2<>("material,lot", "")), null, false, true, "group");
        assertEquals(key("material", m1, "lot", "L4"), load("cad_costobject", co4).getLong("grpcalckeycol"));
        assertEquals(0L, load("cad_costobject", co4).getLong("calckeycol"));
    }

    @Test
    void recalculationOverwritesKeysAndFallsBackToTheOrgsAccount() {
        DynamicObject co3 = costObject("L1", 999L, "material,lot", "", m1);
        // Recalculation rewrites co3's preset 999 with the real material and lot key.
        CalcKeycolHelper.costobjectRecalKeycol(id(org), id(acct), Collections.singleton(id(co3)), "aca");
        assertEquals(key("material", m1, "lot", "L1"), load("cad_costobject", co3).getLong("calckeycol"));

        // without an account the org's own (group) account is used, with its group columns
        DynamicObject groupOrg = save("bos_org", "number", "G");
        groupAccount(groupOrg);
        DynamicObject co4 = costObject("L4", 0L, "material,lot", "", m1);
        // A null account makes the helper use the group org's own account, so the group key column
        // is written.
        CalcKeycolHelper.costobjectRecalKeycol(id(groupOrg), null, Collections.singleton(id(co4)), "aca");
        assertEquals(key("material", m1, "lot", "L4"), load("cad_costobject", co4).getLong("grpcalckeycol"));
        assertEquals(0L, load("cad_costobject", co4).getLong("calckeycol"));

        // an account without dimensions only refreshes the key fields of the listed cost objects
        DynamicObject plainOrg = save("bos_org", "number", "P");
        DynamicObject co5 = costObject("L5", 0L, "", SETNULL_LOT, m1);
        Map<Long, Tuple2<String, String>> map = new HashMap<>();
        map.put(id(co5), new Tuple2<>("project,lot", SETNULL_LOT));
        map.put(id(co3), new Tuple2<>("project,lot", ""));
        // Only ids in the last set are written: co5 is refreshed and co3, listed in the map but
        // not the set, keeps its earlier fields.
        CalcKeycolHelper.costobjectGenKeyCol(id(plainOrg), 0L, "aca", map, Collections.singleton(id(co5)));
        // co5's field list "project,lot" loses lot to setnull and gains material, stored sorted
        // with no leading comma; its key stays 0.
        assertEquals("material,project", load("cad_costobject", co5).getString("keycolfield"));
        assertEquals(0L, load("cad_costobject", co5).getLong("calckeycol"));
        assertEquals(",lot,material", load("cad_costobject", co3).getString("keycolfield"));
    }

    @Test
    void recalculationWithoutCostObjectsTakesThoseOfTheCurrentPeriod() {
        // February and March periods of one type; the control row below makes March the current
        // period of account A.
        DynamicObject type = save("bd_periodtype", "number", "M");
        DynamicObject feb = save("bd_period", "periodtype", type, "periodyear", 2024, "periodnumber", 2,
                "isadjustperiod", false, "begindate", d(2024, 2, 1), "enddate", d(2024, 2, 29));
        DynamicObject mar = save("bd_period", "periodtype", type, "periodyear", 2024, "periodnumber", 3,
                "isadjustperiod", false, "begindate", d(2024, 3, 1), "enddate", d(2024, 3, 31));
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        add(ctrl, "entry", "costaccount", acct, "currentperiod", mar);
        store(ctrl, "org", org);
        DynamicObject resulted = costObject("L1", 0L, "material,lot", "", m1);
        // booked is dated 5 March, inside the current period; earlier is dated 5 February, outside
        // it.
        DynamicObject booked = store(costObject("L2", 0L, "material,lot", "", m1), "org", org, "costaccount", acct,
                "bookdate", d(2024, 3, 5));
        DynamicObject earlier = store(costObject("L3", 0L, "material,lot", "", m1), "org", org, "costaccount", acct,
                "bookdate", d(2024, 2, 5));
        // Only resulted has an sca calc result, and that result is in February.
        save("sca_calcresult", "org", org, "costaccount", acct, "period", feb, "costobject", resulted);
        // This parameter gives sca the dimensions material and lot.
        save("bos_appparam", "app", "/KIUHEXROK3D", "viewtype", "10", "org", org, "name", "diffalloccols",
                "value", "material,lot");

        // With no cost object ids, sca recalculation keys the cost object with a calc result and
        // the one booked in March; the February booking keeps 0.
        CalcKeycolHelper.costobjectRecalKeycol(id(org), id(acct), null, "sca");
        assertEquals(key("material", m1, "lot", "L1"), load("cad_costobject", resulted).getLong("calckeycol"));
        assertEquals(key("material", m1, "lot", "L2"), load("cad_costobject", booked).getLong("calckeycol"));
        assertEquals(0L, load("cad_costobject", earlier).getLong("calckeycol"));

        // the actual-cost application names the cost objects it calculated in the current period
        Host.registerService("aca.ActCostCalcService", (method, args) -> Long.valueOf(id(mar)).equals(args[2])
                ? new HashSet<>(Collections.singleton(id(earlier))) : new HashSet<Long>());
        // An empty id set behaves like null: for aca the cost objects come from that service, so
        // earlier is keyed now.
        CalcKeycolHelper.costobjectRecalKeycol(id(org), id(acct), Collections.emptySet(), "aca");
        assertEquals(key("material", m1, "lot", "L3"), load("cad_costobject", earlier).getLong("calckeycol"));
    }

    // ---------------------------------------------------------------- material allocation and collect keys

    @Test
    void allocationKeysTakeTheCostRecordDimensionsAndTheCollectExtensions() {
        // Gives the stub host a table name for aca_matalloc, since the allocation rows are
        // addressed through that table here.
        Host.declareTable("aca_matalloc", "t_sca_matalloc");
        DynamicObject period = save("bd_period", "number", "2024-03", "begindate", d(2024, 3, 1), "enddate", d(2024, 3, 31));
        DynamicObject collect = BusinessDataServiceHelper.newDynamicObject("aca_matusecollect");
        // Two collect entries whose xdim values, X1 and X2, are the extension values the
        // allocations should pick up.
        DynamicObject c1 = add(collect, "entryentity", "xdim", "X1");
        DynamicObject c2 = add(collect, "entryentity", "xdim", "X2");
        store(collect, "billno", "C");
        DynamicObject dims = save("cal_caldimension", "caldimension", "material,lot,xdim");
        // Cost records 501 and 502 have data type B, 502 with lot set to null; 503 has data type
        // A.
        costRecord(501L, dims, "", "B");
        costRecord(502L, dims, SETNULL_LOT, "B");
        costRecord(503L, dims, "", "A");
        DynamicObject a1 = alloc(period, 501L, c1, "L1", 0L);
        DynamicObject a2 = alloc(period, 502L, c2, "L2", 0L);
        DynamicObject a3 = alloc(period, 503L, c1, "L3", 0L);
        // a4 already holds key 77, so it should be left alone.
        DynamicObject a4 = alloc(period, 501L, c1, "L4", 77L);

        CalcKeycolHelper.genGroupMatAllocCalcKey(null, id(org), id(acct), id(period), "aca");

        // a1 takes material and lot from its own row and xdim X1 from the collect entry it points
        // to.
        assertEquals(key("material", m1, "lot", "L1", "xdim", "X1"), load("aca_matalloc", a1).getLong("calckeycol"));
        assertEquals(",lot,material,xdim", load("aca_matalloc", a1).getString("keycolfield"));
        // a2's record sets lot to null, so its key has material and xdim only.
        assertEquals(key("material", m1, "xdim", "X2"), load("aca_matalloc", a2).getLong("calckeycol"));
        assertEquals(",material,xdim", load("aca_matalloc", a2).getString("keycolfield"));
        // a3's record has data type A, so its key covers material alone and the field string has
        // no leading comma.
        assertEquals(key("material", m1), load("aca_matalloc", a3).getLong("calckeycol"));
        assertEquals("material", load("aca_matalloc", a3).getString("keycolfield"));
        // The preset key survives, as with cost objects.
        assertEquals(77L, load("aca_matalloc", a4).getLong("calckeycol"));
    }

    private void costRecord(long srcEntry, DynamicObject dims, String noUpdate, String dataType) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
        // The entry's bizbillentryid is what an allocation's matusesrcbillentryid points to,
        // linking each allocation to its record's dimensions and no-update setting.
        add(r, "entry", "bizbillentryid", srcEntry, "caldimension", dims, "noupdatecalfields", noUpdate);
        // Audited (C) and booked on 10 March, inside the period the allocation test uses.
        store(r, "costaccount", acct, "billstatus", "C", "datatype", dataType, "bookdate", d(2024, 3, 10));
    }

    private DynamicObject alloc(DynamicObject period, long srcEntry, DynamicObject collectEntry, String lot, long key) {
        // keycolfield starts as a single space; a4's key argument is the only non-zero one.
        return save("aca_matalloc", "org", org, "costaccount", acct, "period", period, "calckeycol", key,
                "matusesrcbillentryid", srcEntry, "matcollect", id(collectEntry), "material", m1, "lotcoderule", lot,
                "keycolfield", " ");
    }

    @Test
    void allocationAndCollectBillsGetTheirKeysInMemory() {
        DynamicObject alloc = set(BusinessDataServiceHelper.newDynamicObject("aca_matalloc"), "billno", "MA",
                "material", m1, "lotcoderule", "L1");
        DynamicObject collect = set(BusinessDataServiceHelper.newDynamicObject("aca_matusecollect"), "xdim", "X9");
        Set<String> dims = keys("lot", "material", "xdim");

        // In memory, with lot set to null, the allocation key uses material from the bill and xdim
        // X9 from the collect bill.
        CalcKeycolHelper.genMatAllocCalcKey(dims, "material,lot,xdim", SETNULL_LOT, alloc, collect, "sca");
        assertEquals(key("material", m1, "xdim", "X9"), alloc.getLong("calckeycol"));
        assertEquals(",material,xdim", alloc.getString("keycolfield"));

        // With no dimensions only the field string changes, in the same way as for cost objects:
        // lot is dropped, material added, sorted.
        CalcKeycolHelper.genMatAllocCalcKey(keys(), "project,lot", SETNULL_LOT, alloc, collect, "aca");
        assertEquals("material,project", alloc.getString("keycolfield"));

        DynamicObject bill = set(BusinessDataServiceHelper.newDynamicObject("aca_matusecollect"), "billno", "MC",
                "xdim", "X5");
        DynamicObject entry = add(bill, "entryentity", "material", m1, "lotcoderule", "L5");
        // The collect entry gets its key in keycolid and its fields in keycol; xdim X5 comes from
        // the bill header, not the entry.
        CalcKeycolHelper.genMatCollectCalcKey(entry, bill, dims, "lot,xdim", null, "aca");
        assertEquals(key("material", m1, "lot", "L5", "xdim", "X5"), entry.getLong("keycolid"));
        assertEquals("material,lot,xdim", entry.getString("keycol"));
    }

    // ---------------------------------------------------------------- WIP, half-product and extra-price keys

    /** A bill with one entry whose sub-entries carry material, auxpty, lot and calc key under the given names. */
    private DynamicObject wip(String entity, String material, String aux, String... lots) {
        // Every bill has one entry; each lot becomes a sub-entry with material M1, aux value 7
        // under the given field names and key 0.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        DynamicObject entry = add(bill, "entryentity", "seq", 1);
        for (String lot : lots) {
            // Lots starting with S are marked as system imports and all others as manual, which
            // the adjustment test relies on.
            add(entry, "subentryentity", material, m1, aux, 7L, "lot", lot, "calckeycol", 0L,
                    "subdatatype", lot.startsWith("S") ? "sysImport" : "manual");
        }
        return store(bill, "org", org);
    }

    @Test
    void wipLinesGetTheKeysOfTheirMaterialDimensions() {
        // The three bill types use different material and aux field names, which the helpers must
        // resolve for each entity.
        DynamicObject enter = wip("aca_ewipenter", "submateriel", "subauxpty", "L1", "L2");
        DynamicObject init = wip("aca_wipcostinit", "submateriel", "subauxpty", "L1");
        DynamicObject adjust = wip("aca_wipadjustbill", "submaterial", "auxpty", "L1", "S1");
        Set<String> dims = keys("auxpty", "lot", "material");
        // Table names for the three sub-entry entities, as the stub host needs them for
        // table-level access.
        Host.declareTable("aca_ewipenter.subentryentity", "t_aca_ewipentersubentry");
        Host.declareTable("aca_wipcostinit.subentryentity", "t_aca_wipcostinitsubentry");
        Host.declareTable("aca_wipadjustbill.subentryentity", "t_aca_wipadjustbilldetail");

        // Passing null dimensions falls back to the account's aca set, which has no auxpty, so the
        // enter keys hold material and lot only.
        CalcKeycolHelper.wipEntryGenKeycol(id(org), id(acct), Collections.singletonList(id(enter)), null);
        CalcKeycolHelper.wipCostInitGenKeycol(id(org), id(acct), Collections.singletonList(id(init)), dims);
        CalcKeycolHelper.wipAdjustGenKeycol(id(org), id(acct), Collections.singletonList(id(adjust)), dims);

        String calcKeycol = "entryentity.subentryentity.calckeycol";
        assertEquals(Arrays.asList(key("material", m1, "lot", "L1"), key("material", m1, "lot", "L2")),
                column("aca_ewipenter", calcKeycol, id(enter)));
        // With auxpty among the dimensions the aux value 7 enters the key under the name
        // auxproperty.
        long withAux = key("material", m1, "lot", "L1", "auxproperty", 7L);
        assertEquals(Collections.singletonList(withAux), column("aca_wipcostinit", calcKeycol, id(init)));
        // The adjustment's system-import line S1 keeps 0 while its manual line L1 is keyed.
        assertEquals(Arrays.asList(withAux, 0L), column("aca_wipadjustbill", calcKeycol, id(adjust)));
    }

    @Test
    void halfProductStructuresAndExtraPricesUseTheReductionDimensions() {
        Host.declareTable("sca_halfprdstructure.entryentity", "t_sca_halfprdstructentry");
        // Two sub-elements of types 001 and 002; only the sub-entry with type 001 should be keyed.
        DynamicObject material = save("cad_subelement", "number", "MAT", "type", "001");
        DynamicObject labour = save("cad_subelement", "number", "LAB", "type", "002");
        DynamicObject m2 = save("bd_material", "number", "M2");
        DynamicObject half = BusinessDataServiceHelper.newDynamicObject("sca_halfprdstructure");
        add(half, "entryentity", "submaterial", m2, "sublot", "S1", "subelement", material,
                "subcalckeycol", 0L, "submaterialauxprop", 0L);
        add(half, "entryentity", "submaterial", m2, "sublot", "S2", "subelement", labour,
                "subcalckeycol", 0L, "submaterialauxprop", 0L);
        // The header has lot H1 and xdim HX, with aux values and keys all 0.
        store(half, "material", m1, "lot", "H1", "xdim", "HX", "auxprop", 0L, "calckeycol", 0L);

        CalcKeycolHelper.halfPrdStructGenKeycol(id(org), id(acct), Collections.singletonList(id(half)), "aca", null);

        // The header key covers material, lot and xdim, while the sub-entry key (S1) covers
        // material M2 and lot only.
        assertEquals(key("material", m1, "lot", "H1", "xdim", "HX"), load("sca_halfprdstructure", half).getLong("calckeycol"));
        assertEquals(Arrays.asList(key("material", m2, "lot", "S1"), 0L),
                column("sca_halfprdstructure", "entryentity.subcalckeycol", id(half)));

        DynamicObject price = set(BusinessDataServiceHelper.newDynamicObject("aca_proextraprice"), "material", m1,
                "lot", "P1", "xdim", "X1");
        // The extra-price key is returned rather than stored and uses the same reduction
        // dimensions.
        assertEquals(Long.valueOf(key("material", m1, "lot", "P1", "xdim", "X1")),
                CalcKeycolHelper.getProductExtraPriceGenKeycolId(id(org), id(acct), price, "aca", null));
        // With reductcalckeycol off the extra-price call returns null instead of a key.
        store(acaParam, "reductcalckeycol", false);
        assertNull(CalcKeycolHelper.getProductExtraPriceGenKeycolId(id(org), id(acct), price, "aca", null));
    }

    // ---------------------------------------------------------------- dimension to field mapping

    @Test
    void dimensionsMapToTheFieldsAnEntityHas() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("aca_wipadjustbill");
        // The sub-entry has xdim and both lot_s and sublot, so the tests can show which lot field
        // is chosen for each prefix.
        add(add(bill, "entryentity", "seq", 1), "subentryentity", "xdim", "X", "lot_s", "L", "sublot", "L");
        store(bill, "billno", "W");
        MainEntityType type = MetadataServiceHelper.getDataEntityType("aca_wipadjustbill");
        // Each found field comes back as a query fragment with a leading comma and the dimension
        // name as alias.
        assertEquals(",entryentity.subentryentity.xdim as xdim", CalcKeycolHelper.getEntityUseFields(type, "xdim"));
        // With the "sub" prefix lot maps to lot_s; with "bill", the name "no" maps to billno.
        assertEquals(",entryentity.subentryentity.lot_s as lot", CalcKeycolHelper.getEntityUseFields(type, "lot", "sub"));
        assertEquals(",billno as no", CalcKeycolHelper.getEntityUseFields(type, "no", "bill"));
        // A dimension the entity lacks gives a single space for query fields and null for the
        // database field.
        assertEquals(" ", CalcKeycolHelper.getEntityUseFields(type, "project"));
        // The database name of lot_s gets an f prefix.
        assertEquals("flot_s", CalcKeycolHelper.getEntityUseDbFields(type, "lot", "sub"));
        assertNull(CalcKeycolHelper.getEntityUseDbFields(type, "project", ""));

        // The aca key fields now also include auxpty, and the cost object has fields auxpty, lot
        // and xdim_s.
        store(acaParam, "calckeyfield", "material,auxpty,lot,xdim");
        save("cad_costobject", "auxpty", 7L, "lot", "L", "xdim_s", "X");
        Map<String, Tuple2<String, IDataEntityProperty>> all = CalcKeycolHelper.getCostObjectKeyColFieldMap(id(org), id(acct), true);
        // material is absent from the map even though it is configured, and xdim resolves to the
        // xdim_s field.
        assertEquals(keys("auxpty", "lot", "xdim"), all.keySet());
        assertEquals("xdim_s", all.get("xdim").t1);
        assertEquals("lot", all.get("lot").t2.getName());
        // Passing false leaves auxpty out of the map, leaving lot and xdim.
        assertEquals(keys("lot", "xdim"), CalcKeycolHelper.getCostObjectKeyColFieldMap(id(org), id(acct), false).keySet());
    }

    // ---------------------------------------------------------------- process-cost settings

    private DynamicObject processParam(DynamicObject o, DynamicObject account, boolean process, boolean alloc,
            boolean byRoute, boolean byGroup) {
        // itembysubelement is always false here, so the ORed map below must keep it false.
        return save("cad_sysparam", "org", o, "costaccount", account, "processcost", process, "prodalloc", alloc,
                "stdcalcbyroute", byRoute, "relatmatbygroup", byGroup, "itembysubelement", false);
    }

    @Test
    void processSettingsAreReadPerAccountAndOredPerOrg() {
        DynamicObject org2 = save("bos_org", "number", "O2");
        DynamicObject a1 = save("cal_bd_costaccount", "number", "A1");
        DynamicObject a2 = save("cal_bd_costaccount", "number", "A2");
        DynamicObject a3 = save("cal_bd_costaccount", "number", "A3");
        DynamicObject a4 = save("cal_bd_costaccount", "number", "A4");
        // a1 uses process cost; a2 has only product allocation; a3 has neither; a4 is process cost
        // under a second org.
        processParam(org, a1, true, true, false, true);
        processParam(org, a2, false, true, true, false);
        processParam(org2, a3, false, false, false, false);
        processParam(org2, a4, true, false, true, true);
        DynamicObject costType = save("cad_costtype", "number", "CT");
        DynamicObject other = save("cad_costtype", "number", "CT2");
        DynamicObject start = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        // The sca start record enables a1 to a3; a1 and a2 get cost type CT and a3 gets CT2, all
        // in force.
        for (DynamicObject a : new DynamicObject[] {a1, a2, a3}) {
            add(start, "entryentity", "costaccount", a, "isenabled", true);
            save("cal_bd_costtypeorg", "costtype", a == a3 ? other : costType, "costaccount", a, "bizstatus", "1",
                    "effectdate", d(2000, 1, 1), "invaliddate", d(2999, 1, 1));
        }
        store(start, "org", org, "appnum", "sca");
        // a4 also gets CT, but its status is 0 and it is absent from the start record, so it must
        // not count.
        save("cal_bd_costtypeorg", "costtype", costType, "costaccount", a4, "bizstatus", "0",
                "effectdate", d(2000, 1, 1), "invaliddate", d(2999, 1, 1));

        // The process flag gives the process mode; product allocation alone gives costcenter;
        // neither flag, or account 0, gives none.
        assertEquals(ProcessCostModeEnum.process, ProcessCostHelper.getProcessCostType(id(a1)));
        assertEquals(ProcessCostModeEnum.costcenter, ProcessCostHelper.getProcessCostType(id(a2)));
        assertEquals(ProcessCostModeEnum.none, ProcessCostHelper.getProcessCostType(id(a3)));
        assertEquals(ProcessCostModeEnum.none, ProcessCostHelper.getProcessCostType(0L));
        assertTrue(ProcessCostHelper.isEnableProcessCost(id(a1)));
        assertFalse(ProcessCostHelper.isEnableProcessCost(id(a2)));
        // Accounts with either flag are kept, so a3 and the unknown 999 drop out.
        assertEquals(new HashSet<>(Arrays.asList(id(a1), id(a2))), ProcessCostHelper.getEnableProcessCostOrProdAllocCostAccount(
                new HashSet<>(Arrays.asList(id(a1), id(a2), id(a3), 999L))));

        // For CT the flags of a1 and a2 are ORed per org: route false or true, group true or
        // false, giving true and true, while subelement stays false.
        Map<String, Boolean> ored = new HashMap<>();
        ored.put("stdcalcbyroute", true);
        ored.put("relatmatbygroup", true);
        ored.put("itembysubelement", false);
        assertEquals(Collections.singletonMap(id(org), ored), ProcessCostHelper.getStdCalcParamMap(id(costType), "sca"));
        // No aca start record exists, so aca gets an empty map.
        assertEquals(Collections.emptyMap(), ProcessCostHelper.getStdCalcParamMap(id(costType), "aca"));
        assertTrue(ProcessCostHelper.isStdUpdateByRoute(id(costType)));
        // CT2 belongs only to a3, whose route flag is false.
        assertFalse(ProcessCostHelper.isStdUpdateByRoute(id(other)));
    }

    // ---------------------------------------------------------------- process structure and quantities

    private static DynamicObject line(long cc, String seq, String oprno, long src) {
        // Order entry 500 matches the cost object's probill below.
        return line(500L, cc, seq, oprno, src);
    }

    private static DynamicObject line(long orderEntry, long cc, String seq, String oprno, long src) {
        return save("cad_processstructure", "mftorderentryid", orderEntry, "costcenter", cc, "workcenter", 7L,
                "processseq", seq, "oprno", oprno, "processrouteid", 8L, "srcprocessid", src, "oproperation", 9L,
                "workstation", 10L, "oprdescription", "op " + oprno);
    }

    private static ProcessStructInfo info(long processEntry, long cc) {
        // Only the line id and cost center are set; the list-based match reads just these.
        ProcessStructInfo info = new ProcessStructInfo();
        info.setProcessentryid(processEntry);
        info.setCostcenterId(cc);
        return info;
    }

    @Test
    void processLinesMatchByLineThenRelatedLineThenCostCenter() {
        // Line l3 is in center 12 at seq 3, l1 in 11 at seq 1, and l2 in 12 at seq 2; related
        // points at l1 and chained points at related.
        long co = id(save("cad_costobject", "number", "CO", "probill", 500L));
        long l3 = id(line(12L, "3", "0030", 0L));
        long l1 = id(line(11L, "1", "0010", 0L));
        long l2 = id(line(12L, "2", "0020", 0L));
        long chained = id(line(13L, "1", "0016", 0L));
        long related = id(line(13L, "1", "0015", l1));
        store(BusinessDataServiceHelper.loadSingle(chained, "cad_processstructure"), "srcprocessid", related);
        // Lines that derive from another are folded into their root, so only l1, l2 and l3 remain
        // in the map.
        Map<Long, List<ProcessStructInfo>> map = ProcessCostHelper.getProcessInfoMap(Collections.singleton(co));

        // An exact line id wins over the cost center: l2 is found though center 11 is passed.
        assertEquals(Long.valueOf(l2), ProcessCostHelper.matchProcessInfo(co, 11L, l2, map, false).getProcessentryid());
        assertEquals(Long.valueOf(l1), ProcessCostHelper.matchProcessInfo(co, 0L, related, map, false).getProcessentryid());
        // The chain chained, then related, then l1 is followed to the root line.
        assertEquals(Long.valueOf(l1), ProcessCostHelper.matchProcessInfo(co, 0L, chained, map, false).getProcessentryid());
        assertEquals(3, map.get(co).size());
        // With an unknown id and true, the first line of center 12 (l2, seq 2) is chosen; with an
        // unknown center, the first line overall (l1).
        assertEquals(Long.valueOf(l2), ProcessCostHelper.matchProcessInfo(co, 12L, 1L, map, true).getProcessentryid());
        assertEquals(Long.valueOf(l1), ProcessCostHelper.matchProcessInfo(co, 99L, 1L, map, true).getProcessentryid());
        // lines that all have ids are not matched by cost center when looking back: the last line
        assertEquals(Long.valueOf(l3), ProcessCostHelper.matchProcessInfo(co, 11L, 1L, map, false).getProcessentryid());
        // A cost object absent from the map gives null.
        assertNull(ProcessCostHelper.matchProcessInfo(co + 1, 11L, l2, map, true));

        List<ProcessStructInfo> noIds = Arrays.asList(info(0L, 11L), info(5L, 12L), info(6L, 12L), info(8L, 13L));
        // Both center-12 entries with ids (5 and 6) match; false picks the later one, 6, and true
        // the earlier, 5.
        assertEquals(Long.valueOf(6L), ProcessCostHelper.matchProcessInfo(12L, 5L, noIds, false).getProcessentryid());
        assertEquals(Long.valueOf(5L), ProcessCostHelper.matchProcessInfo(12L, 5L, noIds, true).getProcessentryid());

        // a structure whose every line derives from another has no root line to fold into
        long orphan = id(save("cad_costobject", "name", "CO-X", "probill", 600L));
        // The only line derives from id 1, so no root line exists in the structure.
        line(600L, 11L, "1", "0010", 1L);
        KDBizException e = assertThrows(KDBizException.class,
                () -> ProcessCostHelper.getProcessInfoMap(Collections.singleton(orphan)));
        // The message names the cost object CO-X.
        assertEquals("成本核算对象“CO-X”生成工序结构单未匹配到原工序。", e.getMessage());
    }

    @Test
    void startQuantitiesAddPlannedOutputToLastPeriodsEnd() {
        long pre = 41L;
        long cur = 42L;
        DynamicObject co1 = save("cad_costobject", "number", "CO1");
        DynamicObject co2 = save("cad_costobject", "number", "CO2");
        // Only audited (C) planned bills count: 100 for co1 and 7 for co2, while co1's status-A
        // bill of 5 is ignored.
        planned(co1, "100", "C");
        planned(co1, "5", "A");
        planned(co2, "7", "C");
        DynamicObject sca = BusinessDataServiceHelper.newDynamicObject("sca_calcresult");
        // Of the previous sca results only the caltype 5 row counts, adding 20 to co1; the caltype
        // 1 row of 99 is ignored.
        add(sca, "entryentity", "caltype", "5", "obj", co1, "pdendqty", new BigDecimal("20"));
        add(sca, "entryentity", "caltype", "1", "obj", co1, "pdendqty", new BigDecimal("99"));
        store(sca, "org", org, "costaccount", acct, "period", pre);
        DynamicObject aca = BusinessDataServiceHelper.newDynamicObject("aca_calcresult");
        add(aca, "entryentity", "type", "finalResult", "relacostobject", co1, "pdendqty", new BigDecimal("20"),
                "endadjqty", new BigDecimal("3"));
        store(aca, "org", org, "costaccount", acct, "period", pre);
        // Two audited START adjustments of 4 each in the current period, at cost centers 0 and 11.
        for (long cc : new long[] {0L, 11L}) {
            save("aca_wipadjustbill", "org", org, "costaccount", acct, "period", cur, "costobject", co1, "billstatus", "C",
                    "pccostcenter", cc, "processentryid", 0L, "adjusttype", "START", "adjustqty", new BigDecimal("4"));
        }
        ProcessInCalcParam param = new ProcessInCalcParam();
        param.setAppNum("sca");
        param.setOrgId(id(org));
        param.setCostaccountId(id(acct));
        param.setPeriodId(cur);
        param.setPrePeriodId(pre);
        // The planned bills' business date lies inside this date range.
        param.setStartDate(d(2025, 1, 1));
        param.setEndDate(d(2025, 1, 31));
        List<Long> ids = Arrays.asList(id(co1), id(co2));

        Map<Long, BigDecimal> sca0 = ProcessCostHelper.getCostobjectStartQtyMap(param, ids);
        // sca: 100 planned plus 20 previous end gives 120; co2 has only its 7 planned.
        assertEquals(0, new BigDecimal("120").compareTo(sca0.get(id(co1))));
        assertEquals(0, new BigDecimal("7").compareTo(sca0.get(id(co2))));
        param.setAppNum("aca");
        Map<Long, BigDecimal> aca0 = ProcessCostHelper.getCostobjectStartQtyMap(param, ids);
        // aca gives 127, which is 7 above the sca figure, so the aca result's end adjustment and
        // the START bills add to the start quantity here.
        assertEquals(0, new BigDecimal("127").compareTo(aca0.get(id(co1))));
        // co2 is still in the map, with its planned quantity alone.
        assertEquals(2, aca0.size());
    }

    private void planned(DynamicObject co, String qty, String status) {
        // Planned bills are dated within the param's range and belong to org O and account A,
        // differing only in cost object, status and quantity.
        save("cad_plannedoutputbill", "accountorg", org, "costaccount", acct, "costobject", co, "bizdate",
                d(2025, 1, 10), "billstatus", status, "qty", new BigDecimal(qty));
    }
}
