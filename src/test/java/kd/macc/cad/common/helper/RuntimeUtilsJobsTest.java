/*
 * Exercises the cost-collection helpers: each test starts from Host.reset, creates records through
 * the Seed helpers, calls one helper, and checks what it saved, returned or showed. Locks are
 * tested by switching RequestContext between users. Background tasks are services registered on
 * the host under a task class name, and extension points are a registered plugin. The report tests
 * build CollectReport, MfgFeeImportReport and PlanFeeImportReport step by step, save them and read
 * the stored entries back, so the order of the step, tip, status and error calls decides the
 * expected rows.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.user;
import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.dto.CollectDiff;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.dto.MfgFeeImportReport;
import kd.macc.cad.common.dto.MfgFeeReportConfig;
import kd.macc.cad.common.dto.PlanFeeImportReport;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.output.ExecuteResult;
import kd.macc.cad.common.utils.BatchUtils;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.JsonEntryServiceHelper;
import kd.macc.cad.common.utils.ReportUtils;
import kd.sdk.macc.cad.extpoint.ICostRecordParamModifyPlugin;

/** Jobs of locks, task wait, progress, unit override, close check, batch delete, metrics, JSON entries, utils, reports. */
class RuntimeUtilsJobsTest {

    @BeforeEach
    void reset() {
        // Clears what the host holds, so records saved and services or plugins registered by an
        // earlier test are gone before each test runs.
        Host.reset();
    }

    private static Set<Long> set(Long... ids) {
        // A LinkedHashSet keeps the ids in the given order; set equality in the assertions still
        // ignores order.
        return new LinkedHashSet<>(Arrays.asList(ids));
    }

    // ---- import and allocation locks

    @Test
    void allocationLocksHoldTheAccountOrEachOrgUntilReleased() {
        String type = SimpleMutexHelper.BASICALLOC;
        String refused = "当前核算组织正在进行导入，请稍后执行。";
        // user returns the context it installs, so the test can switch back to that user later
        // with RequestContext.set.
        RequestContext a = user("1");
        assertNull(SimpleMutexHelper.checkMutexAndLock(type, false, 100L, set(11L)));
        RequestContext b = user("2");
        // A second user asking for the same account and org gets the refusal text instead of null.
        assertEquals(refused, SimpleMutexHelper.checkMutexAndLock(type, false, 100L, set(11L)));
        // multi-factory: the account lock is dropped again, each org keeps its own lock
        assertNull(SimpleMutexHelper.checkMutexAndLock(type, true, 200L, set(21L, 22L)));
        RequestContext.set(a);
        // Org 22 is held by user 2, so user 1 is refused for the set 23,22 even though 23 is free.
        assertEquals(refused, SimpleMutexHelper.checkMutexAndLock(type, true, 200L, set(23L, 22L)));
        user("3");
        // User 3 can lock org 23 alone, which shows the refused call for 23,22 left no lock on 23
        // behind.
        assertNull(SimpleMutexHelper.checkMutexAndLock(type, true, 200L, set(23L)));
        RequestContext.set(b);
        // The release uses the same type, multi-factory flag, account and org set as the lock call
        // it undoes.
        SimpleMutexHelper.releaseMuteFromSet(type, true, 200L, set(21L, 22L));
        RequestContext.set(a);
        // After user 2 released 21 and 22, org 22 is free for user 1.
        assertNull(SimpleMutexHelper.checkMutexAndLock(type, true, 200L, set(22L)));
        // Once its holder releases the single-factory lock on account 100 and org 11, another user
        // can take it.
        SimpleMutexHelper.releaseMuteFromSet(type, false, 100L, set(11L));
        RequestContext.set(b);
        assertNull(SimpleMutexHelper.checkMutexAndLock(type, false, 100L, set(11L)));
    }

    @Test
    void feeAllocationLocksNameTheBookOrPlanAndTheStep() {
        long book = id(save("cal_bd_costaccount", "number", "B1", "name", "Book A"));
        long plan = id(save("cad_planscheme", "number", "S1", "name", "Plan S"));
        RequestContext first = user("1");
        // The first user takes one lock per step; each call returns null, and the locks for
        // different steps on the same book or plan do not block each other.
        assertNull(SimpleMutexHelper.mfgCheckAndRequireXMutex(SimpleMutexHelper.NONALLOC, book));
        assertNull(SimpleMutexHelper.mfgCheckAndRequireXMutex(SimpleMutexHelper.NONCONFIRM, book));
        assertNull(SimpleMutexHelper.planmfgCheckAndRequireXMutex(SimpleMutexHelper.PLANRATEIMPORT, plan));
        assertNull(SimpleMutexHelper.planmfgCheckAndRequireXMutex(SimpleMutexHelper.PLANAUXALLOC, plan));

        user("2");
        // A second user is refused per step, and each message embeds the name of the saved book or
        // plan together with that step's wording.
        assertEquals("成本账簿“Book A”正在进行非生产分配，请稍后执行。",
                SimpleMutexHelper.mfgCheckAndRequireXMutex(SimpleMutexHelper.NONALLOC, book));
        assertEquals("成本账簿“Book A”正在进行非生产确认，请稍后执行。",
                SimpleMutexHelper.mfgCheckAndRequireXMutex(SimpleMutexHelper.NONCONFIRM, book));
        assertEquals("成本账簿：“Plan S”正在进行资源计划费率计算，请稍后执行。",
                SimpleMutexHelper.planmfgCheckAndRequireXMutex(SimpleMutexHelper.PLANRATEIMPORT, plan));
        assertEquals("成本账簿“Plan S”正在进行计划辅助生产分配，请稍后执行。",
                SimpleMutexHelper.planmfgCheckAndRequireXMutex(SimpleMutexHelper.PLANAUXALLOC, plan));
        // Kept so the test can return to the second user after the first user releases.
        RequestContext second = RequestContext.get();

        RequestContext.set(first);
        // The key is built from the book id and the step constant; the holder releasing it gets
        // true, and the second user can then take the NONALLOC lock.
        assertTrue(SimpleMutexHelper.releaseXMutex(SimpleMutexHelper.NONALLOC, book + SimpleMutexHelper.NONALLOC));
        RequestContext.set(second);
        assertNull(SimpleMutexHelper.mfgCheckAndRequireXMutex(SimpleMutexHelper.NONALLOC, book));
    }

    // ---- background-task wait and retry

    private static JobInfo job(String taskClass) {
        // The task class name is the key a service is registered under in these tests, and the
        // params map with org 5 reaches that service as its first argument.
        JobInfo job = new JobInfo();
        job.setName("calc");
        job.setAppId("sca");
        job.setTaskClassname(taskClass);
        Map<String, Object> params = new HashMap<>();
        params.put("org", 5);
        job.setParams(params);
        return job;
    }

    /** Dispatches the job, saves its monitor record and waits for it; gives the task ids waited for. */
    private static Set<String> dispatchAndWait(JobInfo job) {
        // The monitor record is saved before waiting because the retry and failure tests read the
        // count and status of these monitor rows.
        String taskId = JobClient.dispatch(job);
        TaskMonitorHelper.saveTaskMonitorList(
                new ArrayList<>(Collections.singletonList(TaskMonitorHelper.buildTaskMonitor(taskId, job))));
        // A mutable set is passed because the wait can change its contents; the retry test expects
        // it to end up holding the retried task's id.
        Set<String> taskIds = new HashSet<>(Collections.singleton(taskId));
        TaskMonitorHelper.waitTaskExcute(taskIds, "calc");
        return taskIds;
    }

    @Test
    void failedTaskIsRetriedWithItsParamsAndOldMonitorsArePurged() {
        // Retry is switched on through a cad_bgparam row, and taskRetryCount is left unset here.
        save("cad_bgparam", "key", "taskRetry", "value", "1");
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DATE, -11);
        // A monitor row created 11 days ago with status A; afterwards only the two rows of this
        // job remain, so this old row is removed during the wait.
        save("cad_taskmonitor", "taskid", "0", "status", "A", "createtime", old.getTime());
        List<Object> runs = new ArrayList<>();
        // The registered service records the org param of each run and throws only on the first
        // run, so a single retry succeeds.
        Host.registerService("kd.test.CalcTask", (method, args) -> {
            runs.add(((Map<?, ?>) args[0]).get("org"));
            if (runs.size() == 1) {
                throw new IllegalStateException("first run fails");
            }
            return null;
        });

        Set<String> waited = dispatchAndWait(job("kd.test.CalcTask"));

        // Two runs, each with org 5, show that the retry passes the same params again.
        assertEquals(Arrays.asList(5, 5), runs);
        DynamicObjectCollection monitors = QueryServiceHelper.query("cad_taskmonitor", "taskid,status,count,name",
                null, "count asc");
        // Ordered by count: the failed first run is left with status B, and the retry row has
        // status A, count 2 and the job name calc.
        assertEquals(2, monitors.size());
        assertEquals("B", monitors.get(0).getString("status"));
        assertEquals(Arrays.asList("A", 2, "calc"), Arrays.asList(monitors.get(1).getString("status"),
                monitors.get(1).getInt("count"), monitors.get(1).getString("name")));
        // The waited-for set now holds the task id of the retry row, not the id that was first
        // dispatched.
        assertEquals(Collections.singleton(monitors.get(1).getString("taskid")), waited);
    }

    @Test
    void taskFailingPastTheRetryLimitOrWithoutRetryEndsTheWaitWithAnError() {
        int[] runs = {0};
        Host.registerService("kd.test.BadTask", (method, args) -> {
            runs[0]++;
            throw new IllegalStateException("always fails");
        });
        // Without a taskRetry parameter a single failure ends the wait with KDBizException after
        // one run, and the monitor row saved before the wait is gone.
        assertThrows(KDBizException.class, () -> dispatchAndWait(job("kd.test.BadTask")));
        assertEquals(1, runs[0]);
        assertEquals(0, QueryServiceHelper.query("cad_taskmonitor", "id", null).size());

        save("cad_bgparam", "key", "taskRetry", "value", "1");
        save("cad_bgparam", "key", "taskRetryCount", "value", "3");
        runs[0] = 0;
        // With retry on and taskRetryCount 3, the task that fails every time runs twice before the
        // wait throws.
        assertThrows(KDBizException.class, () -> dispatchAndWait(job("kd.test.BadTask")));
        assertEquals(2, runs[0]);
    }

    @Test
    void skippedTaskEndsTheWaitWithoutError() {
        // A schedule task row with status SKIP; its id is used directly as the task id to wait
        // for.
        DynamicObject skipped = save("sch_task", "name", "calc", "status", "SKIP", "runtime", new Date());
        Set<String> taskIds = new HashSet<>(Collections.singleton(String.valueOf(id(skipped))));
        // The wait returns without throwing and leaves the id set unchanged.
        TaskMonitorHelper.waitTaskExcute(taskIds, "calc");
        assertEquals(Collections.singleton(String.valueOf(id(skipped))), taskIds);
    }

    // ---- progress dialog

    @Test
    void progressDialogOpensAndTheTaskCountsUpOnAnotherThread() throws Exception {
        IFormView view = new IFormView(new FormShowParameter(), "page1");
        ProgressParamDto stale = new ProgressParamDto();
        stale.setComplete(7);
        // A stale entry with complete 7 is stored under p9 first; the final complete of 3 (1 from
        // step 1 plus 2 from step 2) shows that excute starts the count again instead of adding to
        // 7.
        ProgressHelper.setProgressParam("p9", stale);
        String[] thread = new String[1];

        ProgressHelper.excute(view, "p9", "Importing", () -> {
            thread[0] = Thread.currentThread().getName();
            ProgressHelper.refreshProgress("step 1", 1, 4, true, "p9");
            // The second refresh passes total 0, and the total stays 4 from the first refresh.
            ProgressHelper.refreshProgress("step 2", 2, 0, true, "p9");
        }, new CloseCallBack("progressClosed"));
        // Waits for the thread started by excute before the test checks what it wrote.
        MaccThreadHelper.await();

        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(Arrays.asList("cad_common_progress", "Importing", "p9", "progressClosed"), Arrays.asList(
                shown.getFormId(), shown.getCaption(), shown.getCustomParam("progressId"),
                shown.getCloseCallBack().getActionId()));
        // The progress form opens floating, and a loading notification is shown on the view.
        assertEquals(ShowType.Floating, shown.getOpenStyle().getShowType());
        assertTrue(view.getNotifications().get(0).startsWith("loading"));
        // The runnable ran on a different thread from the caller.
        assertNotEquals(Thread.currentThread().getName(), thread[0]);
        ProgressParamDto progress = ProgressHelper.getProgressParam("p9");
        assertEquals(Arrays.asList("step 2", 3, 4), Arrays.asList(progress.getOpContent(), progress.getComplete(),
                progress.getTotal()));

        // An error text of 40 characters is cut to its first 30, and the blank error sent after it
        // does not replace the stored one.
        ProgressHelper.showError("p9", "0123456789012345678901234567890123456789");
        ProgressHelper.showError("p9", " ");
        ProgressHelper.showSuccess("p9", "done", 2);
        progress = ProgressHelper.getProgressParam("p9");
        assertEquals(Arrays.asList("012345678901234567890123456789", "done", 2),
                Arrays.asList(progress.getError(), progress.getSuccess(), progress.getDurationTimes()));
    }

    // ---- base-unit override

    private static Map<String, Object> param(long billType, long org, long material) {
        Map<String, Object> p = new HashMap<>();
        p.put("billtype", billType);
        p.put("calorg", org);
        p.put("material", material);
        // Every param starts with base unit 5, which stays wherever the plugin returns no unit.
        p.put("baseunit", 5L);
        return p;
    }

    @Test
    void registeredPluginSetsTheBaseUnitPerBillTypeOrgAndMaterial() {
        List<Map<Long, Map<Long, Set<Long>>>> asked = new ArrayList<>();
        // The plugin gets material ids grouped by bill type and org and returns a unit per bill
        // type, org and material; only bill type 1, org 10, material 100 is mapped, so only the
        // first param gets unit 7.
        ICostRecordParamModifyPlugin plugin = grouped -> {
            asked.add(grouped);
            return Collections.singletonMap(1L, Collections.singletonMap(10L, Collections.singletonMap(100L, 7L)));
        };
        Host.registerPlugin("MACC_PUSH_CAL_BILL_BUILD_PARAM", plugin);
        List<Map<String, Object>> params = Arrays.asList(param(1, 10, 100), param(1, 10, 101), param(2, 10, 100));

        CalBillPushHelper.updateParamsUnit(params);

        assertEquals(Arrays.asList(7L, 5L, 5L), Arrays.asList(params.get(0).get("baseunit"),
                params.get(1).get("baseunit"), params.get(2).get("baseunit")));
        Map<Long, Map<Long, Set<Long>>> expected = new HashMap<>();
        expected.put(1L, Collections.singletonMap(10L, set(100L, 101L)));
        expected.put(2L, Collections.singletonMap(10L, set(100L)));
        // The plugin is called once for all params; materials of the same bill type and org are
        // merged into one set, 100 and 101 under bill type 1.
        assertEquals(Collections.singletonList(expected), asked);
    }

    // ---- period closed

    @Test
    void periodIsClosedWhenACloseRowMatchesOrgManuOrgBookAndPeriod() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject manu = save("bos_org", "number", "M1");
        DynamicObject manu2 = save("bos_org", "number", "M2");
        DynamicObject book = save("cal_bd_costaccount", "number", "B1");
        DynamicObject period = save("bd_period", "number", "P1");
        DynamicObject period2 = save("bd_period", "number", "P2");
        // The only close row: org O1, manufacturing org M1, book B1, period P1.
        save("sca_closeaccounttable", "calorg", org, "manuorg", manu, "costaccount", book, "closeperiod", period);

        assertTrue(CostCloseAccountHelper.checkIsCloseAccount(id(org), id(manu), id(book), id(period)));
        assertFalse(CostCloseAccountHelper.checkIsCloseAccount(id(org), id(manu2), id(book), id(period)));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_costbill");
        bill.set("org", org);
        bill.set("manuorg", manu);
        bill.set("costaccount", book);
        bill.set("period", period);
        // The bill and data-model overloads read org, manuorg, costaccount and period from the
        // bill, so a different period or a cleared manuorg no longer matches the close row.
        assertTrue(CostCloseAccountHelper.checkIsCloseAccount(new IDataModel(bill)));
        bill.set("period", period2);
        assertFalse(CostCloseAccountHelper.checkIsCloseAccount(bill));
        bill.set("manuorg", null);
        assertFalse(CostCloseAccountHelper.checkIsCloseAccount(new IDataModel(bill)));

        DynamicObject start = BusinessDataServiceHelper.newDynamicObject("sca_startcost");
        start.set("org", org);
        start.set("costaccount", book);
        start.set("currentperiod", period);
        // For a start-cost bill the manufacturing org is passed separately; with 0 the check still
        // finds the row, M1 matches, and M2 does not.
        assertTrue(CostCloseAccountHelper.checkIsCloseAccount(start, 0L));
        assertTrue(CostCloseAccountHelper.checkIsCloseAccount(start, id(manu)));
        assertFalse(CostCloseAccountHelper.checkIsCloseAccount(start, id(manu2)));
    }

    // ---- batch delete

    @Test
    void batchDeleteRemovesOnlyTheFilteredRowsInChunks() {
        for (int i = 0; i < 5; i++) {
            save("cad_tmpdata", "number", "A" + i, "type", "A");
        }
        save("cad_tmpdata", "number", "B0", "type", "B");
        save("cad_tmpdata", "number", "B1", "type", "B");

        // The five type-A rows are deleted in chunks of 2, and the two type-B rows remain.
        BatchExcuteHelper.batchDelete("cad_tmpdata", new QFilter("type", "=", "A"), 2, true);
        assertEquals(2, QueryServiceHelper.query("cad_tmpdata", "id", null).size());
        // With chunk size 0 and the false flag the single row matching B1 is still deleted,
        // leaving only B0.
        BatchExcuteHelper.batchDelete("cad_tmpdata", new QFilter("number", "=", "B1"), 0, false);
        assertEquals("B0", QueryServiceHelper.query("cad_tmpdata", "number", null).get(0).getString("number"));
        assertEquals(1, QueryServiceHelper.query("cad_tmpdata", "id", null).size());
    }

    // ---- metrics

    @Test
    void metricsAreRecordedWithTheGivenOrCurrentDate() {
        Map<String, String> labels = Collections.singletonMap("org", "O1");
        // A fixed business date one day after the epoch, to tell it apart from the current time.
        Date bizDate = new Date(86400000L);
        long before = System.currentTimeMillis();
        // The overload without a date stamps the current time, so its bizdate is no earlier than
        // the time read just before.
        MaccBizMetricsServiceHelper.record("fi", "cas_voucher", "calc.count", labels, 2.5);
        MaccBizMetricsServiceHelper.record("fi", "cas_voucher", "calc.time", bizDate, labels, 1);

        List<Map<String, Object>> records = BizMetricsServiceHelper.records();
        assertEquals(2, records.size());
        assertEquals(Arrays.asList("fi", "cas_voucher", "calc.count", labels, 2.5), Arrays.asList(
                records.get(0).get("app"), records.get(0).get("form"), records.get(0).get("number"),
                records.get(0).get("labels"), records.get(0).get("value")));
        assertTrue(((Date) records.get(0).get("bizdate")).getTime() >= before);
        assertEquals(bizDate, records.get(1).get("bizdate"));
    }

    // ---- JSON sub-entries

    private static void jsonBills() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_jsonbill");
        bill.set("billno", "B1");
        // One typed row teaches the stand-in the sub-entry's property types; the rows are held in the JSON column.
        DynamicObject sub = bill.getDynamicObjectCollection("subentry").addNew();
        sub.set("material_id", 0L);
        sub.set("qty", BigDecimal.ZERO);
        // Cleared again so the sub-rows saved for B1 come only from the subentry_json text.
        bill.getDynamicObjectCollection("subentry").clear();
        bill.set("subentry_json", "[{\"material_id\":11,\"qty\":2.5},{\"material_id\":12,\"qty\":1}]");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // B2 has an empty JSON column and no sub-rows.
        save("cad_jsonbill", "billno", "B2", "subentry_json", "");
    }

    private static List<String> rows(DataSet ds) {
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row.getString("billno") + "/" + row.getLong("mat") + "/" + row.getBigDecimal("qty"));
        }
        return rows;
    }

    @Test
    void jsonSubEntryRowsBecomeTypedRows() {
        jsonBills();
        // Each JSON sub-row becomes one result row; B2 with no sub-rows still gives one row with
        // null mat and qty, and the rows are ordered by billno then mat.
        DataSet ds = JsonEntryServiceHelper.queryJsonSubEntryDataSet("t", "cad_jsonbill",
                "billno, subentry.material.id as mat, subentry.qty as qty", "subentry", null, "billno,mat");
        assertTrue(new HashSet<>(Arrays.asList(ds.getRowMeta().getFieldNames())).contains("qty"));
        assertEquals(Arrays.asList("B1/11/2.5", "B1/12/1", "B2/null/null"), rows(ds));
        // qty keeps the BigDecimal type of the entry property instead of taking the type of the
        // JSON number.
        assertEquals(DataType.BigDecimalType, ds.getRowMeta().getField("qty").getDataType());

        QFilter[] b1 = new QFilter("billno", "=", "B1").toArray();
        // The mixed-case AS and As aliases are accepted; with the B1 filter only its two sub-rows
        // come back.
        String select = "id, billno, subentry.material.id AS mat, subentry.qty As qty";
        assertEquals(Arrays.asList("B1/11/2.5", "B1/12/1"),
                rows(JsonEntryServiceHelper.queryJsonSubEntryDataSet("t", "cad_jsonbill", select, "subentry", b1)));

        // The DataSetX variant needs a job session, and its rows can be read only after commit,
        // through the id of the output.
        JobSession session = AlgoX.createSession("x");
        DataSetX x = JsonEntryServiceHelper.queryJsonSubEntryDataSetX("t", "cad_jsonbill", select, "subentry", b1, session);
        DataSetOutput out = new DataSetOutput(x.getRowMeta());
        x.output(out);
        session.commit(1, java.util.concurrent.TimeUnit.MINUTES);
        assertEquals(2, rows(session.readDataSet(out.getId())).size());
    }

    // ---- utilities

    /** Rows (id, eid): id 1 has entries 11, 12, 13; id 2 has 21; id 3 has 31, 32. */
    private static DataSet entryRows() {
        DataSetBuilder b = Algo.create("t").createDataSetBuilder(new RowMeta(new Field[] {
            new Field("id", DataType.LongType), new Field("eid", DataType.LongType)}));
        // Six entry rows under three parent ids, arranged so that a batch limit can fall inside
        // one id's entries.
        long[][] rows = {{1, 11}, {1, 12}, {1, 13}, {2, 21}, {3, 31}, {3, 32}};
        for (long[] r : rows) {
            b.append(new Object[] {r[0], r[1]});
        }
        return b.build();
    }

    @Test
    void batchesSliceRowsOrKeepTheRowsOfOneIdTogether() {
        // batchDataByEntryId cuts plain slices of 5 entry ids and ignores the parent id, so 31 and
        // 32 end up in different batches.
        assertEquals(Arrays.asList(Arrays.asList(11L, 12L, 13L, 21L, 31L), Arrays.asList(32L)),
                BatchUtils.batchDataByEntryId(entryRows(), 5, "eid"));
        // batchDataEntryIds with 2 counts parent ids and keeps each id's entries together: ids 1
        // and 2 give four entries, then id 3.
        assertEquals(Arrays.asList(Arrays.asList(11L, 12L, 13L, 21L), Arrays.asList(31L, 32L)),
                BatchUtils.batchDataEntryIds(entryRows(), 2, "eid"));
        // batchDataById counts rows without splitting an id: with 3, id 1 fills a batch and ids 2
        // and 3 (1 + 2 rows) share one; with 2, adding id 3 to id 2 would make 3 rows, so each id
        // gets its own batch.
        assertEquals(Arrays.asList(set(1L), set(2L, 3L)), BatchUtils.batchDataById(entryRows(), 3));
        assertEquals(Arrays.asList(set(1L), set(2L), set(3L)), BatchUtils.batchDataById(entryRows(), 2));
        // A batch size of 0 gives an empty list instead of one batch per id.
        assertTrue(BatchUtils.batchDataById(entryRows(), 0).isEmpty());
    }

    private static DynamicObjectCollection amounts(String... values) {
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("cad_amtbill")
                .getDynamicObjectCollection("entryentity");
        for (int i = 0; i < values.length; i++) {
            DynamicObject row = rows.addNew();
            row.set("key", "k" + i);
            row.set("amt", new BigDecimal(values[i]));
        }
        return rows;
    }

    private static List<String> amountsOf(DynamicObjectCollection rows) {
        List<String> list = new ArrayList<>();
        rows.forEach(r -> list.add(r.getBigDecimal("amt").toPlainString()));
        return list;
    }

    @Test
    void roundedRowsStillAddUpToTheTotal() {
        DynamicObjectCollection rows = amounts("1.005", "2.004", "3.006");
        // The rounded rows sum to 1.01 + 2.00 = 3.01, so the last row gets the original total
        // 6.015 minus 3.01, which is 3.005, and the total is kept exactly.
        BigDecimalUtils.correctAmt(rows, "key", "amt", 2);
        assertEquals(Arrays.asList("1.01", "2.00", "3.005"), amountsOf(rows));
        rows = amounts("1.005", "2.004", "3.006");
        // With an empty key field no row is corrected, and each amount is simply rounded to 2
        // places.
        BigDecimalUtils.correctAmt(rows, "", "amt", 2);
        assertEquals(Arrays.asList("1.01", "2.00", "3.01"), amountsOf(rows));

        rows = amounts("3.33", "3.33", "3.33");
        // Three times 3.33 is 9.99, so the difference of 0.01 to the total of 10 is added to the
        // first row.
        BigDecimalUtils.dealDiff(rows, "key", "amt", BigDecimal.TEN, 2);
        assertEquals(Arrays.asList("3.34", "3.33", "3.33"), amountsOf(rows));
        assertEquals("1,234.50", BigDecimalUtils.format(new BigDecimal("1234.5"), "#,##0.00"));
        // A null amount gives a null text instead of an exception.
        assertNull(BigDecimalUtils.format(null, "0"));
    }

    @Test
    void emptinessCountsZeroIdsAndTextsAsEmpty() {
        // The string "0", a blank string, a zero long, a zero BigDecimal of any scale and an
        // Integer zero all count as empty.
        assertTrue(CadEmptyUtils.isEmpty("0") && CadEmptyUtils.isEmpty(" ") && CadEmptyUtils.isEmpty(0L)
                && CadEmptyUtils.isEmpty(new BigDecimal("0.00")) && CadEmptyUtils.isEmpty(Integer.valueOf(0)));
        // "00" is not treated as the number zero, and a saved record counts as not empty.
        assertFalse(CadEmptyUtils.isEmpty("00") || CadEmptyUtils.isEmpty(3L)
                || CadEmptyUtils.isEmpty(save("bos_org", "number", "O1")));
        // null equals the empty string, and the text comparison ignores case.
        assertTrue(CadEmptyUtils.equals(null, "") && CadEmptyUtils.equals("ab", "AB"));
        assertFalse(CadEmptyUtils.equals("", "b"));
    }

    @Test
    void filterPanelSelectionKeepsTheOrgsCostCentersAndSqlInTextListsIds() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject other = save("bos_org", "number", "O2");
        long cc1 = id(save("bos_costcenter", "number", "C1", "accountorg", org));
        long cc2 = id(save("bos_costcenter", "number", "C2", "accountorg", org));
        long cc3 = id(save("bos_costcenter", "number", "C3", "accountorg", other));
        Map<String, Object> values = new HashMap<>();
        // The list holds cc3 of another org and cc2 twice, to check filtering by org and the
        // handling of duplicates.
        values.put("costcenter", new ArrayList<>(Arrays.asList(cc3, cc2, cc1, cc2)));
        values.put("one", 9L);
        values.put("text", "9");
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(values);

        // Only centers whose accountorg is the given org are kept, in list order with the
        // duplicate cc2 left in.
        assertEquals(Arrays.asList(cc2, cc1, cc2), CadUtils.getMultiCostCentersByFilterName(args, "costcenter", id(org)));
        // getMultiFieldByFilterName turns a list into a set of ids and a single long into a one-id
        // set; a string value gives an empty set.
        assertEquals(set(cc1, cc2, cc3), CadUtils.getMultiFieldByFilterName(args, "costcenter"));
        assertEquals(set(9L), CadUtils.getMultiFieldByFilterName(args, "one"));
        assertTrue(CadUtils.getMultiFieldByFilterName(args, "text").isEmpty());

        // An empty set gives (-1), so the generated IN clause is still valid SQL and matches no
        // id.
        assertEquals("(-1)", CadUtils.setToSql(new HashSet<>()));
        // The ids keep the set's iteration order, 4 then 2.
        assertEquals("(4,2)", CadUtils.setToSql(set(4L, 2L)));
        assertTrue(CadUtils.isNumber("-12") && !CadUtils.isNumber("1.5"));
        Calendar end = Calendar.getInstance();
        end.setTime(CadUtils.getDeFaultExpDate());
        // Calendar months count from 0, so 11 is December: the default expiry date is 31 December
        // 2999 in hour 23.
        assertEquals(Arrays.asList(2999, 11, 31, 23), Arrays.asList(end.get(Calendar.YEAR), end.get(Calendar.MONTH),
                end.get(Calendar.DATE), end.get(Calendar.HOUR_OF_DAY)));
        assertNull(CadUtils.parseDate("2024-01-01"));
        // A null value gives an empty name instead of null.
        assertEquals("", CadUtils.getLocalName(null));
    }

    private static DynamicObjectCollection reportRows(String... orgs) {
        DynamicObjectCollection rows = BusinessDataServiceHelper.newDynamicObject("cad_rptrows")
                .getDynamicObjectCollection("entryentity");
        for (String org : orgs) {
            DynamicObject row = rows.addNew();
            row.set("org", org);
            row.set("orgname", "name " + org);
            row.set("qty", BigDecimal.ONE);
        }
        return rows;
    }

    private static List<String> names(DynamicObjectCollection rows) {
        List<String> list = new ArrayList<>();
        rows.forEach(r -> list.add((String) r.get("orgname")));
        return list;
    }

    @Test
    void repeatedColumnValuesAreClearedAlsoAcrossPagesOfOneView() {
        String[] same = {"org"};
        String[] clear = {"orgname"};
        IReportView view = new IReportView();
        DynamicObjectCollection page1 = reportRows("A", "A", "B");
        // Within one page, a row whose org equals the row above has orgname cleared: A, A, B keeps
        // the names of the first A and of B.
        ReportUtils.clearFileNameValue(same, page1, clear, view);
        assertEquals(Arrays.asList("name A", null, "name B"), names(page1));
        DynamicObjectCollection page2 = reportRows("B", "C", "C");
        // With the view passed, the last org of the previous page is remembered, so the B opening
        // page 2 is cleared as a repeat.
        ReportUtils.clearFileNameValue(same, page2, clear, view);
        assertEquals(Arrays.asList(null, "name C", null), names(page2));
        DynamicObjectCollection plain = reportRows("B", "B");
        // Without a view nothing is carried over from earlier calls, so the first B keeps its
        // name.
        ReportUtils.clearFileNameValue(same, plain, clear);
        assertEquals(Arrays.asList("name B", null), names(plain));

        DynamicObjectCollection rows = reportRows("A", "B", "C");
        rows.get(0).set("qty", BigDecimal.ZERO);
        rows.get(1).set("qty", null);
        rows.get(1).set("amt", BigDecimal.ZERO);
        rows.get(2).set("qty", BigDecimal.ZERO);
        rows.get(2).set("amt", new BigDecimal("5"));
        // A row's names are cleared when every listed value is zero or null: A (qty 0, amt unset)
        // and B (qty null, amt 0) are cleared, C keeps its name because amt is 5.
        ReportUtils.clearFileValueByValueNotNull(new String[] {"qty", "amt"}, rows, clear);
        assertEquals(Arrays.asList(null, null, "name C"), names(rows));
    }

    // ---- collection reports

    private static CollectDiff diff(String billNo, int seq, String reason, String suggest) {
        CollectDiff diff = new CollectDiff();
        diff.setBillNo(billNo);
        diff.setSeq(seq);
        diff.setReason(reason);
        diff.setSuggest(suggest);
        return diff;
    }

    private static List<Object> column(DynamicObjectCollection rows, String field) {
        List<Object> list = new ArrayList<>();
        rows.forEach(r -> list.add(r.get(field)));
        return list;
    }

    @Test
    void collectReportIsSavedFirstThenFilledOnceWithStepsConfigsAndDiffs() {
        user("9");
        DynamicObject org = save("bos_org", "number", "O1");
        CollectReport report = new CollectReport();
        report.setId(DB.genGlobalLongId());
        report.setBillNo("CR-1");
        // Sets org, cost account 300, the collect object and the app; COST_OBJECT is stored as
        // colobj "1".
        report.logBaseInfo(id(org), 300L, CollectObjectEnum.COST_OBJECT, "sca");
        // Saved once before any step is logged; the second save under the same id carries the full
        // contents.
        SaveServiceHelper.save(new DynamicObject[] {report.transfer2Dynamic()});

        report.logReportDetail("load");
        // Tip tags are appended, each after a line break; the status message replaces the tip
        // text, which ends as "rows skipped".
        report.logTip("2 rows skipped", "row 1");
        report.logTip("later tip", "row 2");
        report.logStatusChange(CollectStatus.REMIND, "rows skipped");
        // The later SUCCESS does not replace the REMIND result, so the load step keeps result 3
        // and the tip "rows skipped".
        report.logStatusChange(CollectStatus.SUCCESS, "ignored");
        report.logReportDetail("collect");
        report.setFpCostCenters(new ArrayList<>(Arrays.asList(502L, 501L)));
        // Cost center 501 gets two source work centers; the config rows come out ordered by cost
        // center, 501 before 502.
        report.logWorkCenterMap(Collections.singletonMap(501L, Arrays.asList(61L, 62L)));
        report.getCcRangeMap().put(501L, "all");
        report.getTransactionTypes().add(77L);
        report.getCollectDiffs().addAll(Arrays.asList(diff("B2", 1, "no center", "set center"),
                diff("B1", 2, "no center", "set center"), diff("B1", 1, "closed", "")));
        report.setDateRange("2024-01");
        // logError marks the open collect step with result 2, the given tip, and the exception
        // message as tip_tag, and sets the error flag.
        report.logError(new IllegalStateException("boom"), "internal error");
        SaveServiceHelper.save(new DynamicObject[] {report.transfer2Dynamic()});

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(report.getId(), "cad_colreport");
        assertEquals(Arrays.asList("CR-1", "sca", "1", 9L, 300L, true, "2024-01"), Arrays.asList(
                saved.getString("billno"), saved.getString("appnum"), saved.getString("colobj"),
                saved.getLong("creator"), saved.getLong("costaccount"), saved.getBoolean("error"),
                saved.getString("daterange")));
        assertEquals(id(org), saved.getLong("org"));
        DynamicObjectCollection steps = saved.getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList("load", "collect"), column(steps, "step"));
        assertEquals(Arrays.asList("3", "2"), column(steps, "result"));
        assertEquals(Arrays.asList("rows skipped", "internal error"), column(steps, "tip"));
        assertEquals(Arrays.asList("\nrow 1\nrow 2", "boom"), column(steps, "tip_tag"));
        DynamicObjectCollection configs = saved.getDynamicObjectCollection("configentry");
        assertEquals(2, configs.size());
        assertEquals(Arrays.asList(501L, 502L), Arrays.asList(configs.get(0).getLong("costcenter"),
                configs.get(1).getLong("costcenter")));
        assertEquals(Arrays.asList("all", "分批法"), Arrays.asList(configs.get(0).getString("colrange"),
                configs.get(0).getString("calmethod")));
        assertEquals(2, configs.get(0).getDynamicObjectCollection("srcworkcenter").size());
        assertEquals(1, saved.getDynamicObjectCollection("transactiontype").size());
        assertEquals(Arrays.asList("B1", "B1", "B2"), column(saved.getDynamicObjectCollection("diffentry"), "billno"));
        assertEquals(Arrays.asList(1, 2, 1), column(saved.getDynamicObjectCollection("diffentry"), "billseq"));
        assertEquals("closed", saved.getDynamicObjectCollection("diffentry").get(0).getString("reason"));
        // The header diff text joins the distinct non-blank reasons and suggestions with "；" in
        // the sorted diff order; the blank suggestion of B1/1 is left out.
        assertEquals("closed；no center；set center", saved.getString("diff"));
    }

    @Test
    void reportStepsNeedAnOpenStepForStatusAndCheckTexts() {
        CollectReport report = new CollectReport();
        // A status change without an open step throws.
        assertThrows(KDBizException.class, () -> report.logStatusChange(CollectStatus.SUCCESS, "x"));
        // A tip without an open step is dropped and creates no entry.
        report.logTip("lost", "lost");
        // logCheckDesc without an open step adds an entry with an empty step name, status 1 and an
        // empty tip.
        report.logCheckDesc("sums agree");
        assertEquals(1, report.getEntryEntity().size());
        assertEquals(Arrays.asList("", "1", "sums agree", ""), Arrays.asList(report.getCurrentEntry().getStep(),
                report.getCurrentEntry().getStatus(), report.getCurrentEntry().getCheckDesc(),
                report.getCurrentEntry().getTip()));
        // The fee-import reports throw on check texts and status changes when no step is open.
        assertThrows(KDBizException.class, () -> new MfgFeeImportReport().logCheckDesc("x"));
        assertThrows(KDBizException.class, () -> new PlanFeeImportReport().logStatusChange(CollectStatus.SUCCESS, "x"));
    }

    private static MfgFeeReportConfig config(long org, String srcBill) {
        MfgFeeReportConfig config = new MfgFeeReportConfig();
        config.setAccountOrgId(org);
        config.setPeriodId(3L);
        config.setAccountBook(4L);
        config.setSrcBill(srcBill);
        return config;
    }

    @Test
    void feeImportReportsTurnIntoSavedMfgFeeReports() {
        MfgFeeImportReport mfg = new MfgFeeImportReport();
        mfg.setBillNo("MF-1");
        mfg.setAppNum("sca");
        // Two equal configs are added, and only two config rows are saved, so duplicates collapse
        // in the config set.
        mfg.getMfgFeeReportConfigSet().addAll(Arrays.asList(config(1L, "gl"), config(1L, "gl"), config(2L, "gl")));
        mfg.logReportDetail("gl scheme");
        mfg.logCheckDesc("checked");
        mfg.logReportDetail("save");
        mfg.logTipMarkError("3 rows failed", "B9");
        mfg.getCollectDiffs().addAll(Arrays.asList(diff("B9", 2, "r", "s"), diff("B9", 1, "r", "s")));
        // Error messages per bill number keep each distinct message once, joined with "；", so the
        // repeated "no rate" appears only once.
        mfg.logErrorMsg("B9", "no rate");
        mfg.logErrorMsg("B9", "closed");
        mfg.logErrorMsg("B9", "no rate");
        SaveServiceHelper.save(new DynamicObject[] {mfg.transfer2Dynamic()});
        assertEquals("no rate；closed", mfg.getBillNoReasonMap().get("B9"));

        PlanFeeImportReport plan = new PlanFeeImportReport();
        plan.setBillNo("PF-1");
        plan.getMfgFeeReportConfigSet().add(config(1L, "plan"));
        plan.logReportDetail("plan");
        plan.logError(new IllegalStateException("bad"), "failed");
        SaveServiceHelper.save(new DynamicObject[] {plan.transfer2Dynamic()});

        DynamicObject savedMfg = QueryServiceHelper.queryOne("cad_mfgfee_report", "id",
                new QFilter("billno", "=", "MF-1").toArray());
        DynamicObject m = BusinessDataServiceHelper.loadSingle(savedMfg.get("id"), "cad_mfgfee_report");
        assertEquals(Arrays.asList("C", true), Arrays.asList(m.getString("billstatus"), m.getBoolean("error")));
        assertEquals(2, m.getDynamicObjectCollection("configentry").size());
        assertEquals(Arrays.asList("1", "0"), column(m.getDynamicObjectCollection("stepentry"), "result"));
        // The fee report diff rows are sorted by line and numbered by position, giving seq 1 and
        // 2.
        assertEquals(Arrays.asList(1, 2), column(m.getDynamicObjectCollection("diffentry"), "seq"));
        // The plan fee report is saved to the same cad_mfgfee_report form; its failed step has
        // result 2 and the exception message as tip_tag.
        DynamicObject p = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("cad_mfgfee_report", "id",
                new QFilter("billno", "=", "PF-1").toArray()).get("id"), "cad_mfgfee_report");
        assertEquals(Arrays.asList("2", "bad"), Arrays.asList(
                p.getDynamicObjectCollection("stepentry").get(0).getString("result"),
                p.getDynamicObjectCollection("stepentry").get(0).getString("tip_tag")));
        assertEquals("plan", p.getDynamicObjectCollection("configentry").get(0).getString("srcbill"));
    }

    // ---- result display

    private static List<String> shown(ExecuteResult result) {
        IFormView view = new IFormView(new FormShowParameter(), "page1");
        result.showNotificationSample(view);
        return view.getNotifications();
    }

    @Test
    void executeResultShowsSuccessTipErrorOrADetailBox() {
        // A result with nothing set shows no notification.
        assertTrue(shown(new ExecuteResult()).isEmpty());
        ExecuteResult ok = new ExecuteResult();
        ok.setSuccessNotificatio("saved 3");
        assertEquals(Collections.singletonList("success: saved 3"), shown(ok));

        ExecuteResult tip = new ExecuteResult();
        tip.setFalseNotification("nothing to import");
        assertEquals(Collections.singletonList("tip: nothing to import"), shown(tip));
        // A message containing a line break moves from the tip notification to the message box.
        tip.setFalseNotification("a\r\nb");
        assertEquals(Collections.singletonList("message: a\r\nb"), shown(tip));

        ExecuteResult error = new ExecuteResult();
        error.setErrorNotification("bad");
        assertEquals(Collections.singletonList("error: bad"), shown(error));
        String longText = String.join("", Collections.nCopies(51, "x"));
        error.setErrorNotification(longText);
        // An error text of 51 characters goes to the message box instead of an error notification.
        assertEquals(Collections.singletonList("message: " + longText), shown(error));
        error.setErrorInfo(new LinkedHashSet<>(Arrays.asList("row 1 bad", "row 2 bad")));
        // When error info rows are set, the box shows the import-failed heading followed by each
        // row, joined with \r\n, and the error notification text is not shown.
        assertEquals(Collections.singletonList("message: 导入失败\r\nrow 1 bad\r\nrow 2 bad"), shown(error));
    }
}
