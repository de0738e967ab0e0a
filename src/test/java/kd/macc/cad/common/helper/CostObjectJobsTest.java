/*
 * Tests CostObjectHelper against the stub host: each test seeds bare entities through the Seed
 * helpers, calls one group of helper methods, and asserts on the maps, match keys, built cost
 * objects or view calls they produce. setUp clears the host and declares which fields of the
 * cost-object and rule entities refer to which entities, so seeded ids resolve as references. The
 * private builders (material, rule, costObject, order, dimension, sourceMap) give every test the
 * same shape of data, varying only the fields under test. Tests share no state beyond what setUp
 * creates again each time.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.user;
import static kd.macc.cad.common.helper.Seed.entry;
import static kd.macc.cad.common.helper.Seed.load;
import static kd.macc.cad.common.helper.Seed.obj;
import static kd.macc.cad.common.helper.Seed.save;
import static kd.macc.cad.common.helper.Seed.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs of CostObjectHelper: rule lookup, building cost objects, the effective auxiliary property, match
 * keys, cost centers of production orders, references and drill-up.
 */
class CostObjectJobsTest {

    /**
     * Select list, with aliases, for reading one production-order entry as a flat row; orderRow
     * and the rule-driven builder test pass such rows as the source bill, so the aliases are the
     * field names the builders read.
     */
    private static final String ORDER_FIELDS = "billno,org,billtype.billformid billtype,treeentryentity.id entryId,"
            + "treeentryentity.seq entryseq,treeentryentity.material material,treeentryentity.material.number materialNumber,"
            + "treeentryentity.material.name materialName,treeentryentity.material.modelnum materialModelnum,"
            + "treeentryentity.material.isenablematerialversion isenablematerialversion,treeentryentity.producttype producttype,"
            + "treeentryentity.isrework isrework,treeentryentity.bomid bom,treeentryentity.transmittime transmittime,"
            + "treeentryentity.configuredcode configuredcode,treeentryentity.tracknumber tracknumber";

    /**
     * Ids recreated by setUp before every test; cc1 and cc2 both belong to org, and acct is the
     * account most tests look rules and cost objects up under.
     */
    private long org;
    private long acct;
    private long cc1;
    private long cc2;

    @BeforeEach
    void setUp() {
        // Clearing the host first keeps ids and stored rows from one test out of the next.
        Host.reset();
        // Sets the current user to 77, which is why built cost objects carry 77 as their auditor.
        user("77");
        // Declared for both cad_costobject and pct_costobject, because the builders return either
        // entity depending on the rule.
        String[][] refs = {{"org", "bos_org"}, {"costcenter", "bos_costcenter"}, {"material", "bd_material"},
            {"auxpty", "bd_flexauxprop"}, {"costaccount", "cal_bd_costaccount"}, {"bomversion", "pdm_mftbom"}};
        for (String entity : new String[] {"cad_costobject", "pct_costobject"}) {
            for (String[] ref : refs) {
                Host.declareRef(entity, ref[0], ref[1]);
            }
        }
        // The rule entity refers to its org, cost center and account; rules with 0 in a reference
        // field stand for "any" in the lookups below.
        for (String[] ref : new String[][] {{"accountorg", "bos_org"}, {"costcenter", "bos_costcenter"},
            {"costaccount", "cal_bd_costaccount"}}) {
            Host.declareRef("cad_costobjectrule", ref[0], ref[1]);
        }
        org = seed("bos_org", "number", "O1", "name", "Plant");
        acct = seed("cal_bd_costaccount", "number", "A1");
        // Both centers are enabled and belong to org, so rule lookups across Arrays.asList(cc1,
        // cc2) see them both.
        cc1 = seed("bos_costcenter", "number", "CC01", "name", "Cutting", "accountorg", org, "enable", true, "orgduty", 4L);
        cc2 = seed("bos_costcenter", "number", "CC02", "name", "Welding", "accountorg", org, "enable", true, "orgduty", 4L);
    }

    // ---------------------------------------------------------------- seeding

    static Date date(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so two calls with the same date produce equal Date
        // values.
        c.clear();
        // Calendar months are zero-based, hence m - 1; date(2024, 3, 10) is midnight on 10 March
        // 2024.
        c.set(y, m - 1, d);
        return c.getTime();
    }

    /** A material whose masterid is itself, as the order queries read material.masterid. */
    static long material(String number, String name, boolean useAux, boolean version, Object... auxEntries) {
        // The self-reference must be declared before saving so that masterid can hold a material
        // id.
        Host.declareRef("bd_material", "masterid", "bd_material");
        DynamicObject mat = obj("bd_material", "number", number, "name", name, "modelnum", "M8", "isuseauxpty", useAux,
            "isenablematerialversion", version);
        // auxEntries come in pairs of (auxiliary property, isaffectprice), so the loop steps by
        // two and the array length must be even.
        for (int i = 0; i < auxEntries.length; i += 2) {
            entry(mat, "auxptyentry", "auxpty", auxEntries[i], "isaffectprice", auxEntries[i + 1]);
        }
        // The id only exists after the first save, so the material is saved, reloaded and saved
        // again with masterid set to its own id.
        long id = save(mat);
        DynamicObject stored = load("bd_material", id);
        stored.set("masterid", id);
        save(stored);
        return id;
    }

    /**
     * Seeds an enabled or disabled rule with fixed naming settings: the built objects' billno
     * starts with "CO" and their name with "CON", taken from objruleass and objrulenameass; pass 0
     * for account or cost center to make the rule apply to any.
     */
    private long rule(long costAccount, long costCenter, String biztype, long dimension, boolean enable) {
        return seed("cad_costobjectrule", "accountorg", org, "costaccount", costAccount, "costcenter", costCenter,
            "biztype", biztype, "costcalcdimension", dimension, "enable", enable, "status", "C", "sotype", "SB",
            "rule", "1", "objruleass", "CO", "objrulenameass", "CON", "rulenumberext", "CR_CPBM,CR_GGXH",
            "rulenameext", "CRN_CPMC");
    }

    /**
     * Saves a cost object with fixed defaults; the trailing pairs in more override or add fields,
     * e.g. "isoutsource", true for an outsourcing object.
     */
    private long costObject(long account, long cc, long probill, long mat, long bomversion, long auxpty, String biztype,
        String billstatus, String bizstatus, Object... more) {
        DynamicObject co = obj("cad_costobject", "org", org, "costaccount", account, "costcenter", cc, "probill", probill,
            "material", mat, "bomversion", bomversion, "auxpty", auxpty, "biztype", biztype, "billstatus", billstatus,
            "bizstatus", bizstatus, "ispct", false, "producttype", "C", "isoutsource", false, "sotype", "SB");
        // more is read as (field name, value) pairs and must have an even length.
        for (int i = 0; i < more.length; i += 2) {
            co.set((String) more[i], more[i + 1]);
        }
        return save(co);
    }

    /** A production order with one entry per material; returns the entry ids. */
    private long[] order(String entity, String billno, long... materials) {
        // The bill type's billformid is set to the entity name because ORDER_FIELDS reads
        // billtype.billformid into the row.
        DynamicObject billType = load("bos_billtype", seed("bos_billtype", "number", entity, "billformid", entity));
        DynamicObject bill = obj(entity, "billno", billno, "org", org, "billtype", billType);
        // Entries are numbered from 1, and that seq ends up as a segment of the built names (the
        // "1" in "MO001-1").
        for (int i = 0; i < materials.length; i++) {
            entry(bill, "treeentryentity", "seq", i + 1, "material", load("bd_material", materials[i]), "producttype", "C",
                "isrework", false, "transmittime", date(2024, 3, 10), "producedept", 0L, "workcenter", 0L,
                "isprocedure", false, "pid", 0L);
        }
        // Entry ids are assigned on save, so the bill is reloaded by billno to return them in
        // entry order.
        save(bill);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(entity, "treeentryentity.id",
            new QFilter[] {new QFilter("billno", "=", billno)});
        return saved.getDynamicObjectCollection("treeentryentity").stream().mapToLong(e -> e.getLong("id")).toArray();
    }

    private DynamicObject orderRow(String entity, long entryId) {
        // Returns one flat row for the given entry, with header fields repeated on it.
        return QueryServiceHelper.queryOne(entity, ORDER_FIELDS,
            new QFilter[] {new QFilter("treeentryentity.id", "=", entryId)});
    }

    // ---------------------------------------------------------------- rule lookup

    @Test
    void ruleLookupPrefersAccountThenCostCenterThenOrg() {
        // Six rules cover the cases: an org rule with account 0 and one with acct share biztype
        // and dimension, a cost-center rule, a project (XM) rule, a disabled rule and a rule under
        // another account.
        long other = seed("cal_bd_costaccount", "number", "A2");
        rule(0L, 0L, "RO", 5L, true);
        long orgRuleOfAccount = rule(acct, 0L, "RO", 5L, true);
        long ccRule = rule(0L, cc1, "SO", 6L, true);
        long xmRule = rule(acct, 0L, "XM", 7L, true);
        rule(acct, cc2, "PZ", 8L, false);
        rule(other, cc2, "FL", 9L, true);

        // Keys are org@biztype@dimension for org rules and org@center@biztype@dimension for center
        // rules; the disabled PZ, the other-account FL and the XM rule do not appear.
        Map<String, DynamicObject> rules = CostObjectHelper.getCostObjectRulesMap(org, acct, Arrays.asList(cc1, cc2));
        assertEquals(new HashSet<>(Arrays.asList(org + "@RO@5", org + "@" + cc1 + "@SO@6")), rules.keySet());
        // Both org rules yield the key org@RO@5, and the one tied to acct is the one kept over
        // account 0.
        assertEquals(orgRuleOfAccount, rules.get(org + "@RO@5").getLong("id"));
        assertEquals(ccRule, CostObjectHelper.getRuleBy(org, acct, cc1).getLong("id"));
        // cc2 has no enabled rule of its own under acct, so the lookup falls back to the org rule.
        assertEquals(orgRuleOfAccount, CostObjectHelper.getRuleBy(org, acct, cc2).getLong("id"));
        // Passing a biztype narrows the lookup: for "RO" cc1's own SO rule does not match, so the
        // org rule is returned.
        assertEquals(orgRuleOfAccount, CostObjectHelper.getRuleBy(org, acct, cc1, null, "RO").getLong("id"));
        assertNull(CostObjectHelper.getRuleBy(org, acct, cc1, null, "FL"));
        // The "pct" lookup is the one that returns the XM project rule, which the plain lookups
        // ignore.
        assertEquals(xmRule, CostObjectHelper.getRuleBy(org, acct, cc1, "pct").getLong("id"));

        // Group keys are org and biztype joined with no separator: cc1 falls under its own SO
        // rule, cc2 under the org RO rule.
        Map<String, List<Long>> groups = CostObjectHelper.groupCostCenterByRules(Arrays.asList(cc1, cc2), rules);
        Map<String, List<Long>> expected = new HashMap<>();
        expected.put(org + "SO", Collections.singletonList(cc1));
        expected.put(org + "RO", Collections.singletonList(cc2));
        assertEquals(expected, groups);
        // Dimension ids are collected from the rules that apply, 5 from the org rule and 6 from
        // cc1's rule, with or without the center list.
        assertEquals(new HashSet<>(Arrays.asList(5L, 6L)),
            CostObjectHelper.getCalDimensionIds(org, Arrays.asList(cc1, cc2), rules));
        assertEquals(new HashSet<>(Arrays.asList(5L, 6L)), CostObjectHelper.getCalDimensionIds(rules));
        assertEquals("SO", CostObjectHelper.getCostCalMethod(org, cc1));
        // The combo items returned for "eca" come in the order SW, SP, CU.
        assertEquals(Arrays.asList("SW", "SP", "CU"), CostObjectHelper.getCalMthodComboItem("eca").stream()
            .map(i -> i.getValue()).collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------- unsaved cost objects

    @Test
    void buildsCostObjectFromRuleAndOrderEntry() {
        // No auxiliary property and no version, so the built object's auxpty stays 0.
        long mat = material("P01", "Bolt", false, false);
        long entryId = order("pom_mftorder", "MO001", mat)[0];
        rule(0L, cc1, "RO", 5L, true);
        DynamicObject rule = CostObjectHelper.getRuleBy(org, acct, cc1);
        DynamicObject proBill = orderRow("pom_mftorder", entryId);
        Map<String, Object> params = new HashMap<>();
        params.put("costaccount", acct);

        // The billno is built as rule prefix, center number, order billno, entry seq, material
        // number and model: "CO-CC01-MO001-1-P01-M8"; the name uses the center name and material
        // name instead: "CON-Cutting-MO001-1-Bolt".
        DynamicObject co = CostObjectHelper.wrapBillObject4Save(cc1, rule, proBill, new HashMap<>(), params);
        assertEquals("cad_costobject", co.getDataEntityType().getName());
        assertEquals("CO-CC01-MO001-1-P01-M8", co.getString("billno"));
        assertEquals("CON-Cutting-MO001-1-Bolt", co.getString("name"));
        assertEquals(org, co.getLong("org"));
        assertEquals(acct, co.getLong("costaccount"));
        assertEquals(entryId, co.getLong("probill"));
        assertEquals("SB", co.getString("sotype"));
        assertEquals(0L, co.getLong("auxpty"));
        assertEquals(77L, co.getLong("auditor"));
        // The object gets an id while still unsaved, which lets it be saved directly as a new row
        // below.
        assertTrue(co.getLong("id") > 0);

        // an order entry that already has a cost object in the rule's org gives none
        Map<String, Set<Long>> exist = CostObjectHelper.getExistCostObjectManuEntryIdsMap(org, acct,
            Arrays.asList(cc1), Arrays.asList(entryId));
        assertTrue(exist.isEmpty());
        CostObjectProductGroupHelper.save(Collections.singletonList(co));
        exist = CostObjectHelper.getExistCostObjectManuEntryIdsMap(org, acct, Arrays.asList(cc1), Arrays.asList(entryId));
        assertEquals(Collections.singleton(entryId), exist.get(String.valueOf(org)));
        // Once the entry id is in the exist map for the rule's org, the builder returns null
        // instead of a second object.
        assertNull(CostObjectHelper.wrapBillObject4Save(cc1, rule, proBill, exist, params));

        // the name parts of the saved object: cost center, then one part per dimension code
        DynamicObject saved = load("cad_costobject", co.getLong("id"));
        // With codes "YDDH,YDHH,CP" the number side reads CC01, MO001, 1 and P01, and the name
        // side Cutting, MO001, 1 and Bolt; the rule prefixes and model number are absent here.
        assertEquals(Arrays.asList("CC01-MO001-1-P01", "Cutting-MO001-1-Bolt"),
            Arrays.asList(CostObjectHelper.getCostObjectName(saved, "YDDH,YDHH,CP")));
    }

    @Test
    void projectRulesBuildPctCostObjects() {
        long mat = material("P01", "Bolt", false, false);
        long entryId = order("pom_mftorder", "MO001", mat)[0];
        // An XM rule on cc1, found through the "pct" lookup, makes the builder produce a
        // pct_costobject.
        rule(0L, cc1, "XM", 7L, true);
        DynamicObject rule = CostObjectHelper.getRuleBy(org, acct, cc1, "pct");
        // This overload takes no params map, so no account is passed in.
        DynamicObject co = CostObjectHelper.wrapBillObject4Save(cc1, rule, orderRow("pom_mftorder", entryId),
            new HashMap<>());
        assertEquals("pct_costobject", co.getDataEntityType().getName());
        // the pct look-ups find cost objects by ispct
        assertTrue(co.getBoolean("ispct"));

        DynamicObject project = load("bd_project", seed("bd_project", "number", "PRJ1", "name", "Bridge"));
        Map<String, Object> params = new HashMap<>();
        params.put("projectnumber", project);
        // With a project in params the billno and name come straight from the project's number and
        // name, with no rule prefix or material parts.
        DynamicObject byMaterial = CostObjectHelper.wrapMaterialObject4Save(new HashMap<>(), cc1, rule, params,
            CostObjectHelper.getMaterialById(mat));
        assertEquals("pct_costobject", byMaterial.getDataEntityType().getName());
        assertEquals("PRJ1", byMaterial.getString("billno"));
        assertEquals("Bridge", byMaterial.getString("name"));
        assertTrue(byMaterial.getBoolean("ispct"));
    }

    @Test
    void buildsCostObjectsPerMaterial() {
        long mat = material("P01", "Bolt", false, false);
        // A second org, used only as the manufacturing org of cc1 through manuOrgs.
        long manuOrg = seed("bos_org", "number", "M1", "name", "Mill");
        rule(0L, cc1, "SO", 6L, true);
        DynamicObject rule = CostObjectHelper.getRuleBy(org, acct, cc1);
        // Maps cost center to manufacturing org; the built object's manuorg is read from here by
        // cost center.
        Map<Long, Long> manuOrgs = Collections.singletonMap(cc1, manuOrg);
        Map<String, Object> params = new HashMap<>();
        params.put("producenum", "PN7");
        params.put("costaccount", acct);

        // The material form drops order parts: "CO-CC01-P01-PN7-M8" puts the production number
        // before the model in the billno, and "CON-Cutting-Bolt-PN7" ends with it in the name.
        DynamicObject co = CostObjectHelper.wrapMaterialObject4Save(manuOrgs, cc1, rule, params,
            CostObjectHelper.getMaterialById(mat));
        assertEquals("CO-CC01-P01-PN7-M8", co.getString("billno"));
        assertEquals("CON-Cutting-Bolt-PN7", co.getString("name"));
        assertEquals("PN7", co.getString("producenum"));
        assertEquals(manuOrg, co.getLong("manuorg"));
        assertEquals(mat, co.getLong("material"));
        assertEquals("C", co.getString("billstatus"));
        // After saving, the same billno already exists in the org, so the next call returns null.
        save(co);
        // the same code again in the org (own account or account 0) is a duplicate
        assertNull(CostObjectHelper.wrapMaterialObject4Save(manuOrgs, cc1, rule, params,
            CostObjectHelper.getMaterialById(mat)));

        // without a production number an SO object gets the default one, in its name only
        params.remove("producenum");
        // Without producenum the billno loses that segment ("CO-CC01-P01-M8"), while name and
        // producenum take PNO_DEF_VALUE.
        co = CostObjectHelper.wrapMaterialObject4Save(manuOrgs, cc1, rule, params, CostObjectHelper.getMaterialById(mat));
        assertEquals("CO-CC01-P01-M8", co.getString("billno"));
        assertEquals("CON-Cutting-Bolt-" + CostObjectHelper.PNO_DEF_VALUE, co.getString("name"));
        assertEquals(CostObjectHelper.PNO_DEF_VALUE, co.getString("producenum"));

        // the rule-driven form takes its parts from a source row; FL rules leave the object unaudited
        rule = load("cad_costobjectrule", rule(0L, cc2, "FL", 9L, true));
        long entryId = order("pom_mftorder", "MO002", mat)[0];
        // The extra bomid alias supplies the bomversion field this builder reads from the source
        // row.
        DynamicObject src = QueryServiceHelper.queryOne("pom_mftorder", ORDER_FIELDS + ",treeentryentity.bomid bomversion",
            new QFilter[] {new QFilter("treeentryentity.id", "=", entryId)});
        co = CostObjectHelper.wrapMaterialObject4Save(cc2, rule, src);
        // No order billno or seq appears: the FL rule yields material-level numbering, an
        // unaudited status "A" and originype "RULE".
        assertEquals("CO-CC02-P01-M8", co.getString("billno"));
        assertEquals("A", co.getString("billstatus"));
        assertEquals("RULE", co.getString("originype"));
        save(co);
        // The saved object is seen as a duplicate, so a second build for the same row returns
        // null.
        assertNull(CostObjectHelper.wrapMaterialObject4Save(cc2, rule, src));
    }

    // ---------------------------------------------------------------- effective auxiliary property

    @Test
    void effectiveAuxptyDropsFlexFieldsThatDoNotAffectPrice() {
        // Two auxiliary properties stored in flex fields f1 and f2.
        DynamicObject color = load("bd_auxproperty", seed("bd_auxproperty", "number", "color", "flexfield", "f1"));
        DynamicObject size = load("bd_auxproperty", seed("bd_auxproperty", "number", "size", "flexfield", "f2"));
        // Color affects price and size does not, so only f1 should survive stripping.
        long mat = material("P01", "Bolt", true, false, color, true, size, false);
        // Source auxiliary value holding both flex fields.
        long src = seed("bd_flexauxprop", "value", "{\"f1\":\"red\",\"f2\":\"L\"}");
        DynamicObject m = CostObjectHelper.getMaterialById(mat);
        DynamicObject s = BusinessDataServiceHelper.loadSingleFromCache(src, "bd_flexauxprop");

        // With the RO method and no accounting-dimension entry, the non-price field f2 is removed
        // and the result is stored under a new id holding {"f1":"red"}.
        long kept = CostObjectHelper.getEffectCostAuxptyNew(m, s, new HashMap<>(), "RO");
        assertNotEquals(0L, kept);
        assertNotEquals(src, kept);
        assertEquals("{\"f1\":\"red\"}", load("bd_flexauxprop", kept).getString("value"));
        // the stripped value is found again instead of stored twice
        assertEquals(kept, (long) CostObjectHelper.getEffectCostAuxptyNew(m, s, new HashMap<>(), true));
        // Only the source and the stripped record exist, proving the second call reused the stored
        // value.
        assertEquals(2, QueryServiceHelper.query("bd_flexauxprop", "id", null).size());
        // a material whose accounting dimension holds the attribute keeps the source value
        assertEquals(src, (long) CostObjectHelper.getEffectCostAuxptyNew(m, s, Collections.singletonMap(mat, true), false));
        // other calculation methods keep none
        assertEquals(0L, (long) CostObjectHelper.getEffectCostAuxptyNew(m, s, new HashMap<>(), "SO"));
        // the older form strips the same way, whatever the method
        assertEquals(kept, (long) CostObjectHelper.getEffectCostAuxpty(m, s));
    }

    /** Seeds the accounting dimension of a material, or of a material group when mat is 0. */
    private void dimension(long mat, long group, String dims) {
        // Declares the entry references so material, group and dimension can be stored by id.
        Host.declareRef("cal_bd_materialdimension.entry", "material", "bd_material");
        Host.declareRef("cal_bd_materialdimension.entry", "materialgroup", "bd_materialgroup");
        Host.declareRef("cal_bd_materialdimension.entry", "caldimension", "cal_bd_caldimension");
        // The dimension's number and caldimension both hold the comma list given, such as
        // "material,assist", which is what marks a material as using its auxiliary attribute.
        long dim = seed("cal_bd_caldimension", "number", dims, "caldimension", dims);
        // One dimension row per call, in status C, enabled, under org; either mat or group is 0.
        DynamicObject row = obj("cal_bd_materialdimension", "calorg", org, "status", "C", "enable", "1");
        entry(row, "entry", "material", mat, "materialgroup", group, "caldimension", dim);
        save(row);
    }

    @Test
    void assistDimensionComesFromMaterialThenNearestGroup() {
        DynamicObject std = load("bd_materialgroupstandard", seed("bd_materialgroupstandard", "number", "S1"));
        // Groups form a chain through longnumber: 01, then 01!0102, then 01!0102!010203.
        long g01 = seed("bd_materialgroup", "number", "01", "longnumber", "01", "standard", std);
        long g0102 = seed("bd_materialgroup", "number", "0102", "longnumber", "01!0102", "standard", std);
        long g010203 = seed("bd_materialgroup", "number", "010203", "longnumber", "01!0102!010203", "standard", std);
        DynamicObject aux = load("bd_auxproperty", seed("bd_auxproperty", "number", "color", "flexfield", "f1"));
        // All four materials use the color property; only priced marks it as affecting price.
        long own = material("P01", "Bolt", true, false, aux, false);
        long grouped = material("P02", "Nut", true, false, aux, false);
        long plain = material("P03", "Pin", true, false, aux, false);
        long priced = material("P04", "Rod", true, false, aux, true);
        // own has its own dimension with assist, plain its own without, and groups 01 and 0102
        // have dimensions; 010203 has none.
        dimension(own, 0L, "material,assist");
        dimension(plain, 0L, "material");
        dimension(0L, g01, "material");
        dimension(0L, g0102, "material,assist");
        // Group membership: grouped in 010203, plain and own in 01.
        for (long[] m : new long[][] {{grouped, g010203}, {plain, g01}, {own, g01}}) {
            seed("bd_materialgroupdetail", "standard", std, "group", load("bd_materialgroup", m[1]),
                "material", load("bd_material", m[0]));
        }

        Set<Long> ids = new HashSet<>(Arrays.asList(own, grouped, plain, priced));
        // own is true from its own row; grouped has none, its group 010203 has none, so the
        // nearest ancestor 0102 gives true; plain is false from its own row despite its group;
        // priced has no row anywhere and is absent.
        Map<Long, Boolean> assist = CostObjectHelper.getAssistMap(ids, org);
        Map<Long, Boolean> expected = new HashMap<>();
        expected.put(own, true);
        expected.put(grouped, true);
        expected.put(plain, false);
        assertEquals(expected, assist);

        Set<Long> all = new HashSet<>(Arrays.asList(own, grouped, plain, priced));
        // By default only materials whose dimension includes assist are returned.
        assertEquals(new HashSet<>(Arrays.asList(own, grouped)),
            CostObjectHelper.getAssistAffectPriceMatMap(new HashSet<>(all), org).keySet());
        // With the extra arguments 0L and true, priced is added because its auxiliary property
        // affects price.
        assertEquals(new HashSet<>(Arrays.asList(own, grouped, priced)),
            CostObjectHelper.getAssistAffectPriceMatMap(new HashSet<>(all), org, 0L, true).keySet());
        // Only priced has an auxiliary entry with isaffectprice set.
        assertEquals(Collections.singleton(priced), CostObjectHelper.getAffectPriceDs(new HashSet<>(all)));
    }

    // ---------------------------------------------------------------- match keys

    @Test
    void sourceRowFindsItsExistingCostObjectByMatchKey() {
        DynamicObject color = load("bd_auxproperty", seed("bd_auxproperty", "number", "color", "flexfield", "f1"));
        // The versioned material uses color, which affects price, and has version control enabled.
        long versioned = material("P01", "Bolt", true, true, color, true);
        long plainMat = material("P02", "Nut", false, false);
        dimension(versioned, 0L, "material,assist");
        long aux = seed("bd_flexauxprop", "value", "{\"f1\":\"red\"}");
        long bom = seed("pdm_mftbom", "number", "B1");
        long other = seed("cal_bd_costaccount", "number", "A2");
        // co1 and co2 match the filter (RO, billstatus C; co2 under account 0); the SO object and
        // the other-account object are filtered out.
        long co1 = costObject(acct, cc1, 9001L, versioned, bom, aux, "RO", "C", "A");
        long co2 = costObject(0L, cc1, 9002L, plainMat, 0L, 0L, "RO", "C", "B");
        costObject(acct, cc1, 9003L, plainMat, 0L, 0L, "SO", "A", "A");
        costObject(other, cc1, 9004L, plainMat, 0L, 0L, "RO", "C", "A");

        // Outer keys are org and center joined with no separator; inner keys are match keys built
        // from the listed fields in order.
        Map<String, Map<String, DynamicObject>> exist = CostObjectHelper.getExistCostObjectMap(org, acct,
            Arrays.asList(cc1), "auxpty,bomversion,material", "cad", null, "RO", "C");
        assertEquals(Collections.singleton(org + "" + cc1), exist.keySet());
        Map<String, DynamicObject> byKey = exist.get(org + "" + cc1);
        // For plainMat both auxpty and bomversion are 0, so the key is just the material id.
        assertEquals(new HashSet<>(Arrays.asList(aux + "@" + bom + "@" + versioned, String.valueOf(plainMat))),
            byKey.keySet());
        assertEquals(co2, byKey.get(String.valueOf(plainMat)).getLong("id"));

        // A TreeMap orders its keys, so segments come out as auxpty, bomversion, material, the
        // same order the exist map was built with.
        TreeMap<String, String> mapping = new TreeMap<>();
        mapping.put("material", "material");
        mapping.put("auxpty", "auxproperty");
        mapping.put("bomversion", "bomversion");
        // The source row uses the mapped names, e.g. its auxproperty field feeds the auxpty
        // segment.
        DynamicObject srcRow = obj("im_mdc_mftmanuinbill", "material", versioned, "auxproperty", aux, "bomversion", bom);
        // The account-specific overload of the assist map; versioned maps to true from its own
        // dimension.
        Map<Long, Boolean> assist = CostObjectHelper.getAssistMap(new HashSet<>(Collections.singleton(versioned)), org, acct);
        String key = CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcRow, mapping, assist, true);
        assertEquals(co1, byKey.get(key).getLong("id"));
        // without the attribute in its accounting dimension an RO row keeps only price-affecting fields: all here
        assertEquals(key, CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcRow, mapping, new HashMap<>(), true));
        // a leading 0 segment is not kept
        assertEquals(bom + "@" + versioned,
            CostObjectHelper.getCostObjectHashCodeBySrcBillNew(srcRow, mapping, new HashMap<>(), false));

        // a WBS mapped to the voucher's assist group is decoded through the assist type's flex field
        long wbsSource = seed("bos_entityobject", "number", "bd_wbs");
        seed("bd_asstacttype", "number", "WBS", "flexfield", "f0001", "valuesource", load("bos_entityobject", wbsSource));
        // Mapping wbs to the voucher's assist group makes the helper read the value from
        // assgrpValue.
        TreeMap<String, String> assgrp = new TreeMap<>();
        assgrp.put("material", "material");
        assgrp.put("wbs", "entries.assgrp");
        // The voucher row holds the WBS id 4321 inside its assist group value under f0001.
        DynamicObject voucherRow = obj("gl_voucher", "material", versioned, "assgrpValue", "{\"f0001\":4321}");
        assertEquals(versioned + "@4321", CostObjectHelper.getCostObjectHashCodeBySrcBillNew(voucherRow, assgrp, assist, true));

        // the keyed fields follow the given order
        DynamicObject row = byKey.get(key);
        // The field list given here sets the segment order, so material comes first and auxpty
        // last.
        assertEquals(versioned + "@" + bom + "@" + aux,
            CostObjectHelper.getCostObjectStrNew(row, "material,bomversion,auxpty", ",", assist, true));

        // Filled by the call as a side result: production-order entry id to cost center.
        Map<Long, Long> probillCc = new HashMap<>();
        Map<String, Set<Long>> entries = CostObjectHelper.getExistCostObjectManuEntryIdsMap(org, acct, Arrays.asList(cc1),
            Arrays.asList(9001L, 9002L, 9003L, 9004L), probillCc);
        // Only the entries of co1 and co2 are returned, keyed by the org id as a string; 9003 and
        // 9004 are not.
        assertEquals(new HashSet<>(Arrays.asList(9001L, 9002L)), entries.get(String.valueOf(org)));
        assertEquals(cc1, (long) probillCc.get(9002L));

        // These strings are material@bom@aux with zeros kept, unlike the match keys; compared as a
        // set, so repeated strings do not matter.
        Map<String, List<String>> mats = CostObjectHelper.getExistCostObjectMaterialMap(org, acct, Arrays.asList(cc1), true);
        assertEquals(new HashSet<>(Arrays.asList(versioned + "@" + bom + "@" + aux, plainMat + "@0@0")),
            new HashSet<>(mats.get(org + "" + cc1)));
    }

    // ---------------------------------------------------------------- cost centers of orders

    private void sourceMap(long cc, String sourceType, long sourceData, Date from, Date to) {
        // One mapping from a cost center to a source (org, work center or department), valid from
        // effectdate to expdate.
        DynamicObject map = obj("bos_costcentersourcemap", "costcenter", load("bos_costcenter", cc), "effectdate", from,
            "expdate", to);
        entry(map, "entryentity", "sourcetype", sourceType, "sourcedata", sourceData);
        save(map);
    }

    @Test
    void orderEntriesFindCostCenterByOrgWorkCenterThenDepartment() {
        // A third center so each of the three entries can resolve to a different one.
        long cc3 = seed("bos_costcenter", "number", "CC03", "name", "Paint", "accountorg", org, "enable", true,
            "orgduty", 4L);
        long mat = material("P01", "Bolt", false, false);
        // Plain ids stored on the order and the mappings; no work-center or department entities
        // are seeded.
        long wc1 = 501L;
        long wc2 = 502L;
        long dept = 601L;
        // Three entries of the same material, changed below so each resolves its cost center a
        // different way.
        long[] entries = order("pom_mftorder", "MO001", mat, mat, mat);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pom_mftorder", "treeentryentity.workcenter,"
            + "treeentryentity.isprocedure,treeentryentity.producedept", new QFilter[] {new QFilter("billno", "=", "MO001")});
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("treeentryentity");
        // Entry 0 has its own work center, entry 1 is routed by procedure, entry 2 has only a
        // producing department.
        rows.get(0).set("workcenter", wc1);
        rows.get(1).set("isprocedure", true);
        rows.get(2).set("producedept", dept);
        save(bill);
        // The routing ties entry 1 to work center wc2 through mftentryseq, with a valid operation.
        DynamicObject tech = obj("sfc_manftech", "billstatus", "C", "mftentryseq", entries[1]);
        entry(tech, "oprentryentity", "oprworkcenter", wc2, "oprinvalid", false);
        save(tech);
        // the org mapping starts after the orders' date, so it does not apply
        sourceMap(cc1, "bos_org", org, date(2024, 4, 1), date(2999, 12, 31));
        sourceMap(cc1, "mpdm_workcentre", wc1, date(2024, 1, 1), date(2024, 6, 1));
        sourceMap(cc2, "mpdm_workcentre", wc2, date(2024, 1, 1), date(2024, 6, 1));
        sourceMap(cc3, "bos_adminorg", dept, date(2024, 1, 1), date(2024, 6, 1));

        // All entries with their header org, read in seq order so index i matches entries[i].
        DynamicObjectCollection manuBills = QueryServiceHelper.query("pom_mftorder", "org,treeentryentity.id entryId,"
            + "treeentryentity.pid pnodeId,treeentryentity.workcenter workcenter,treeentryentity.isprocedure isprocedure,"
            + "treeentryentity.producedept producedept,treeentryentity.transmittime transmittime", null, "treeentryentity.seq");
        Map<Long, Long> workCenters = CostObjectHelper.getManuEntryIdAndWorkCenterMap(manuBills);
        // Only the procedure-routed entry gets a work center from the routing; entry 0's own work
        // center is not in this map.
        assertEquals(Collections.singletonMap(entries[1], wc2), workCenters);
        Map<String, Date> scope = new HashMap<>();
        scope.put("start", date(2024, 3, 1));
        scope.put("end", date(2024, 3, 31));
        // Mappings are grouped by source id and source type, e.g. wc1 + "@mpdm_workcentre",
        // limited to the March 2024 scope.
        Map<String, List<DynamicObject>> info = CostObjectHelper.getCenterByManuBill(
            manuBills.toArray(new DynamicObject[0]), Arrays.asList(cc1, cc2, cc3), workCenters,
            Collections.singletonList(scope));
        long[] found = new long[3];
        for (int i = 0; i < 3; i++) {
            // Entry 0 resolves through wc1 to cc1, entry 1 through routing wc2 to cc2, entry 2
            // through its department to cc3.
            found[i] = CostObjectHelper.getCostCenter(manuBills.get(i), info, workCenters).getLong("costcenter");
        }
        assertEquals(Arrays.toString(new long[] {cc1, cc2, cc3}), Arrays.toString(found));

        // valid from effectdate up to, not including, expdate
        List<DynamicObject> wcMaps = info.get(wc1 + "@mpdm_workcentre");
        // 1 January equals effectdate and is found, 1 June equals expdate and is not, and a null
        // date finds nothing.
        assertNotNull(CostObjectHelper.getCostCenterBySrcBillDate(date(2024, 1, 1), wcMaps));
        assertNull(CostObjectHelper.getCostCenterBySrcBillDate(date(2024, 6, 1), wcMaps));
        assertNull(CostObjectHelper.getCostCenterBySrcBillDate(null, wcMaps));

        // the found center is written onto the cost objects by raw batch update
        long co1 = costObject(acct, 0L, entries[0], mat, 0L, 0L, "RO", "C", "A");
        long co3 = costObject(acct, 0L, entries[2], mat, 0L, 0L, "RO", "C", "A");
        // Each string is center@costObjectId; the center is written onto that cost object.
        CostObjectHelper.updateCostObject(new HashSet<>(Arrays.asList(cc1 + "@" + co1, cc3 + "@" + co3)));
        // Ordered by id so the two rows can be read by position.
        DynamicObjectCollection updated = QueryServiceHelper.query("cad_costobject", "id,costcenter",
            new QFilter[] {new QFilter("id", "in", Arrays.asList(co1, co3))}, "id");
        assertEquals(cc1, updated.get(0).getLong("costcenter"));
        assertEquals(cc3, updated.get(1).getLong("costcenter"));
    }

    // ---------------------------------------------------------------- references, settlement, drill-up

    @Test
    void settlementReferencesAndDrillUpToSourceOrders() {
        long mat = material("P01", "Bolt", false, false);
        long[] mo1 = order("pom_mftorder", "MO001", mat);
        long[] mo2 = order("pom_mftorder", "MO002", mat);
        // An outsourcing order, a different entity from the two production orders.
        long[] om = order("om_mftorder", "OM001", mat);
        long co1 = costObject(acct, cc1, mo1[0], mat, 0L, 0L, "RO", "C", "A");
        long co2 = costObject(acct, cc1, mo2[0], mat, 0L, 0L, "RO", "C", "A");
        // The outsourcing object is marked through the more pairs.
        long co3 = costObject(acct, cc1, om[0], mat, 0L, 0L, "RO", "C", "A", "isoutsource", true);
        long other = seed("cal_bd_costaccount", "number", "A2");
        // co1 has status B under both accounts, co2 only status A under acct, co3 no account rows.
        seed("cad_costobjectaccount", "costobject", co1, "costaccount", acct, "bizstatus", "B");
        seed("cad_costobjectaccount", "costobject", co1, "costaccount", other, "bizstatus", "B");
        seed("cad_costobjectaccount", "costobject", co2, "costaccount", acct, "bizstatus", "A");

        // co1 counts as settled through its B rows; co2's A row does not.
        assertTrue(CostObjectHelper.isSettlement(co1));
        assertFalse(CostObjectHelper.isSettlement(co2));
        // co1 appears twice, once per B row, so the list is not deduplicated.
        assertEquals(Arrays.asList(co1, co1), CostObjectHelper.getSettlCostObject(Arrays.asList(co1, co2, co3)));
        // The account form returns only cost objects settled under acct.
        assertEquals(Collections.singleton(co1), CostObjectHelper.getSettlCostObject(acct));

        // documents that reference cost objects, by their display name; some entities never count
        Host.declareRef("cad_mfgfeebill", "costobject", "cad_costobjectf7");
        Host.declareName("cad_mfgfeebill", "Fee bill");
        Host.declareDbRoute("cad_mfgfeebill", "cal");
        Host.declareRef("sca_forwardtable", "costobject", "cad_costobjectf7");
        seed("cad_mfgfeebill", "billno", "F1", "costobject", co1);
        seed("sca_forwardtable", "billno", "T1", "costobject", co2);
        // The helper takes data entities keyed by cost-object id, each wrapped with row index 0.
        Map<Long, ExtendedDataEntity> entities = new HashMap<>();
        for (long id : new long[] {co1, co2, co3}) {
            entities.put(id, new ExtendedDataEntity(load("cad_costobject", id), 0));
        }
        // Only co1 is reported, with the referencing document's name wrapped in 【】; co2's
        // forward-table reference and the unreferenced co3 are absent.
        assertEquals(Collections.singletonMap(entities.get(co1), "【Fee bill】"),
            CostObjectHelper.getCostObjectRelatedInfo(entities));

        // drill-up: two production orders open as a list, one outsourcing order as its bill
        Map<String, Set<Long>> sources = CostObjectHelper.getProbillEntryIds(new Object[] {co1, co2, co3});
        assertEquals(new HashSet<>(Arrays.asList(mo1[0], mo2[0])), sources.get("pom_mftorder"));
        assertEquals(Collections.singleton(om[0]), sources.get("om_mftorder"));
        IFormView view = new IFormView(new FormShowParameter(), "page");
        CostObjectHelper.uplook(view, sources);
        Map<String, FormShowParameter> shown = new HashMap<>();
        // List parameters are keyed by their bill form id, bill parameters by form id, so each
        // entity maps to what uplook showed for it.
        for (FormShowParameter p : view.getShownForms()) {
            shown.put(p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId(), p);
        }
        assertEquals(2, shown.size());
        // A single outsourcing order opens as its bill, identified by the header id, not the entry
        // id.
        assertEquals(orderId("om_mftorder", "OM001"), ((BillShowParameter) shown.get("om_mftorder")).getPkId());
        // Several production orders open as a list filtered on their header ids.
        QFilter listFilter = ((ListShowParameter) shown.get("pom_mftorder")).getListFilterParameter().getFilter();
        assertEquals(new HashSet<>(Arrays.asList(orderId("pom_mftorder", "MO001"), orderId("pom_mftorder", "MO002"))),
            new HashSet<>((java.util.Collection<?>) listFilter.getValue()));

        // A fresh view so only the notifications of these two calls are seen.
        view = new IFormView(new FormShowParameter(), "page");
        CostObjectHelper.uplook(view, new HashMap<>());
        CostObjectHelper.uplookBySource(view, Collections.singleton(-1L), "pom_mftorder");
        // An empty source map and an id with no order each show the same error notification and
        // open no form.
        assertEquals(Arrays.asList("error: 没有关联的数据。", "error: 没有关联的数据。"), view.getNotifications());
        assertTrue(view.getShownForms().isEmpty());
    }

    /**
     * Reads a header id by billno, to compare with what uplook passed on.
     */
    private Object orderId(String entity, String billno) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] {new QFilter("billno", "=", billno)}).get("id");
    }
}
