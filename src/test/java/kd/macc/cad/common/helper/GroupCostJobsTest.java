/*
 * Tests the group cost helper's setting lookups, membership lists, query filters and corp-to-group
 * imports. Each test starts from a cleared Host and the orgs, accounts and settings that setUp
 * saves. Bills are built by bill() with empty group stamps and a March 2024 book date, so the
 * march() range selects them. Most checks run a helper-built filter through matching() and compare
 * the resulting id sets, so row order never matters.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/**
 * Jobs of group cost accounting. A group org G with a group account (two corp accounts of the
 * corp orgs C1 and C2), a crop account (crossing G's own account cropLeaf), a group account outside the
 * eliminPrice scenario, and an org X with a common account.
 */
class GroupCostJobsTest {

    /**
     * Bill entity used by most tests; setUp declares its reference fields alongside
     * sca_plainbill's.
     */
    static final String BILL = "sca_matusecollect";

    /**
     * g is the group org, c1 and c2 the corp orgs of its group account, and x an org with only a
     * common account.
     */
    DynamicObject g, c1, c2, x;
    /**
     * All accounts except corpA1, corpA2 and common belong to g, so g's own account set mixes
     * group, crop and sameprice settings.
     */
    DynamicObject grpAcct, corpA1, corpA2, cropAcct, cropLeaf, plainGrp, common;

    @BeforeEach
    void setUp() {
        // Runs first so rows saved by an earlier test cannot leak into the id sets compared here.
        Host.reset();
        // Declares the five org and account fields as references to bos_org and cal_bd_costaccount
        // on both bill entities, so ids set on them and paths such as org.id point at the saved
        // rows.
        for (String e : new String[] {BILL, "sca_plainbill"}) {
            Host.declareRef(e, "org", "bos_org");
            Host.declareRef(e, "grporg", "bos_org");
            Host.declareRef(e, "costaccount", "cal_bd_costaccount");
            Host.declareRef(e, "grpcostacccount", "cal_bd_costaccount");
            Host.declareRef(e, "cropcostaccount", "cal_bd_costaccount");
        }
        g = save("bos_org", "number", "G");
        c1 = save("bos_org", "number", "C1");
        c2 = save("bos_org", "number", "C2");
        x = save("bos_org", "number", "X");
        grpAcct = account(g, "GRP");
        corpA1 = account(c1, "A1");
        corpA2 = account(c2, "A2");
        cropAcct = account(g, "CROP");
        cropLeaf = account(g, "LEAF");
        plainGrp = account(g, "PLAIN");
        common = account(x, "COM");
        // The eliminPrice group setting: each grpcostentry maps a corp account to its corp org,
        // giving corpA1 to c1 and corpA2 to c2.
        DynamicObject s = setting(g, grpAcct, "group", GroupCostHelper.ELIMINPRICE);
        set(s.getDynamicObjectCollection("grpcostentry").addNew(), "corpcostaccount", corpA1, "corporg", c1);
        set(s.getDynamicObjectCollection("grpcostentry").addNew(), "corpcostaccount", corpA2, "corporg", c2);
        SaveServiceHelper.save(new DynamicObject[] {s});
        // Crop setting whose single leaf, cropLeaf, is also owned by g, so lookups map the leaf
        // back to g itself.
        s = setting(g, cropAcct, "crop", GroupCostHelper.ELIMINPRICE);
        s.set("gcorpcostaccount", cropLeaf);
        SaveServiceHelper.save(new DynamicObject[] {s});
        // A group-mode setting under sameprice; the tests expect it to be left out of every
        // eliminPrice-only lookup even though it lists corpA1.
        s = setting(g, plainGrp, "group", "sameprice");
        set(s.getDynamicObjectCollection("grpcostentry").addNew(), "corpcostaccount", corpA1, "corporg", c1);
        SaveServiceHelper.save(new DynamicObject[] {s});
    }

    // ---------------------------------------------------------------- seeding helpers

    static Set<Long> ids(DynamicObject... objects) {
        // Collecting into a set makes comparisons ignore order and drop duplicate ids.
        return Arrays.stream(objects).map(Seed::id).collect(Collectors.toSet());
    }

    static DynamicObject account(DynamicObject org, String number) {
        // Every account is saved enabled with status C, so filters on those fields cannot be what
        // excludes one.
        return save("cal_bd_costaccount", "number", number, "calorg", org, "enable", true, "status", "C");
    }

    static DynamicObject setting(DynamicObject org, DynamicObject account, String mode, String scenario) {
        // Returns an unsaved setting; callers add grpcostentry rows or the crop leaf before saving
        // it.
        return set(BusinessDataServiceHelper.newDynamicObject("cad_grpcostsetting"), "org", org, "costaccount", account,
                "grpcostmode", mode, "grpcostscen", scenario);
    }

    /**
     * Queries only the id field, so the result reflects just which rows the filters accept.
     */
    static Set<Long> matching(String entity, QFilter... filters) {
        Set<Long> s = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            s.add(row.getLong("id"));
        }
        return s;
    }

    DynamicObject bill(DynamicObject org, Object account, Object... more) {
        // Group stamps start at 0, status at C and bookdate inside march(); account is an Object
        // so 0L can stand for a bill with no account. The extra pairs in more are applied after
        // these defaults, so they can override any of them, e.g. billstatus A or an April
        // bookdate.
        DynamicObject b = set(BusinessDataServiceHelper.newDynamicObject(BILL), "org", org, "costaccount", account,
                "grporg", 0L, "grpcostacccount", 0L, "cropcostaccount", 0L, "billstatus", "C", "bookdate", d("2024-03-10"));
        SaveServiceHelper.save(new DynamicObject[] {set(b, more)});
        return b;
    }

    /**
     * Date-range parameter for the import helpers; bills dated 2024-03-10 fall inside it,
     * 2024-04-02 does not.
     */
    static Map<String, Object> march() {
        Map<String, Object> m = new HashMap<>();
        m.put("begindate", d("2024-03-01"));
        m.put("enddate", d("2024-03-31"));
        return m;
    }

    // ---------------------------------------------------------------- group-cost setting lookup

    @Test
    void groupCostSettingLookup() {
        // The map carries costaccuntType, corpCostaccounMap (corp account id to corp org id),
        // grpcostscen and isExtMarkup.
        Map<String, Object> param = GroupCostHelper.getCostaccountGroupParam(id(grpAcct));
        assertEquals("group", param.get("costaccuntType"));
        Map<Long, Long> corp = new HashMap<>();
        corp.put(id(corpA1), id(c1));
        corp.put(id(corpA2), id(c2));
        assertEquals(corp, param.get("corpCostaccounMap"));
        assertEquals(GroupCostHelper.ELIMINPRICE, param.get("grpcostscen"));
        // isExtMarkup follows the scenario: TRUE here under eliminPrice, FALSE for the sameprice
        // plainGrp below.
        assertEquals(Boolean.TRUE, param.get("isExtMarkup"));

        Map<String, Object> crop = GroupCostHelper.getCostaccountGroupParam(id(cropAcct));
        assertEquals("crop", crop.get("costaccuntType"));
        assertEquals(Collections.singletonMap(id(cropLeaf), id(g)), crop.get("corpCostaccounMap"));
        // A common account yields a map holding only its type, with no scenario or corp map.
        assertEquals(Collections.singletonMap("costaccuntType", "common"), GroupCostHelper.getCostaccountGroupParam(id(common)));
        assertEquals(Boolean.FALSE, GroupCostHelper.getCostaccountGroupParam(id(plainGrp)).get("isExtMarkup"));

        // t1 tracks the eliminPrice scenario, not the mode: TRUE for the crop account, FALSE for
        // the sameprice group account.
        Tuple2<Boolean, String> type = GroupCostHelper.getGroupCostaccountType(id(cropAcct));
        assertEquals(Boolean.TRUE, type.t1);
        assertEquals("crop", type.t2);
        type = GroupCostHelper.getGroupCostaccountType(id(plainGrp));
        assertEquals(Boolean.FALSE, type.t1);
        assertEquals("group", type.t2);
        assertEquals("common", GroupCostHelper.getGroupCostaccountType(id(common)).t2);

        assertTrue(GroupCostHelper.isGroupCostAccount(id(grpAcct)));
        // isGroupCostAccount is true only for group mode, so the crop account fails it.
        assertFalse(GroupCostHelper.isGroupCostAccount(id(cropAcct)));
        assertTrue(GroupCostHelper.isCropGroupCostAccount(id(cropAcct)));
        assertFalse(GroupCostHelper.isCropGroupCostAccount(id(common)));
        assertTrue(GroupCostHelper.isEliminPrice(id(grpAcct)));
        assertFalse(GroupCostHelper.isEliminPrice(id(plainGrp)));
        assertFalse(GroupCostHelper.isEliminPrice(id(common)));

        // x had no settings before; adding one sameprice and one eliminPrice setting is enough for
        // both existence checks to turn true.
        SaveServiceHelper.save(new DynamicObject[] {setting(x, account(x, "SAME"), "group", "sameprice"),
                setting(x, account(x, "ELIM"), "group", GroupCostHelper.ELIMINPRICE)});
        assertTrue(GroupCostHelper.existEliminPriceCostAccount(id(x)));
        assertTrue(GroupCostHelper.existEliminPriceByGroup(id(x)));
    }

    @Test
    void groupCostSwitch() {
        // With no cal_setting row saved the switch reads as off.
        assertFalse(GroupCostHelper.isStartGroupCostCalc());
        // The switch record is found by this fixed id; saving it disabled still leaves the switch
        // off until groupcostenable becomes true.
        DynamicObject setting = save("cal_setting", "id", 683799445774680063L, "groupcostenable", false, "groupcostmodel", "1");
        assertFalse(GroupCostHelper.isStartGroupCostCalc());
        setting.set("groupcostenable", true);
        SaveServiceHelper.save(new DynamicObject[] {setting});
        assertTrue(GroupCostHelper.isStartGroupCostCalc());
        save("cal_setting", "groupcostenable", true); // another record is not the switch
        // t2 is "1", the model of the fixed-id record, because the second record saved no
        // groupcostmodel.
        Tuple2<Boolean, String> info = GroupCostHelper.getGrpCostCalSetInfo();
        assertEquals(Boolean.TRUE, info.t1);
        assertEquals("1", info.t2);
    }

    // ---------------------------------------------------------------- group membership lists

    @Test
    void groupMembershipLists() {
        // A group account's leaves are its corp accounts; a crop account's is its
        // gcorpcostaccount.
        assertEquals(ids(corpA1, corpA2), new HashSet<>(GroupCostHelper.getGroupCostAccountLeafList(id(grpAcct))));
        assertEquals(Collections.singletonList(id(cropLeaf)), GroupCostHelper.getGroupCostAccountLeafList(id(cropAcct)));
        assertTrue(GroupCostHelper.getGroupCostAccountLeafList(id(common)).isEmpty());

        // Results are keyed by mode, then by account; the common account adds no key at all.
        Map<String, Map<Long, List<Long>>> leaves = GroupCostHelper.getGroupCostAccountLeafList(
                Arrays.asList(id(grpAcct), id(cropAcct), id(common)));
        assertEquals(new HashSet<>(Arrays.asList("group", "crop")), leaves.keySet());
        assertEquals(ids(corpA1, corpA2), new HashSet<>(leaves.get("group").get(id(grpAcct))));
        assertEquals(Collections.singletonMap(id(cropAcct), Collections.singletonList(id(cropLeaf))), leaves.get("crop"));

        // The given org comes first, followed by the corp orgs of the account's entries.
        List<Long> orgs = GroupCostHelper.getGroupCropOrgIds(id(g), id(grpAcct));
        assertEquals(id(g), (long) orgs.get(0));
        assertEquals(ids(g, c1, c2), new HashSet<>(orgs));
        // Only g returns even though plainGrp lists c1 under sameprice.
        assertEquals(Collections.singletonList(id(g)), GroupCostHelper.getGroupCropOrgIds(id(g), id(plainGrp)));

        // Maps a leaf account back to the org of its group or crop setting; 0 when the account
        // belongs to none.
        assertEquals(id(g), (long) GroupCostHelper.getGroupOrgId(id(corpA2)));
        assertEquals(id(g), (long) GroupCostHelper.getGroupOrgId(id(cropLeaf)));
        assertEquals(0L, (long) GroupCostHelper.getGroupOrgId(id(common)));
        assertEquals(id(cropAcct), (long) GroupCostHelper.getGroupCostAccountId(id(cropLeaf)));
        assertEquals(ids(corpA1, corpA2), new HashSet<>(GroupCostHelper.getGroupCropCostAccountIds(id(grpAcct))));
        // An account without eliminPrice leaves returns itself as its only account.
        assertEquals(Collections.singletonList(id(plainGrp)), GroupCostHelper.getGroupCropCostAccountIds(id(plainGrp)));
        // every account but those of G's eliminPrice settings
        assertEquals(ids(corpA1, corpA2, cropLeaf, plainGrp, common),
                matching("cal_bd_costaccount", GroupCostHelper.getUnGroupAccountFilter(id(g))));

        // Lists the accounts of g's eliminPrice settings; for an org without any, the result is
        // null rather than empty.
        assertEquals(ids(grpAcct, cropAcct), new HashSet<>(GroupCostHelper.getCostAccounts(id(g))));
        assertNull(GroupCostHelper.getCostAccounts(id(x)));
        // Only orgs holding eliminPrice settings become keys, so x is absent.
        Map<Long, List<Long>> elimin = GroupCostHelper.getEliminPriceOrgs(new HashSet<>(Arrays.asList(id(g), id(x))));
        assertEquals(Collections.singleton(id(g)), elimin.keySet());
        assertEquals(ids(grpAcct, cropAcct), new HashSet<>(elimin.get(id(g))));
    }

    @Test
    void groupCropOrgsOfAnOrg() {
        List<Long> orgs = GroupCostHelper.getGroupCropOrgIds(id(g));
        // g also appears a second time as the crop leaf's org; since duplicates are kept, the
        // lists are compared sorted rather than as sets.
        assertEquals(id(g), (long) orgs.get(0));
        // G itself, the corp orgs of the group account, and G again as the crop leaf's org
        assertEquals(Arrays.asList(id(c1), id(c2), id(g), id(g)).stream().sorted().collect(Collectors.toList()),
                orgs.stream().sorted().collect(Collectors.toList()));
        // an org without eliminPrice settings: the org itself
        assertEquals(Collections.singletonList(id(x)), GroupCostHelper.getGroupCropOrgIds(id(x)));
    }

    // ---------------------------------------------------------------- group-aware org/account filters

    @Test
    void groupAwareFilters() {
        // stamped carries g and grpAcct group stamps; corp2 is unstamped; crossed carries the crop
        // stamp; sharedX and sharedG have no account.
        DynamicObject stamped = bill(c1, corpA1, "grporg", g, "grpcostacccount", grpAcct);
        DynamicObject corp2 = bill(c2, corpA2);
        DynamicObject crossed = bill(g, cropLeaf, "cropcostaccount", cropAcct);
        DynamicObject commonBill = bill(x, common);
        DynamicObject sharedX = bill(x, 0L);
        DynamicObject grpOwn = bill(g, grpAcct);
        DynamicObject sharedG = bill(g, 0L);

        // For a group account only bills stamped with that org and account match; grpOwn is
        // excluded although its costaccount is grpAcct.
        assertEquals(ids(stamped), matching(BILL, GroupCostHelper.getGroupOrgCostaccountQFilter(id(g), id(grpAcct), BILL)));
        assertEquals(ids(crossed), matching(BILL, GroupCostHelper.getGroupOrgCostaccountQFilter(id(g), id(cropAcct), BILL)));
        // A common account matches its org with either that account or account 0, hence sharedX.
        assertEquals(ids(commonBill, sharedX), matching(BILL, GroupCostHelper.getGroupOrgCostaccountQFilter(id(x), id(common), BILL)));
        // plainGrp is handled like a common account: org g with account plainGrp or 0 leaves only
        // sharedG.
        assertEquals(ids(sharedG), matching(BILL, GroupCostHelper.getGroupOrgCostaccountQFilter(id(g), id(plainGrp), BILL)));

        // The crop-org variant spans g and the corp orgs; true adds g's own bills (grpOwn,
        // sharedG), while false keeps only the corp bills.
        assertEquals(ids(stamped, corp2, grpOwn, sharedG),
                matching(BILL, GroupCostHelper.getGroupCropOrgCostaccountQFilter(id(g), id(grpAcct), BILL, true)));
        assertEquals(ids(stamped, corp2),
                matching(BILL, GroupCostHelper.getGroupCropOrgCostaccountQFilter(id(g), id(grpAcct), BILL, false)));
        assertEquals(ids(commonBill, sharedX),
                matching(BILL, GroupCostHelper.getGroupCropOrgCostaccountQFilter(id(x), id(common), BILL, true)));

        // several accounts: mixed types drop the org condition and are ORed
        assertEquals(ids(stamped, commonBill, sharedX, sharedG),
                matching(BILL, GroupCostHelper.getGroupOrgCostaccountQFilter(Arrays.asList(id(grpAcct), id(common)), BILL)));
        assertEquals(ids(commonBill, sharedX),
                matching(BILL, GroupCostHelper.getGroupOrgCostaccountQFilter(Collections.singletonList(id(common)), BILL)));
        // An unknown account id matches nothing rather than everything.
        assertTrue(matching(BILL, GroupCostHelper.getGroupOrgCostaccountQFilter(Collections.singletonList(-9L), BILL)).isEmpty());

        // the planned output bill names its org "accountorg"
        DynamicObject planned = save("cad_plannedoutputbill", "accountorg", x, "costaccount", common);
        // A bill at g with the same account, excluded because the filter uses accountorg.
        save("cad_plannedoutputbill", "accountorg", g, "costaccount", common);
        assertEquals(ids(planned), matching("cad_plannedoutputbill",
                GroupCostHelper.getGroupOrgCostaccountQFilter(id(x), id(common), "cad_plannedoutputbill")));
    }

    @Test
    void resetCallersFilters() {
        DynamicObject stamped = bill(c1, corpA1, "grporg", g, "grpcostacccount", grpAcct);
        bill(g, grpAcct);
        // Stamped like the first bill but in status A, so only the retained billstatus filter
        // removes it.
        bill(g, grpAcct, "grporg", g, "grpcostacccount", grpAcct, "billstatus", "A");
        DynamicObject commonBill = bill(x, common);
        DynamicObject sharedX = bill(x, 0L);

        List<QFilter> filters = new ArrayList<>();
        // The caller's combined org-and-account condition that the reset must replace.
        filters.add(new QFilter("org.id", "=", id(g)).and(new QFilter("costaccount.id", "=", id(grpAcct))));
        filters.add(new QFilter("billstatus", "=", "C"));
        // The reset swaps the org and account conditions for the group-aware ones and keeps the
        // billstatus filter, so only stamped remains.
        GroupCostHelper.resetOrgCostAccountFilter(filters, "org", id(g), "costaccount", id(grpAcct));
        assertEquals(ids(stamped), matching(BILL, filters.toArray(new QFilter[0])));

        filters = new ArrayList<>();
        filters.add(new QFilter("org.id", "=", id(x)));
        filters.add(new QFilter("costaccount.id", "=", id(common)));
        // Here org and account sit in separate filters; sharedX matching shows the account
        // condition now also accepts 0.
        GroupCostHelper.resetOrgCostAccountFilter(filters, "org", id(x), "costaccount", id(common));
        assertEquals(ids(commonBill, sharedX), matching(BILL, filters.toArray(new QFilter[0])));
    }

    @Test
    void costCenterFilters() {
        DynamicObject atC1 = save("bos_costcenter", "accountorg", c1, "status", "C", "enable", true);
        DynamicObject atG = save("bos_costcenter", "accountorg", g, "status", "C", "enable", true);
        DynamicObject atX = save("bos_costcenter", "accountorg", x, "status", "C", "enable", true);
        // Both c2 centers fail either status C or enable, so c2 contributes none.
        save("bos_costcenter", "accountorg", c2, "status", "A", "enable", true);
        save("bos_costcenter", "accountorg", c2, "status", "C", "enable", false);

        // A group account covers centers at g and its corp orgs; a common account only its own
        // org.
        assertEquals(ids(atC1, atG), matching("bos_costcenter", GroupCostHelper.getCostCenterFilter(id(g), id(grpAcct))));
        assertEquals(ids(atX), matching("bos_costcenter", GroupCostHelper.getCostCenterFilter(id(x), id(common))));
    }

    // ---------------------------------------------------------------- import corp data into a group account

    @Test
    void importCorpBillsAsNewGroupBills() {
        DynamicObject co1 = save("cad_costobject", "number", "CO1");
        DynamicObject co2 = save("cad_costobject", "number", "CO2");
        DynamicObject co3 = save("cad_costobject", "number", "CO3");
        DynamicObject src1 = bill(c1, corpA1, "costobject", co1, "billno", "S1");
        set(src1.getDynamicObjectCollection("entryentity").addNew(), "qty", 5, "material", co1);
        // Saved a second time because bill() saved src1 before its entry row was added.
        SaveServiceHelper.save(new DynamicObject[] {src1});
        bill(c2, corpA2, "costobject", co2, "billno", "S2");
        // The draft, the April bill, co3 (already under grpAcct) and x's common bill must all be
        // skipped.
        bill(c1, corpA1, "costobject", co1, "billstatus", "A");
        bill(c1, corpA1, "costobject", co1, "bookdate", d("2024-04-02"));
        bill(c2, corpA2, "costobject", co3);
        bill(g, grpAcct, "costobject", co3); // co3 is already under the group account
        bill(x, common, "costobject", co2);

        // Set so the copies' creator can be checked as 7.
        RequestContext.get().setUserId("7");
        // Count 2 means one copy each for co1 from S1 and co2 from S2; the result map is printed
        // on failure.
        Map<String, String> result = GroupCostHelper.importCropDataForNew(id(g), id(grpAcct), null, 0L, march(), BILL);
        assertEquals("2", result.get("count"), String.valueOf(result));
        List<DynamicObject> made = Arrays.asList(BusinessDataServiceHelper.load(BILL, "id,org,costaccount,costobject,billno,entryentity.qty",
                new QFilter[] {new QFilter("costaccount", "=", id(grpAcct)), new QFilter("costobject", "in", ids(co1, co2))}));
        assertEquals(ids(co1, co2), made.stream().map(b -> b.getLong("costobject.id")).collect(Collectors.toSet()));
        for (DynamicObject b : made) {
            assertEquals(id(g), b.getLong("org.id"));
            // Loaded again in full because creator is not among the loaded fields.
            assertEquals(7L, BusinessDataServiceHelper.loadSingle(b.getPkValue(), BILL).getLong("creator"));
            // The copies get fresh bill numbers instead of S1 or S2.
            assertFalse(b.getString("billno").startsWith("S"), b.getString("billno"));
        }
        DynamicObject copy1 = made.stream().filter(b -> b.getLong("costobject.id") == id(co1)).findFirst().get();
        assertEquals(5, copy1.getDynamicObjectCollection("entryentity").get(0).getInt("qty"));
        // the source bill is untouched
        assertEquals(id(c1), BusinessDataServiceHelper.loadSingle(src1.getPkValue(), BILL).getLong("org.id"));
    }

    @Test
    void importForNewRules() {
        // a common account imports nothing
        assertEquals(Collections.singletonMap("count", "0"),
                GroupCostHelper.importCropDataForNew(id(x), id(common), null, 0L, march(), BILL));
        // wip init: only corp accounts started in the group account's start period, selected by period
        DynamicObject p1 = save("bd_period", "number", "P1");
        DynamicObject p2 = save("bd_period", "number", "P2");
        startRecord(g, grpAcct, p1);
        startRecord(c2, corpA2, p2);
        // Passes period p1 with no date range; with only c2 started, in P2, nothing qualifies,
        // giving count 0 and a non-empty tip.
        Map<String, String> result = GroupCostHelper.importCropDataForNew(id(g), id(grpAcct), null, id(p1), null, "sca_wipcostinit");
        assertEquals("0", result.get("count"));
        assertTrue(result.get("tip").length() > 0);

        startRecord(c1, corpA1, p1);
        DynamicObject cc = save("bos_costcenter", "number", "CC");
        DynamicObject co1 = save("cad_costobject", "number", "CO1");
        // sca_wipcostinit takes bills of any status
        save("sca_wipcostinit", "org", c1, "costaccount", corpA1, "period", p1, "costcenter", cc, "costobject", co1, "billstatus", "A");
        // Excluded by period P2; the next row by its other cost center, and c2's row because
        // corpA2 started in P2, not P1.
        save("sca_wipcostinit", "org", c1, "costaccount", corpA1, "period", p2, "costcenter", cc, "costobject", co1);
        save("sca_wipcostinit", "org", c1, "costaccount", corpA1, "period", p1, "costcenter", save("bos_costcenter"), "costobject", co1);
        save("sca_wipcostinit", "org", c2, "costaccount", corpA2, "period", p1, "costcenter", cc, "costobject", co1);
        // Only the draft c1 row in p1 with center cc qualifies, so exactly one bill is created at
        // g in p1.
        result = GroupCostHelper.importCropDataForNew(id(g), id(grpAcct), Collections.singletonList(id(cc)), id(p1), null, "sca_wipcostinit");
        assertEquals("1", result.get("count"), String.valueOf(result));
        assertEquals(1, matching("sca_wipcostinit", new QFilter("org", "=", id(g)), new QFilter("period", "=", id(p1))).size());
    }

    static void startRecord(DynamicObject org, DynamicObject account, DynamicObject startPeriod) {
        // Start record with one enabled entry giving the account's start period, read by the wip
        // init import.
        DynamicObject s = set(BusinessDataServiceHelper.newDynamicObject("sca_startstdcost"), "org", org, "appnum", "sca");
        set(s.getDynamicObjectCollection("entryentity").addNew(), "costaccount", account, "isenabled", true, "startperiod", startPeriod);
        SaveServiceHelper.save(new DynamicObject[] {s});
    }

    @Test
    void importStampsCorpBills() {
        DynamicObject src1 = bill(c1, corpA1, "costobject", save("cad_costobject"));
        // A c2 bill with no account still gets stamped, while draft, april and own must stay
        // unstamped.
        DynamicObject src2 = bill(c2, 0L);
        DynamicObject draft = bill(c1, corpA1, "billstatus", "A");
        DynamicObject april = bill(c2, corpA2, "bookdate", d("2024-04-02"));
        DynamicObject own = bill(g, grpAcct);
        // Unlike importCropDataForNew this writes group stamps onto the corp bills instead of
        // creating copies.
        GroupCostHelper.importCropData(id(g), id(grpAcct), null, 0L, march(), BILL);

        QFilter stampedFilter = new QFilter("grporg", "=", id(g)).and(new QFilter("grpcostacccount", "=", id(grpAcct)));
        assertEquals(ids(src1, src2), matching(BILL, stampedFilter));
        assertFalse(matching(BILL, stampedFilter).contains(id(draft)) || matching(BILL, stampedFilter).contains(id(april))
                || matching(BILL, stampedFilter).contains(id(own)));
        // the partial load saved only the stamped fields
        DynamicObject reloaded = BusinessDataServiceHelper.loadSingle(src1.getPkValue(), BILL);
        assertEquals(id(c1), reloaded.getLong("org.id"));
        assertEquals(src1.getLong("costobject.id"), reloaded.getLong("costobject.id"));
        assertEquals(d("2024-03-10"), reloaded.getDate("bookdate"));

        DynamicObject crossed = bill(g, cropLeaf);
        // cropLeaf's org is g, so the c1 bill on that account is not stamped.
        bill(c1, cropLeaf);
        GroupCostHelper.importCropData(id(g), id(cropAcct), null, 0L, march(), BILL);
        assertEquals(ids(crossed), matching(BILL, new QFilter("cropcostaccount", "=", id(cropAcct))));
        // the common account stamps nothing
        GroupCostHelper.importCropData(id(x), id(common), null, 0L, march(), BILL);
        // The two earlier stamps are still the only ones after the crop and common imports.
        assertEquals(ids(src1, src2), matching(BILL, new QFilter("grporg", ">", 0L)));
    }

    @Test
    void importStampsNothingWithoutDateOrPeriodField() {
        save("sca_plainbill", "org", c1, "costaccount", corpA1, "billstatus", "C", "grporg", 0L, "grpcostacccount", 0L,
                "cropcostaccount", 0L);
        // The bill has no bookdate or period value, so the march() range cannot select it and
        // nothing is stamped.
        GroupCostHelper.importCropData(id(g), id(grpAcct), null, 0L, march(), "sca_plainbill");
        assertTrue(matching("sca_plainbill", new QFilter("grpcostacccount", "=", id(grpAcct))).isEmpty());
    }
}
