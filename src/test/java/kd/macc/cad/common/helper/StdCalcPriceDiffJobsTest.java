/*
 * Tests cost-calculation helper jobs against the in-memory host: deleting standard calculation
 * records across a BOM tree, updating sales-order calculation logs, failing stale runs, fetching
 * configured BOMs through a stubbed configurator, price date columns and operation checks,
 * cost-center grouping and collection settings, and sending finish and offset differences. Every
 * test starts from a reset host with user 7 logged in and seeds its own rows through Seed and the
 * local builders. It then calls one helper and reloads the stored rows to check what was written.
 * Stubs registered on Host record what the helpers send, so tests can assert on outgoing
 * parameters as well as on stored data.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.user;
import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.obj;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.utils.DateUtils;

/** Jobs of standard calculation records and logs, configured BOMs, prices, cost-center rules, difference bills. */
class StdCalcPriceDiffJobsTest {

    @BeforeEach
    void setUp() {
        // Resets the shared host before any seeding, so rows and services from one test are not
        // seen by the next.
        Host.reset();
        // Logs user 7 in so that helpers reading the current request context find a user.
        user("7");
    }

    /**
     * Same pairwise walk as Seed.entry: adds a row to the named entry collection of parent.
     * Callers save the parent afterwards when the row must be stored.
     */
    private static DynamicObject row(DynamicObject parent, String entry, Object... kv) {
        DynamicObject r = parent.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    private static Date at(int y, int m, int d, int h) {
        // Gives hour h of that day in local time with zero minutes; at(2025, 3, 2, 0) is midnight
        // of 2 March, which is what day() returns.
        return Date.from(LocalDateTime.of(y, m, d, h, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    private static DynamicObject stored(String entity, DynamicObject o) {
        // Reloads o by its primary key, so assertions check what was persisted and not the
        // in-memory instance the helper may have modified.
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), entity);
    }

    // ---- StdCalculateHelper ----

    @Test
    void deletingRecordsTakesTheSameNamedOnesOfTheWholeBomTreeWithTheirResults() {
        DynamicObject ct = save("cad_costtype", "number", "CT");
        DynamicObject ct2 = save("cad_costtype", "number", "CT2");
        // P is made of A and X, A is made of C
        DynamicObject bomP = obj("cad_costbom", "keycol", "P");
        // P's BOM lists A and X, and A's BOM lists C, so the tree rooted at P holds P, A, X and C.
        row(bomP, "entry", "entrykeycol", "A");
        row(bomP, "entry", "entrykeycol", "X");
        DynamicObject bomA = obj("cad_costbom", "keycol", "A");
        row(bomA, "entry", "entrykeycol", "C");
        SaveServiceHelper.save(new DynamicObject[] {bomP, bomA});
        // The bomsetting rows tie cost type CT and keycols P and A to their BOMs; this is what
        // lets the tree be walked from the chosen record's keycol A.
        save("cad_bomsetting", "costtype", ct, "bom", bomP, "keycol", "P");
        save("cad_bomsetting", "costtype", ct, "bom", bomA, "keycol", "A");

        DynamicObject chosen = save("cad_stdcalcrecord", "name", "R1", "costtype", ct, "keycol", "A");
        // The chosen record sits on A. Records of the same name and cost type on P (above A), X
        // (beside A under P) and C (below A) are expected to be deleted with it.
        List<DynamicObject> gone = new ArrayList<>(Collections.singletonList(chosen));
        for (String k : new String[] {"P", "X", "C"}) {
            gone.add(save("cad_stdcalcrecord", "name", "R1", "costtype", ct, "keycol", k));
        }
        // Each of these three differs from the chosen record in exactly one way (name, cost type,
        // or a keycol outside the tree), so each must survive.
        DynamicObject otherName = save("cad_stdcalcrecord", "name", "R2", "costtype", ct, "keycol", "P");
        DynamicObject otherType = save("cad_stdcalcrecord", "name", "R1", "costtype", ct2, "keycol", "P");
        DynamicObject outside = save("cad_stdcalcrecord", "name", "R1", "costtype", ct, "keycol", "Z");
        // Every deleted record gets one simulation result, so the test can check that results go
        // together with their records.
        for (DynamicObject r : gone) {
            save("cad_calcsimulationresult", "costtype", ct, "calcrecord", r);
        }
        // The result of a surviving record must remain.
        DynamicObject keptResult = save("cad_calcsimulationresult", "costtype", ct, "calcrecord", otherName);

        // Four records named R1 of cost type CT lie in the tree, and each has one result, so 4 is
        // expected.
        assertEquals(4, StdCalculateHelper.deleteResultRecordDatas(new Object[] {chosen.getPkValue()}));

        // Lists every remaining record key with no filter, so any extra deletion shows up in the
        // set comparison.
        Set<Object> left = new HashSet<>(QueryServiceHelper.queryPrimaryKeys("cad_stdcalcrecord", null, null, -1));
        assertEquals(new HashSet<>(Arrays.asList(otherName.getPkValue(), otherType.getPkValue(), outside.getPkValue())), left);
        assertEquals(Collections.singletonList(keptResult.getPkValue()),
                QueryServiceHelper.queryPrimaryKeys("cad_calcsimulationresult", null, null, -1));
    }

    private static DynamicObject log(long entryId, Object... kv) {
        // Saves a sales-order calculation log. salorderentryid is set on its own because it is the
        // key the update helpers select logs by.
        DynamicObject o = obj("sca_salorderstdcalclog", kv);
        o.set("salorderentryid", entryId);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    void salesOrderLogsGetTheirStatusFromExistingResultsOrTheGivenStatus() {
        DynamicObject mat = save("bd_material", "number", "M1");
        DynamicObject aux = save("bd_auxproperty", "number", "AX");
        DynamicObject code = save("bd_configuredcode", "number", "CC");
        DynamicObject track = save("bd_tracknumber", "number", "TN");
        DynamicObject found = log(1L, "material", mat, "auxpty", aux, "configuredcode", code, "tracknumber", track);
        DynamicObject missing = log(2L, "material", mat, "configuredcode", code, "tracknumber", track);
        DynamicObject untouched = log(3L, "status", "00");
        // The result key joins the material, aux property, configured code and track number ids
        // with '@', for example "5@6@7@8". Only the found log has all four, so the missing log (no
        // aux property) cannot match it.
        String key = id(mat) + "@" + id(aux) + "@" + id(code) + "@" + id(track);

        // Updates entries 1 and 2 with a null status argument. The expected status comes from the
        // key lookup: 02 with a blank execlog when the key is in the list, 03 with the given
        // message "boom" when it is not. Both get operationtype 1 and task id 99. Entry 3 is not
        // listed and keeps its 00.
        StdCalculateHelper.updateSalOrderLogs(Arrays.asList(1L, 2L), Collections.singletonList(key), null, true, "boom", 99L);
        DynamicObject f = stored("sca_salorderstdcalclog", found);
        DynamicObject m = stored("sca_salorderstdcalclog", missing);
        assertEquals("02", f.getString("status"));
        assertEquals(" ", f.getString("execlog"));
        assertEquals("1", f.getString("operationtype"));
        assertEquals(99L, f.getLong("calctaskid"));
        assertEquals("03", m.getString("status"));
        assertEquals("boom", m.getString("execlog"));
        assertEquals(2L, m.getLong("salorderentryid"));
        assertEquals("00", stored("sca_salorderstdcalclog", untouched).getString("status"));

        // a run in progress counts a try and stamps the time
        StdCalculateHelper.updateSalOrderLogs(Collections.singletonList(1L), null, "01", false, null, 5L);
        StdCalculateHelper.updateSalOrderLogs(Collections.singletonList(1L), null, "01", false, null, 5L);
        f = stored("sca_salorderstdcalclog", found);
        // Two calls give trytimes 2, so each such call adds one to the stored count. With false as
        // the flag, operationtype becomes 2.
        assertEquals(2, f.getInt("trytimes"));
        assertEquals("2", f.getString("operationtype"));
        assertTrue(f.getDate("lastexecdate") != null);

        // 2500 characters of 'e' are expected to be stored cut to 2000 in execlog.
        char[] longText = new char[2500];
        Arrays.fill(longText, 'e');
        StdCalculateHelper.updateLogStatusInfo(Collections.singletonList(2L), "04", new String(longText), true);
        m = stored("sca_salorderstdcalclog", missing);
        assertEquals("04", m.getString("status"));
        assertEquals(2000, m.getString("execlog").length());
        // With false, the status argument goes to updatestatu and the message goes to updatelog.
        // The earlier status 04 stays, and execlog is expected to become a single space.
        StdCalculateHelper.updateLogStatusInfo(Collections.singletonList(2L), "F", "update failed", false);
        m = stored("sca_salorderstdcalclog", missing);
        assertEquals("04", m.getString("status"));
        assertEquals("F", m.getString("updatestatu"));
        assertEquals("update failed", m.getString("updatelog"));
        assertEquals(" ", m.getString("execlog"));
    }

    @Test
    void staleRunningLogsFailAndFreeTheLockOnlyWhenNoRunIsRecent() {
        DynamicObject busy = save("cad_costtype", "number", "busy");
        DynamicObject idle = save("cad_costtype", "number", "idle");
        Date now = new Date();
        // Times are relative to now: half an hour ago counts as recent and two hours ago as stale.
        // The exact cut-off between the two is not pinned by this test.
        Date halfHourAgo = new Date(now.getTime() - 30 * 60 * 1000L);
        Date twoHoursAgo = new Date(now.getTime() - 2 * 3600 * 1000L);
        DynamicObject recent = log(1L, "costtype", busy, "status", "01", "lastexecdate", halfHourAgo);
        DynamicObject old = log(2L, "costtype", busy, "status", "01", "lastexecdate", twoHoursAgo);
        // A running log with no lastexecdate is expected to be treated as stale.
        DynamicObject noTime = log(3L, "costtype", idle, "status", "01");
        // Takes the calculate lock of both cost types beforehand, so the test can see which lock
        // the job releases.
        for (DynamicObject ct : new DynamicObject[] {busy, idle}) {
            assertTrue(MutexHelper.require("cad_stdcalcnew", id(ct), "calculate", true, new StringBuilder()));
        }

        // Expected outcome: busy still has a recent running log, so its old log fails with 03 but
        // its lock is kept. idle has only a stale log, so that log fails and its lock is freed.
        StdCalculateHelper.updateDataStatus();

        assertEquals("01", stored("sca_salorderstdcalclog", recent).getString("status"));
        assertEquals("03", stored("sca_salorderstdcalclog", old).getString("status"));
        assertEquals("03", stored("sca_salorderstdcalclog", noTime).getString("status"));
        assertTrue(DataMutex.create().getLockInfo(String.valueOf(id(busy)), "calculate", "cad_stdcalcnew") != null);
        assertNull(DataMutex.create().getLockInfo(String.valueOf(id(idle)), "calculate", "cad_stdcalcnew"));
    }

    @Test
    void logTransmitDateIsTheEarliestOfTheMatchingOrdersOfAllThreeOrderKinds() {
        DynamicObject org = save("bos_org", "number", "MO");
        DynamicObject mat = save("bd_material", "number", "M1");
        // Points the material's masterid at its own id. This needs a second save because the id is
        // known only after the first one.
        mat.set("masterid", id(mat));
        SaveServiceHelper.save(new DynamicObject[] {mat});
        DynamicObject aux = save("bd_auxproperty", "number", "AX");
        DynamicObject code = save("bd_configuredcode", "number", "CC");
        DynamicObject track = save("bd_tracknumber", "number", "TN");
        DynamicObject project = save("bd_project", "number", "PJ");
        DynamicObject wbs = save("pmbs_workbreakdown", "number", "W");
        DynamicObject other = save("bd_tracknumber", "number", "TN2");
        // dims holds the eight dimension pairs shared by the matched log and the three matching
        // orders.
        Object[] dims = {"org", org, "manuorg", org, "material", mat, "auxpty", aux, "configuredcode", code, "tracknumber", track,
            "project", project, "wbs", wbs};
        DynamicObject matched = log(1L, dims);
        // The unmatched log differs from the matched one only in its track number, TN2.
        DynamicObject unmatched = log(2L, "org", org, "manuorg", org, "material", mat, "auxpty", aux, "configuredcode", code,
                "tracknumber", other, "project", project, "wbs", wbs);
        // The three order kinds carry the matched dimensions with dates 5, 2 and 9 March. The
        // fourth order has TN2 but project PJ2, so it matches neither log, and its earlier January
        // date must not be picked up.
        order("pom_mftorder", org, mat, aux, code, track, project, wbs, at(2025, 3, 5, 0));
        order("om_mftorder", org, mat, aux, code, track, project, wbs, at(2025, 3, 2, 0));
        order("prop_mftorder", org, mat, aux, code, track, project, wbs, at(2025, 3, 9, 0));
        order("pom_mftorder", org, mat, aux, code, other, save("bd_project", "number", "PJ2"), wbs, at(2025, 1, 1, 0));

        // Expected result: the matched log takes the earliest matching date, 2 March from
        // om_mftorder.
        StdCalculateHelper.updateSalOrderLogTime(null, Collections.singletonList(id(org)));

        assertEquals(at(2025, 3, 2, 0), stored("sca_salorderstdcalclog", matched).getDate("transmittime"));
        // No order has TN2 together with project PJ, so the unmatched log keeps no date.
        assertNull(stored("sca_salorderstdcalclog", unmatched).getDate("transmittime"));
    }

    private static void order(String entity, DynamicObject org, DynamicObject mat, DynamicObject aux,
            DynamicObject code, DynamicObject track, DynamicObject project, DynamicObject wbs, Date date) {
        // Builds an order of the given kind with one treeentryentity row. The project field of the
        // row is bdproject, whereas the log calls it project.
        DynamicObject o = obj(entity, "org", org);
        row(o, "treeentryentity", "material", mat, "auxproperty", aux, "configuredcode", code, "tracknumber", track,
                "bdproject", project, "wbs", wbs, "transmittime", date);
        SaveServiceHelper.save(new DynamicObject[] {o});
    }

    /** Answers the configurator: per config code (or material) a config id and the BOM text it puts in the cache. */
    private static List<String> configService(Map<Long, String[]> answers) {
        List<String> cleared = new ArrayList<>();
        // The stub dispatches on the method name: clearConfigBomExpandCache records the uuid and
        // returns null, and every other call is answered as a BOM query.
        Host.registerService("pdm.proConfigListQueryService", (method, args) -> {
            JSONObject param = JSON.parseObject((String) args[0]);
            if ("clearConfigBomExpandCache".equals(method)) {
                cleared.add(param.getString("uuid"));
                return null;
            }
            // A query carries either a single matId or a JSON list configCodeList, and each asked
            // id is looked up in answers.
            List<Long> asked = param.containsKey("matId") ? Collections.singletonList(param.getLong("matId"))
                    : JSON.parseArray(param.getString("configCodeList"), Long.class);
            JSONArray keys = new JSONArray();
            for (Long a : asked) {
                // The cache key joins the answer's config id and the request uuid with '_', and
                // the BOM text is put under it in the cache named cfg. The reply lists these keys
                // and the cache path, which is where the helper reads the BOMs from.
                String key = answers.get(a)[0] + "_" + param.getString("uuid");
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("cfg").put(key, answers.get(a)[1]);
                keys.add(key);
            }
            JSONObject data = new JSONObject();
            data.put("configIdKeyList", keys);
            data.put("redisCachePath", "cfg");
            JSONObject reply = new JSONObject();
            reply.put("status", "success");
            reply.put("data", data);
            return reply;
        });
        // Returns the list the stub appends to, so a test can count clear calls after the helper
        // has run.
        return cleared;
    }

    @Test
    void configuredBomsComeFromTheCacheTheConfiguratorFills() {
        DynamicObject m2 = save("bd_material", "number", "M2");
        DynamicObject c1 = save("bd_configuredcode", "number", "CC1");
        DynamicObject c2 = save("bd_configuredcode", "number", "CC2", "material", m2);
        Map<Long, String[]> answers = new HashMap<>();
        answers.put(id(c1), new String[] {String.valueOf(id(c1)), "{\"bom\":\"B1\"}"});
        answers.put(id(c2), new String[] {String.valueOf(id(c2)), "{\"status\":\"failed\"}"});
        List<String> cleared = configService(answers);
        // A partition size of 1 sends the two codes as separate requests. The test then expects
        // two distinct uuids to be cleared.
        save("cad_bgparam", "key", "configBomPartitionSize", "value", "1");
        Set<Long> failMat = new HashSet<>();

        // With false, failures are collected instead of thrown. c1 gives a map from its config id
        // to its BOM, while c2's answer has status failed, so it gives "{}" and its material m2
        // lands in failMat.
        List<String> boms = StdCalculateHelper.getConfigBomInfoJsStrNew(1L, 0L, Arrays.asList(id(c1), id(c2)),
                new Date(), false, failMat);
        assertEquals(Arrays.asList("{\"" + id(c1) + "\":{\"bom\":\"B1\"}}", "{}"), boms);
        assertEquals(Collections.singleton(id(m2)), failMat);
        assertEquals(2, new HashSet<>(cleared).size());

        // With true, a failure throws with the failed code's number after a comma. cleared
        // reaching 4 shows the cache is still cleared for both requests when the call throws.
        KDBizException e = assertThrows(KDBizException.class, () -> StdCalculateHelper.getConfigBomInfoJsStrNew(1L,
                0L, Arrays.asList(id(c1), id(c2)), new Date(), true, new HashSet<>()));
        assertTrue(e.getMessage().contains(",CC2"));
        assertEquals(4, cleared.size());
    }

    @Test
    void configuredBomsPerMaterialCollectFailedMaterials() {
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject m2 = save("bd_material", "number", "M2");
        Map<Long, String[]> answers = new HashMap<>();
        // The per-material answers use config ids 11 and 12, so the returned map is keyed by 11
        // and not by the material id.
        answers.put(id(m1), new String[] {"11", "{\"bom\":\"B1\"}"});
        answers.put(id(m2), new String[] {"12", "{\"status\":\"failed\"}"});
        List<String> cleared = configService(answers);
        Set<Long> mats = new LinkedHashSet<>(Arrays.asList(id(m1), id(m2)));
        Set<Long> failMat = new HashSet<>();

        assertEquals(Arrays.asList("{\"11\":{\"bom\":\"B1\"}}", "{}"),
                StdCalculateHelper.getConfigBomInfoJsStrNew(1L, mats, 0L, new Date(), false, failMat));
        // Unlike the configured-code variant, this one leaves failMat empty when the flag is
        // false.
        assertTrue(failMat.isEmpty());

        KDBizException e = assertThrows(KDBizException.class,
                () -> StdCalculateHelper.getConfigBomInfoJsStrNew(1L, mats, 0L, new Date(), true, failMat));
        assertTrue(e.getMessage().contains(",M2"));
        // With true, M2 is expected in failMat as well as in the exception message, and both
        // requests are still cleared.
        assertEquals(Collections.singleton(id(m2)), failMat);
        assertEquals(4, cleared.size());
    }

    @Test
    void defaultRulePlanIsTheEnabledDefaultOfTheCostType() {
        DynamicObject ct = save("cad_costtype", "number", "CT");
        DynamicObject ct2 = save("cad_costtype", "number", "CT2");
        // Only a plan of CT that is both default and enabled ("1") counts; the disabled default
        // and the enabled non-default are skipped. A cost type with no such plan gives 0.
        save("cad_calcruleplan", "costtype", ct, "default", false, "enable", "1");
        save("cad_calcruleplan", "costtype", ct, "default", true, "enable", "0");
        DynamicObject plan = save("cad_calcruleplan", "costtype", ct, "default", true, "enable", "1");
        save("cad_calcruleplan", "costtype", ct2, "default", false, "enable", "1");

        assertEquals(id(plan), StdCalculateHelper.getPriceSchemeId(id(ct)));
        assertEquals(0L, StdCalculateHelper.getPriceSchemeId(id(ct2)));
    }
    // ---- PriceHelper ----

    private static Date day(int y, int m, int d) {
        // Midnight of the day, the same instant as at(y, m, d, 0).
        return at(y, m, d, 0);
    }

    @Test
    void priceDateFieldsShowThePairOfTheCostTypeKind() {
        // The cost type's type decides which date pair applies: type 1 uses the price-prefixed
        // columns and type 0 the plain effectdate and expdate.
        DynamicObject sim = save("cad_costtype", "number", "SIM", "type", "1");
        DynamicObject std = save("cad_costtype", "number", "STD", "type", "0");
        DynamicObject p1 = save("cad_purprices", "effectdate", day(2025, 1, 1), "expdate", day(2025, 6, 30));
        DynamicObject p2 = save("cad_purprices", "effectdate", day(2025, 7, 1));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(p1.getPkValue(), 0));
        rows.add(new ListSelectedRow(p2.getPkValue(), 1));
        // Key 999 has no stored bill, so its row is expected to get no value at all.
        rows.add(new ListSelectedRow(999L, 2));

        BillList list = new BillList(rows);
        // For the type 1 cost type, the stored dates are written into the price columns as
        // yyyy-MM-dd text, and a missing expdate gives an empty string.
        PriceHelper.updateDate(list, String.valueOf(id(sim)), "cad_purprices");
        assertEquals("2025-01-01", list.getCellFieldValue("priceeffectdate", 0));
        assertEquals("2025-06-30", list.getCellFieldValue("priceexpdate", 0));
        assertEquals("2025-07-01", list.getCellFieldValue("priceeffectdate", 1));
        assertEquals("", list.getCellFieldValue("priceexpdate", 1));
        assertNull(list.getCellFieldValue("priceeffectdate", 2));
        BillList stdList = new BillList(rows);
        // For the type 0 cost type, the price columns are left unfilled.
        PriceHelper.updateDate(stdList, String.valueOf(id(std)), "cad_purprices");
        assertNull(stdList.getCellFieldValue("priceeffectdate", 0));

        for (DynamicObject ct : new DynamicObject[] {sim, std}) {
            List<ListColumn> columns = new ArrayList<>();
            for (String k : new String[] {"billno", "effectdate", "expdate", "priceeffectdate", "priceexpdate"}) {
                columns.add(new ListColumn(k));
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
            // hideDate drops the pair the cost type's kind does not use and keeps billno. The type
            // 1 cost type keeps the price pair and the type 0 one keeps the plain pair.
            PriceHelper.hideDate(String.valueOf(id(ct)), args);
            List<String> shown = new ArrayList<>();
            args.getListColumns().forEach(c -> shown.add(c.getListFieldKey()));
            String prefix = ct == sim ? "price" : "";
            assertEquals(Arrays.asList("billno", prefix + "effectdate", prefix + "expdate"), shown);

            IFormView view = view(OperationStatus.EDIT);
            // In an edit view the same rule decides which date fields are visible.
            PriceHelper.setVisibleField(id(ct), view);
            assertEquals(ct == sim, view.isVisible("priceexpdate"));
            assertEquals(ct == std, view.isVisible("effectdate"));
        }

        // A new bill in ADDNEW status gets DateUtils' default expiry date on both expdate and
        // priceexpdate.
        IDataModel added = new IDataModel(obj("cad_purprices"));
        PriceHelper.effectDateEnable(view(OperationStatus.ADDNEW), added, "cad_purprices");
        assertEquals(DateUtils.getDeFaultExpDate(), added.getValue("expdate"));
        assertEquals(DateUtils.getDeFaultExpDate(), added.getValue("priceexpdate"));
        // An opened bill in EDIT status gets its stored effectdate and expdate copied into the
        // price pair.
        IDataModel opened = new IDataModel(stored("cad_purprices", p1));
        PriceHelper.effectDateEnable(view(OperationStatus.EDIT), opened, "cad_purprices");
        assertEquals(day(2025, 1, 1), opened.getValue("priceeffectdate"));
        assertEquals(day(2025, 6, 30), opened.getValue("priceexpdate"));
    }

    private static IFormView view(OperationStatus status) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(status);
        return new IFormView(parameter, "page");
    }

    private static BeforeDoOperationEventArgs selected(DynamicObject... bills) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject b : bills) {
            // Each bill becomes a selected row whose index is its position, which is how the
            // before-operation event sees the selection.
            rows.add(new ListSelectedRow(b.getPkValue(), rows.size()));
        }
        return new BeforeDoOperationEventArgs(rows);
    }

    @Test
    void priceOperationsRunOnlyOnAuditedManualBillsOfASimulatedCostType() {
        String sim = String.valueOf(id(save("cad_costtype", "number", "SIM", "type", "1")));
        String std = String.valueOf(id(save("cad_costtype", "number", "STD", "type", "0")));
        // billstatus C is audited and A is a draft. The pricerule must be the manual rule of the
        // bill's own kind: PUR_MANUALLY_ID for purchase prices and SELFRES_MANUALLY_ID for
        // resource rates.
        DynamicObject manual = save("cad_purprices", "billstatus", "C", "pricerule", PriceRuleConstants.PUR_MANUALLY_ID);
        DynamicObject draft = save("cad_purprices", "billstatus", "A", "pricerule", PriceRuleConstants.PUR_MANUALLY_ID);
        DynamicObject ruled = save("cad_purprices", "billstatus", "C", "pricerule", 5L);
        DynamicObject rate = save("cad_resourcerate", "billstatus", "C", "pricerule", PriceRuleConstants.SELFRES_MANUALLY_ID);
        DynamicObject rateOfPur = save("cad_resourcerate", "billstatus", "C", "pricerule", PriceRuleConstants.PUR_MANUALLY_ID);

        IFormView view = view(OperationStatus.VIEW);
        assertTrue(PriceHelper.checkOperation(selected(manual), view, "cad_purprices", sim, "updatestandcost"));
        assertTrue(PriceHelper.checkOperation(selected(rate), view, "cad_resourcerate", sim, "x"));
        // Passing checks add no notification.
        assertTrue(view.getNotifications().isEmpty());

        // Each failing check adds one tip, in call order, and a single bad bill among those
        // selected fails the whole check. updatestandcost gets its own tip text, while
        // updateeffectdate and any other operation such as "x" share the second text.
        assertFalse(PriceHelper.checkOperation(selected(manual, draft), view, "cad_purprices", sim, "updatestandcost"));
        assertFalse(PriceHelper.checkOperation(selected(manual, ruled), view, "cad_purprices", sim, "updateeffectdate"));
        assertFalse(PriceHelper.checkOperation(selected(rateOfPur), view, "cad_resourcerate", sim, "x"));
        // A type 0 cost type and a null cost type id each fail with a tip of their own.
        assertFalse(PriceHelper.checkOperation(selected(manual), view, "cad_purprices", std, "x"));
        assertFalse(PriceHelper.checkOperation(selected(manual), view, "cad_purprices", null, "x"));
        assertEquals(Arrays.asList("tip: 修改失败：当取价规则为手工指定且已审核，才允许修改标准成本。",
                "tip: 修改失败：当取价规则为手工指定且已审核，才允许修改生效时间。",
                "tip: 修改失败：当取价规则为手工指定且已审核，才允许修改生效时间。",
                "tip: 当前操作仅支持模拟成本类型。", "tip: 未获取到成本类型。"), view.getNotifications());
    }

    @Test
    void expiryConditionsBecomeAValidityOverlapFilter() {
        // For org 1, b, c and d overlap January 2025: b ends on 10 January, c starts on 20 January
        // and d starts at noon on 31 January. The other rows end in December, start in February,
        // or belong to org 2.
        DynamicObject b = price(1L, day(2024, 12, 15), day(2025, 1, 10));
        DynamicObject c = price(1L, day(2025, 1, 20), DateUtils.getDeFaultExpDate());
        DynamicObject d = price(1L, at(2025, 1, 31, 12), DateUtils.getDeFaultExpDate());
        price(1L, day(2024, 12, 1), day(2024, 12, 31));
        price(1L, day(2025, 2, 1), DateUtils.getDeFaultExpDate());
        price(1L, day(2025, 2, 2), DateUtils.getDeFaultExpDate());
        price(2L, day(2025, 1, 1), day(2025, 1, 31));
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("org", "=", 1L),
                new QFilter("expdate", ">=", day(2025, 1, 1)).and(new QFilter("expdate", "<=", day(2025, 1, 31)))));

        // The expdate range of 1 to 31 January is expected to become a test of validity
        // overlapping that range. d, which starts at noon on the last day, is kept, so the upper
        // bound covers all of 31 January.
        PriceHelper.filterExpDate(filters);

        // The list keeps its size because the range filter is replaced by a single filter.
        assertEquals(2, filters.size());
        Set<Object> ids = new HashSet<>(QueryServiceHelper.queryPrimaryKeys("cad_purprices",
                filters.toArray(new QFilter[0]), null, -1));
        assertEquals(new HashSet<>(Arrays.asList(b.getPkValue(), c.getPkValue(), d.getPkValue())), ids);

        List<QFilter> single = new ArrayList<>(Arrays.asList(new QFilter("org", "=", 1L),
                new QFilter("expdate", ">=", day(2025, 1, 1))));
        // When the expdate filter has only a lower bound, it is expected to be removed, leaving
        // the org filter alone.
        PriceHelper.filterExpDate(single);
        assertEquals(1, single.size());
        assertEquals("org", single.get(0).getProperty());
    }

    private static DynamicObject price(long org, Date effect, Date exp) {
        return save("cad_purprices", "org", org, "effectdate", effect, "expdate", exp);
    }

    @Test
    void routeEntityAndProductionOrgsOfACostType() {
        DynamicObject ct1 = save("cad_costtype", "number", "CT1");
        DynamicObject ct2 = save("cad_costtype", "number", "CT2");
        // With no route setting, the default entity cad_router is returned.
        assertEquals("cad_router", PriceHelper.getPriceRouteEntity(id(ct1)));
        save("cad_routerulesetting", "costtype", ct1, "srcroute", "route_own", "enable", true);
        save("cad_routerulesetting", "costtype", ct2, "srcroute", "route_off", "enable", false);
        // A setting with cost type 0 applies to every cost type. ct1's own enabled setting wins
        // over it, while ct2's own setting is disabled, so ct2 falls back to route_all.
        save("cad_routerulesetting", "costtype", 0L, "srcroute", "route_all", "enable", true);
        assertEquals("route_own", PriceHelper.getPriceRouteEntity(id(ct1)));
        assertEquals("route_all", PriceHelper.getPriceRouteEntity(id(ct2)));

        // Each org gets one structure row whose view code is the second argument: acct 10, plant
        // and workshop 04, store 05.
        DynamicObject acct = org("A", "10");
        DynamicObject plant = org("P", "04");
        DynamicObject store = org("S", "05");
        DynamicObject workshop = org("W", "04");
        // This relation links acct to plant, and the test expects the org lookups to reach plant
        // through it.
        save("bos_org_bizrelation", "number", "Accounting_TO_Production_S", "fromorg", acct, "fromview", "10",
                "toorg", plant, "toview", "04");
        DynamicObject gathered = save("cad_costtype", "number", "G");
        DynamicObject gathered2 = save("cad_costtype", "number", "G2");
        DynamicObject sca = obj("cad_costtype", "number", "SCA");
        // sca's cost type entries point at gathered2 (attribute 1) and gathered (attribute 0);
        // sca2 has only gathered2 under attribute 0.
        row(sca, "costtypeentry", "costtypeattr", "1", "costtype", gathered2);
        row(sca, "costtypeentry", "costtypeattr", "0", "costtype", gathered);
        DynamicObject sca2 = obj("cad_costtype", "number", "SCA2");
        row(sca2, "costtypeentry", "costtypeattr", "0", "costtype", gathered2);
        SaveServiceHelper.save(new DynamicObject[] {sca, sca2});
        Date past = day(2020, 1, 1);
        Date future = day(2999, 1, 1);
        save("cal_bd_costtypeorg", "costtype", gathered, "calorg", acct, "storageorgunit", workshop, "bizstatus", "1",
                "effectdate", past, "invaliddate", future);
        save("cal_bd_costtypeorg", "costtype", gathered, "calorg", acct, "storageorgunit", store, "bizstatus", "1",
                "effectdate", past, "invaliddate", future);
        save("cal_bd_costtypeorg", "costtype", gathered, "calorg", acct, "storageorgunit", plant, "bizstatus", "0",
                "effectdate", past, "invaliddate", future);
        save("cal_bd_costtypeorg", "costtype", gathered2, "calorg", acct, "storageorgunit", store, "bizstatus", "1",
                "effectdate", past, "invaliddate", future);

        // Through gathered, only workshop qualifies: store's view is 05, and plant's row has
        // bizstatus 0.
        assertEquals(Collections.singletonList(id(workshop)), PriceHelper.getProdOrg(0L, id(sca), "sca"));
        // gathered2's only row is store, with view 05, so the expected plant comes through acct's
        // relation to plant.
        assertEquals(Collections.singletonList(id(plant)), PriceHelper.getProdOrg(0L, id(sca2), "sca"));
        // For the aca kind, the org id itself is the starting point: acct leads to plant through
        // the relation.
        assertEquals(Collections.singletonList(id(plant)), PriceHelper.getProdOrg(id(acct), 0L, "aca"));
        // For the aca kind, a production org passed as the starting point is expected to be
        // included in its own result.
        assertTrue(PriceHelper.getProdOrg(id(plant), 0L, "aca").contains(id(plant)));
        // ct1 has no cost type entries, so no org is found.
        assertTrue(PriceHelper.getProdOrg(0L, id(ct1), "sca").isEmpty());
    }

    private static DynamicObject org(String number, String view) {
        // Saves an org whose single structure row carries the given view code.
        DynamicObject o = obj("bos_org", "number", number, "name", number);
        row(o, "structure", "view", view);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }
    // ---- DiffHelper ----

    private static DynamicObject center(DynamicObject org, String name, String status, long duty) {
        // Saves an enabled cost center of org. In the tests, status A and orgduty 1 are the values
        // that set a center apart from the usable ones (status C, orgduty 4).
        return save("bos_costcenter", "name", name, "accountorg", org, "status", status, "enable", true, "orgduty", duty);
    }

    private static void rule(DynamicObject org, Object center, String bizType) {
        // Saves an enabled, audited cost-object rule. A center argument of 0L makes the rule
        // org-wide.
        save("cad_costobjectrule", "accountorg", org, "costcenter", center, "biztype", bizType, "enable", true,
                "status", "C");
    }

    private static <T extends Comparable<T>> List<T> sorted(Collection<T> values) {
        // Copies and sorts the values, so group contents can be compared regardless of their
        // order.
        List<T> list = new ArrayList<>(values);
        Collections.sort(list);
        return list;
    }

    @Test
    void costCentersAreGroupedByTheBizTypeOfTheirOwnOrTheOrgRule() {
        DynamicObject org = save("bos_org", "number", "A");
        DynamicObject cc1 = center(org, "c1", "C", 4L);
        DynamicObject cc2 = center(org, "c2", "C", 4L);
        DynamicObject cc3 = center(org, "c3", "C", 4L);
        DynamicObject office = center(org, "office", "C", 1L);
        DynamicObject draft = center(org, "draft", "A", 4L);
        // cc1 has its own RO rule and the org-wide rule is SO. cc2's XX rule is disabled, so cc2
        // falls under SO together with cc3. office (orgduty 1) and draft (status A) are expected
        // in no group.
        rule(org, cc1, "RO");
        rule(org, 0L, "SO");
        save("cad_costobjectrule", "accountorg", org, "costcenter", cc2, "biztype", "XX", "enable", false, "status", "C");

        Map<String, List<Long>> groups = DiffHelper.getCalMethodCostCenters(id(org), "cad_costobject", "sca");
        assertEquals(2, groups.size());
        assertEquals(Collections.singletonList(id(cc1)), groups.get(id(org) + "RO"));
        // Group keys join the org id and the biz type with no separator, for example org 5 and RO
        // give "5RO".
        assertEquals(Arrays.asList(id(cc2), id(cc3)), sorted(groups.get(id(org) + "SO")));

        // 42 is no known center, yet it still gets the org-wide SO.
        Map<Long, String> types = DiffHelper.getCostCenterCalTypeMap(id(org),
                new HashSet<>(Arrays.asList(id(cc1), id(cc2), 42L)));
        assertEquals("RO", types.get(id(cc1)));
        assertEquals("SO", types.get(id(cc2)));
        assertEquals("SO", types.get(42L));

        // The name map drops draft (status A) but keeps office even though its orgduty is 1.
        Map<Long, String> names = DiffHelper.getCostCenterNameMap(Arrays.asList(id(cc1), id(office), id(draft)));
        assertEquals(2, names.size());
        assertEquals("c1", names.get(id(cc1)));
        assertEquals("office", names.get(id(office)));

        // one usable center that has neither its own nor an org rule gives no group
        DynamicObject org2 = save("bos_org", "number", "B");
        // lone has no rule of its own and org2 has no org-wide rule, so no group is formed.
        center(org2, "lone", "C", 4L);
        rule(org2, cc1, "RO");
        assertTrue(DiffHelper.getCalMethodCostCenters(id(org2), "cad_costobject", "sca").isEmpty());
        // org2's RO rule names cc1 of org A, so cc1 is expected to map to RO while cc2 gets no
        // entry.
        assertEquals(Collections.singletonMap(id(cc1), "RO"), DiffHelper.getCostCenterCalTypeMap(id(org2),
                new HashSet<>(Arrays.asList(id(cc1), id(cc2)))));
    }

    @Test
    void collectionSettingsListTheExcludedIdsPerSourceBill() {
        String entry = "cad_costcollectionsetting.bizsettingentry";
        // Declares the three entry fields as multi-select references, so each row holds a
        // collection whose fbasedataid points at a base data object.
        Host.declareMulRef(entry, "transactiontype", "bd_invtranstype");
        Host.declareMulRef(entry, "biztype", "bd_biztype");
        Host.declareMulRef(entry, "invscheme", "im_invscheme");
        DynamicObject org = save("bos_org", "number", "A");
        DynamicObject t1 = save("bd_invtranstype", "number", "T1");
        DynamicObject t2 = save("bd_invtranstype", "number", "T2");
        DynamicObject t3 = save("bd_invtranstype", "number", "T3");
        DynamicObject b1 = save("bd_biztype", "number", "B1");
        DynamicObject s1 = save("im_invscheme", "number", "S1");
        DynamicObject setting = obj("cad_costcollectionsetting", "org", org, "appnum", "sca");
        // Two rows share the collection bill cad_matusecollect and the source bill im_out, and
        // their excluded ids are expected to merge. The third row belongs to cad_mfgfee and must
        // not leak into the result.
        DynamicObject r1 = row(setting, "bizsettingentry", "collectionbill", "cad_matusecollect", "sourcebill", "im_out");
        for (DynamicObject t : new DynamicObject[] {t1, t2}) {
            r1.getDynamicObjectCollection("transactiontype").addNew().set("fbasedataid", t);
        }
        r1.getDynamicObjectCollection("biztype").addNew().set("fbasedataid", b1);
        r1.getDynamicObjectCollection("invscheme").addNew().set("fbasedataid", s1);
        DynamicObject r2 = row(setting, "bizsettingentry", "collectionbill", "cad_matusecollect", "sourcebill", "im_out");
        r2.getDynamicObjectCollection("transactiontype").addNew().set("fbasedataid", t3);
        r2.getDynamicObjectCollection("biztype").addNew().set("fbasedataid", b1);
        r2.getDynamicObjectCollection("invscheme").addNew().set("fbasedataid", s1);
        DynamicObject r3 = row(setting, "bizsettingentry", "collectionbill", "cad_mfgfee", "sourcebill", "im_other");
        r3.getDynamicObjectCollection("transactiontype").addNew().set("fbasedataid", t3);
        SaveServiceHelper.save(new DynamicObject[] {setting});

        // The transaction types of both im_out rows (t1, t2 and t3) merge into one set. The biz
        // types and inventory schemes are the same single ids in both rows, so they give one
        // element each.
        assertEquals(Collections.singletonMap("im_out", new HashSet<>(Arrays.asList(id(t1), id(t2), id(t3)))),
                DiffHelper.getUnNeedBillTransactionsMap(id(org), "cad_matusecollect", "sca"));
        assertEquals(Collections.singletonMap("im_out", Collections.singleton(id(b1))),
                DiffHelper.getUnNeedBillBizTypesMap(id(org), "cad_matusecollect", "sca"));
        assertEquals(Collections.singleton(id(s1)),
                DiffHelper.getUnNeedBillInvSchemesMap(id(org), "cad_matusecollect", "sca").get("im_out"));
        // The setting was saved for app sca, so asking for aca finds nothing.
        assertTrue(DiffHelper.getUnNeedBillTransactionsMap(id(org), "cad_matusecollect", "aca").isEmpty());
    }

    @Test
    void collectRangeOfACostCenterBeatsTheOrgOne() {
        DynamicObject org = save("bos_org", "number", "A");
        DynamicObject cc1 = center(org, "c1", "C", 4L);
        DynamicObject cc2 = center(org, "c2", "C", 4L);
        // cc1's own sca row wins with 1. The row with cost center 0 gives 2 to cc2 and to the
        // unknown 42. The aca rows are kept apart, so cc2 gets 3 there.
        save("cad_sysparam", "accountorg", org, "costcenter", cc1, "appnum", "sca", "matcollectrange", "1");
        save("cad_sysparam", "accountorg", org, "costcenter", 0L, "appnum", "sca", "matcollectrange", "2");
        save("cad_sysparam", "accountorg", org, "costcenter", cc2, "appnum", "aca", "matcollectrange", "3");
        List<Long> centers = Arrays.asList(id(cc1), id(cc2), 42L);

        // Every requested center gets an entry: its own value, or else the org-wide one.
        Map<Long, String> ranges = DiffHelper.getCostCenterRangeBillMap(id(org), centers, "matcollectrange", "sca");
        assertEquals(3, ranges.size());
        assertEquals("1", ranges.get(id(cc1)));
        assertEquals("2", ranges.get(id(cc2)));
        assertEquals("2", ranges.get(42L));
        assertEquals(Collections.singletonMap(id(cc2), "3"),
                DiffHelper.getCostCenterRangeBillMap(id(org), Collections.singletonList(id(cc2)), "matcollectrange", "aca"));
    }
    // ---- ScaCalcDiffSendCalHelper ----

    private static DynamicObject diffBill(long id, DynamicObject org, DynamicObject acct, DynamicObject period,
            DynamicObject costObject, long factEntryId, String amount) {
        // Builds an unsaved finish difference bill with a fixed id and one difftype 1 entry. Its
        // amount is expected to be sent as ddiff_p, and the adjust bill is written back into this
        // entry.
        DynamicObject bill = obj("sca_finishdiffbill", "id", id, "billno", "D" + id, "org", org, "costaccount", acct,
                "period", period, "costobject", costObject, "factentryid", factEntryId, "material", 3L, "unit", 4L);
        row(bill, "entryentity", "difftype", "1", "amount", new BigDecimal(amount), "element", 11L, "subelement", 21L,
                "seq", 1);
        return bill;
    }

    private static DynamicObject costRecord(DynamicObject org, DynamicObject acct, DynamicObject period, String billNo,
            String dataType, long entryId) {
        // Saves an inbound cost record whose entry points at bizbillentryid. Its lot "L-" + billno
        // shows the test which record the sender used.
        DynamicObject r = obj("cal_costrecord_subentity", "billnumber", billNo, "calorg", org, "costaccount", acct,
                "period", period, "bookdate", day(2025, 3, 15), "calbilltype", "IN", "datatype", dataType);
        row(r, "entry", "bizbillentryid", entryId, "seq", 1, "lot", "L-" + billNo, "baseunit", 8L);
        SaveServiceHelper.save(new DynamicObject[] {r});
        return r;
    }

    @Test
    @SuppressWarnings("unchecked")
    void finishDifferencesAreSentPerPeriodAndTheAdjustBillsLandOnTheBills() {
        DynamicObject org = save("bos_org", "number", "A");
        DynamicObject acct = save("cal_bd_costaccount", "number", "B1");
        DynamicObject mar = save("bd_period", "number", "2025-03", "begindate", day(2025, 3, 1), "enddate", day(2025, 3, 31));
        DynamicObject apr = save("bd_period", "number", "2025-04", "begindate", day(2025, 4, 1), "enddate", day(2025, 4, 30));
        DynamicObject co = save("cad_costobject", "number", "CO", "lot", "L-CO");
        // Entry 501 has two March records, datatype B and A, and only the B one is expected to be
        // used.
        costRecord(org, acct, mar, "IN-1", "B", 501L);
        costRecord(org, acct, mar, "IN-A", "A", 501L);
        DynamicObject withRecord = diffBill(1L, org, acct, mar, co, 501L, "10");
        DynamicObject noRecord = diffBill(2L, org, acct, mar, co, 502L, "20");
        DynamicObject april = diffBill(3L, org, acct, apr, co, 501L, "30");
        List<Map<String, Object>> sent = new ArrayList<>();
        // The stub records every sent parameter map and answers with adjust bills keyed by the
        // source bill id as text, for every bill except 3. For example, bill 1 gets id 901 and
        // number ADJ-1.
        Host.registerService("cal.CalStandardCostDiffBillService", (method, args) -> {
            Map<String, Map<String, Object>> adjusted = new HashMap<>();
            for (Object o : (Set<?>) args[0]) {
                Map<String, Object> param = (Map<String, Object>) o;
                sent.add(param);
                if (!Long.valueOf(3L).equals(param.get("srcbillid"))) {
                    Map<String, Object> adjust = new HashMap<>();
                    adjust.put("id", 900L + (Long) param.get("srcbillid"));
                    adjust.put("billno", "ADJ-" + param.get("srcbillid"));
                    adjusted.put(String.valueOf(param.get("srcbillid")), adjust);
                }
            }
            return adjusted;
        });

        // Expected outcome: all three bills are sent, each with its period's end date as bookdate
        // (31 March for bills 1 and 2, 30 April for bill 3).
        ScaCalcDiffSendCalHelper.finishDiffSendCal(id(acct), Arrays.asList(withRecord, noRecord, april));

        DynamicObject entry = withRecord.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(901L, entry.getLong("adjustbill"));
        assertEquals("ADJ-1", entry.getString("adjustnum"));
        assertEquals("ADJ-2", noRecord.getDynamicObjectCollection("entryentity").get(0).getString("adjustnum"));
        // The stub returns nothing for bill 3, so its adjustnum stays empty.
        assertEquals("", april.getDynamicObjectCollection("entryentity").get(0).getString("adjustnum"));
        assertEquals(3, sent.size());
        for (Map<String, Object> param : sent) {
            long bill = (Long) param.get("srcbillid");
            // only the March bill of entry 501 finds its inbound cost record (the A-type one is skipped)
            assertEquals(bill == 1L, param.get("isupdatecost"));
            assertEquals(bill == 1L ? "IN-1" : null, param.get("invbillnum"));
            assertEquals(bill == 1L ? "L-IN-1" : "L-CO", param.get("lot"));
            // Amounts 10, 20 and 30 equal the bill id times 10 and must come through unchanged as
            // ddiff_p.
            assertEquals(new BigDecimal(bill * 10), param.get("ddiff_p"));
            assertEquals(bill == 3L ? day(2025, 4, 30) : day(2025, 3, 31), param.get("bookdate"));
        }

        // itemized reduction keeps the differences at home
        save("cad_sysparam", "costaccount", acct, "reductstrategy", "ITEMIZED_REDUCT");
        DynamicObject kept = diffBill(4L, org, acct, mar, co, 501L, "40");
        // With the reduction strategy set on the cost account, nothing reaches the stub, so sent
        // stays at 3.
        ScaCalcDiffSendCalHelper.finishDiffSendCal(id(acct), Collections.singletonList(kept));
        assertEquals(3, sent.size());
    }

    private static DynamicObject factBill(String billNo, DynamicObject acct, DynamicObject costObject, long matCostId,
            DynamicObject process, int qty, DynamicObject currency) {
        // Saves a fact bill. processentryid is 0 when no process is given, and matcostid in the
        // cost entry is what links the bill to the effective standard prices.
        DynamicObject f = obj("sca_factnedbill", "billno", billNo, "collcostaccount", acct, "bookdate", day(2025, 3, 20),
                "completeqty", new BigDecimal(qty), "processentryid", process == null ? 0L : id(process),
                "sourcebillentry", 501L, "org", 1L, "material", 3L);
        row(f, "entryentity", "costobject", costObject);
        row(f, "entrycost", "costaccount", acct, "matcostid", matCostId, "currency", currency);
        SaveServiceHelper.save(new DynamicObject[] {f});
        return f;
    }

    private static DynamicObject process(long orderEntry, String seq, long route) {
        // Saves a process of order entry orderEntry; seq fills both processseq and oprno, and
        // route is the id the price rows refer to.
        return save("cad_processstructure", "mftorderentryid", orderEntry, "processseq", seq, "oprno", seq,
                "processrouteid", route, "costcenter", 0L);
    }

    @Test
    void offsetDifferencesTakeTheStandardPriceOfTheLaterProcesses() {
        DynamicObject type = save("bd_periodtype", "number", "M");
        DynamicObject acct = save("cal_bd_costaccount", "number", "B1",
                "calpolicy", save("cal_bd_calpolicy", "number", "P", "periodtype", type));
        DynamicObject other = save("cal_bd_costaccount", "number", "B2");
        DynamicObject mar = save("bd_period", "number", "2025-03", "periodtype", type, "begindate", day(2025, 3, 1),
                "enddate", day(2025, 3, 31), "isadjustperiod", false);
        DynamicObject cur = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject main = save("cad_costobject", "number", "CO1", "producttype", "A", "probill", 801L);
        DynamicObject joint = save("cad_costobject", "number", "CO2", "producttype", "C", "probill", 802L, "mainproobj", main);
        DynamicObject byProduct = save("cad_costobject", "number", "CO3", "producttype", "B", "probill", 801L);
        // Processes are saved out of sequence order (30, 10, 20), yet the expected sums follow
        // sequence 10, 20, 30.
        DynamicObject p3 = process(801L, "30", 73L);
        DynamicObject p1 = process(801L, "10", 71L);
        DynamicObject p2 = process(801L, "20", 72L);
        DynamicObject eff = obj("cad_calceffectiveresult", "matcostid", 601L, "ismaindata", 1);
        // Each row is datatype, route id, sub-element and price. Only rows of datatype 2 and 3 on
        // routes of later processes are expected to count: route 71 belongs to p1 itself, and the
        // datatype 1 row is left out.
        Object[][] prices = {{"2", 72L, 21L, "1.2345"}, {"3", 73L, 21L, "0.5"}, {"2", 73L, 22L, "2"},
            {"2", 71L, 21L, "100"}, {"1", 72L, 21L, "1000"}};
        for (Object[] p : prices) {
            row(eff, "entryentity", "datatype", p[0], "processentryid", p[1], "element", 11L, "subelement", p[2],
                    "stdprice", new BigDecimal((String) p[3]));
        }
        SaveServiceHelper.save(new DynamicObject[] {eff});

        // first stands at process 10 and last at process 30, the final one. last has nothing after
        // it, so it gets no difference.
        DynamicObject first = factBill("MO-001-10-2", acct, main, 601L, p1, 3, cur);
        DynamicObject last = factBill("MO-001-20-2", acct, main, 601L, p3, 3, cur);
        DynamicObject ofJoint = factBill("MO-002-10-2", acct, joint, 601L, p2, 2, cur);
        DynamicObject ofBy = factBill("MO-003-10-2", acct, byProduct, 601L, p1, 1, cur);
        // The B-type product and the bill with matcostid 602 (no effective result) each give a
        // tip. otherAcct belongs to another cost account and is skipped without a tip.
        DynamicObject manual = factBill("MO-004-10-2", acct, main, 602L, p1, 1, cur);
        DynamicObject otherAcct = factBill("MO-005-10-2", other, main, 601L, p1, 1, cur);
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(first, last, ofJoint, ofBy, manual, otherAcct));
        List<DynamicObject> withDiff = new ArrayList<>();
        List<String> tips = new ArrayList<>();

        // Expected outcome: bills that get a difference move from bills into withDiff, and the
        // rest stay in bills in their original order.
        List<DynamicObject> diffs = ScaCalcDiffSendCalHelper.createFactOffsetDiff(id(acct), bills, withDiff, tips);

        assertEquals(Arrays.asList(first, ofJoint), withDiff);
        assertEquals(Arrays.asList(last, ofBy, manual, otherAcct), bills);
        assertEquals(2, tips.size());
        assertTrue(tips.get(0).contains("MO-003-10-2") && tips.get(0).contains("未开启工序成本"));
        assertTrue(tips.get(1).contains("MO-004-10-2") && tips.get(1).contains("手工指定标准成本"));
        assertEquals(2, diffs.size());
        DynamicObject d = diffs.get(0);
        assertEquals("C", d.getString("billstatus"));
        assertTrue(d.getBoolean("offsetdiff"));
        assertEquals(id(mar), d.getLong("period"));
        assertEquals(id(main), d.getLong("costobject"));
        assertEquals(id(first), d.getLong("sourcebill"));
        // Bill and entry numbers are split from MO-001-10-2 the same way getFactBillNos does.
        assertEquals("MO-001", d.getString("factbillno"));
        assertEquals("10", d.getString("factentryno"));
        assertTrue(d.getString("billno").length() > 0);
        // after process 1: sub-element 21 = (1.2345 + 0.5) * 3 = 5.2035 -> -5.20, sub-element 22 = 2 * 3 -> -6.00
        assertEquals(new BigDecimal("-11.20"), d.getBigDecimal("diffamount"));
        Map<Long, BigDecimal> bySub = new HashMap<>();
        for (DynamicObject e : d.getDynamicObjectCollection("entryentity")) {
            assertEquals("5", e.getString("difftype"));
            bySub.put(e.getLong("subelement"), e.getBigDecimal("amount"));
        }
        assertEquals(new BigDecimal("-5.20"), bySub.get(21L));
        assertEquals(new BigDecimal("-6.00"), bySub.get(22L));
        // the joint product follows its main product's processes: after process 2 only process 3 counts
        assertEquals(new BigDecimal("-5.00"), diffs.get(1).getBigDecimal("diffamount"));
        assertEquals(id(joint), diffs.get(1).getLong("costobject"));
    }

    @Test
    void factBillNumberIsEverythingBeforeTheEntryNumberAndTheLastPart() {
        // The last dash-separated part is dropped and the part before it becomes the entry number,
        // so "MO-2025-001-10-2" gives "MO-2025-001" and "10".
        assertArrayEquals(new String[] {"MO-2025-001", "10"}, ScaCalcDiffSendCalHelper.getFactBillNos("MO-2025-001-10-2"));
        // With only two parts, the whole text is kept and the entry number is empty.
        assertArrayEquals(new String[] {"MO001-10", ""}, ScaCalcDiffSendCalHelper.getFactBillNos("MO001-10"));
    }
}
