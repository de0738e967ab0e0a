/*
 * Tests element and subelement resolution, calc dimensions, default subelements, cost types,
 * material filters, cost centers and related helpers against rows seeded through Seed's obj,
 * entry, save, seed and load. setUp clears stored data and the static subelement config cache,
 * then sets user 7. It also declares which fields reference which entities, so seeded ids resolve
 * as references when the helpers read them. Each test seeds its own masters and bills and compares
 * helper output with expected ids or maps. Fixed calendar days come from date(); helpers that
 * compare with today get offsets from now through days().
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.user;
import static kd.macc.cad.common.helper.Seed.entry;
import static kd.macc.cad.common.helper.Seed.load;
import static kd.macc.cad.common.helper.Seed.obj;
import static kd.macc.cad.common.helper.Seed.save;
import static kd.macc.cad.common.helper.Seed.seed;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs of elements and subelements of materials, calc dimensions, default subelements, cost types,
 * material filters, element relations, cost centers and their source mappings, routing entries, allocation
 * standards and the effective aux property.
 */
class ElementCostCenterJobsTest {

    /**
     * Subelement id that SubElementAndMatHelper falls back to when no default is configured; one
     * test saves a cad_subelement under this id.
     */
    private static final long DEF_001 = 773175233367685120L;

    /**
     * Org O1, with one structure row in view "10" and no parent.
     */
    private long org;
    /**
     * Group standard shared by every group detail and subelement bill unless a test seeds another
     * one.
     */
    private long std;

    @BeforeEach
    void setUp() {
        Host.reset();
        // Passing null is how the tests clear the cache for every org at once.
        SubElementAndMatHelper.clearSubElementConfigCache(null);
        user("7");
        // The "!" matches the separator in the longnumber values the tests seed, such as
        // "01!0102!010203".
        Host.declareParent("bd_materialgroup", "parent", "!");
        String[][] refs = {{"aca_subelementandmat", "org", "bos_org", "subelement", "cad_subelement", "groupstandard",
            "bd_materialgroupstandard"}, {"aca_subelementandmat.entryentity", "material", "bd_material", "materialgroup",
            "bd_materialgroup"}, {"cad_matcalcseting", "costtype", "cad_costtype", "materialgrpstd",
            "bd_materialgroupstandard"}, {"cad_matcalcseting.entryentity", "material", "bd_material", "materialgroup",
            "bd_materialgroup", "calcdimension", "cad_calcdimension"}, {"bd_materialgroupdetail", "material",
            "bd_material", "group", "bd_materialgroup", "standard", "bd_materialgroupstandard"}, {"cad_elementdetail",
            "element", "cad_element", "subelement", "cad_subelement", "elementtype", "cad_elementtype"},
            {"cad_subelementdef", "useorg", "bos_org", "subelement", "cad_subelement"}, {"bos_org.structure", "parent",
            "bos_org"}, {"cad_element", "elementtype", "cad_elementtype"}, {"bos_org", "belongcorporation", "bos_org"},
            {"bos_costcenter", "accountorg", "bos_org"}, {"bos_costcentersourcemap", "costcenter", "bos_costcenter"}};
        // Each row names an entity and then field/target pairs, so r[i] is a field and r[i + 1]
        // the entity it references.
        for (String[] r : refs) {
            for (int i = 1; i < r.length; i += 2) {
                Host.declareRef(r[0], r[i], r[i + 1]);
            }
        }
        org = org("O1", "10", null);
        std = seed("bd_materialgroupstandard", "number", "STD");
    }

    /** The per-org subelement config cache outlives Host.reset; ids start over in every test. */
    @AfterEach
    void tearDown() {
        SubElementAndMatHelper.clearSubElementConfigCache(null);
    }

    // ---------------------------------------------------------------- seeding

    static Date date(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the date is local midnight; Calendar months are
        // 0-based, hence m - 1.
        c.clear();
        c.set(y, m - 1, d);
        return c.getTime();
    }

    static Date days(int n) {
        // The long literal keeps the product long: days(400) is 34,560,000,000 ms, which int
        // arithmetic would overflow.
        return new Date(System.currentTimeMillis() + n * 86_400_000L);
    }

    /** A bos_org with a structure row per view: view, parent id (or null), view, parent, ... */
    static long org(String number, Object... viewParents) {
        DynamicObject o = obj("bos_org", "number", number, "name", number);
        // Pairs are view and parent; i + 1 < length skips a trailing odd value, and org("CORP")
        // with no pairs saves an org without structure rows.
        for (int i = 0; i + 1 < viewParents.length; i += 2) {
            entry(o, "structure", "view", viewParents[i], "parent", viewParents[i + 1]);
        }
        return save(o);
    }

    static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** A subelement with its element (a cad_elementdetail row); returns {element, subelement}. */
    private long[] subelement(String number, String type) {
        long sub = seed("cad_subelement", "number", number, "name", "N" + number, "type", type, "enable", "1",
            "syncflag", true);
        long element = seed("cad_element", "number", "E" + number, "type", type);
        seed("cad_elementdetail", "element", element, "subelement", sub);
        return new long[] {element, sub};
    }

    private long group(String number, String longNumber) {
        return seed("bd_materialgroup", "number", number, "longnumber", longNumber);
    }

    private long material(String number, long group, long standard) {
        // Audited (status "C") and enabled, and placed in the group under the given standard
        // through a bd_materialgroupdetail row.
        long mat = seed("bd_material", "number", number, "status", "C", "enable", true);
        seed("bd_materialgroupdetail", "material", mat, "group", group, "standard", standard);
        return mat;
    }

    /** An aca_subelementandmat bill giving the subelement to materials (ids) or, with group=true, groups. */
    private void subEleMat(long sub, Date from, Date to, boolean group, long... ids) {
        // An audited bill of org O1 under std, effective from "from" to "to", with one entry per
        // id on the material or the materialgroup field.
        DynamicObject bill = obj("aca_subelementandmat", "org", org, "subelement", sub, "groupstandard", std,
            "effectdate", from, "expdate", to, "status", "C");
        for (long id : ids) {
            entry(bill, "entryentity", group ? "materialgroup" : "material", id);
        }
        save(bill);
    }

    private static Map<Long, List<Long>> flat(Map<Long, Long[]> map) {
        // Long[] values are turned into lists because arrays compare by identity, and assertEquals
        // on maps would fail on equal contents.
        return map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> Arrays.asList(e.getValue())));
    }

    // ---------------------------------------------------------------- material -> element, subelement

    @Test
    void subElementOfMaterialBeatsNearestGroupBeatsOrgDefault() {
        long[] s1 = subelement("S1", "001");
        long[] s2 = subelement("S2", "001");
        long[] s3 = subelement("S3", "002");
        long[] def = subelement("SD", "001");
        seed("cad_subelementdef", "useorg", org, "type", "001", "subelement", def[1], "modifydate", date(2024, 1, 1));
        long g1 = group("01", "01");
        // Longnumbers chain 01, 01!0102 and 01!0102!010203. Group 010 shares the prefix "01" but
        // is not under 01.
        long g12 = group("0102", "01!0102");
        long g123 = group("010203", "01!0102!010203");
        long g010 = group("010", "010");
        long direct = material("M1", g123, std);
        long viaGroup = material("M2", g123, std);
        long lookalike = material("M3", g010, std);
        long otherStd = material("M4", g123, seed("bd_materialgroupstandard", "number", "STD2"));
        subEleMat(s1[1], date(2024, 1, 1), date(2099, 1, 1), true, g1);
        subEleMat(s2[1], date(2024, 1, 1), date(2099, 1, 1), true, g12);
        subEleMat(s3[1], date(2024, 1, 1), date(2099, 1, 1), false, direct);
        // viaGroup's own config ran only from 2020 to 2023, so it no longer applies on 2024-06-01.
        subEleMat(s1[1], date(2020, 1, 1), date(2023, 1, 1), false, viaGroup);

        Map<Long, List<Long>> expected = new HashMap<>();
        // direct takes its own S3 although its groups carry S1 and S2. viaGroup takes S2 from
        // 0102, the nearest configured ancestor, over S1 from 01. lookalike (group 010) and
        // otherStd (group standard STD2) fall to the org default SD.
        expected.put(direct, Arrays.asList(s3[0], s3[1]));
        expected.put(viaGroup, Arrays.asList(s2[0], s2[1]));
        expected.put(lookalike, Arrays.asList(def[0], def[1]));
        expected.put(otherStd, Arrays.asList(def[0], def[1]));
        Set<Long> mats = set(direct, viaGroup, lookalike, otherStd);
        Date on = date(2024, 6, 1);
        assertEquals(expected, flat(SubElementAndMatHelper.getSubElementByOrg(org, mats, on)));
        // The asked material set is left unchanged by the call.
        assertEquals(4, mats.size());
        Map<Long, List<Long>> configured = new HashMap<>(expected);
        configured.remove(lookalike);
        configured.remove(otherStd);
        // With false, materials without any config are left out instead of getting the default.
        assertEquals(configured, flat(SubElementAndMatHelper.getSubElementByOrg(org, mats, on, false)));
        assertTrue(SubElementAndMatHelper.getSubElementByOrg(org, new HashSet<>(), on).isEmpty());

        // the flat query gives the same answer
        seed("cad_bgparam", "key", "subelematFlatQuery", "value", "1");
        // The org's cached config was built before the flat-query switch, so it is cleared to make
        // the next calls run in flat mode.
        SubElementAndMatHelper.clearSubElementConfigCache(org);
        assertEquals(expected, flat(SubElementAndMatHelper.getSubElementByOrg(org, mats, on)));
        assertEquals(configured, flat(SubElementAndMatHelper.getSubElementByOrg(org, mats, on, false)));
    }

    @Test
    void anOrgWithoutConfigIsCachedUntilCleared() {
        long[] s1 = subelement("S1", "001");
        long[] def = subelement("SD", "001");
        // A shared default (useorg 0) for type "001"; O1 has no default of its own.
        seed("cad_subelementdef", "useorg", 0L, "type", "001", "subelement", def[1], "modifydate", date(2024, 1, 1));
        long mat = material("M1", group("01", "01"), std);
        Date on = date(2024, 6, 1);
        assertArrayEquals(new Long[] {def[0], def[1]},
            SubElementAndMatHelper.getSubElementByOrg(org, set(mat), on).get(mat));
        // The first call cached that O1 has no config, so this new bill is not seen until the
        // cache is cleared.
        subEleMat(s1[1], date(2024, 1, 1), date(2099, 1, 1), false, mat);
        assertArrayEquals(new Long[] {def[0], def[1]},
            SubElementAndMatHelper.getSubElementByOrg(org, set(mat), on).get(mat));
        SubElementAndMatHelper.clearSubElementConfigCache(org);
        assertArrayEquals(new Long[] {s1[0], s1[1]}, SubElementAndMatHelper.getSubElementByOrg(org, set(mat), on).get(mat));

        // the flat query reads only the asked materials: any effective config of the org keeps it re-queried
        seed("cad_bgparam", "key", "subelematFlatQuery", "value", "1");
        SubElementAndMatHelper.clearSubElementConfigCache(null);
        long mat2 = material("M2", group("02", "02"), std);
        // In flat mode the org already has an effective config (the S1 bill for mat), so mat2's
        // bill is read without a clear.
        assertArrayEquals(new Long[] {def[0], def[1]},
            SubElementAndMatHelper.getSubElementByOrg(org, set(mat2), on).get(mat2));
        subEleMat(s1[1], date(2024, 1, 1), date(2099, 1, 1), false, mat2);
        assertArrayEquals(new Long[] {s1[0], s1[1]}, SubElementAndMatHelper.getSubElementByOrg(org, set(mat2), on).get(mat2));
    }

    @Test
    void withoutAnyDefaultTheFixedMaterialSubElementMustHaveAnElement() {
        long mat = material("M1", group("01", "01"), std);
        Date on = date(2024, 6, 1);
        // With no default and no subelement under DEF_001, even the configured-only call throws.
        assertThrows(KDBizException.class, () -> SubElementAndMatHelper.getSubElementByOrg(org, set(mat), on, false));
        long element = seed("cad_element", "number", "E");
        // Saved with an explicit id so that it takes DEF_001; the element detail then links an
        // element to it.
        save(obj("cad_subelement", "id", DEF_001, "number", "FIXED"));
        seed("cad_elementdetail", "element", element, "subelement", DEF_001);
        assertArrayEquals(new Long[] {element, DEF_001}, SubElementAndMatHelper.getSubElementByOrg(org, set(mat), on).get(mat));
    }

    // ---------------------------------------------------------------- calc dimension, price priority

    /** A cad_matcalcseting rule per row: material or group (one of them 0), dimension, prioprice. */
    private void calcSetting(long costType, boolean enable, Object... rows) {
        // Rows come in fours: material, group (one of the two is 0), calc dimension and prioprice.
        DynamicObject bill = obj("cad_matcalcseting", "costtype", costType, "materialgrpstd", std, "enable", enable);
        for (int i = 0; i < rows.length; i += 4) {
            entry(bill, "entryentity", "material", rows[i], "materialgroup", rows[i + 1], "calcdimension", rows[i + 2],
                "prioprice", rows[i + 3]);
        }
        save(bill);
    }

    @Test
    void calcDimensionOfMaterialBeatsDeepestGroupAndConfiguredCodeNeedsConfigurableMaterial() {
        long ct = seed("cad_costtype", "number", "CT");
        long dimMat = seed("cad_calcdimension", "number", "D1", "dimension", ",material,auxpty,");
        long dimTop = seed("cad_calcdimension", "number", "D2", "dimension", ",material,");
        long dimDeep = seed("cad_calcdimension", "number", "D3", "dimension", ",bomversion,");
        long dimCfg = seed("cad_calcdimension", "number", "D4", "dimension", ",configuredcode,");
        long g1 = group("01", "01");
        long g12 = group("0102", "01!0102");
        long g123 = group("010203", "01!0102!010203");
        long g2 = group("02", "02");
        long direct = material("M1", g123, std);
        long deep = material("M2", g123, std);
        long top = material("M3", group("0103", "01!0103"), std);
        long cfgOn = material("M4", g2, std);
        long cfgOff = material("M5", g2, std);
        long none = material("M6", group("03", "03"), std);
        // cfgOn gets configproperties "2" and cfgOff gets "1"; only the dimension using
        // configuredcode depends on this value.
        for (long[] mc : new long[][] {{cfgOn, 2}, {cfgOff, 1}}) {
            DynamicObject mat = load("bd_material", mc[0]);
            mat.set("configproperties", String.valueOf(mc[1]));
            save(mat);
        }
        calcSetting(ct, true, direct, 0L, dimMat, false, 0L, g1, dimTop, true, 0L, g12, dimDeep, false, 0L, g2, dimCfg,
            true);
        // Neither the setting of another cost type nor a disabled setting of ct may change deep's
        // result.
        calcSetting(seed("cad_costtype", "number", "CT2"), true, deep, 0L, dimMat, true);
        calcSetting(ct, false, deep, 0L, dimMat, true);
        Set<Long> mats = set(direct, deep, top, cfgOn, cfgOff, none);

        Map<Long, Long> dims = new HashMap<>();
        MatDimensionHelper.getDimensionByMatIds(ct, mats).forEach((k, v) -> dims.put(k, v.getLong("id")));
        Map<Long, Long> expected = new HashMap<>();
        expected.put(direct, dimMat);
        // deep sits in 010203; 0102 is its deepest configured ancestor, so it takes D3 over 01's
        // D2. top sits in 0103 and only 01 is configured, so it takes D2. none's group has no
        // rule.
        expected.put(deep, dimDeep);
        expected.put(top, dimTop);
        expected.put(cfgOn, dimCfg);
        // cfgOff is missing here although its group has D4: with configproperties "1" the
        // configuredcode dimension is not returned for it.
        assertEquals(expected, dims);
        assertEquals(6, mats.size());

        dims.clear();
        MatDimensionHelper.getActDimensionByMatIds(ct, mats).forEach((k, v) -> dims.put(k, v.getLong("id")));
        // The actual-dimension call keeps D4 for cfgOff as well.
        expected.put(cfgOff, dimCfg);
        assertEquals(expected, dims);

        Map<Long, Boolean> prio = new HashMap<>();
        prio.put(direct, false);
        prio.put(deep, false);
        prio.put(top, true);
        prio.put(cfgOn, true);
        prio.put(cfgOff, true);
        // Priority follows the same winning rule as the dimension, and cfgOff is included. none
        // has no rule and no entry.
        assertEquals(prio, MatDimensionHelper.getPrioPriceByMatIds(ct, mats));
        assertTrue(MatDimensionHelper.getDimensionByMatIds(seed("cad_costtype", "number", "CT3"), mats).isEmpty());
    }

    // ---------------------------------------------------------------- default subelement

    @Test
    void defaultSubElementOfOrgBeatsSharedOneAndFallsBackToFixedIds() {
        long[] shared = subelement("S1", "001");
        long[] own = subelement("S2", "001");
        long[] shared2 = subelement("S3", "002");
        long[] own2 = subelement("S4", "002");
        long other = org("O2", "10", null);
        // Own rows beat shared ones whatever their modifydate: for "002" the org's row is older
        // than the shared one and still wins.
        seed("cad_subelementdef", "useorg", 0L, "type", "001", "subelement", shared[1], "modifydate", date(2024, 1, 1));
        seed("cad_subelementdef", "useorg", org, "type", "001", "subelement", own[1], "modifydate", date(2024, 5, 1));
        seed("cad_subelementdef", "useorg", 0L, "type", "002", "subelement", shared2[1], "modifydate", date(2024, 5, 1));
        seed("cad_subelementdef", "useorg", org, "type", "002", "subelement", own2[1], "modifydate", date(2024, 1, 1));

        assertEquals(own[1], SubElementHelper.getDefSubElementId(org, "001"));
        assertEquals(shared[1], SubElementHelper.getDefSubElementId(other, "001"));
        assertEquals(own2[1], SubElementHelper.getDefSubElementId(org, "002", false));
        assertEquals(shared2[1], SubElementHelper.getDefSubElementId(other, "002", false));
        // Type "003" has no config at all and returns a fixed id.
        assertEquals(773177997665679360L, SubElementHelper.getDefSubElementId(org, "003"));
        // Type "006" gives 0 with false and throws without it.
        assertEquals(0L, SubElementHelper.getDefSubElementId(org, "006", false));
        assertThrows(KDBizException.class, () -> SubElementHelper.getDefSubElementId(org, "006"));
        assertArrayEquals(new Long[] {own[0], own[1]}, SubElementHelper.getDefSubEleAndEleId(org, "001"));
        // The pair is element then subelement; for "004" the element part is 0.
        assertArrayEquals(new Long[] {0L, 773176352911296512L}, SubElementHelper.getDefSubEleAndEleId(org, "004"));

        assertEquals(set(own[1], own2[1]), SubElementHelper.getDefSubElementIds(org));
        assertEquals(set(shared[1], shared2[1]), SubElementHelper.getDefSubElementIds(other));

        long ct = seed("cad_costtype", "number", "CT");
        long ctNoOrg = seed("cad_costtype", "number", "CT0");
        // ct is linked to O1 from ten days ago until ten days ahead, while ctNoOrg's link ended
        // yesterday and gives {0, 0}.
        seed("cal_bd_costtypeorg", "costtype", ct, "calorg", org, "bizstatus", "1", "effectdate", days(-10),
            "invaliddate", days(10));
        seed("cal_bd_costtypeorg", "costtype", ctNoOrg, "calorg", org, "bizstatus", "1", "effectdate", days(-10),
            "invaliddate", days(-1));
        assertArrayEquals(new Long[] {own[0], own[1]}, SubElementHelper.getDefSubEleAndEleIdByCosttype(ct, "001"));
        assertArrayEquals(new Long[] {0L, 0L}, SubElementHelper.getDefSubEleAndEleIdByCosttype(ctNoOrg, "001"));
        assertEquals(own[1], SubElementHelper.getDefSubElementIdByCosttype(ct, "001"));
    }

    // ---------------------------------------------------------------- subelements visible to an org

    @Test
    void subElementsVisibleToOrgAreEnabledSyncedAndOfItsOrgOrSuperiors() {
        long parent = org("P", "10", null);
        long child = org("C", "10", parent);
        long sibling = org("S", "10", parent);
        long shared = seed("cad_subelement", "name", "shared", "type", "001", "enable", "1", "syncflag", true);
        long fromParent = seed("cad_subelement", "name", "parent", "type", "002", "createorg", parent, "enable", "1",
            "syncflag", true);
        long own = seed("cad_subelement", "name", "own", "type", "001", "createorg", child, "enable", "1", "syncflag", true);
        seed("cad_subelement", "name", "sibling", "type", "001", "createorg", sibling, "enable", "1", "syncflag", true);
        seed("cad_subelement", "name", "off", "type", "001", "createorg", child, "enable", "0", "syncflag", true);
        seed("cad_subelement", "name", "unsynced", "type", "001", "createorg", child, "enable", "1", "syncflag", false);

        // Kept rows: no create org, created by O1's parent, or created by the org itself. The
        // sibling's row, the disabled row and the unsynced row are dropped; a null type means all
        // types.
        assertEquals(set(shared, fromParent, own), SubElementHelper.getSubelementIdsByOrgId(child, null));
        assertEquals(set(shared, own), SubElementHelper.getSubelementIdsByOrgId(child, "001"));
        Map<Long, String> names = new HashMap<>();
        names.put(fromParent, "parent");
        // The map goes from id to name, and only the "002" row of the parent matches.
        assertEquals(names, SubElementHelper.getSubelementIdsByOrgIdToMap(child, "002"));
    }

    // ---------------------------------------------------------------- org range

    @Test
    void orgRangeByStrategy() {
        long child = org("C", "10", org);
        long grandChild = org("G", "10", child);
        long other = org("X", "10", null);
        org("M", "04", null);
        List<Long> given = Collections.singletonList(child);
        // Lists compare in order, which here follows the order the orgs were created. "1" and "2"
        // give the given org and its descendants. "6" includes the org passed in. "5" gives every
        // view-"10" org but not M of view "04". "7" echoes the input and "3" gives nothing.
        assertEquals(Arrays.asList(child, grandChild), ElementRelationHelper.getOrgRangBy(given, "1"));
        assertEquals(Arrays.asList(child, grandChild), ElementRelationHelper.getOrgRangBy(given, "2"));
        assertEquals(Arrays.asList(org, child, grandChild), ElementRelationHelper.getOrgRangBy(Arrays.asList(org), "6"));
        assertEquals(Arrays.asList(org, child, grandChild, other), ElementRelationHelper.getOrgRangBy(given, "5"));
        assertEquals(given, ElementRelationHelper.getOrgRangBy(given, "7"));
        assertTrue(ElementRelationHelper.getOrgRangBy(given, "3").isEmpty());
    }

    // ---------------------------------------------------------------- cost types

    @Test
    void costTypesByTypeAndCurrentOrg() {
        long other = org("O2", "10", null);
        // Only audited, enabled rows count. D is disabled and U has status "A"; S has type "2",
        // which none of the calls return.
        long actual = seed("cad_costtype", "number", "A", "type", "0", "enable", true, "status", "C", "createorg", org);
        long model = seed("cad_costtype", "number", "M", "type", "1", "enable", true, "status", "C");
        seed("cad_costtype", "number", "S", "type", "2", "enable", true, "status", "C", "createorg", org);
        seed("cad_costtype", "number", "D", "type", "0", "enable", false, "status", "C", "createorg", org);
        seed("cad_costtype", "number", "U", "type", "0", "enable", true, "status", "A", "createorg", org);
        long foreign = seed("cad_costtype", "number", "F", "type", "0", "enable", true, "status", "C", "createorg", other);

        assertEquals(set(actual, foreign), ids(ElementRelationHelper.getCostTypes()));
        assertEquals(set(model), ids(ElementRelationHelper.getModeCostTypes()));
        assertEquals(set(actual, model, foreign), ids(ElementRelationHelper.getAllCostTypes()));
        assertEquals(set(actual, model, foreign), ids(ElementRelationHelper.getCostTypesBy(null)));
        // With the current org set to O1, the blank filter drops foreign, created by another org,
        // but keeps model, which has no create org.
        RequestContext.get().setOrgId(org);
        DynamicObject[] visible = ElementRelationHelper.getCostTypesBy("");
        assertEquals(set(actual, model), ids(visible));
        // getCostTypeIds returns ids in ascending order; for an empty array it returns null, not
        // an empty set.
        assertEquals(Arrays.asList(Math.min(actual, model), Math.max(actual, model)),
            new ArrayList<>(ElementRelationHelper.getCostTypeIds(visible)));
        assertEquals("A", Arrays.stream(visible).filter(c -> c.getLong("id") == actual).findFirst().get().getString("number"));
        assertNull(ElementRelationHelper.getCostTypeIds(new DynamicObject[0]));
    }

    private static Set<Long> ids(DynamicObject[] objs) {
        return Arrays.stream(objs).map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    // ---------------------------------------------------------------- material filters and ids

    @Test
    void materialFiltersKeepAuditedEnabledMaterialsOfTheCostTypeOrg() {
        long other = org("O2", "10", null);
        long shared = seed("bd_material", "number", "M1", "status", "C", "enable", true);
        long own = seed("bd_material", "number", "M2", "status", "C", "enable", true, "createorg", org);
        long foreign = seed("bd_material", "number", "M3", "status", "C", "enable", true, "createorg", other);
        seed("bd_material", "number", "M4", "status", "A", "enable", true, "createorg", org);
        seed("bd_material", "number", "M5", "status", "C", "enable", false, "createorg", org);
        // Declared so that the loaded cost type's createorg resolves to an org.
        Host.declareRef("cad_costtype", "createorg", "bos_org");
        DynamicObject ct = load("cad_costtype", seed("cad_costtype", "number", "CT", "createorg", org));
        DynamicObject matVer = obj("bd_materialbom", "material", load("bd_material", own));

        assertEquals(set(shared, own), matIds(ElementRelationHelper.getMatFiltersBy(ct, null)));
        // With a BOM given, the filters keep only that BOM's material.
        assertEquals(set(own), matIds(ElementRelationHelper.getMatFiltersBy(ct, matVer)));
        // Without a cost type, materials of any org pass as long as they are audited and enabled;
        // M4 (status "A") and M5 (disabled) never pass.
        assertEquals(set(shared, own, foreign), matIds(ElementRelationHelper.getMatFiltersBy(null, null)));

        for (long id : new long[] {shared, own}) {
            DynamicObject mat = load("bd_material", id);
            mat.set("masterid", shared);
            save(mat);
        }
        // Both of O1's materials now carry shared as masterid, and the result lists it twice:
        // duplicates are kept.
        assertEquals(Arrays.asList(shared, shared), ElementRelationHelper.getMatIdsBy(org));
    }

    private static Set<Long> matIds(List<QFilter> filters) {
        return QueryServiceHelper.query("bd_material", "id", filters.toArray(new QFilter[0])).stream()
            .map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    // ---------------------------------------------------------------- element relations

    @Test
    void elementAndSubElementRelations() {
        long elementType = seed("cad_elementtype", "number", "ET");
        long otherType = seed("cad_elementtype", "number", "ET2");
        long element = seed("cad_element", "number", "E1", "type", "001", "elementtype", elementType);
        long sub1 = seed("cad_subelement", "number", "S1", "type", "001");
        long sub2 = seed("cad_subelement", "number", "S2", "type", "001");
        long subOfType2 = seed("cad_subelement", "number", "S3", "type", "002");
        long subOtherSet = seed("cad_subelement", "number", "S4", "type", "001");
        long lone = seed("cad_subelement", "number", "S5", "type", "001");
        for (long sub : new long[] {sub1, sub2, subOfType2}) {
            seed("cad_elementdetail", "element", element, "elementtype", elementType, "subelement", sub);
        }
        // subOtherSet is linked to the same element under element type ET2.
        seed("cad_elementdetail", "element", element, "elementtype", otherType, "subelement", subOtherSet);

        // sub2's type matches the element and its element type is ET. subOfType2 (type "002") and
        // subOtherSet (element type ET2) are dropped.
        assertEquals(set(sub1, sub2), ElementRelationHelper.getSubElement(load("cad_element", element)));
        assertEquals(element, ElementRelationHelper.getElement(sub2));
        // A subelement without a detail row gives 0 by id, and null when passed as an object or as
        // null.
        assertEquals(0L, ElementRelationHelper.getElement(lone));
        DynamicObject rel = ElementRelationHelper.getElement(load("cad_subelement", sub1));
        assertEquals(element, rel.getLong("element"));
        assertEquals("001", rel.getString("type"));
        assertNull(ElementRelationHelper.getElement(load("cad_subelement", lone)));
        assertNull(ElementRelationHelper.getElement((DynamicObject) null));
        Map<Long, Long> subToElement = new HashMap<>();
        subToElement.put(sub1, element);
        subToElement.put(subOfType2, element);
        // This map ignores the type match, so subOfType2 maps to the element; lone has no detail
        // row and is left out.
        assertEquals(subToElement, ElementRelationHelper.getSubElementIdAndElementIdMap(set(sub1, subOfType2, lone)));
        assertTrue(ElementRelationHelper.getSubElementIdAndElementIdMap(set(lone)).isEmpty());

        long[] def = subelement("SD", "001");
        seed("cad_subelementdef", "useorg", org, "type", "001", "subelement", def[1], "modifydate", date(2024, 1, 1));
        long ct = seed("cad_costtype", "number", "CT");
        seed("cal_bd_costtypeorg", "costtype", ct, "calorg", org, "bizstatus", "1", "effectdate", days(-10),
            "invaliddate", days(10));
        long m1 = seed("bd_material", "number", "M1");
        long m2 = seed("bd_material", "number", "M2");
        seed("cad_subelement_material", "costtype", ct, "material", m1, "subelement", sub2);
        seed("cad_subelement_material", "costtype", seed("cad_costtype", "number", "CT2"), "material", m2, "subelement",
            sub1);
        Map<Long, Long> matSub = new HashMap<>();
        matSub.put(m1, sub2);
        matSub.put(m2, def[1]);
        // m1 has a row for ct and takes sub2. m2's row belongs to CT2, so m2 falls back to O1's
        // default SD, reached through ct's active org link.
        assertEquals(matSub, ElementRelationHelper.getMatDefSubEle(ct, set(m1, m2)));
    }

    // ---------------------------------------------------------------- cost-center filter

    private long costCenter(String number, long accountOrg, long orgduty, boolean enable) {
        return seed("bos_costcenter", "number", number, "name", "N" + number, "accountorg", accountOrg, "orgduty", orgduty,
            "enable", enable, "status", "C");
    }

    private static Set<Long> centers(QFilter... filters) {
        return QueryServiceHelper.query("bos_costcenter", "id", filters).stream().map(r -> r.getLong("id"))
            .collect(Collectors.toSet());
    }

    @Test
    void costCenterFilterTakesAccountOrgCorporationsAndManufacturingOrgCenters() {
        long corp = org("CORP");
        long upperCorp = org("UCORP");
        long upper = save(obj("bos_org", "number", "U", "belongcorporation", upperCorp));
        DynamicObject acct = load("bos_org", org);
        acct.set("belongcorporation", corp);
        // A view-"15" structure row makes U O1's parent, and U belongs to upperCorp.
        entry(acct, "structure", "view", "15", "parent", upper);
        save(acct);
        long own = costCenter("C1", org, 4L, true);
        long ofCorp = costCenter("C2", corp, 4L, true);
        long ofUpperCorp = costCenter("C3", upperCorp, 4L, true);
        costCenter("C4", org("X", "10", null), 4L, true);

        // Without the ccfbcorporation parameter only centers of O1 itself count; org 0 matches
        // none.
        assertEquals(set(own), centers(CostCenterHelper.getCostCenterFilter(org, null, "sca", "cad_mfgfeebill")));
        assertEquals(set(), centers(CostCenterHelper.getCostCenterFilter(0L, null, "sca", "cad_mfgfeebill")));
        seed("cad_bgparam", "key", "ccfbcorporation", "value", "1");
        // With it, centers of O1's corporation and of its view-"15" parent's corporation join in;
        // C4's org is related to neither.
        assertEquals(set(own, ofCorp, ofUpperCorp), centers(CostCenterHelper.getCostCenterFilter(org, null, null, null)));

        // a multi-factory org (an id of its own: the library keeps orgs found enabled for the life of the class)
        long multi = 7_714_000_001L;
        save(obj("bos_org", "id", multi, "number", "MF", "belongcorporation", corp));
        // The parameter row marks multi as a multi-factory account with value true.
        seed("bos_appparam", "app", "/KIUHEXROK3D", "viewtype", "10", "org", multi, "acctbook", 0L, "name",
            "multifactoryaccount", "value", true);
        long plant = org("PLANT", "04", null);
        long viaPlant = costCenter("C5", org("Y", "10", null), 4L, true);
        long ofMulti = costCenter("C6", multi, 4L, true);
        // An audited sca link, valid from yesterday to tomorrow, ties plant to multi and lists
        // viaPlant as a linked center.
        DynamicObject link = obj("cad_centermanuorg", "org", multi, "manuorg", plant, "billstatus", "C", "effectdate",
            days(-1), "expdate", days(1), "appnum", "sca");
        entry(link, "entryentity", "costcenter", viaPlant);
        save(link);
        List<Long> plants = Collections.singletonList(plant);
        assertEquals(set(viaPlant, ofCorp),
            centers(CostCenterHelper.getCostCenterByMultFactoryForList(multi, plants, "sca", "cad_mfgfeebill")));
        assertEquals(set(ofCorp), centers(CostCenterHelper.getCostCenterFilter(multi, null, "sca", "cad_mfgfeebill")));
        // For app "aca" with the plant list, multi's own center ofMulti appears, and the sca
        // link's viaPlant does not.
        assertEquals(set(ofMulti, ofCorp), centers(CostCenterHelper.getCostCenterFilter(multi, plants, "aca", null)));
    }

    // ---------------------------------------------------------------- list cost centers

    @Test
    void costCentersOfOrgUserGroupAndCostCenterGroup() {
        long other = org("O2", "10", null);
        long prod = costCenter("C1", org, 4L, true);
        long admin = costCenter("C2", org, 5L, true);
        long off = costCenter("C3", org, 4L, false);
        long foreign = costCenter("C4", other, 4L, true);
        DynamicObject draft = load("bos_costcenter", costCenter("C5", org, 4L, true));
        draft.set("status", "A");
        save(draft);

        // Only enabled, audited centers of the listed duty 4 count: prod, not off or draft; with
        // false the listed duties are excluded, leaving admin.
        assertEquals(Arrays.asList(prod), CostCenterHelper.getCostCenterByOrg(org, new Long[] {4L}));
        assertEquals(Arrays.asList(admin), CostCenterHelper.getCostCenterByOrg(org, new Long[] {4L}, false));
        // No match gives null, not an empty list.
        assertNull(CostCenterHelper.getCostCenterByOrg(org, new Long[] {9L}));
        List<String> items = CostCenterHelper.getCostCenterByOrg(String.valueOf(org)).stream()
            .map(i -> i.getValue() + "=" + i.getCaption().toString()).collect(Collectors.toList());
        // The string overload lists draft (status "A") next to prod, with captions from the names
        // "N"+number; a blank org gives an empty list and an org without centers gives null.
        assertEquals(Arrays.asList(prod + "=NC1", draft.getLong("id") + "=NC5"), items);
        assertTrue(CostCenterHelper.getCostCenterByOrg(" ").isEmpty());
        assertNull(CostCenterHelper.getCostCenterByOrg(String.valueOf(org("O3", "10", null))));
        assertEquals(Arrays.asList(prod), CostCenterHelper.getGroupCostCenterByOrg(org, 0L, new Long[] {4L}));

        seed("perm_userperm", "user", 7L, "org", org, "app", "sca", "entity", "cad_mfgfeebill", "permitem",
            "47150e89000000ac");
        // The permission row gives user 7 org O1 on cad_mfgfeebill, so O1's enabled, audited
        // centers of both duties come back; another entity gives null.
        assertEquals(Arrays.asList(prod, admin), CostCenterHelper.getCostCenterByUser("cad_mfgfeebill", "sca"));
        assertNull(CostCenterHelper.getCostCenterByUser("cad_other", "sca"));

        DynamicObject group = obj("cad_costcentergroup", "number", "G");
        for (long cc : new long[] {prod, foreign, prod}) {
            entry(group, "entryentity", "costcenter", cc);
        }
        // Entries prod, foreign, prod become [prod, foreign]: duplicates dropped, first-seen order
        // kept.
        assertEquals(Arrays.asList(prod, foreign), CostCenterHelper.getCostCenterByCCGroup(save(group)));
        // A cost center id instead of a group id gives null.
        assertNull(CostCenterHelper.getCostCenterByCCGroup(off));
    }

    // ---------------------------------------------------------------- source mapping

    private void sourceMap(long costCenter, Date from, Date to, Object... typeData) {
        DynamicObject map = obj("bos_costcentersourcemap", "costcenter", costCenter, "effectdate", from, "expdate", to);
        for (int i = 0; i < typeData.length; i += 2) {
            entry(map, "entryentity", "sourcetype", typeData[i], "sourcedata", typeData[i + 1]);
        }
        save(map);
    }

    private static DynamicObject bill(long id, long manuOrg, long workCenter, long adminOrg, Date bookDate) {
        return obj("src_bill", "id", id, "manuorg", manuOrg, "workcenter", workCenter, "adminorg", adminOrg, "bookdate",
            bookDate);
    }

    @Test
    void costCenterOfSourceBillByManuOrgThenWorkCenterThenDeptOnItsDate() {
        long ccA = costCenter("A", org, 4L, true);
        long ccB = costCenter("B", org, 4L, true);
        long ccC = costCenter("C", org, 4L, true);
        long ccLate = costCenter("L", org, 4L, true);
        long admin = costCenter("D", org, 5L, true);
        long foreign = costCenter("F", org("O2", "10", null), 4L, true);
        // Plain ids for manufacturing orgs, work centers and departments; only the source maps
        // refer to them.
        long manu = 501L, manuLate = 502L, wc = 601L, dept = 701L, deptAdmin = 702L, wcForeign = 603L;
        sourceMap(ccA, days(-400), days(400), "bos_org", manu);
        sourceMap(ccB, days(-400), days(400), "mpdm_workcentre", wc, "mpdm_workcentre", 602L);
        sourceMap(ccC, days(-400), days(400), "bos_adminorg", dept);
        // ccLate's mapping starts two days ago, after bill 4's book date ten days ago.
        sourceMap(ccLate, days(-2), days(400), "bos_org", manuLate);
        sourceMap(admin, days(-400), days(400), "bos_adminorg", deptAdmin);
        sourceMap(foreign, days(-400), days(400), "mpdm_workcentre", wcForeign);
        // An old mapping of ccC covering days -800 to -600.
        sourceMap(ccC, days(-800), days(-600), "mpdm_workcentre", 604L);

        List<DynamicObject> bills = Arrays.asList(bill(1L, manu, wc, dept, days(0)), bill(2L, 0L, wc, dept, days(0)),
            bill(3L, 0L, 0L, dept, null), bill(4L, manuLate, 0L, 0L, days(-10)), bill(5L, 0L, wcForeign, deptAdmin,
                days(0)), bill(6L, 0L, 604L, 0L, days(-700)));
        Map<Long, Long> expected = new HashMap<>();
        expected.put(1L, ccA);
        expected.put(2L, ccB);
        expected.put(3L, ccC);
        expected.put(4L, 0L);
        // Bill 1 takes the manufacturing org's center over its work center and department. Bill 2
        // takes the work center's, and bill 3, with a null date, the department's. Bill 4 gets 0,
        // and bills 5 and 6 are missing altogether.
        assertEquals(expected, CostCenterHelper.getCostCenterBySource(org, bills, "sca"));
        assertTrue(CostCenterHelper.getCostCenterBySource(org, new ArrayList<>(), "sca").isEmpty());

        List<Map<String, Date>> scope = new ArrayList<>();
        scope.add(range(days(-10), days(10)));
        Map<Long, Long> wcToCc = new HashMap<>();
        wcToCc.put(wc, ccB);
        wcToCc.put(602L, ccB);
        wcToCc.put(wcForeign, foreign);
        // Unlike the source lookup, this lookup returns the other org's center for wcForeign; both
        // work centers of ccB map to it.
        assertEquals(wcToCc, CostCenterHelper.getWorkCenterAndCostCenter(Arrays.asList(ccB, ccC, foreign), scope));
        scope.add(range(days(-720), days(-700)));
        wcToCc.put(604L, ccC);
        // The second date range reaches ccC's old mapping, adding 604.
        assertEquals(wcToCc, CostCenterHelper.getWorkCenterAndCostCenter(Arrays.asList(ccB, ccC, foreign), scope));
        assertTrue(CostCenterHelper.getWorkCenterAndCostCenter(null, scope).isEmpty());
        assertNull(CostCenterHelper.getImportScopeDateFilter(new ArrayList<>()));
        QFilter inRange = CostCenterHelper.getImportScopeDateFilter(scope.subList(0, 1));
        assertEquals(2, QueryServiceHelper.query("bos_costcentersourcemap", "id", new QFilter[] {inRange,
            new QFilter("costcenter", "in", Arrays.asList(ccLate, ccC))}).size());
    }

    /**
     * A scope range is a map with "start" and "end" keys, the shape getWorkCenterAndCostCenter and
     * getImportScopeDateFilter take.
     */
    private static Map<String, Date> range(Date start, Date end) {
        Map<String, Date> range = new HashMap<>();
        range.put("start", start);
        range.put("end", end);
        return range;
    }

    // ---------------------------------------------------------------- routing entries of work centers

    /** A routing bill for a new order entry; ops are oprno, work center, invalid, rework, machining type. */
    private long route(String billStatus, String orderId, Object... ops) {
        // Each routing gets a fresh order entry, and its id is what the lookups return.
        long orderEntry = seed("pom_mftorderentry", "seq", 1);
        DynamicObject route = obj("sfc_manftech", "billstatus", billStatus, "manufactureorderid", orderId,
            "mftentryseq", orderEntry);
        // Operations come in fives: oprno, work center, invalid, rework and machining type.
        for (int i = 0; i < ops.length; i += 5) {
            entry(route, "oprentryentity", "oprno", ops[i], "oprworkcenter", ops[i + 1], "oprinvalid", ops[i + 2],
                "reworkprocess", ops[i + 3], "machiningtype", ops[i + 4]);
        }
        save(route);
        return orderEntry;
    }

    @Test
    void routingEntriesAreKeptByTheirFirstOperationAtTheWorkCenters() {
        // Declared so the routing's mftentryseq resolves to the order entry.
        Host.declareRef("sfc_manftech", "mftentryseq", "pom_mftorderentry");
        long wcA = 11L, wcB = 12L, wcX = 13L;
        long e1 = route("C", "9001", "0010", wcX, false, false, "1001", "0020", wcA, false, false, "1001", "0030", wcB,
            false, false, "1001");
        long e2 = route("C", "9002", "0010", wcA, true, false, "1001", "0020", wcB, false, false, "1001");
        route("C", "9003", "0010", wcA, false, true, "1001");
        route("A", "9004", "0010", wcA, false, false, "1001");
        long e5 = route("C", "9005", "100", wcA, false, false, "1001", "20", wcB, false, false, "1001");
        long e6 = route("C", "9006", "0010", wcA, false, false, "1002");
        List<Long> wcs = Arrays.asList(wcA, wcB);

        Map<Long, Long> entryWc = new HashMap<>();
        // The call also fills entryWc with each kept entry's work center. 9003 has only a rework
        // operation and 9004 has status "A", so neither is kept.
        assertEquals(set(e1, e2, e5, e6),
            new HashSet<>(CostCenterHelper.getOrderEntryIds(wcs, "sfc_manftech", entryWc, null, null)));
        Map<Long, Long> expected = new HashMap<>();
        expected.put(e1, wcA);
        expected.put(e2, wcB);
        // e1 takes wcA, its first operation at a listed center; e2's wcA operation is invalid, so
        // wcB. For e5, oprno "20" comes before "100": numeric order, since as strings "100" would
        // sort first.
        expected.put(e5, wcB);
        expected.put(e6, wcA);
        assertEquals(expected, entryWc);
        // Restricting by order ids keeps only entries of 9001; 9003 is not kept anyway.
        // Restricting by entry ids keeps e2; the id with nothing seeded under it matches no entry.
        assertEquals(Arrays.asList(e1), CostCenterHelper.getOrderEntryIds(wcs, "sfc_manftech", new HashMap<>(),
            Arrays.asList(9001L, 9003L), null));
        assertEquals(Arrays.asList(e2), CostCenterHelper.getOrderEntryIds(wcs, "sfc_manftech", new HashMap<>(), null,
            Arrays.asList(e2, e1 + 1000)));
        assertTrue(CostCenterHelper.getOrderEntryIds(Arrays.asList(wcX + 100), "sfc_manftech", new HashMap<>(), null,
            null).isEmpty());
        // With queryTechNx set, e6, whose only operation has machining type "1002", is no longer
        // kept.
        seed("cad_bgparam", "key", "queryTechNx", "value", true);
        assertEquals(set(e1, e2, e5),
            new HashSet<>(CostCenterHelper.getOrderEntryIds(wcs, "sfc_manftech", new HashMap<>(), null, null)));
    }

    // ---------------------------------------------------------------- other effective standards

    @Test
    void otherEffectiveStandardsOfTheAccountAreListed() {
        long acct = seed("cal_bd_costaccount", "number", "A1");
        long first = seed("cad_proallocstd", "billno", "STD-1", "costaccount", acct, "effectstatus", "1");
        seed("cad_proallocstd", "billno", "STD-2", "costaccount", acct, "effectstatus", "1");
        seed("cad_proallocstd", "billno", "STD-3", "costaccount", acct, "effectstatus", "0");
        seed("cad_proallocstd", "billno", "STD-4", "costaccount", seed("cal_bd_costaccount", "number", "A2"),
            "effectstatus", "1");
        // Effective standards of the account are joined with a full-width comma. STD-3 is not
        // effective and STD-4 belongs to another account.
        assertEquals("STD-1\uff0cSTD-2", ProAllocStdHelper.checkExistProAllocStd(acct, null, "cad_proallocstd"));
        // The id passed as second argument is left out of the list; an account with no standards
        // gives null.
        assertEquals("STD-2", ProAllocStdHelper.checkExistProAllocStd(acct, first, "cad_proallocstd"));
        assertNull(ProAllocStdHelper.checkExistProAllocStd(acct + 1000, null, "cad_proallocstd"));
    }

    // ---------------------------------------------------------------- effective aux property

    @Test
    void auxPropertyCountsOnlyForMaterialsUsingIt() {
        long aux = seed("bd_flexauxprop", "number", "X");
        long withAux = seed("bd_material", "number", "M1", "isuseauxpty", true);
        long withoutAux = seed("bd_material", "number", "M2", "isuseauxpty", false);
        assertEquals(aux, CalcDimenHelper.getAffectAuxpty(withAux, aux));
        // The aux value may be a long, a numeric String such as "55" or a loaded object; a
        // material that uses aux properties gets the value back.
        assertEquals(55L, CalcDimenHelper.getAffectAuxpty(withAux, "55"));
        assertEquals(aux, CalcDimenHelper.getAffectAuxpty(load("bd_material", withAux), load("bd_flexauxprop", aux)));
        // An Integer value, aux or material id, gives 0, even where the same number as a long
        // would match.
        assertEquals(0L, CalcDimenHelper.getAffectAuxpty(withAux, 55));
        assertEquals(0L, CalcDimenHelper.getAffectAuxpty(withoutAux, aux));
        assertEquals(0L, CalcDimenHelper.getAffectAuxpty((int) withAux, aux));
        assertEquals(0L, CalcDimenHelper.getAffectAuxpty(withAux, null));
    }
}
