/*
 * Checks the helpers that rely on request context, registered services and shared state: org and
 * company lookup, profit-center services, progress tracking, the import mutex and app-number
 * filtering. Each test starts from a reset Host. Seed.user sets the current user, and
 * RequestContext.set switches back to an earlier one. The org builder saves bos_org records whose
 * structure rows hold view and parent pairs. Org lookups read these rows, as well as permission
 * and business-relation records.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.user;
import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.dto.ProgressParamDto;

class HostContextJobsTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** A bos_org with a structure row per view: view, parent (a saved org or null), view, parent, ... */
    private static DynamicObject org(String number, DynamicObject corporation, Object... viewParents) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_org");
        o.set("number", number);
        o.set("name", number);
        o.set("belongcorporation", corporation);
        // The pairs are read two at a time; a trailing unpaired value is skipped by the i + 1
        // bound.
        for (int i = 0; i + 1 < viewParents.length; i += 2) {
            DynamicObject row = o.getDynamicObjectCollection("structure").addNew();
            row.set("view", viewParents[i]);
            row.set("parent", viewParents[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void currentAccountOrgsAreThePermittedOnesWithTheAccountingDuty() {
        // A1–A3 have view "10" and M1 has only view "04". Only view-"10" orgs are expected from
        // the account-org lookup.
        DynamicObject a1 = org("A1", null, "10", null);
        DynamicObject a2 = org("A2", null, "10", null);
        DynamicObject a3 = org("A3", null, "10", null);
        DynamicObject m1 = org("M1", null, "04", null);
        save("bos_app", "number", "sca", "appid", "0SCAINNER");
        // User 7 gets the same permission item on A1, M1 and A2. M1 is filtered out by its view,
        // which leaves A1 and A2 in that order.
        for (DynamicObject granted : new DynamicObject[] {a1, m1, a2}) {
            save("perm_userperm", "user", 7L, "org", granted, "app", "sca", "entity", "cad_mfgfeebill",
                    "permitem", "47150e89000000ac");
        }
        // A3's permission belongs to user 8, so it must not show up for user 7.
        save("perm_userperm", "user", 8L, "org", a3, "app", "sca", "entity", "cad_mfgfeebill",
                "permitem", "47150e89000000ac");
        // Makes user 7 the current request user, whose permissions the helper reads.
        user("7");

        assertEquals(Arrays.asList(id(a1), id(a2)), OrgHelper.getCurrAccountOrg("cad_mfgfeebill", "sca"));
        // No permission was granted on this entity, so the result is an empty list and not null.
        assertEquals(new ArrayList<Long>(), OrgHelper.getCurrAccountOrg("cad_costobject", "sca"));
    }

    @Test
    void companyOfAnOrgComesFromItsDutyItsCorporationOrItsProductionParents() {
        // G has view "10". D and B have no structure rows, and each names the org above it as its
        // corporation.
        DynamicObject group = org("G", null, "10", null);
        // B → D → G: the company of B is expected to be G, the first org up the corporation chain
        // that has view "10".
        DynamicObject division = org("D", group);
        DynamicObject branch = org("B", division);
        DynamicObject acct = org("A", null, "10", null);
        DynamicObject plant = org("Q", null, "04", null);
        // P is a view-"04" org whose parent is Q. The relation record below links accounting org A
        // to Q, so P's company is expected to be A.
        DynamicObject workshop = org("P", null, "04", plant);
        save("bos_org_bizrelation", "number", "Accounting_TO_Production_S", "fromorg", acct, "fromview", "10",
                "toorg", plant, "toview", "04");

        Map<Long, List<Long>> company = OrgHelper.getCompanyByOrgAndCorporation(
                new ArrayList<>(Arrays.asList(id(acct), id(branch), id(workshop))));

        // A has view "10" itself, so its company is A.
        assertEquals(Arrays.asList(id(acct)), company.get(id(acct)));
        assertEquals(Arrays.asList(id(group)), company.get(id(branch)));
        assertEquals(Arrays.asList(id(acct)), company.get(id(workshop)));
    }

    @Test
    void profitCentersComeFromTheOtherApplication() {
        Map<Long, List<Long>> centers = new HashMap<>();
        centers.put(1L, Arrays.asList(11L, 12L));
        centers.put(2L, Arrays.asList(21L));
        // Answers true only for enableProfitCenter on orgs 1 and 2.
        Host.registerService("cal.ProfitCenterService",
                (method, args) -> "enableProfitCenter".equals(method) && centers.containsKey(args[0]));
        // Maps every requested org to its centers. An unknown org gets an empty list, so org 3
        // adds nothing.
        Host.registerService("bd.ProfitCenterService", (method, args) -> {
            Map<Long, List<Long>> byOrg = new HashMap<>();
            for (Object org : (Iterable<?>) args[0]) {
                byOrg.put((Long) org, centers.getOrDefault(org, new ArrayList<>()));
            }
            return byOrg;
        });

        assertTrue(ProfitCenterHelper.isEnableProfitCenter(1L));
        // The result must be Boolean.FALSE and not null when the service answers false.
        assertEquals(Boolean.FALSE, ProfitCenterHelper.isEnableProfitCenter(3L));
        List<Long> ids = ProfitCenterHelper.getProfitCenterIdsByOrg(new LinkedHashSet<>(Arrays.asList(1L, 2L, 3L)));
        // The sort gives a fixed order to ids gathered from a HashMap.
        ids.sort(null);
        assertEquals(Arrays.asList(11L, 12L, 21L), ids);

        // The reset also removes the registered services, so the next call must fail with
        // KDBizException.
        Host.reset();
        assertThrows(KDBizException.class, () -> ProfitCenterHelper.isEnableProfitCenter(1L));
    }

    @Test
    void progressIsSetRefreshedAndReadAsAPercentage() {
        ProgressHelper.setProgressParam("p1", new ProgressParamDto());
        // Step 1 of 4 gives 25 percent.
        ProgressHelper.setProgress("p1", "load", 1, 4, "row");
        assertEquals(25, MfgfeeBillImportHelper.getProgress("p1"));

        // The result fits the 2 being added to the earlier 1, which gives 3 of 4 = 75. The op
        // content is replaced with "save".
        ProgressHelper.refreshProgress("save", 2, 0, true, "p1");
        assertEquals(75, MfgfeeBillImportHelper.getProgress("p1"));
        assertEquals("save", ProgressHelper.getProgressParam("p1").getOpContent());

        // With -1 and false the progress is expected to reach 100.
        ProgressHelper.refreshProgress("done", -1, 0, false, "p1");
        assertEquals(100, MfgfeeBillImportHelper.getProgress("p1"));
        // An id that was never registered reads as 0, not as an error.
        assertEquals(0, MfgfeeBillImportHelper.getProgress("unknown"));
    }

    @Test
    void importMutexLocksOnceUntilReleased() {
        RequestContext first = user("1");
        // An empty string means the lock was taken.
        assertEquals("", SimpleMutexHelper.checkAndRequireXMutex(SimpleMutexHelper.MFGFEEIMPORT, 500L));

        RequestContext second = user("2");
        // A second user is refused the same org's lock and gets the helper's message back.
        assertEquals("当前核算组织正在进行导入，请稍后执行。",
                SimpleMutexHelper.checkAndRequireXMutex(SimpleMutexHelper.MFGFEEIMPORT, 500L));
        // Locks are held per org, so org 501 is still free.
        assertEquals("", SimpleMutexHelper.checkAndRequireXMutex(SimpleMutexHelper.MFGFEEIMPORT, 501L));

        // Release only takes place under the first user's context, the one that holds the lock.
        RequestContext.set(first);
        assertTrue(SimpleMutexHelper.releaseXMutex(SimpleMutexHelper.MFGFEEIMPORT, 500L));
        RequestContext.set(second);
        assertEquals("", SimpleMutexHelper.checkAndRequireXMutex(SimpleMutexHelper.MFGFEEIMPORT, 500L));
    }

    /**
     * Builds a view on page "page1" that carries only an app id and an operation status, which is
     * all the app-number helpers read.
     */
    private static IFormView view(String appId, OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId(appId);
        parameter.setStatus(status);
        return new IFormView(parameter, "page1");
    }

    @Test
    void formAppNumberFiltersAndFillsNewRecords() {
        // One cost type each for "sca", a blank app number and "aca".
        for (String app : new String[] {"sca", " ", "aca"}) {
            save("cad_costtype", "number", "T-" + app, "appnum", app);
        }
        QFilter sca = AppIdHelper.getAppIdFilter(view("sca", OperationStatus.VIEW));
        QFilter aca = AppIdHelper.getAppIdFilter(view("aca", OperationStatus.VIEW));
        // The sca filter matches two records, which fits it also taking the blank one.
        assertEquals(2, QueryServiceHelper.query("cad_costtype", "number", sca.toArray()).size());
        assertEquals("T-aca", QueryServiceHelper.query("cad_costtype", "number", aca.toArray()).get(0).getString("number"));

        IDataModel added = new IDataModel(BusinessDataServiceHelper.newDynamicObject("cad_costtype"));
        // In ADDNEW status the view's app id is written to appnum.
        AppIdHelper.setAppIdWhenAddNew(view("aca", OperationStatus.ADDNEW), added);
        assertEquals("aca", added.getValue("appnum"));

        IDataModel opened = new IDataModel(BusinessDataServiceHelper.loadSingle(
                QueryServiceHelper.queryOne("cad_costtype", "id", sca.toArray()).get("id"), "cad_costtype"));
        Object before = opened.getValue("appnum");
        // In EDIT status the existing appnum must be left as it is.
        AppIdHelper.setAppIdWhenAddNew(view("aca", OperationStatus.EDIT), opened);
        assertEquals(before, opened.getValue("appnum"));
    }
}
