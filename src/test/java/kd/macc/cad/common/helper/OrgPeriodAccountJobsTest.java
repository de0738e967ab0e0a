/*
 * Checks the cost helpers' lookups over orgs, periods, cost accounts, permissions, profit centers
 * and app ids. Each test seeds rows through the static builders, sets the current user and org
 * with login where permissions matter, and asserts on what OrgHelper, PeriodHelper,
 * CostAccountHelper, PermissionHelper, ProfitCenterHelper, AccountViewHelper and AppIdHelper
 * return. setUp supplies state shared by every test: a period type, a calc policy pointing at it,
 * and the twelve 2024 months in p. It must run before account and sysCtrl, because both attach
 * policy, and policy is how an account reaches its period type.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.d;
import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static kd.macc.cad.common.helper.Seed.set;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

/** Jobs of orgs, periods, cost accounts, permissions, profit centers, app ids. */
class OrgPeriodAccountJobsTest {

    /**
     * Period type that setUp's months and policy point to; period-type lookups such as
     * getCurrentPeriodType are compared with its id.
     */
    private DynamicObject type;
    /**
     * Calc policy tying type to a currency; account and sysCtrl attach it, so for example
     * calpolicy.periodtype.id of a control entry resolves to type.
     */
    private DynamicObject policy;
    /** Monthly periods of 2024 of {@link #type}, index 1..12. */
    private final DynamicObject[] p = new DynamicObject[13];

    /**
     * Instance fields are rebuilt for every test, so no test sees another's type, policy or
     * months.
     */
    @BeforeEach
    void setUp() {
        // Runs before anything is saved, so the rows seeded below are created after the reset and
        // stay in place for the whole test.
        Host.reset();
        type = save("bd_periodtype", "number", "PT1", "name", "natural months");
        // Index 0 stays null so that p[m] is month m; Arrays.copyOfRange(p, 1, 13) later picks out
        // exactly the twelve months.
        for (int m = 1; m <= 12; m++) {
            p[m] = period(type, 2024, m, false);
        }
        // The currency row is saved inline; glAccountBookOfAnAccount reads it back through
        // policy.getDynamicObject("currency").
        policy = save("cal_bd_calpolicy", "number", "CP1", "periodtype", type, "currency", save("bd_currency", "number", "CNY"));
    }

    // ---------------------------------------------------------------- seeding helpers

    static DynamicObject period(DynamicObject periodType, int year, int month, boolean adjust) {
        // An adjustment period always sits in December whatever month it is given: period(type,
        // 2024, 13, true) begins 2024-12-01, while its number stays "2024-13".
        String begin = String.format("%d-%02d-01", year, adjust ? 12 : month);
        // The end day is 31 for an adjustment period or December, otherwise YearMonth's month
        // length; February 2024 gives 29 because 2024 is a leap year, which periodCalendar checks
        // as 2024-02-29.
        String end = String.format("%d-%02d-%02d", year, adjust ? 12 : month, adjust || month == 12 ? 31
                : java.time.YearMonth.of(year, month).lengthOfMonth());
        // Number is "year-month" and name "year.month" without padding, so March is named
        // "2024.3", the caption the period combo items are checked against.
        return save("bd_period", "number", year + "-" + month, "name", year + "." + month, "periodtype", periodType,
                "periodyear", year, "periodnumber", month, "begindate", d(begin), "enddate", d(end),
                "isadjustperiod", adjust);
    }

    /** An org with a duty (a "structure" row) per view, e.g. "10" accounting; views may be "10>parentId". */
    static DynamicObject org(String number, String... views) {
        // The name is "org " plus the number, which is the caption orgComboItems expects, for
        // example "org 03".
        DynamicObject o = set(BusinessDataServiceHelper.newDynamicObject("bos_org"), "number", number, "name", "org " + number);
        // With no views, as in org("00"), the structure collection stays empty and the org has no
        // duty at all.
        for (String v : views) {
            // "10>123" yields view "10" with parent 123; a view without ">" gets parent 0L. A
            // parent part that is not numeric makes Long.valueOf throw NumberFormatException.
            String[] viewParent = v.split(">");
            set(o.getDynamicObjectCollection("structure").addNew(), "view", viewParent[0], "parent",
                    viewParent.length > 1 ? Long.valueOf(viewParent[1]) : 0L);
        }
        // Saved once after every structure row is added, so the org and its duties are stored
        // together.
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Saves one business relation from an org in one view to an org in another; the number names
     * the relation kind, and the helpers follow only certain kinds, as Other_Relation in
     * orgHierarchy shows.
     */
    static void relate(DynamicObject from, String fromView, DynamicObject to, String toView, String number) {
        save("bos_org_bizrelation", "number", number, "fromorg", from, "fromview", fromView, "toorg", to, "toview", toView);
    }

    /**
     * Entity that every permission row and permission-checking helper call uses.
     */
    static final String ENTITY = "sca_costcalc";
    /**
     * Permission item stored on each grant; checkPermission with any other item, such as
     * "otheritem", is refused.
     */
    static final String ITEM = "47150e89000000ac";

    /**
     * The org may be a DynamicObject or 0L; a 0L grant is what allOrgPermission and
     * permissionAndLockChecks use to cover every org.
     */
    static void grant(long user, Object org, String app) {
        save("perm_userperm", "user", user, "org", org, "app", app, "entity", ENTITY, "permitem", ITEM);
    }

    /**
     * Sets both values on the current RequestContext; the helpers that take no user argument read
     * them from there, and the lock check's "userid" of "7" comes from the login in force.
     */
    static void login(long user, long org) {
        RequestContext.get().setUserId(String.valueOf(user));
        RequestContext.get().setOrgId(org);
    }

    /**
     * An instance method because it attaches policy; the account is audited ("C"), enabled and has
     * standard cost on, and main decides whether it wins as the org's account in
     * getCostAccountByOrg.
     */
    DynamicObject account(DynamicObject org, String number, boolean main) {
        return save("cal_bd_costaccount", "number", number, "name", "book " + number, "calorg", org, "enable", true,
                "status", "C", "enablestandardcost", true, "ismainaccount", main, "calpolicy", policy);
    }

    /** A start record of org for app, one enabled and initialised entry per account. */
    static DynamicObject start(DynamicObject org, String app, DynamicObject startPeriod, DynamicObject... accounts) {
        // No accounts gives a start record without entries; costAccountsOfAnOrg later flips one
        // entry's isenabled and saves again.
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        set(s, "org", org, "appnum", app);
        for (DynamicObject a : accounts) {
            set(s.getDynamicObjectCollection("entryentity").addNew(), "costaccount", a, "isenabled", true, "isinit", true,
                    "startperiod", startPeriod);
        }
        SaveServiceHelper.save(new DynamicObject[] {s});
        return s;
    }

    /** A system control record of org: per account its start and current period. */
    DynamicObject sysCtrl(DynamicObject org, Object... accountStartCurrent) {
        // Arguments come in triples of account, start period, current period; a length that is not
        // a multiple of three throws ArrayIndexOutOfBoundsException. A start of 0L stands for an
        // account with no start period.
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        s.set("org", org);
        // For example sysCtrl(org, a, p[1], p[3], b, p[1], p[5]) adds two entries: a current in
        // March and b current in May, both started in January.
        for (int i = 0; i < accountStartCurrent.length; i += 3) {
            set(s.getDynamicObjectCollection("entry").addNew(), "costaccount", accountStartCurrent[i], "startperiod",
                    accountStartCurrent[i + 1], "currentperiod", accountStartCurrent[i + 2], "calpolicy", policy,
                    "isenabled", true);
        }
        SaveServiceHelper.save(new DynamicObject[] {s});
        return s;
    }

    /**
     * Ids keep the argument order, and assertions compare whole lists, so the order written at the
     * call is the order expected from the helper.
     */
    static List<Long> ids(DynamicObject... objects) {
        return Arrays.stream(objects).map(Seed::id).collect(Collectors.toList());
    }

    /**
     * Combo item values are ids as strings, so expected lists are built with
     * String.valueOf(id(...)).
     */
    static List<String> values(List<ComboItem> items) {
        return items.stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    /**
     * Applies filters by querying the entity for ids; a set makes the check independent of row
     * order, and this is how a returned QFilter is tested against saved rows.
     */
    static Set<Long> matching(String entity, QFilter... filters) {
        Set<Long> s = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters)) {
            s.add(row.getLong("id"));
        }
        return s;
    }

    // ---------------------------------------------------------------- permitted accounting orgs

    @Test
    void permittedAccountingOrgs() {
        // a and b hold the accounting view "10", prod and prod2 the production view "04"; org 03
        // is accounting but never granted.
        DynamicObject a = org("01", "10");
        DynamicObject b = org("02", "10");
        DynamicObject prod = org("P1", "04");
        DynamicObject prod2 = org("P2", "04");
        org("03", "10");
        // User 7 is granted a, b and prod in sca, but not org 03 nor prod2.
        for (DynamicObject o : new DynamicObject[] {a, b, prod}) {
            grant(7L, o, "sca");
        }
        // Logged in at b, yet the result lists a before b.
        login(7L, id(b));
        // Only orgs with the accounting view count, so the granted production org prod is left
        // out; a null app gives the same answer on the next line.
        assertEquals(ids(a, b), OrgHelper.getHasPermAccountOrgIds(ENTITY, "sca"));
        assertEquals(ids(a, b), OrgHelper.getHasPermAccountOrgIds(ENTITY, null));
        // getUserPermOrgs has no view filter and returns every org granted, prod included.
        assertEquals(ids(a, b, prod), PermissionHelper.getUserPermOrgs(7L, ENTITY, ITEM, "sca"));
        // No grant exists for aca, so the list is empty rather than null.
        assertTrue(OrgHelper.getHasPermAccountOrgIds(ENTITY, "aca").isEmpty());

        // a has a start record in sca and b only in aca, so the sca start lookup returns a alone.
        start(a, "sca", p[1], account(a, "A1", true));
        start(b, "aca", p[1], account(b, "B1", true));
        assertEquals(ids(a), OrgHelper.getCurrStartCalcAccountOrg(ENTITY, "sca"));

        // accounting org -> permitted production orgs -> their inventory orgs that are started
        DynamicObject inv1 = org("I1", "05");
        DynamicObject inv2 = org("I2", "05");
        DynamicObject inv3 = org("I3", "05");
        // The chain is a to prod and prod2, prod to inv1 and inv2, prod2 to inv3.
        relate(a, "10", prod, "04", "Accounting_TO_Production_S");
        relate(a, "10", prod2, "04", "Accounting_TO_Production_S");
        relate(prod, "04", inv1, "05", "Production_TO_Inventory");
        relate(prod, "04", inv2, "05", "Production_TO_Inventory");
        relate(prod2, "04", inv3, "05", "Production_TO_Inventory");
        // inv1 and inv3 have start status B, inv2 has A.
        save("im_invstart", "org", inv1, "startstatus", "B");
        save("im_invstart", "org", inv2, "startstatus", "A");
        save("im_invstart", "org", inv3, "startstatus", "B");
        // Only inv1 survives: inv2 drops out on its start status and inv3 because its production
        // org prod2 is not granted to user 7. b has no relations, so its list is empty.
        assertEquals(ids(inv1), OrgHelper.getUserHasPermStoreOrgsByAccOrg(id(a), ENTITY, null));
        assertTrue(OrgHelper.getUserHasPermStoreOrgsByAccOrg(id(b), ENTITY, "sca").isEmpty());
    }

    @Test
    void allOrgPermission() {
        // Two accounting orgs and one production org, with user 8 granted the 0L org in sca.
        DynamicObject a = org("01", "10");
        DynamicObject b = org("02", "10");
        org("P1", "04");
        grant(8L, 0L, "sca");
        login(8L, id(a));
        // The all-org grant yields every accounting-view org, a and b, but not the production org.
        assertEquals(ids(a, b), OrgHelper.getHasPermAccountOrgIds(ENTITY, "sca"));
        assertNull(PermissionHelper.getUserPermOrgs(8L, ENTITY, ITEM, "sca"), "null stands for every org");
        // A user with no grants at all gets an empty list, unlike the null of the all-org case.
        assertEquals(new ArrayList<>(), PermissionHelper.getUserPermOrgs(9L, ENTITY, ITEM, "sca"));
    }

    // ---------------------------------------------------------------- picker combo items

    @Test
    void orgComboItems() {
        // c is created first, then a and b; noDuty has no view and never appears in the items.
        DynamicObject c = org("03", "10");
        DynamicObject a = org("01", "10");
        DynamicObject b = org("02", "10");
        DynamicObject noDuty = org("00");
        for (DynamicObject o : new DynamicObject[] {a, b, c, noDuty}) {
            grant(7L, o, "sca");
        }
        // Logged in at c, the login org comes first and the others follow.
        login(7L, id(c));
        List<ComboItem> items = OrgHelper.getOrgComboItems(ENTITY, "sca");
        // Three items only: noDuty is granted but has no duty, so it is skipped.
        assertEquals(Arrays.asList(String.valueOf(id(c)), String.valueOf(id(b)), String.valueOf(id(a))), values(items));
        assertEquals("org 03", items.get(0).getCaption().getLocaleValue());
        // getAccountOrg ignores the login org and lists a, b, c, which is number order 01, 02, 03
        // rather than creation order.
        assertEquals(Arrays.asList(String.valueOf(id(a)), String.valueOf(id(b)), String.valueOf(id(c))),
                values(OrgHelper.getAccountOrg(ENTITY, "sca")));
        // Logging in at a moves a to the front, followed by b and c.
        login(7L, id(a));
        assertEquals(Arrays.asList(String.valueOf(id(a)), String.valueOf(id(b)), String.valueOf(id(c))),
                values(OrgHelper.getOrgComboItems(ENTITY, "sca")));

        // User 9 has no grants: getOrgComboItems then returns null while getAccountOrg returns an
        // empty list, so callers of the first must check for null.
        login(9L, id(a));
        assertNull(OrgHelper.getOrgComboItems(ENTITY, "sca"));
        assertTrue(OrgHelper.getAccountOrg(ENTITY, "sca").isEmpty());
    }

    @Test
    void periodItemsAndCostCenterItems() {
        // A period of another type must not show up among type's items.
        DynamicObject other = save("bd_periodtype", "number", "PT2");
        period(other, 2024, 1, false);
        List<ComboItem> items = PeriodHelper.getPeriodItems(id(type));
        // Compared as sets because the item order is not asserted; all twelve months and nothing
        // else.
        assertEquals(ids(Arrays.copyOfRange(p, 1, 13)).stream().map(String::valueOf).collect(Collectors.toSet()),
                new HashSet<>(values(items)));
        // The caption is the period's name, "2024.3" for March.
        assertEquals("2024.3", items.stream().filter(i -> i.getValue().equals(String.valueOf(id(p[3])))).findFirst()
                .get().getCaption().getLocaleValue());

        // An org without views is enough here; only the cost centers' accountorg matters.
        DynamicObject org = org("01");
        // Of the five centers only CC1 and CC2 are audited, enabled and under this org; CC0 is a
        // draft, CC3 disabled and CC4 belongs to org 02.
        DynamicObject b = save("bos_costcenter", "number", "CC2", "name", "B", "accountorg", org, "status", "C", "enable", true);
        DynamicObject a = save("bos_costcenter", "number", "CC1", "name", "A", "accountorg", org, "status", "C", "enable", true);
        save("bos_costcenter", "number", "CC0", "name", "draft", "accountorg", org, "status", "A", "enable", true);
        save("bos_costcenter", "number", "CC3", "name", "off", "accountorg", org, "status", "C", "enable", false);
        save("bos_costcenter", "number", "CC4", "name", "elsewhere", "accountorg", org("02"), "status", "C", "enable", true);
        List<ComboItem> centers = OrgHelper.getCostCenterByAccoutOrg(String.valueOf(id(org)));
        // a comes before b although b was saved first, which is the order of their numbers CC1 and
        // CC2.
        assertEquals(Arrays.asList(String.valueOf(id(a)), String.valueOf(id(b))), values(centers));
        assertEquals("A", centers.get(0).getCaption().getLocaleValue());
        // An org without cost centers gets null, not an empty list.
        assertNull(OrgHelper.getCostCenterByAccoutOrg(String.valueOf(id(org("03")))));
    }

    // ---------------------------------------------------------------- cost-center / manufacturing-org links

    DynamicObject link(DynamicObject org, DynamicObject manuOrg, String status, Date from, Date to, String app,
            DynamicObject... centers) {
        // A link of org, manufacturing org, status, validity dates and app, with one entry row per
        // cost center.
        DynamicObject l = BusinessDataServiceHelper.newDynamicObject("cad_centermanuorg");
        set(l, "org", org, "manuorg", manuOrg, "billstatus", status, "effectdate", from, "expdate", to, "appnum", app);
        for (DynamicObject c : centers) {
            l.getDynamicObjectCollection("entryentity").addNew().set("costcenter", c);
        }
        SaveServiceHelper.save(new DynamicObject[] {l});
        return l;
    }

    /**
     * Of the five links only the first two count for sca; the comments mark why the other three
     * differ.
     */
    @Test
    void costCenterManufacturingOrgLinks() {
        DynamicObject org = org("01");
        DynamicObject m1 = org("M1");
        DynamicObject m2 = org("M2");
        DynamicObject c1 = save("bos_costcenter", "number", "C1");
        DynamicObject c2 = save("bos_costcenter", "number", "C2");
        DynamicObject c3 = save("bos_costcenter", "number", "C3");
        DynamicObject c4 = save("bos_costcenter", "number", "C4");
        Date past = d("2000-01-01");
        Date future = d("2999-01-01");
        link(org, m1, "C", past, future, "sca", c1, c2);
        link(org, m2, "C", past, future, "sca", c3);
        link(org, m2, "B", past, future, "sca", c4); // not audited
        link(org, m2, "C", past, d("2001-01-01"), "sca", c4); // expired
        link(org, m2, "C", past, future, "aca", c4); // another app

        // The list overload with a null app gives c1, c2 and c3; c4 stays out even though its aca
        // link is audited and in force.
        assertEquals(new HashSet<>(ids(c1, c2, c3)),
                OrgHelper.getCenterIdsByManuOrgIds(Collections.singletonList(id(org)), ids(m1, m2), null));
        // Asking for aca finds exactly c4 through the third link.
        assertEquals(new HashSet<>(ids(c4)), OrgHelper.getCenterIdsByManuOrgIds(id(org), ids(m2), "aca"));
        // An org with no links yields a set holding -1L instead of an empty set.
        assertEquals(Collections.singleton(-1L), OrgHelper.getCenterIdsByManuOrgIds(id(org), ids(org("M3")), "sca"));

        // With app "" the map holds c1 to m1 and c3 to m2; c4 is absent, as its only audited and
        // current link belongs to aca.
        Map<Long, Long> centerToManu = OrgHelper.getCostCenterAndManuOrgMap(ids(c1, c3, c4), "");
        Map<Long, Long> expected = new HashMap<>();
        expected.put(id(c1), id(m1));
        expected.put(id(c3), id(m2));
        assertEquals(expected, centerToManu);
    }

    /**
     * on gets a fixed id and no views; off and unset are ordinary accounting orgs.
     */
    @Test
    void multiFactorySwitch() {
        // ids of their own: the library caches orgs and accounts found enabled for the life of the class
        DynamicObject on = set(BusinessDataServiceHelper.newDynamicObject("bos_org"), "id", 7_700_000_001L, "number", "ON");
        SaveServiceHelper.save(new DynamicObject[] {on});
        DynamicObject off = org("OFF", "10");
        DynamicObject unset = org("UNSET", "10");
        // Parameter rows under the same app id with view type 10 and account book 0: on has the
        // switch true, off false, unset none.
        save("bos_appparam", "app", "/KIUHEXROK3D", "viewtype", "10", "org", on, "acctbook", 0L, "name",
                "multifactoryaccount", "value", true);
        save("bos_appparam", "app", "/KIUHEXROK3D", "viewtype", "10", "org", off, "acctbook", 0L, "name",
                "multifactoryaccount", "value", false);
        assertTrue(OrgHelper.isOrgEnableMultiFactory(id(on)));
        assertFalse(OrgHelper.isOrgEnableMultiFactory(id(off)));
        assertFalse(OrgHelper.isOrgEnableMultiFactory(id(unset)));
        // A null org id is answered false rather than failing.
        assertFalse(OrgHelper.isOrgEnableMultiFactory(null));
        // From off, on and unset, only on is kept.
        assertEquals(ids(on), OrgHelper.getOrgEnableMultiFactory(ids(off, on, unset)));

        // accOn carries only a number and its calc org on; its switch follows from that org.
        DynamicObject accOn = set(BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount"), "id", 7_700_000_101L,
                "number", "A-ON", "calorg", on);
        SaveServiceHelper.save(new DynamicObject[] {accOn});
        DynamicObject accOff = account(off, "A-OFF", true);
        assertTrue(CostAccountHelper.isEnableMulFactory(id(accOn)));
        assertFalse(CostAccountHelper.isEnableMulFactory(id(accOff)));
        assertFalse(CostAccountHelper.isEnableMulFactory(id(account(unset, "A-UNSET", true))));
        // An account id that does not exist is false.
        assertFalse(CostAccountHelper.isEnableMulFactory(-1L));
    }

    // ---------------------------------------------------------------- org hierarchy

    @Test
    void orgHierarchy() {
        DynamicObject hq = org("HQ", "10");
        // a's accounting duty has hq as parent.
        DynamicObject a = org("01", "10>" + id(hq));
        DynamicObject b = org("02", "10");
        DynamicObject p1 = org("P1", "04");
        DynamicObject p2 = org("P2", "04");
        // a relates to p1 and p2, b only to p2; the Other_Relation row from a to b is not a
        // production link and adds nothing.
        relate(a, "10", p1, "04", "Accounting_TO_Production_S");
        relate(a, "10", p2, "04", "Accounting_TO_Production_S");
        relate(b, "10", p2, "04", "Accounting_TO_Production_S");
        relate(a, "10", b, "04", "Other_Relation");
        assertEquals(ids(p1, p2), OrgHelper.getProOrgIdsByCalcOrg(id(a)));
        assertEquals(ids(p2), OrgHelper.getProOrgIdsByCalcOrg(id(b)));

        // M1 is created by a, M2 by hq (a's parent), M3 by b, M4 by no org and M5 by a but with
        // master id 0.
        save("bd_material", "number", "M1", "createorg", a, "masterid", 101L);
        save("bd_material", "number", "M2", "createorg", hq, "masterid", 102L);
        save("bd_material", "number", "M3", "createorg", b, "masterid", 103L);
        save("bd_material", "number", "M4", "masterid", 104L);
        save("bd_material", "number", "M5", "createorg", a, "masterid", 0L);
        // For a the result is 101, 102 and 104: its own, its parent's and the one without a
        // creator; M5 is left out and results are master ids.
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L, 104L)), OrgHelper.getMaterialByCalOrgId(Collections.singleton(id(a))));
        assertEquals(new HashSet<>(Arrays.asList(101L, 102L, 103L, 104L)),
                OrgHelper.getMaterialByCalOrgId(new HashSet<>(ids(a, b))));

        // hs is created by b and mn by hq.
        DynamicObject hs = save("cad_costtype", "number", "HS", "createorg", b);
        DynamicObject mn = save("cad_costtype", "number", "MN", "createorg", hq);
        // For hs: b's row has status 0, hq's has status 1 but expired in 2001, a's has status 1
        // and is in force.
        save("cal_bd_costtypeorg", "costtype", hs, "calorg", b, "bizstatus", "0", "effectdate", d("2000-01-01"), "invaliddate", d("2999-01-01"));
        save("cal_bd_costtypeorg", "costtype", hs, "calorg", hq, "bizstatus", "1", "effectdate", d("2000-01-01"), "invaliddate", d("2001-01-01"));
        save("cal_bd_costtypeorg", "costtype", hs, "calorg", a, "bizstatus", "1", "effectdate", d("2000-01-01"), "invaliddate", d("2999-01-01"));
        // In sca the answer is a, the one org with status 1 and a current row; in aca it is hq,
        // which is mn's creator.
        assertEquals(id(a), (long) OrgHelper.getCalcOrgByCostType(id(mn), id(hs), "sca"));
        assertEquals(id(hq), (long) OrgHelper.getCalcOrgByCostType(id(mn), id(hs), "aca"));
        // mn has no cost type org rows, so sca gives 0L.
        assertEquals(0L, (long) OrgHelper.getCalcOrgByCostType(id(mn), id(mn), "sca"));
    }

    // ---------------------------------------------------------------- cost accounts of an org or app

    @Test
    void costAccountsOfAnOrg() {
        // a is the main account numbered 02, b and c are not main, numbered 01 and 03.
        DynamicObject org = org("01");
        DynamicObject a = account(org, "02", true);
        DynamicObject b = account(org, "01", false);
        DynamicObject c = account(org, "03", false);
        DynamicObject s = start(org, "sca", p[1], a, b, c);
        // The third entry, account c, is disabled in the start record and saved again.
        s.getDynamicObjectCollection("entryentity").get(2).set("isenabled", false);
        SaveServiceHelper.save(new DynamicObject[] {s});
        // A second org with its own started account must not leak into the first org's answers.
        start(org("02"), "sca", p[1], account(org("02"), "00", true));

        // The main account a wins over b although b's number is lower.
        assertEquals(id(a), (long) CostAccountHelper.getCostAccountByOrg(id(org), "sca"));
        assertEquals(id(a), (long) CostAccountHelper.getDefaultAccountByAcctOrg(id(org), "sca"));
        // No start record exists for aca, so the answer is 0L.
        assertEquals(0L, (long) CostAccountHelper.getCostAccountByOrg(id(org), "aca"));

        // a starts in January and is current in March; c has current March but a 0L start.
        sysCtrl(org, a, p[1], p[3], c, 0L, p[3]);
        DynamicObject info = CostAccountHelper.getCostAccountInfo(id(a), "sca");
        assertEquals(id(a), info.getLong("id"));
        assertEquals("02", info.getString("canumber"));
        assertEquals(id(p[3]), info.getLong("currentperiod"));
        // c has a control entry, yet the info lookup returns null because its start is 0L.
        assertNull(CostAccountHelper.getCostAccountInfo(id(c), "sca"), "an account without start period is not started");

        // The list holds a and c, both in the control record, whatever the start record says; b
        // has no control entry and is absent.
        DynamicObjectCollection rows = ProjectCostAccountHelper.getCostAccountListFromCal(id(org));
        assertEquals(new HashSet<>(ids(a, c)), rows.stream().map(r -> r.getLong("cost_account_id")).collect(Collectors.toSet()));
        DynamicObject rowA = rows.stream().filter(r -> r.getLong("cost_account_id") == id(a)).findFirst().get();
        assertEquals(id(policy), rowA.getLong("calpolicy_id"));
        assertEquals(id(p[1]), rowA.getLong("startperiod"));
        assertEquals(id(p[3]), rowA.getLong("currentperiod"));
    }

    @Test
    void defaultAndOrderedAccountsWithoutMainAccount() {
        DynamicObject org = org("01");
        // Neither account is main; a is numbered 02, b 01.
        DynamicObject a = account(org, "02", false);
        DynamicObject b = account(org, "01", false);
        start(org, "sca", p[1], a, b);
        // by number when no main account is there; by highest id for the default account
        assertEquals(id(b), (long) CostAccountHelper.getCostAccountByOrg(id(org), "sca"));
        // Math.max keeps the check free of which account got the higher id.
        assertEquals(Math.max(id(a), id(b)), (long) CostAccountHelper.getDefaultAccountByAcctOrg(id(org), "sca"));
        // Each account is disabled and saved on its own.
        a.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {a});
        b.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {b});
        // a disabled account is never chosen by getCostAccountByOrg, while the default ignores the flag
        assertEquals(0L, (long) CostAccountHelper.getCostAccountByOrg(id(org), "sca"));
        assertEquals(Math.max(id(a), id(b)), (long) CostAccountHelper.getDefaultAccountByAcctOrg(id(org), "sca"));
    }

    @Test
    void glAccountBookOfAnAccount() {
        // Declares b_relatebook in gl_accountbook's b_entry as a multi reference to cost accounts,
        // so the rows below can hold a.
        Host.declareMulRef("gl_accountbook.b_entry", "b_relatebook", "cal_bd_costaccount");
        DynamicObject org = org("01");
        DynamicObject a = account(org, "01", true);
        DynamicObject b = account(org, "02", false);
        DynamicObject book = BusinessDataServiceHelper.newDynamicObject("gl_accountbook");
        set(book, "org", org, "bookstype", save("bd_accountbookstype", "number", "main"), "basecurrency",
                policy.getDynamicObject("currency"), "accounttable", save("bd_accounttable", "number", "T1"),
                "exratetable", save("bd_exratetable", "number", "E1"));
        // The book's single entry relates only to a.
        DynamicObject entry = book.getDynamicObjectCollection("b_entry").addNew();
        entry.getDynamicObjectCollection("b_relatebook").addNew().set("fbasedataid", a);
        SaveServiceHelper.save(new DynamicObject[] {book});

        // Found by org and account: the same book, with the policy's currency as base currency.
        DynamicObject found = CostAccountHelper.getGlAccountBook(id(org), id(a));
        assertEquals(id(book), found.getLong("id"));
        assertEquals(id(policy.getDynamicObject("currency")), found.getLong("basecurrency"));
        // b is not related to any book, so the answer is null.
        assertNull(CostAccountHelper.getGlAccountBook(id(org), id(b)));
    }

    // ---------------------------------------------------------------- import date scope

    @Test
    void importScopeDates() {
        DynamicObject org = org("01");
        DynamicObject a = account(org, "01", true);
        DynamicObject b = account(org, "02", false);
        start(org, "sca", p[1], a, b);
        // a is current in March, b in May.
        sysCtrl(org, a, p[1], p[3], b, p[1], p[5]);

        // The filter is built before the bills exist; it is only a value, applied later by
        // matching.
        QFilter scope = CostAccountHelper.getImportScopeDateQf(id(a), "bookdate", "sca");
        save("cad_testbill", "bookdate", d("2024-03-01"));
        DynamicObject inside = save("cad_testbill", "bookdate", d("2024-03-15"));
        DynamicObject atEnd = save("cad_testbill", "bookdate", d("2024-03-31"));
        save("cad_testbill", "bookdate", d("2024-04-01"));
        // Only 15 March and 31 March match: the period's begin date itself falls outside, its end
        // date inside, and April is out.
        assertEquals(new HashSet<>(ids(inside, atEnd)), matching("cad_testbill", scope));
        // An account without a control entry gets no filter at all.
        assertNull(CostAccountHelper.getImportScopeDateQf(id(account(org, "03", false)), "bookdate", "sca"));

        assertEquals(d("2024-03-01"), CostAccountHelper.getCostAccountBeginDate(id(org), id(a), "sca"));
        // With no account given, the begin date is that of the latest current period of the org's
        // accounts, b's May.
        assertEquals(d("2024-05-01"), CostAccountHelper.getCostAccountBeginDate(id(org), null, "sca"));
        // The org has no aca start record, so the date is null.
        assertNull(CostAccountHelper.getCostAccountBeginDate(id(org), null, "aca"));
    }

    // ---------------------------------------------------------------- account current and start period

    @Test
    void accountCurrentAndStartPeriod() {
        DynamicObject org = org("01");
        DynamicObject a = account(org, "01", true);
        DynamicObject b = account(org, "02", false);
        start(org, "sca", p[1], a, b);
        // b's entry comes first; the lookups go by account, not by entry order.
        sysCtrl(org, b, p[2], p[5], a, p[1], p[3]);

        // The entry exposes dotted paths, so the period type is read through the calc policy.
        DynamicObject entry = PeriodHelper.getSysCtrlEntity(id(a));
        assertEquals(id(a), entry.getLong("costaccount.id"));
        assertEquals(id(type), entry.getLong("calpolicy.periodtype.id"));
        assertEquals(id(p[3]), PeriodHelper.getCurrentPeriod(id(a)).getLong("id"));
        assertEquals(d("2024-03-01"), PeriodHelper.getCurrentPeriod(id(a)).getDate("begindate"));
        assertEquals(id(p[1]), PeriodHelper.getStartPeriod(id(a)).getLong("id"));
        assertEquals(id(p[2]), PeriodHelper.getStartPeriod(id(b)).getLong("id"));
        assertNull(PeriodHelper.getSysCtrlEntity(id(account(org, "03", false))));
        assertEquals(id(type), PeriodHelper.getCurrentPeriodType(id(a)).getLong("id"));
        // Current period first, then the one before it: March, February.
        assertEquals(ids(p[3], p[2]), PeriodHelper.getCurrentPreviousPeriod(id(a)));
        // b is initialised in the start record, so isEndInit is true.
        assertTrue(PeriodHelper.isEndInit(id(b)));

        Map<Long, Long> current = PeriodHelper.getAccountCurrentPeriod(new HashSet<>(ids(a, b)));
        assertEquals(id(p[3]), (long) current.get(id(a)));
        assertEquals(id(p[5]), (long) current.get(id(b)));
        // The maximum across a and b is May; a alone gives March.
        assertEquals(id(p[5]), PeriodHelper.getMaxCurrentPeriod(ids(a, b)).getLong("id"));
        assertEquals(id(p[3]), PeriodHelper.getMaxCurrentPeriod(ids(a)).getLong("id"));
        assertEquals(id(p[5]), (long) PeriodHelper.getMaxPeriodByAcctOrg(id(org), "sca"));
        // 10 May falls in May, the latest current period of the org; 10 April is in neither a's
        // nor b's current period.
        assertTrue(PeriodHelper.isCurPeriodBizDate(d("2024-05-10"), id(org), "sca"));
        assertFalse(PeriodHelper.isCurPeriodBizDate(d("2024-04-10"), id(org), "sca"));

        // The project app keeps its own current period row, July, apart from the control record.
        save("pct_costaccountperiod", "costaccount", a, "period", p[7], "calpolicy", policy);
        start(org, "pct", p[6], a);
        // a's project current period is July; b has none and gets 0L.
        assertEquals(id(p[7]), PeriodHelper.getProjectCostAccountCurrentPeriod(id(a)));
        assertEquals(0L, PeriodHelper.getProjectCostAccountCurrentPeriod(id(b)));
        // By app pct the current period is July, not the control record's March.
        assertEquals(id(p[7]), PeriodHelper.getCurrentPeriodByApp(id(a), "pct").getLong("id"));
        // The start period comes from the pct start record, June.
        assertEquals(id(p[6]), PeriodHelper.getProjectCostAccountStartPeriod(id(a)));
        assertEquals(id(type), PeriodHelper.getPeriodTypeByProjectPeriodId(id(p[7])));
        // August is no project account's period, so its type is 0L.
        assertEquals(0L, PeriodHelper.getPeriodTypeByProjectPeriodId(id(p[8])), "a period no project account is in");
    }

    // ---------------------------------------------------------------- period calendar

    @Test
    void periodCalendar() {
        // An adjustment period of 2024 under the same type, dated in December.
        DynamicObject adjust = period(type, 2024, 13, true);
        DynamicObject other = save("bd_periodtype", "number", "PT2");
        // March of another type, so lookups by type must separate it from p[3].
        DynamicObject otherMarch = period(other, 2024, 3, false);
        // December of 2023, the same type but another year.
        period(type, 2023, 12, false);
        DynamicObject org = org("01");
        DynamicObject a = account(org, "01", true);

        // A null field list still returns begindate, which the next lines read.
        DynamicObject march = PeriodHelper.getPeriodByNumber(2024, 3, null, id(type));
        assertEquals(id(p[3]), march.getLong("id"));
        assertEquals(d("2024-03-01"), march.getDate("begindate"));
        assertEquals(id(otherMarch), PeriodHelper.getPeriodByNumber(2024, 3, "id", id(other)).getLong("id"));

        // Through a's policy the year gives the twelve 2024 months of type; December 2023 and the
        // adjustment period stay out.
        assertEquals(new HashSet<>(ids(Arrays.copyOfRange(p, 1, 13))), new HashSet<>(PeriodHelper.getPeriodByYear(id(a), 2024)));
        assertFalse(PeriodHelper.getPeriodByYear(id(a), 2024).contains(id(adjust)));

        // Both ends are included; elements are plain Objects, so they are read as Number before
        // comparing.
        List<Object> range = PeriodHelper.getStart2EndAllPeriodIds(p[2], p[4]);
        assertEquals(new HashSet<>(ids(p[2], p[3], p[4])), range.stream().map(o -> ((Number) o).longValue()).collect(Collectors.toSet()));

        // The array holds the begin date, then the end date.
        assertArrayEquals(new Date[] {d("2024-03-01"), d("2024-03-31")}, PeriodHelper.getPeriodStartAndEndTime(id(p[3])));
        Map<Long, Date[]> times = PeriodHelper.getPeriodStartAndEndTime(new HashSet<>(ids(p[1], p[2])));
        // February's end is the leap day from the period builder.
        assertEquals(d("2024-02-29"), times.get(id(p[2]))[1]);
        assertEquals(d("2024-01-01"), times.get(id(p[1]))[0]);

        // Without arguments the map spans every period type, so another type's March is in it too.
        Map<Long, Date> last = PeriodHelper.getPeriodLastDate();
        assertEquals(d("2024-04-30"), last.get(id(p[4])));
        assertEquals(d("2024-03-31"), last.get(id(otherMarch)));
    }

    @Test
    void compareTwoPeriods() {
        // A period overlapping March from the 15th to 14 April.
        DynamicObject weeks = save("cal_testperiod", "begindate", d("2024-03-15"), "enddate", d("2024-04-14"));
        // A period that begins on 31 March, the last day of p[3].
        DynamicObject touching = save("cal_testperiod", "begindate", d("2024-03-31"), "enddate", d("2024-04-30"));
        // A period fetched again by number compares equal to p[3].
        assertEquals(0, PeriodHelper.compare2period(p[3], PeriodHelper.getPeriodByNumber(2024, 3, null, id(type))));
        assertEquals(1, PeriodHelper.compare2period(p[4], p[3]));
        assertEquals(-1, PeriodHelper.compare2period(p[3], p[4]));
        // Sharing a single day, the later period still counts as greater and the earlier as
        // smaller.
        assertEquals(1, PeriodHelper.compare2period(touching, p[3]), "begins on the other's end date");
        assertEquals(-1, PeriodHelper.compare2period(p[3], touching), "ends on the other's begin date");
        // Overlapping periods give 1 in both argument orders, so the result alone does not tell
        // which one starts first.
        assertEquals(1, PeriodHelper.compare2period(p[3], weeks), "overlapping periods");
        assertEquals(1, PeriodHelper.compare2period(weeks, p[3]), "overlapping periods");
    }

    // ---------------------------------------------------------------- voucher-deletion check

    @Test
    void voucherDeletionCheck() {
        DynamicObject org = org("01");
        DynamicObject a = account(org, "01", true);
        // a is started in aca and current in March, which begins on 2024-03-01.
        start(org, "aca", p[1], a);
        sysCtrl(org, a, p[1], p[3]);
        // early is booked in February, before the current period; onBegin on its first day.
        DynamicObject early = save("gl_voucher", "bookeddate", d("2024-02-15"));
        DynamicObject onBegin = save("gl_voucher", "bookeddate", d("2024-03-01"));
        DynamicObject bill1 = save("aca_testbill", "org", org, "costaccount", a);
        DynamicObject bill2 = save("aca_testbill", "org", org, "costaccount", a);
        // Keyed by bill id, valued by voucher id.
        Map<Long, Long> billToVoucher = new HashMap<>();
        billToVoucher.put(id(bill1), id(early));
        billToVoucher.put(id(bill2), id(onBegin));
        billToVoucher.put(-5L, id(early)); // a bill that is not found gives no error of its own
        billToVoucher.put(id(save("aca_testbill", "org", org, "costaccount", a)), -9L); // nor a voucher that is not found
        // an account with a current period but no start record in any cost app
        DynamicObject b = account(org, "02", false);
        // b's control record sits under another org and b has no start record.
        sysCtrl(org("02"), b, p[1], p[3]);
        DynamicObject bill3 = save("aca_testbill", "org", org, "costaccount", b);
        billToVoucher.put(id(bill3), id(onBegin));

        // Only early is reported, keyed by voucher id: onBegin falls on the current period's begin
        // and is allowed, and the missing bill or voucher adds nothing.
        Map<Long, String> errors = PeriodHelper.voucherInCurrentPeriod("aca_testbill", billToVoucher);
        assertEquals(Collections.singleton(id(early)), errors.keySet());
        // The message holds the name that AppIdHelper.getAppName gives for aca.
        assertTrue(errors.get(id(early)).contains("实际成本核算"), errors.get(id(early)));
    }

    // ---------------------------------------------------------------- profit centers

    @Test
    void profitCentersOfAnAccount() {
        DynamicObject org = org("01");
        DynamicObject pc1 = save("bos_profitcenter", "number", "P1");
        DynamicObject pc2 = save("bos_profitcenter", "number", "P2");
        DynamicObject a = account(org, "01", false);
        // Cost type "C" and two profit center rows make a a profit center account.
        a.set("accountcosttype", "C");
        a.getDynamicObjectCollection("profitcenterentry").addNew().set("profitcenter", pc1);
        a.getDynamicObjectCollection("profitcenterentry").addNew().set("profitcenter", pc2);
        SaveServiceHelper.save(new DynamicObject[] {a});
        DynamicObject b = account(org, "02", false);

        assertTrue(ProfitCenterHelper.isProfitCenterCostAccount(id(a)));
        // b keeps the defaults and is not one; an unknown id gives false as well.
        assertFalse(ProfitCenterHelper.isProfitCenterCostAccount(id(b)));
        assertFalse(ProfitCenterHelper.isProfitCenterCostAccount(-1L));
        assertEquals(new HashSet<>(ids(pc1, pc2)), new HashSet<>(ProfitCenterHelper.getProfitCenterIdsByCostAccount(id(a))));
        // b has no rows, so its list is empty.
        assertTrue(ProfitCenterHelper.getProfitCenterIdsByCostAccount(id(b)).isEmpty());
    }

    @Test
    void profitCentersOfOrgsAndGroups() {
        List<Object[]> calls = new ArrayList<>();
        // The handler records each call's arguments and always answers 31 and 32.
        Host.registerService("bd.ProfitCenterService", (method, args) -> {
            calls.add(args);
            return new HashSet<>(Arrays.asList(31L, 32L));
        });
        Set<Long> orgs = Collections.singleton(5L);
        assertEquals(new HashSet<>(Arrays.asList(31L, 32L)),
                new HashSet<>(ProfitCenterHelper.getProfitCenterIdsByGroup(orgs, Collections.emptySet())));
        // The arguments passed are the orgs, the groups, "C" and null.
        assertEquals(Arrays.asList(orgs, Collections.emptySet(), "C", null), Arrays.asList(calls.get(0)));
        // With null orgs and empty groups the result is empty and the service is never called,
        // which the count on the next line proves.
        assertTrue(ProfitCenterHelper.getProfitCenterIdsByGroup(null, new HashSet<>()).isEmpty());
        assertEquals(1, calls.size(), "no call without orgs and groups");
        // After the reset the registered handler no longer answers.
        Host.reset();
        try {
            // Orgs with null groups reach the service, which is missing, and a KDBizException
            // whose message is checked below comes out.
            ProfitCenterHelper.getProfitCenterIdsByGroup(orgs, null);
            throw new AssertionError("no service, no answer");
        } catch (kd.bos.exception.KDBizException e) {
            assertTrue(e.getMessage().contains("利润中心"), e.getMessage());
        }
    }

    // ---------------------------------------------------------------- leaf accounts

    @Test
    void leafAccountViews() {
        // root has mid and leaf 12 below it, mid has leaves 111 and 112; 2 is a leaf without
        // parent.
        DynamicObject root = save("bd_accountview", "number", "1", "isleaf", false);
        DynamicObject mid = save("bd_accountview", "number", "11", "isleaf", false, "parent", root);
        DynamicObject leaf1 = save("bd_accountview", "number", "111", "isleaf", true, "parent", mid);
        DynamicObject leaf2 = save("bd_accountview", "number", "112", "isleaf", true, "parent", mid);
        DynamicObject leaf3 = save("bd_accountview", "number", "12", "isleaf", true, "parent", root);
        DynamicObject other = save("bd_accountview", "number", "2", "isleaf", true);
        save("bd_accountview", "number", "3", "isleaf", false); // no children: adds nothing

        // Starting from root the walk goes through mid and returns all three leaves.
        assertEquals(new HashSet<>(ids(leaf1, leaf2, leaf3)), AccountViewHelper.getLeafAccountViewByIds(new HashSet<>(ids(root))));
        // mid gives 111 and 112, a leaf passed in is returned itself, and the set keeps 111 once.
        assertEquals(new HashSet<>(ids(leaf1, leaf2, other)),
                AccountViewHelper.getLeafAccountViewByIds(new HashSet<>(ids(mid, other, leaf1))));
    }

    // ---------------------------------------------------------------- form app number

    static IFormView view(String app, OperationStatus status) {
        // The form's app id and status are all the app helpers read here.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId(app);
        parameter.setStatus(status);
        return new IFormView(parameter, "page");
    }

    @Test
    void formAppNumber() {
        // The app number is the form's app id.
        assertEquals("aca", AppIdHelper.getCurAppNum(view("aca", OperationStatus.VIEW)));
        assertFalse(AppIdHelper.isSCA(view("aca", OperationStatus.VIEW)));
        // The status makes no difference; only the app id decides.
        assertTrue(AppIdHelper.isSCA(view("sca", OperationStatus.EDIT)));
        // The bill starts with appnum "sca".
        IDataModel model = new IDataModel(set(BusinessDataServiceHelper.newDynamicObject("sca_testbill"), "appnum", "sca"));
        // setAppId overwrites it with the form's app, eca.
        AppIdHelper.setAppId(view("eca", OperationStatus.EDIT), model);
        assertEquals("eca", model.getValue("appnum"));

        assertEquals("实际成本核算", AppIdHelper.getAppName("aca"));
        assertEquals("服务成本核算", AppIdHelper.getAppName("eca"));
        assertEquals("标准成本核算", AppIdHelper.getAppName("sca"));
        // pct gets the same name as sca.
        assertEquals("标准成本核算", AppIdHelper.getAppName("pct"));
    }

    // ---------------------------------------------------------------- permission and lock checks

    @Test
    void permissionAndLockChecks() {
        DynamicObject a = org("01", "10");
        DynamicObject b = org("02", "10");
        grant(7L, a, "sca");
        // b is granted only under another app id.
        grant(7L, b, "0DDNKGUZRMR8");
        login(7L, id(a));
        // a's sca grant passes; a null app passes as well.
        assertTrue(PermissionHelper.checkPermission("sca", id(a), ENTITY, ITEM));
        assertTrue(PermissionHelper.checkPermission(null, id(a), ENTITY, ITEM));
        // b's grant under the other app does not count for sca.
        assertFalse(PermissionHelper.checkPermission("sca", id(b), ENTITY, ITEM));
        assertFalse(PermissionHelper.checkPermission("sca", id(a), ENTITY, "otheritem"));

        // The user-and-org overload is true for b and false for a, so only the grant under that
        // other app id counts there.
        assertTrue(PermissionHelper.checkOrgPermission(7L, id(b), ENTITY, ITEM));
        assertFalse(PermissionHelper.checkOrgPermission(7L, id(a), ENTITY, ITEM));

        // T1 is used by b and T2 by a, both with status 1 and in force.
        DynamicObject typeOfB = save("cad_costtype", "number", "T1");
        DynamicObject typeOfA = save("cad_costtype", "number", "T2");
        save("cal_bd_costtypeorg", "costtype", typeOfB, "calorg", b, "bizstatus", "1", "effectdate", d("2000-01-01"), "invaliddate", d("2999-01-01"));
        save("cal_bd_costtypeorg", "costtype", typeOfA, "calorg", a, "bizstatus", "1", "effectdate", d("2000-01-01"), "invaliddate", d("2999-01-01"));
        // By cost type the check passes for b's type and fails for a's; T3 has no org rows and
        // fails too.
        assertTrue(PermissionHelper.checkPermission(7L, id(typeOfB), ENTITY, ITEM));
        assertFalse(PermissionHelper.checkPermission(7L, id(typeOfA), ENTITY, ITEM));
        assertFalse(PermissionHelper.checkPermission(7L, id(save("cad_costtype", "number", "T3")), ENTITY, ITEM));
        // User 8 gets all orgs under that app, which covers a's type.
        grant(8L, 0L, "0DDNKGUZRMR8");
        assertTrue(PermissionHelper.checkPermission(8L, id(typeOfA), ENTITY, ITEM), "all orgs");

        // The lock is taken under the user logged in above, which is why the lock info shows "7".
        assertTrue(DataMutex.create().require("101", "calc", ENTITY));
        assertTrue(PermissionHelper.isLock("101", "calc", ENTITY));
        // Another id in the same group is not locked.
        assertFalse(PermissionHelper.isLock("102", "calc", ENTITY));
        assertEquals("7", PermissionHelper.getLockInfo("101", "calc", ENTITY).get("userid"));
        // An unknown or empty id has no lock info.
        assertNull(PermissionHelper.getLockInfo("102", "calc", ENTITY));
        assertNull(PermissionHelper.getLockInfo("", "calc", ENTITY));
    }

    // ---------------------------------------------------------------- bill read-only by cost account

    @Test
    void billReadOnlyByCostAccount() {
        IFormView view = view("sca", OperationStatus.EDIT);
        // The form has no cost account yet, so nothing is changed.
        PermissionHelper.setBillPermission(view, "costaccount", "200");
        assertNull(view.isEnabled("contentpanelflex"), "no cost account on the form: no control");

        // The form's cost account is now 100 while the bill's is 200.
        view.getFormShowParameter().setCustomParam("costaccount", "100");
        PermissionHelper.setBillPermission(view, "costaccount", "200");
        // The content panel is disabled and the save, audit and cost account group controls are
        // hidden.
        assertEquals(Boolean.FALSE, view.isEnabled("contentpanelflex"));
        assertEquals(Boolean.FALSE, view.isVisible("bar_save"));
        assertEquals(Boolean.FALSE, view.isVisible("bar_audit"));
        assertEquals(Boolean.FALSE, view.isVisible("grpcostacccount"));

        // A settings row with group cost enabled is saved under a fixed id.
        save("cal_setting", "id", 683799445774680063L, "groupcostenable", true);
        // With that setting saved and the bill's account equal to the form's, the panel is enabled
        // and the new button and org group are shown.
        PermissionHelper.setBillPermission(view, "costaccount", "100");
        assertEquals(Boolean.TRUE, view.isEnabled("contentpanelflex"));
        assertEquals(Boolean.TRUE, view.isVisible("bar_new"));
        assertEquals(Boolean.TRUE, view.isVisible("grporg"));
        PermissionHelper.setBillPermission(view, "costaccount", "");
        assertEquals(Boolean.TRUE, view.isEnabled("contentpanelflex"), "a bill without cost account stays editable");
    }
}
