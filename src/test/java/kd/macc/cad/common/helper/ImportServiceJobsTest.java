/*
 * Tests ImportServiceHelper over the in-memory host: which orgs and cost centers a user may use,
 * which collection-config plans apply to an org, how a config's mappings and filter tag become
 * source-bill QFilters, the collect range per cost center, opening configs from selected rows, and
 * the material cost service call. setUp seeds a shared accounting org, cost account and two cost
 * centers, and sets the request user to USER so that the permission rows written by grant belong
 * to the current user. The seeding helpers at the end build orgs with structure rows, grants,
 * configs and plans. The select helper runs a filter list against er_publicreimbursebill, so
 * assertions compare bill ids in billno order.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static kd.macc.cad.common.helper.Seed.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.ImpParamDto;

/** Jobs of ImportServiceHelper. */
class ImportServiceJobsTest {

    /**
     * The same id goes into the request context and into every perm_userperm row written by grant.
     */
    private static final long USER = 7L;
    /**
     * Reassigned in every setUp after the host reset, so they always point to rows of the current
     * test.
     */
    private DynamicObject acc, ca, cc1, cc2;

    @BeforeEach
    void setUp() {
        // The reset has to come before seeding, because org() looks up parent orgs by number and
        // must not find rows left from an earlier test.
        Host.reset();
        RequestContext.get().setUserId(String.valueOf(USER));
        // acc has one structure row in view "10" with no parent.
        acc = org("ACC", new String[]{"10", null});
        ca = save("cal_bd_costaccount", "number", "CA1", "enable", true);
        cc1 = save("bos_costcenter", "number", "CC1", "accountorg", acc, "enable", true);
        cc2 = save("bos_costcenter", "number", "CC2", "accountorg", acc, "enable", true);
    }

    // ---- permitted orgs, data-rule cost centers ----

    @Test
    void permittedProductionAndInventoryOrgsOfAnAccountingOrg() {
        // P1 and P2 sit in view "04" and I1 in view "05", each without a parent.
        DynamicObject p1 = org("P1", new String[]{"04", null});
        DynamicObject p2 = org("P2", new String[]{"04", null});
        DynamicObject i1 = org("I1", new String[]{"05", null});
        for (DynamicObject to : new DynamicObject[]{p1, p2, i1}) {
            // Each relation goes from acc in view "10"; only I1's relation targets view "05".
            save("bos_org_bizrelation", "number", "10", "fromorg", acc, "fromview", "10", "toorg", to,
                    "toview", to == i1 ? "05" : "04");
        }
        // The first grant covers p1 only.
        grant(p1, "sca", "cad_mfgfeebill", "47150e89000000ac", null);

        assertEquals(ids(p1), ImportServiceHelper.getUserHasPermProOrgsByAccOrg(id(acc), "cad_mfgfeebill", "sca"));
        // permitted orgs hold no inventory org, so none is permitted
        assertEquals(Collections.emptyList(), ImportServiceHelper.getUserHasPermOrgs(id(acc), "05"));
        // The one-argument form reaches the same single permitted org.
        assertEquals(ids(p1), ImportServiceHelper.getUserHasPermOrgsByAccOrg(id(acc)));

        grant(null, "sca", "cad_mfgfeebill", "47150e89000000ac", null);   // every org
        assertEquals(ids(p1, p2), ImportServiceHelper.getUserHasPermProOrgsByAccOrg(id(acc), "cad_mfgfeebill", "sca"));
        // Passing 0L beside acc in the list and a null app still gives p1 and p2, so the extra id
        // adds no org.
        assertEquals(ids(p1, p2), ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                Arrays.asList(id(acc), 0L), "cad_mfgfeebill", null));
    }

    @Test
    void dataRuleNarrowsTheCostCentersOnlyWhenTheUserHasTheRuleItem() {
        for (DynamicObject cc : new DynamicObject[]{cc1, cc2}) {
            // Each center gets a bos_costcentersourcemap row numbered like the center.
            save("bos_costcentersourcemap", "number", cc.getString("number"), "costcenter", cc);
        }
        // LinkedHashSet keeps cc1 before cc2, so the result can be compared with an ordered list.
        Set<Long> both = new LinkedHashSet<>(ids(cc1, cc2));
        // No rule item has been granted yet, so both centers come back unnarrowed.
        assertEquals(ids(cc1, cc2), ImportServiceHelper.getCostCenterByDataRule(USER, ids(acc), both, "cad_mfgfeebill", "sca"));

        // Once the rule item is granted with a data rule naming CC2, only cc2 remains.
        grant(acc, "sca", "cad_mfgfeebill", "4730fc9f000003ae", "costcenter.number = 'CC2'");
        assertEquals(ids(cc2), ImportServiceHelper.getCostCenterByDataRule(USER, ids(acc), both, "cad_mfgfeebill", "sca"));
    }

    // ---- collection-config plans ----

    @Test
    void nearestOrgLevelPlanWinsForEachBillMethodAndDimension() {
        DynamicObject group = org("G", new String[]{"10", null});
        // own's structure row names G as its parent in view "10"; org() resolves "G" by number, so
        // G must be saved first.
        DynamicObject own = org("O", new String[]{"10", "G"});
        DynamicObject x = config("X"), y = config("Y"), z = config("Z"), off = config("OFF");
        plan(group, ca, "D1", x);
        plan(group, ca, "D2", z);
        // own has its own D1 plan holding y and off, while the group holds x for D1 and z for D2.
        DynamicObject ownPlan = plan(own, ca, "D1", y, off);
        // plan() saved both entries with usestatus "1"; this marks off's entry "0" and saves the
        // plan again.
        ownPlan.getDynamicObjectCollection("configinfoentity").get(1).set("usestatus", "0");
        SaveServiceHelper.save(new DynamicObject[]{ownPlan});

        // Filled by getCollConfigs with the config ids it meets, including the inactive one, as
        // the assert on off shows.
        Set<Long> all = new HashSet<>();
        List<DynamicObject> configs = ImportServiceHelper.getCollConfigs(id(own), id(ca), new HashSet<>(ids(dim("D1"), dim("D2"))),
                "cad_mfgfeebill", "sca", all, null);

        // For D1 own's plan wins and gives y instead of the group's x; for D2 own has no plan, so
        // the group's z is used. off is left out as inactive.
        assertEquals(new HashSet<>(ids(y, z)), configs.stream().map(c -> c.getLong("id")).collect(Collectors.toSet()));
        assertTrue(all.contains(id(off)));
        // Keyed by config id, with each config's costfield mapped to its sourcefield; both fields
        // have the same name in config(), so keys and values match.
        Map<Long, Map<String, String>> mapping = ImportServiceHelper.getCollConfigMappingMap(configs);
        assertEquals("costcenter", mapping.get(id(y)).get("costcenter"));
        assertEquals("bookdate", mapping.get(id(z)).get("bookdate"));
    }

    @Test
    void plansWithoutCostAccountAndMainViewParentServeWhenNoneIsBound() {
        DynamicObject group = org("G", new String[]{"10", null});
        DynamicObject own = org("O", new String[]{"10", "G"});
        DynamicObject any = config("ANY");
        // The group plan has no cost account (stored as 0L), yet it still serves own asking for
        // ca.
        plan(group, null, "D1", any);
        QFilter bill = new QFilter("costbill", "=", "cad_mfgfeebill");
        assertEquals(Collections.singleton(id(planOf(any))), ImportServiceHelper.getConfigPlanIds(id(own), id(ca), "cad_mfgfeebill", "sca", bill));

        // no plan up the accounting view: the parent of the org in its accounting system's main view serves
        DynamicObject lone = org("L", new String[]{"10", null});
        // M is placed in view "01", apart from L's view "10" hierarchy.
        DynamicObject mainParent = org("M", new String[]{"01", null});
        DynamicObject fromMain = config("MAIN");
        plan(mainParent, null, "D1", fromMain);
        // The accounting system's business-org entry names lone both as bizorg and as bizacctorg.
        DynamicObject sys = BusinessDataServiceHelper.newDynamicObject("bd_accountingsys");
        set(sys.getDynamicObjectCollection("bizorgentry").addNew(), "bizorg", lone, "bizacctorg", lone);
        SaveServiceHelper.save(new DynamicObject[]{sys});
        DynamicObject view = save("bd_accountingsysviewsch", "accountingsys", sys, "ismainview", true);
        // The structure row under the main view gives lone the parent M, which is where the
        // fallback plan is found.
        save("bos_org_structure", "org", lone, "view", view, "parent", mainParent);
        assertEquals(Collections.singleton(id(planOf(fromMain))), ImportServiceHelper.getConfigPlanIds(id(lone), id(ca), "cad_mfgfeebill", "sca", bill));
        // an audited import scheme of the org stops that fallback
        save("sca_mfgfeeimpsch", "org", lone, "costaccount", ca, "billstatus", "C", "appnum", "sca");
        // The result is null, not an empty set, once an audited scheme exists for lone.
        assertNull(ImportServiceHelper.getConfigPlanIds(id(lone), id(ca), "cad_mfgfeebill", "sca", bill));
    }

    @Test
    void configFilterTagBecomesASourceFilterAndMatAllocDropsItsAuditedStatusRow() {
        // d(1, 10) is 2026-01-10; all three bills start saved with no status.
        DynamicObject draft = srcBill("draft", cc1, null, d(1, 10));
        DynamicObject audited = srcBill("audited", cc1, null, d(1, 10));
        DynamicObject other = srcBill("other", cc2, null, d(1, 10));
        set(draft, "billstatus", "A");
        set(audited, "billstatus", "C");
        set(other, "billstatus", "C");
        // The statuses are set on the loaded objects, so the three bills are saved again.
        SaveServiceHelper.save(new DynamicObject[]{draft, audited, other});
        // dto() fixes the config id at 500, which is why the filter map is read at key 500L.
        DynamicObject config = dto(fields(), new HashMap<>()).getConfig();
        // The tag has two filter rows: billstatus equal to "C", and costcenter in cc1's id.
        config.set("filter_tag", "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"value\":[{\"value\":\"C\"}]},"
                + "{\"fieldName\":\"costcenter\",\"compareType\":\"in\",\"value\":[{\"value\":\"" + id(cc1) + "\"}]}]}");

        List<QFilter> fee = ImportServiceHelper.getCollConfigFilterMap(Collections.singletonList(config), "cad_mfgfeebill").get(500L);
        // Both rows apply to the fee bill: draft is excluded by its status and other by its cost
        // center.
        assertEquals(ids(audited), select(fee));
        List<QFilter> alloc = ImportServiceHelper.getCollConfigFilterMap(Collections.singletonList(config), "aca_matalloc").get(500L);
        // For aca_matalloc the billstatus row is dropped, so draft comes back too, after audited
        // in billno order, while other is still excluded by cost center.
        assertEquals(ids(audited, draft), select(alloc));
    }

    // ---- source-bill filters ----

    @Test
    void sourceFiltersSelectTheBillsOfTheSelectedCostCentersInTheCurrentPeriod() {
        // Sets January 2026 as the current period of acc and ca, which the time filters use.
        currentPeriod();
        DynamicObject in = srcBill("in", cc1, null, d(1, 10));
        srcBill("other center", cc2, null, d(1, 10));
        // d(0, 10) is 2025-12-10, one month before the current period.
        srcBill("last period", cc1, null, d(0, 10));
        // Maps costcenter and bookdate onto source fields of the same name; dto() selects cc1
        // only.
        ImpParamDto dto = dto(fields("costcenter", "costcenter", "bookdate", "bookdate"), new HashMap<>());

        List<QFilter> filters = ImportServiceHelper.getSrcQFilters(dto, new HashMap<>(), new CollectReport());

        assertEquals(ids(in), select(filters));
        // the time window alone keeps both bills of the current period
        assertEquals(2, select(ImportServiceHelper.getSrcQFiltersForTime(dto, new CollectReport())).size());
    }

    @Test
    void sourceFiltersMatchDepartmentsAndMatchNothingWhenNoSelectedCenterHasOne() {
        currentPeriod();
        DynamicObject dept1 = save("bos_adminorg", "number", "D1");
        DynamicObject dept2 = save("bos_adminorg", "number", "D2");
        DynamicObject in = srcBill("dept 1", null, dept1, d(1, 10));
        srcBill("dept 2", null, dept2, d(1, 10));
        Map<String, Set<Long>> sources = new HashMap<>();
        sources.put("bos_adminorg", new HashSet<>(ids(dept1)));
        // The cost center field maps to bizdept, and the department source set holds dept1 only.
        ImpParamDto dto = dto(fields("costcenter", "bizdept", "bookdate", "bookdate"), sources);
        assertEquals(ids(in), select(ImportServiceHelper.getSrcQFilters(dto, new HashMap<>(), new CollectReport())));

        // the selected cost centers map to work centres only: no department bill is theirs
        sources.clear();
        // The only source type is now a work centre id that no bill references.
        sources.put("mpdm_workcentre", new HashSet<>(Collections.singletonList(99L)));
        assertEquals(Collections.emptyList(), select(ImportServiceHelper.getSrcQFiltersForNoTime(dto, new HashMap<>(), new CollectReport())));

        // without a cost center mapping nothing is selected; a config with no time field selects nothing either
        assertEquals(Collections.emptyList(), select(ImportServiceHelper.getSrcQFiltersForNoTime(
                dto(fields("bookdate", "bookdate"), sources), new HashMap<>(), new CollectReport())));
        // With no time field in the mapping, the time filter selects nothing.
        assertEquals(Collections.emptyList(), select(ImportServiceHelper.getSrcQFiltersForTime(
                dto(fields("costcenter", "costcenter"), sources), new CollectReport())));
    }

    @Test
    void extraSourceFilterKeepsTheBillsOfTheCostAccountOwners() {
        DynamicObject owner = org("OWN", new String[]{"10", null});
        DynamicObject other = org("OTH", new String[]{"10", null});
        DynamicObject ca2 = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        set(ca2, "number", "CA2", "enable", true);
        ca2.getDynamicObjectCollection("orgentry").addNew().set("org", owner);
        SaveServiceHelper.save(new DynamicObject[]{ca2});
        String payable = "ap_finapbill";
        // Registers the payable entity under a base so that the helper treats it as a known source
        // bill.
        Host.declareBase(payable, "03/AD05Q2HOP");
        DynamicObject mine = BusinessDataServiceHelper.newDynamicObject(payable);
        // Each payable carries its org on the entry's calorg.
        mine.getDynamicObjectCollection("entry").addNew().set("calorg", owner);
        DynamicObject theirs = BusinessDataServiceHelper.newDynamicObject(payable);
        theirs.getDynamicObjectCollection("entry").addNew().set("calorg", other);
        SaveServiceHelper.save(new DynamicObject[]{mine, theirs});

        // Although acc is passed as the org, owner's bill is kept, so the restriction follows
        // ca2's org entries.
        QFilter f = ImportServiceHelper.getExtraFiltersBySourceBill(payable, id(ca2), id(acc));
        assertEquals(ids(mine), QueryServiceHelper.query(payable, "id", new QFilter[]{f}).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toList()));
        // a bill of no known base is not restricted
        assertEquals(2, QueryServiceHelper.query(payable, "id", new QFilter[]{
                ImportServiceHelper.getExtraFiltersBySourceBill("cad_costcollectconfig", id(ca2), id(acc))}).size());
    }

    // ---- collect range per bill ----

    @Test
    void collectRangeOfACostCenterOrElseOfItsOrgNamesTheBills() {
        // cc3 has no sysparam row of its own.
        DynamicObject cc3 = save("bos_costcenter", "number", "CC3", "accountorg", acc, "enable", true);
        // Center-level range for cc1; the unknown code "XX" adds no bill.
        save("cad_sysparam", "accountorg", acc, "appnum", "sca", "costcenter", cc1, "collectrange", "SCGD,WIPCOMPELETE,XX");
        // costcenter 0L makes this an org-level row that serves centers without their own row.
        save("cad_sysparam", "accountorg", acc, "appnum", "sca", "costcenter", 0L, "collectrange", "WLL");
        CollectReport report = new CollectReport();

        Map<String, List<Long>> bills = ImportServiceHelper.getInnerSys(id(acc), ids(cc1, cc3), "collectrange", "sca", report);

        // cc1's codes map to these three bills.
        assertEquals(ids(cc1), bills.get("pom_mftorder"));
        assertEquals(ids(cc1), bills.get("im_mdc_mftmanuinbill"));
        assertEquals(ids(cc1), bills.get("im_mdc_mftreturnbill"));
        // cc3 falls back to the org's "WLL" range, giving the two outsourcing bills.
        assertEquals(ids(cc3), bills.get("im_mdc_omoutbill"));
        assertEquals(ids(cc3), bills.get("im_mdc_omfeedbill"));
        // Six bills in all, one of which is not checked by name.
        assertEquals(6, bills.size());
        // The report records the fallback range that was used for cc3.
        assertEquals("WLL", report.getCcRangeMap().get(id(cc3)));
    }

    // ---- show the configs of selected rows ----

    @Test
    void selectedRowsOpenTheirConfigOrShowATip() {
        DynamicObject x = config("X"), y = config("Y");
        DynamicObject byX = save("cad_mfgfeebill", "billno", "1", "collconfig", id(x));
        DynamicObject byY = save("cad_mfgfeebill", "billno", "2", "collconfig", id(y));
        // A collconfig of 0L marks a bill that has no config.
        DynamicObject manual = save("cad_mfgfeebill", "billno", "3", "collconfig", 0L);

        IFormView view = new IFormView(new FormShowParameter(), "page");
        // manual's zero config is ignored, so a single config remains and it opens as a bill of
        // cad_costcollectconfig.
        ImportServiceHelper.seachConfig(new Object[]{byX.getPkValue(), manual.getPkValue()}, "cad_mfgfeebill", view);
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("cad_costcollectconfig", bill.getFormId());
        assertEquals(id(x), bill.getPkId());

        // Two different configs open as a list instead of a single bill.
        ImportServiceHelper.seachConfig(new Object[]{byX.getPkValue(), byY.getPkValue()}, "cad_mfgfeebill", view);
        assertTrue(view.getShownForms().get(1) instanceof ListShowParameter);

        // Only a config-less row is selected, so nothing is shown and a tip notification is added.
        ImportServiceHelper.seachConfig(new Object[]{manual.getPkValue()}, "cad_mfgfeebill", view);
        assertEquals(2, view.getShownForms().size());
        assertTrue(view.getNotifications().get(0).startsWith("tip: "));
    }

    // ---- shared-material sub-entry flag, material cost service ----

    @Test
    void matAllocSubEntryFlagAndMaterialCostService() {
        // Without a cad_bgparam row the flag reads false.
        assertFalse(ImportServiceHelper.isStartMatAllocSubEntry());
        save("cad_bgparam", "key", "isStartMatAllocSubEntry", "value", true);
        assertTrue(ImportServiceHelper.isStartMatAllocSubEntry());

        List<Object[]> calls = new ArrayList<>();
        // The stub records each argument array and returns its first argument under key "M1".
        Host.registerService("MatCostInfoPriceService", (m, a) -> {
            calls.add(a);
            Map<String, List<Map<String, Object>>> r = new HashMap<>();
            r.put("M1", (List<Map<String, Object>>) a[0]);
            return r;
        });
        List<Map<String, Object>> params = Collections.singletonList(Collections.singletonMap("material", (Object) 5L));
        Map<String, List<Map<String, Object>>> cost = ImportServiceHelper.getMatCost(params, id(acc), id(ca), "std");
        assertEquals(params, cost.get("M1"));
        // The helper passes the params, org, cost account and type, and appends the app "sca".
        assertEquals(Arrays.asList(params, id(acc), id(ca), "std", "sca"), Arrays.asList(calls.get(0)));
    }

    // ---- seeding ----

    /** A bos_org with one structure row per (view, parent number) pair. */
    private DynamicObject org(String number, String[] viewParent) {
        // Built and then saved, because structure rows must be added before the first save.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_org");
        set(o, "number", number, "name", number);
        // Reads (view, parent number) pairs, so the array length must be even.
        for (int i = 0; i < viewParent.length; i += 2) {
            DynamicObject row = o.getDynamicObjectCollection("structure").addNew();
            row.set("view", viewParent[i]);
            if (viewParent[i + 1] != null) {
                // The parent must already be saved; otherwise queryOne returns nothing and getLong
                // fails.
                row.set("parent", QueryServiceHelper.queryOne("bos_org", "id",
                        new QFilter[]{new QFilter("number", "=", viewParent[i + 1])}).getLong("id"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private void grant(DynamicObject org, String app, String entity, String item, String rule) {
        // A null org is stored as 0L, which the tests treat as a grant for every org.
        save("perm_userperm", "user", USER, "org", org == null ? 0L : org.getPkValue(), "app", app, "entity", entity,
                "permitem", item, "datarule", rule);
    }

    private DynamicObject config(String number) {
        // Each config belongs to acc and maps costcenter and bookdate onto source fields of the
        // same name.
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("cad_costcollectconfig");
        set(c, "number", number, "org", acc);
        set(c.getDynamicObjectCollection("fieldmapentity").addNew(), "costfield", "costcenter", "sourcefield", "costcenter");
        set(c.getDynamicObjectCollection("fieldmapentity").addNew(), "costfield", "bookdate", "sourcefield", "bookdate");
        SaveServiceHelper.save(new DynamicObject[]{c});
        return c;
    }

    /**
     * Maps a config pk to the plan that last listed it, so reusing a config in a later plan
     * replaces the entry.
     */
    private final Map<Object, DynamicObject> plans = new HashMap<>();

    private DynamicObject plan(DynamicObject org, DynamicObject costAccount, String dim, DynamicObject... configs) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("cad_costconfigplan");
        set(p, "org", org, "appnum", "sca", "costaccount", costAccount == null ? 0L : costAccount.getPkValue(),
                "costbill", "cad_mfgfeebill", "calmethod", "A", "costcalcdimension", dim(dim).getPkValue());
        for (DynamicObject c : configs) {
            set(p.getDynamicObjectCollection("configinfoentity").addNew(), "usestatus", "1", "costconfig", c);
            plans.put(c.getPkValue(), p);
        }
        SaveServiceHelper.save(new DynamicObject[]{p});
        return p;
    }

    private DynamicObject planOf(DynamicObject config) {
        return plans.get(config.getPkValue());
    }

    private DynamicObject dim(String number) {
        // Reuses an existing dimension by number and creates it only when none is found.
        DynamicObject d = QueryServiceHelper.queryOne("cad_calcdimension", "id",
                new QFilter[]{new QFilter("number", "=", number)});
        return d != null ? BusinessDataServiceHelper.loadSingle(d.getLong("id"), "cad_calcdimension")
                : save("cad_calcdimension", "number", number);
    }

    private DynamicObject currentPeriod() {
        // d(1, 1) to d(1, 31) spans January 2026.
        DynamicObject period = save("bd_period", "number", "202601", "begindate", d(1, 1), "enddate", d(1, 31));
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        ctrl.set("org", acc);
        set(ctrl.getDynamicObjectCollection("entry").addNew(), "costaccount", ca, "currentperiod", period);
        SaveServiceHelper.save(new DynamicObject[]{ctrl});
        return period;
    }

    private DynamicObject srcBill(String billno, DynamicObject cc, DynamicObject dept, Date bookdate) {
        // A null cc or dept leaves that field unset on the bill.
        return save("er_publicreimbursebill", "billno", billno, "org", acc, "costcenter", cc, "bizdept", dept,
                "bookdate", bookdate);
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count fails on kv[i + 1].
     */
    private static Map<String, String> fields(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private ImpParamDto dto(Map<String, String> fieldMapping, Map<String, Set<Long>> sources) {
        // The config is never saved; id 500 and the cost and source bill entity objects are set
        // directly.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("cad_costcollectconfig");
        set(config, "id", 500L, "number", "CFG", "costbill", entityObject("cad_mfgfeebill"),
                "sourcebill", entityObject("er_publicreimbursebill"));
        ImpParamDto dto = new ImpParamDto();
        dto.setConfig(config);
        dto.setOrgId(id(acc));
        dto.setCostAccountId(id(ca));
        dto.setAppId("sca");
        // Only cc1 is selected, which is what the source filter tests rely on.
        dto.setCostCenterIds(ids(cc1));
        dto.setCollConfigFilterMap(new HashMap<>());
        dto.setFieldMappingMap(fieldMapping);
        dto.setSelectValueMappingMap(new HashMap<>());
        dto.setCostCentersourceTypeDataMap(sources);
        return dto;
    }

    private static DynamicObject entityObject(String number) {
        // Uses the entity name both as id and as number.
        return set(BusinessDataServiceHelper.newDynamicObject("bos_entityobject"), "id", number, "number", number);
    }

    private static List<Long> select(List<QFilter> filters) {
        // Sorting by billno keeps the returned id lists in a fixed order for comparison.
        return QueryServiceHelper.query("er_publicreimbursebill", "id", filters.toArray(new QFilter[0]), "billno")
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private static Long id(DynamicObject o) {
        // Assumes every seeded pk is a Long.
        return (Long) o.getPkValue();
    }

    private static List<Long> ids(DynamicObject... objects) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : objects) {
            ids.add(id(o));
        }
        return ids;
    }

    private static Date d(int month, int day) {
        // Month counts from January 2026: d(1, 10) is 2026-01-10 and d(0, 10) is 2025-12-10. The
        // day must be valid in January, and plusMonths clamps the result, so d(2, 31) gives
        // 2026-02-28.
        LocalDate date = LocalDate.of(2026, 1, day).plusMonths(month - 1);
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
