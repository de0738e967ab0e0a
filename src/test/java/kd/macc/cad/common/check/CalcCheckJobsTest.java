/*
 * Runs the calculation-check machinery against an in-memory host. setUp resets the host, fixes the
 * user, declares reference fields, and seeds one org, cost account, March 2024 period and two cost
 * centres that every test reuses. Helpers store check tasks, contexts, bills, mappings and
 * equivalent settings as records. ScriptedCheck lets each item's description decide its outcome,
 * so one task can carry passing, failing, skipped and throwing items. Tests run actions through
 * CalcCheckHelper, TaskHelper and the action methods, then read back the task records, reports,
 * detail records and data sets they wrote.
 */
package kd.macc.cad.common.check;

import static kd.macc.cad.common.helper.Seed.user;
import static kd.macc.cad.common.helper.Seed.d;
import static kd.macc.cad.common.helper.Seed.entry;
import static kd.macc.cad.common.helper.Seed.load;
import static kd.macc.cad.common.helper.Seed.obj;
import static kd.macc.cad.common.helper.Seed.save;
import static kd.macc.cad.common.helper.Seed.seed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;
import kd.macc.cad.common.utils.TaskHelper;

import net.sf.json.JSONObject;

/** Calculation checks: building check actions, running them into the result entities, the equivalent check, filters, records, scope lookups and fee data sets. */
class CalcCheckJobsTest {

    /**
     * Task type of the finish-calculation wizard, used as the default task type across tests.
     */
    private static final String FINISH = "sca_finishcalwizards";

    /**
     * Ids of the records seeded in setUp; they are new in every test because the host is reset
     * first.
     */
    private long org;
    private long acct;
    private long period;
    private long cc1;
    private long cc2;

    /** A check item whose behaviour is read from its description: "pass", "fail", "skip" or "throw". */
    public static class ScriptedCheck extends AbstractSingleCalcCheckAction {
        @Override
        protected boolean skipCheck() {
            // A true result is expected to bypass doCheck; the finish test shows a skipped item
            // reported like a pass, with its task entry left at its initial status.
            return "skip".equals(getSingleCheckContext().getItemDesc());
        }

        @Override
        protected void doCheck() {
            // Any other description, such as "pass", goes through both branches and changes
            // nothing on the single context.
            String script = getSingleCheckContext().getItemDesc();
            if ("throw".equals(script)) {
                // The message carries the item name, which tests later find in the report's tip or
                // big-text field, e.g. "broken Route".
                throw new KDBizException("broken " + getSingleCheckContext().getItemName());
            }
            if ("fail".equals(script)) {
                getSingleCheckContext().setPass(false);
                // The failure text comes from the item's errorlog, which task() seeds as "<name>
                // failed".
                getSingleCheckContext().setCheckResult(getSingleCheckContext().getItemErrorlog());
                // One detail per cost centre of the shared context: with cc1 and cc2 a failing
                // item yields two detail rows, and with an empty centre list it yields none.
                for (Long cc : getContext().getCostCenterIds()) {
                    CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                    info.setCostCenter(cc);
                    info.setCheckDetailResult("missing in " + cc);
                    getSingleCheckContext().getCheckDetailResult().add(info);
                }
            }
        }
    }

    @BeforeEach
    void setUp() {
        // Reset first so that records and declarations from an earlier test cannot leak in.
        Host.reset();
        // The current user is 77, and the task record's executor is expected to be 77L.
        user("77");
        // Every report entity gets the same six single references, so its org, account, period and
        // currency fields read back as ids.
        for (String e : new String[] {"sca_calcreport", "sca_restore_calcreport", "sca_reductreport", "aca_calcreport",
            "pct_costreport", "pct_calcreport"}) {
            for (String[] ref : new String[][] {{"org", "bos_org"}, {"accountorg", "bos_org"}, {"prdorg", "bos_org"},
                {"costaccount", "cal_bd_costaccount"}, {"period", "bd_period"}, {"currency", "bd_currency"}}) {
                Host.declareRef(e, ref[0], ref[1]);
            }
        }
        // Multi-select references; the reports keep them as collections that are read back through
        // their fbasedataid fields.
        Host.declareMulRef("sca_calcreport", "costcenter", "bos_costcenter");
        Host.declareMulRef("sca_calcreport", "manuorg", "bos_org");
        Host.declareMulRef("sca_reductreport", "relacostaccount", "cal_bd_costaccount");
        org = seed("bos_org", "number", "O1", "name", "Plant");
        acct = seed("cal_bd_costaccount", "number", "A1");
        period = seed("bd_period", "number", "2024-3", "begindate", d(2024, 3, 1), "enddate", d(2024, 3, 31));
        // Both centres belong to the org, are enabled, have status C and orgduty 4, so every scope
        // lookup in these tests picks them up.
        cc1 = seed("bos_costcenter", "number", "CC1", "name", "Cutting", "accountorg", org, "enable", true,
            "status", "C", "orgduty", 4L);
        cc2 = seed("bos_costcenter", "number", "CC2", "name", "Welding", "accountorg", org, "enable", true,
            "status", "C", "orgduty", 4L);
    }

    // ---------------------------------------------------------------- seeding

    /** A check task of calType/app with one entry per item: name, plugin, level, script, enabled; returns the item ids. */
    static List<Long> task(String calType, String app, Object... items) {
        // Items come in groups of five (name, plugin class, level, description script, enabled
        // flag), so items.length must be a multiple of five.
        DynamicObject task = obj("cad_checktask", "caltype", calType, "appnum", app);
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < items.length; i += 5) {
            // The errorlog and the suggestion come from the name: "Rates" gives "Rates failed" and
            // "fix Rates", which tests compare against.
            long item = seed("cad_checkitem", "name", items[i], "plugin", items[i + 1], "description", items[i + 3],
                "errorlog", items[i + 0] + " failed", "opsuggestion", "fix " + items[i]);
            // seq counts groups from 1, so the fourth item gets 4; the entry points at the loaded
            // check item.
            entry(task, "entryentity", "seq", i / 5 + 1, "checkitem", load("cad_checkitem", item), "level", items[i + 2],
                "isenable", items[i + 4]);
            ids.add(item);
        }
        // Saved once after all entries are added; the item ids come back in the given order.
        save(task);
        return ids;
    }

    private CalcCheckContext context(String taskType, Long taskId, Long resultId) {
        // Every context targets the seeded org, account and March period in app sca, with check
        // mode 1 and both centres; tests change mode, centres or period afterwards.
        CalcCheckContext c = new CalcCheckContext();
        c.setOrgId(org);
        c.setCostAccountId(acct);
        c.setPeriodId(period);
        c.setAppNum("sca");
        c.setTaskType(taskType);
        c.setTaskId(taskId);
        c.setCheckResultId(resultId);
        c.setCheckMode(1);
        c.setPeriodStartDate(d(2024, 3, 1));
        c.setPeriodEndDate(d(2024, 3, 31));
        // Wrapped in an ArrayList so the list can be modified, unlike the list from Arrays.asList.
        c.setCostCenterIds(new ArrayList<>(Arrays.asList(cc1, cc2)));
        return c;
    }

    private static AbstractSingleCalcCheckAction single(AbstractCalcCheckAction a) {
        // Every action built in these tests is a single-item action, so the cast is expected to
        // hold.
        return (AbstractSingleCalcCheckAction) a;
    }

    private static List<Long> ids(DynamicObjectCollection rows, String field) {
        // Ids are sorted so comparisons do not depend on storage or query order.
        return rows.stream().map(r -> r.getLong(field)).sorted().collect(Collectors.toList());
    }

    private static List<Long> ids(DynamicObject[] rows) {
        return Arrays.stream(rows).map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- building check actions

    @Test
    void actionsAreBuiltFromTheEnabledItemsInTaskOrderWithTheirProgressShare() {
        String scripted = ScriptedCheck.class.getName();
        // Four items: Rates (enabled), Equivalent (enabled), Old (disabled) and Lost, whose plugin
        // class does not exist. Only Rates and Equivalent are expected to become actions, in task
        // order.
        List<Long> items = task(FINISH, "sca", "Rates", scripted, "2", "fail", true,
            "Equivalent", EquivalentCheckAction.class.getName(), "1", "", true,
            "Old", scripted, "1", "pass", false,
            "Lost", "no.such.CheckClass", "1", "", true);
        // A task of the same type in another app must not add actions.
        task(FINISH, "aca", "Other app", scripted, "1", "pass", true);
        CalcCheckContext ctx = context(FINISH, null, null);

        // A null item list means every enabled item of the task.
        List<AbstractCalcCheckAction> actions = CalcCheckHelper.getCheckActionList(ctx, null, FINISH, "sca");
        assertEquals(2, actions.size());
        assertTrue(actions.get(0) instanceof ScriptedCheck);
        assertTrue(actions.get(1) instanceof EquivalentCheckAction);
        SingleCalcCheckContext first = single(actions.get(0)).getSingleCheckContext();
        // With the whole task run in check mode 1, the expected unit progress is 34.
        assertEquals(Arrays.asList(items.get(0), "Rates", "2", "fix Rates", "fail", "Rates failed", 34),
            Arrays.asList(first.getItemId(), first.getItemName(), first.getCheckLevel(), first.getItemOpSuggest(),
                first.getItemDesc(), first.getItemErrorlog(), first.getUnitProcess()));
        // Actions share the caller's context object, so counters and ids set on ctx are seen by
        // every action.
        assertTrue(actions.get(1).getContext() == ctx);

        // Choosing one item id limits the list to that item, and its unit progress is expected to
        // be 100.
        List<AbstractCalcCheckAction> chosen = CalcCheckHelper.getCheckActionList(ctx, Arrays.asList(items.get(1)), FINISH, "sca");
        assertEquals(items.get(1), single(chosen.get(0)).getSingleCheckContext().getItemId());
        assertEquals(100, single(chosen.get(0)).getSingleCheckContext().getUnitProcess());
        // The batch variant with 7 is expected to give unit progress 4 in mode 1; both variants
        // give 10 once the mode is 2.
        assertEquals(4, single(CalcCheckHelper.getBatchCheckActionList(ctx, null, FINISH, 7, "sca").get(0))
            .getSingleCheckContext().getUnitProcess());
        ctx.setCheckMode(2);
        assertEquals(10, single(CalcCheckHelper.getCheckActionList(ctx, null, FINISH, "sca").get(0))
            .getSingleCheckContext().getUnitProcess());
        assertEquals(10, single(CalcCheckHelper.getBatchCheckActionList(ctx, null, FINISH, 7, "sca").get(0))
            .getSingleCheckContext().getUnitProcess());
        // No task exists yet for this type, so the list is empty.
        assertTrue(CalcCheckHelper.getCheckActionList(ctx, null, "sca_wipcalwizards", "sca").isEmpty());

        // A plugin class that is not a check action is expected to make building throw, whereas
        // the missing class above was simply left out.
        task("sca_wipcalwizards", "sca", "Wrong", "java.lang.String", "1", "", true);
        assertThrows(RuntimeException.class, () -> CalcCheckHelper.getCheckActionList(ctx, null, "sca_wipcalwizards", "sca"));
    }

    // ---------------------------------------------------------------- 2 and 5. running items into a task record and report

    private static JSONObject json(Object... kv) {
        // Keys and values alternate, so kv must have an even length.
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            j.put(kv[i], kv[i + 1]);
        }
        return j;
    }

    @Test
    void finishCheckWritesReportEntriesDetailsAndTaskProgress() {
        String scripted = ScriptedCheck.class.getName();
        // Five items, one per script: level-2 fail, level-1 fail, pass, level-2 throw and skip.
        List<Long> items = task(FINISH, "sca", "Rates", scripted, "2", "fail", true, "Prices", scripted, "1", "fail", true,
            "Bom", scripted, "1", "pass", true, "Route", scripted, "2", "throw", true, "Stock", scripted, "2", "skip", true);
        long cur = seed("bd_currency", "number", "CNY");
        long manu = seed("bos_org", "number", "M1");
        Date start = d(2024, 4, 2);
        // Creates the task record with one entry per item, in order; the assertions expect status
        // 2, progress 0, executor 77 and next page sca_calcreport.
        long taskId = CalcCheckHelper.initTaskRecord("Month end", items, FINISH, "sca");
        // The report takes its org, account, period, currency, centres and manufacturing orgs from
        // the JSON keys, report type 1 from the string argument and its start time from start.
        long reportId = CalcCheckHelper.initFinWipCalcCheckReport(json("currencyId", cur, "org", org, "costaccount", acct,
            "period", period, "costcenters", Arrays.asList(cc1, cc2), "manuOrgIds", Arrays.asList(manu)), "1", start);
        DynamicObject record = load("sca_taskrecord", taskId);
        assertEquals(Arrays.asList("Month end", "sca_calcreport", 2, 0, 77L), Arrays.asList(record.getString("taskname"),
            record.getString("nextpage"), record.getInt("status"), record.getInt("progress"), record.getLong("executor")));
        DynamicObjectCollection subs = record.getDynamicObjectCollection("entryentity");
        assertEquals(items, subs.stream().map(r -> r.getLong("detailconfig")).collect(Collectors.toList()));
        assertEquals("Rates", subs.get(0).getString("subname"));
        // Only the first entry starts together with the record; later entries have no start time
        // until they run.
        assertEquals(record.getDate("starttime"), subs.get(0).getDate("substarttime"));
        assertNull(subs.get(1).getDate("substarttime"));
        DynamicObject report = load("sca_calcreport", reportId);
        assertEquals(Arrays.asList(org, acct, period, cur, 1L), Arrays.asList(report.getLong("accountorg"),
            report.getLong("costaccount"), report.getLong("period"), report.getLong("currency"), report.getLong("reporttype")));
        assertEquals(Arrays.asList(cc1, cc2), ids(report.getDynamicObjectCollection("costcenter"), "fbasedataid_id"));
        assertEquals(Arrays.asList(manu), ids(report.getDynamicObjectCollection("manuorg"), "fbasedataid.id"));
        assertEquals(start, report.getDate("starttime"));

        CalcCheckContext ctx = context(FINISH, taskId, reportId);
        // The run uses mode 2, and the final progress of 30 depends on it.
        ctx.setCheckMode(2);
        // execute runs in task order, and each call writes its report entry, any detail record and
        // the task progress.
        CalcCheckHelper.getCheckActionList(ctx, null, FINISH, "sca").forEach(AbstractCalcCheckAction::execute);

        // Only Rates counts as a fail and only Prices as a remind: a failing level-2 item counts
        // as failed, a failing level-1 item as a remind, and the thrown Route counts as neither.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(ctx.getFailCount(), ctx.getRemindCount()));
        DynamicObjectCollection entries = load("sca_calcreport", reportId).getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList("Rates", "Prices", "Bom", "Route", "Stock"),
            entries.stream().map(e -> e.getString("detailstep")).collect(Collectors.toList()));
        // In these results, 6 is a failed level-2 item, 7 a failed level-1 item, 5 a pass or skip,
        // and 3 an item that threw.
        assertEquals(Arrays.asList("6", "7", "5", "3", "5"),
            entries.stream().map(e -> e.getString("dtstatus")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Rates failed", "fix Rates"), Arrays.asList(entries.get(0).getString("errlog"),
            entries.get(0).getString("tip")));
        // A thrown item's exception message ends up in the tip.
        assertEquals("broken Route", entries.get(3).getString("tip"));
        // Consumed time is expected to be at least 1, even for Bom, which does no work.
        assertTrue(entries.get(2).getLong("cnsmtime") >= 1);
        // The detail record shares its id with the report entry it explains.
        DynamicObject detail = load("sca_checkdetail", entries.get(0).getLong("id"));
        assertEquals(Arrays.asList(org, acct, period, cur, "Rates"), Arrays.asList(detail.getLong("org"),
            detail.getLong("costaccount"), detail.getLong("period"), detail.getLong("currency"), detail.getString("checkitemdesc")));
        assertEquals(Arrays.asList(cc1, cc2), ids(detail.getDynamicObjectCollection("costcenter"), "fbasedataid_id"));
        assertEquals(Arrays.asList("missing in " + cc1, "missing in " + cc2), detail.getDynamicObjectCollection("entryentity")
            .stream().map(e -> e.getString("checkdetail")).collect(Collectors.toList()));
        // Only the two failing items produce detail records.
        assertEquals(2, QueryServiceHelper.query("sca_checkdetail", "id", null).size());

        record = load("sca_taskrecord", taskId);
        // Progress ends at 30 with status 2; four entries end at substatus 4, while the skipped
        // Stock entry stays at 1.
        assertEquals(Arrays.asList(30, "2"), Arrays.asList(record.getInt("progress"), record.getString("status")));
        assertEquals(Arrays.asList("4", "4", "4", "4", "1"), record.getDynamicObjectCollection("entryentity").stream()
            .map(e -> e.getString("substatus")).collect(Collectors.toList()));
        // Status 2 is not an interrupt.
        assertFalse(CalcCheckHelper.calcIsInterrupt(taskId));
    }

    @Test
    void standardCalcResultsMergeByItemAndTaskRecordAndAdvanceItsProgress() {
        // Standard cost calculation writes cad_calccheckresult rows keyed by check item and calc
        // task record; here that record serves as both task id and result id.
        String std = "cad_stdcalcnew";
        task(std, "cad", "Rates", ScriptedCheck.class.getName(), "1", "fail", true,
            "Bom", ScriptedCheck.class.getName(), "2", "pass", true);
        long rec = seed("cad_calctaskrecord", "starttime", d(2024, 4, 1), "progress", 0, "status", 2);
        CalcCheckContext ctx = context(std, rec, rec);
        ctx.setCheckMode(2);
        List<AbstractCalcCheckAction> actions = CalcCheckHelper.getCheckActionList(ctx, null, std, "cad");
        actions.forEach(AbstractCalcCheckAction::execute);
        SingleCalcCheckContext rates = single(actions.get(0)).getSingleCheckContext();
        // Filter for the single result row of Rates under this record.
        QFilter[] ratesOfTask = {new QFilter("checkitem", "=", rates.getItemId()), new QFilter("calctaskrecord", "=", rec)};
        DynamicObject result = BusinessDataServiceHelper.loadSingle("cad_calccheckresult", ratesOfTask);
        // A level-1 failure is stored as 1, with the errorlog as description and the record's
        // start time as calc time.
        assertEquals(Arrays.asList("1", "Rates failed", d(2024, 4, 1)), Arrays.asList(result.getString("checkresult"),
            result.getString("checkresultdesc"), result.getDate("calctime")));
        assertTrue(result.getLong("cnsmtime") >= 1);
        DynamicObjectCollection rows = result.getDynamicObjectCollection("entryentity");
        // Each detail row carries the item's suggestion and a seq counting from 1.
        assertEquals(Arrays.asList("missing in " + cc1, "fix Rates", 1, 2), Arrays.asList(rows.get(0).getString("errordesc"),
            rows.get(0).getString("suggest"), rows.get(0).getInt("seq"), rows.get(1).getInt("seq")));
        DynamicObject bom = QueryServiceHelper.queryOne("cad_calccheckresult", "checkresult,checkresultdesc",
            new QFilter[] {new QFilter("checkitem", "=", single(actions.get(1)).getSingleCheckContext().getItemId())});
        // A passing item is stored as 0 with an empty description.
        assertEquals(Arrays.asList("0", ""), Arrays.asList(bom.getString("checkresult"), bom.getString("checkresultdesc")));
        DynamicObject taskRecord = load("cad_calctaskrecord", rec);
        assertEquals(30, taskRecord.getInt("progress"));
        // The record's time is expected to exceed 1000, because its start date lies well in the
        // past.
        assertTrue(taskRecord.getLong("time") > 1000);
        assertEquals(Arrays.asList(1, 0), Arrays.asList(ctx.getRemindCount(), ctx.getFailCount()));

        // a later fail of the same item under the same record overrides the remind; details are not repeated
        rates.setCheckLevel("2");
        // Setting pass to true has no lasting effect, because doCheck sets it back to false for
        // the fail script.
        rates.setPass(true);
        actions.get(0).execute();
        result = BusinessDataServiceHelper.loadSingle("cad_calccheckresult", ratesOfTask);
        assertEquals("2", result.getString("checkresult"));
        // There are still two detail rows, so rerunning Rates does not add another set.
        assertEquals(2, result.getDynamicObjectCollection("entryentity").size());
        // Counters build up across runs: the earlier remind stays and the new level-2 failure adds
        // one fail.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(ctx.getRemindCount(), ctx.getFailCount()));
        // A throw now replaces the description with the exception message, while the result stays
        // 2.
        rates.setItemDesc("throw");
        actions.get(0).execute();
        result = BusinessDataServiceHelper.loadSingle("cad_calccheckresult", ratesOfTask);
        assertEquals(Arrays.asList("2", "broken Rates"), Arrays.asList(result.getString("checkresult"),
            result.getString("checkresultdesc")));
        // Reruns update the existing rows, so two items give exactly two results.
        assertEquals(2, QueryServiceHelper.query("cad_calccheckresult", "id", null).size());

        ScriptedCheck check = (ScriptedCheck) actions.get(0);
        // Progress 100 is expected to move the record to status 3.
        check.updateStandCalcProgress(rec, 100);
        taskRecord = load("cad_calctaskrecord", rec);
        assertEquals(Arrays.asList(100, 3), Arrays.asList(taskRecord.getInt("progress"), taskRecord.getInt("status")));
        // A negative progress is expected to be stored as 0.
        check.updateStandCalcProgress(rec, -1);
        assertEquals(0, load("cad_calctaskrecord", rec).getInt("progress"));
    }

    @Test
    void taskProgressIsHeldBelowOneHundredAndAnInterruptIsKept() {
        // A record that is already at 95 percent.
        long rec = seed("sca_taskrecord", "starttime", d(2024, 4, 1), "progress", 95, "status", "2");
        ScriptedCheck check = new ScriptedCheck();
        // 95 plus 10 would reach 105, yet the record is expected to stop at 99 with the given
        // status; only an explicit 100 afterwards reaches 100.
        check.upateTaskRecord(rec, 10, "3");
        DynamicObject record = load("sca_taskrecord", rec);
        assertEquals(Arrays.asList(99L, "3"), Arrays.asList(record.getLong("progress"), record.getString("status")));
        assertTrue(record.getLong("time") > 1000);
        check.upateTaskRecord(rec, 100, "3");
        assertEquals(100, load("sca_taskrecord", rec).getInt("progress"));
        assertFalse(CalcCheckHelper.calcIsInterrupt(rec));

        DynamicObject stopped = load("sca_taskrecord", rec);
        // Status 99 is what calcIsInterrupt reports as an interrupt.
        stopped.set("status", "99");
        save(stopped);
        // A later progress update must keep status 99 rather than overwrite it with 3.
        check.upateTaskRecord(rec, 1, "3");
        assertTrue(CalcCheckHelper.calcIsInterrupt(rec));
        // Null ids and unknown ids report no interrupt.
        assertFalse(CalcCheckHelper.calcIsInterrupt(null));
        assertFalse(CalcCheckHelper.calcIsInterrupt(-5L));
    }

    @Test
    void otherTaskTypesWriteTheirReportAndDetailEntities() {
        String scripted = ScriptedCheck.class.getName();
        long cur = seed("bd_currency", "number", "CNY");
        long manu = seed("bos_org", "number", "M1");
        long acct2 = seed("cal_bd_costaccount", "number", "A2");
        Date calc = d(2024, 4, 2);
        // Reduction parameters; relationCostAccountIds repeats acct2 and also contains the
        // report's own account.
        JSONObject param = json("currencyId", cur, "calOrgId", org, "costAccountId", acct, "periodId", period,
            "manuOrgId", manu, "relationCostAccountIds", Arrays.asList(acct2, acct, acct2));
        // The difference report takes its ids as strings, gets no currency, and is later read as
        // sca_restore_calcreport.
        long diff = CalcCheckHelper.initDiffCalcCheckReport(json("org", String.valueOf(org), "costaccount",
            String.valueOf(acct), "period", String.valueOf(period)), "Diff", calc);
        // The reduction report is expected to take org, account, period, currency and
        // manufacturing org from the JSON, billtype 1 and the given start time.
        long reduct = CalcCheckHelper.initReductCalcCheckReport(param, calc);
        DynamicObject report = load("sca_reductreport", reduct);
        assertEquals(Arrays.asList(org, acct, period, cur, manu, "1", calc), Arrays.asList(report.getLong("org"),
            report.getLong("costaccount"), report.getLong("period"), report.getLong("currency"), report.getLong("prdorg"),
            report.getString("billtype"), report.getDate("starttime")));
        // With billtype 2 the related accounts keep both acct2 entries and drop acct itself.
        report = load("sca_reductreport", TaskHelper.initRedutCalcReport(1L, param, calc, "Restore", "2"));
        assertEquals(Arrays.asList(acct2, acct2), ids(report.getDynamicObjectCollection("relacostaccount"), "fbasedataid_id"));
        assertEquals(Arrays.asList("Restore", "2", manu), Arrays.asList(report.getString("taskname"),
            report.getString("billtype"), report.getLong("prdorg")));
        // Each case gives a task type, a report id and the detail entity expected for that type;
        // the aca and pct reports start with type 2.
        Object[][] cases = {{"sca_differencecalcwizards", diff, "sca_checkreportdetail"},
            {"sca_factcostreduction", reduct, "sca_reductcheckdetail"},
            {"aca_terminalcalwizards", seed("aca_calcreport", "calcdate", calc, "type", "2"), "aca_calcreportdetail"},
            {"pct_costranswizards", seed("pct_costreport", "calcdate", calc, "type", "2"), "pct_costreportdetail"},
            {"pct_terminalcalwizards", seed("pct_calcreport", "calcdate", calc, "type", "2"), "pct_calcreportdetail"}};
        for (Object[] c : cases) {
            String type = (String) c[0];
            long reportId = (Long) c[1];
            // Four items: level-2 fail, level-1 fail, pass and level-2 throw.
            List<Long> items = task(type, "sca", "Rates", scripted, "2", "fail", true, "Prices", scripted, "1", "fail", true,
                "Bom", scripted, "1", "pass", true, "Route", scripted, "2", "throw", true);
            // A new task record per type; its nextpage names the report entity that the type
            // writes.
            CalcCheckContext ctx = context(type, CalcCheckHelper.initTaskRecord("T", items, type, "sca"), reportId);
            // The currency is expected on every detail record except the difference check's.
            ctx.setCurrencyId(cur);
            CalcCheckHelper.getCheckActionList(ctx, null, type, "sca").forEach(AbstractCalcCheckAction::execute);

            String entity = load("sca_taskrecord", ctx.getTaskId()).getString("nextpage");
            report = load(entity, reportId);
            DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
            // Results use the same codes as the finish report: 6, 7, 5 and 3.
            assertEquals(Arrays.asList("6", "7", "5", "3"), entries.stream().map(e -> e.getString("result"))
                .collect(Collectors.toList()), type);
            assertEquals(Arrays.asList("Rates", "Rates failed", "broken Route"), Arrays.asList(entries.get(0).getString("item"),
                entries.get(0).getString("checkdesc"), entries.get(3).getString("bigtext_tag")), type);
            // aca and pct reports end with type 3 after a run that has a failure; the type of sca
            // reports is not checked.
            if (!type.startsWith("sca")) {
                assertEquals("3", report.getString("type"), type);
            }
            DynamicObject detail = load((String) c[2], entries.get(0).getLong("id"));
            assertEquals(Arrays.asList(org, acct, period), Arrays.asList(detail.getLong("org"), detail.getLong("costaccount"),
                detail.getLong("period")), type);
            // Difference details carry currency 0, matching a report that was created without one.
            assertEquals(type.equals("sca_differencecalcwizards") ? 0L : cur, detail.getLong("currency"), type);
            assertEquals(Arrays.asList("missing in " + cc1, "missing in " + cc2), detail.getDynamicObjectCollection(
                "entryentity").stream().map(e -> e.getString("checkdetail")).collect(Collectors.toList()), type);
        }
        // This report keeps consumed time as text with two decimals.
        assertTrue(load("sca_restore_calcreport", diff).getDynamicObjectCollection("entryentity").get(2)
            .getString("cnsmtime").matches("\\d+\\.\\d\\d"));
        // Reduction details copy the manufacturing org into prodorg.
        assertEquals(manu, load("sca_reductcheckdetail", load("sca_reductreport", reduct)
            .getDynamicObjectCollection("entryentity").get(0).getLong("id")).getLong("prodorg"));

        // the report type follows the counters of the run: reminds alone give "5"
        long aca = seed("aca_calcreport", "calcdate", calc, "type", "2");
        // No task record; only the report id is needed for this run.
        CalcCheckContext ctx = context("aca_terminalcalwizards", null, aca);
        // Index 1 is Prices, a failing level-1 item, so the run counts one remind and no fail.
        AbstractCalcCheckAction prices = CalcCheckHelper.getCheckActionList(ctx, null, "aca_terminalcalwizards", "sca").get(1);
        prices.execute();
        assertEquals("5", load("aca_calcreport", aca).getString("type"));
    }

    @Test
    void configuredTaskRecordCopiesTheConfigEntries() {
        // A config with two sub-steps; each is expected to become a task record entry that points
        // back to it through detailconfig.
        DynamicObject config = obj("sca_taskconfig", "name", "Close", "nextentity", "sca_calcreport");
        entry(config, "entryentity", "subname", "Collect", "subnextentity", "cad_colreport");
        entry(config, "entryentity", "subname", "Calc", "subnextentity", "sca_calcreport");
        long configId = save(config);
        DynamicObject record = load("sca_taskrecord", TaskHelper.initTaskRecord(configId));
        assertEquals(Arrays.asList("Close", "sca_calcreport", configId, 2, 0), Arrays.asList(record.getString("taskname"),
            record.getString("nextpage"), record.getLong("taskconfig"), record.getInt("status"), record.getInt("progress")));
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection configRows = load("sca_taskconfig", configId).getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList(configRows.get(0).getLong("id"), configRows.get(1).getLong("id")),
            Arrays.asList(rows.get(0).getLong("detailconfig"), rows.get(1).getLong("detailconfig")));
        // Entries copy the name and next entity, start at substatus 1 and are numbered from 1.
        assertEquals(Arrays.asList("Calc", "sca_calcreport", 1, 2), Arrays.asList(rows.get(1).getString("subname"),
            rows.get(1).getString("subnextentity"), rows.get(1).getInt("substatus"), rows.get(1).getInt("seq")));
        assertEquals(record.getDate("starttime"), rows.get(0).getDate("substarttime"));
        // Passing false creates the record without entries.
        assertTrue(load("sca_taskrecord", TaskHelper.initTaskRecord(configId, false))
            .getDynamicObjectCollection("entryentity").isEmpty());
    }

    // ---------------------------------------------------------------- equivalent-coefficient check

    private long costObject(String billno, long cc, String productType) {
        // Product type is stored per object; only type C is expected to need an equivalent
        // setting.
        return seed("cad_costobject", "billno", billno, "name", "Obj " + billno, "costcenter", cc, "producttype", productType);
    }

    /** Cost calculation methods: costcenter (0 = the account's), method, ... */
    private void methods(String entity, Object... centerMethods) {
        // An audited, effective standard. An entry with centre 0 applies to the whole cost
        // account, and in these tests method 2 marks the centres that the equivalent check covers.
        DynamicObject std = obj(entity, "org", org, "costaccount", acct, "billstatus", "C", "effectstatus", "1");
        for (int i = 0; i < centerMethods.length; i += 2) {
            entry(std, "allocentry", "costcenter", centerMethods[i], "costdriver", centerMethods[i + 1]);
        }
        save(std);
    }

    /** An audited equivalent setting of a period with rows: costcenter, costobject (0 = none), ... */
    private void equivalent(String entity, long periodId, Object... centerObjects) {
        // An audited setting for one period: costobject 0 makes a row cover the whole centre, and
        // centre 0 the whole account.
        DynamicObject eq = obj(entity, "org", org, "costaccount", acct, "billstatus", "C", "period", periodId);
        for (int i = 0; i < centerObjects.length; i += 2) {
            entry(eq, "entryentity", "costcenter", centerObjects[i], "costobject", centerObjects[i + 1]);
        }
        save(eq);
    }

    private SingleCalcCheckContext runEquivalent(CalcCheckContext ctx) {
        // Calls doCheck directly, so nothing is written to reports or records and only the single
        // context is returned.
        EquivalentCheckAction action = new EquivalentCheckAction();
        action.setContext(ctx);
        action.setSingleCheckContext(new SingleCalcCheckContext());
        action.doCheck();
        return action.getSingleCheckContext();
    }

    private static List<String> details(SingleCalcCheckContext single) {
        // Each string is the centre id plus the detail text, sorted so cc1's rows come before
        // cc2's as seeded.
        return single.getCheckDetailResult().stream().map(i -> i.getCostCenter() + " " + i.getCheckDetailResult())
            .sorted().collect(Collectors.toList());
    }

    @Test
    void plannedCostObjectsOfEquivalentCentersNeedAnEquivalentSetting() {
        // cc3 gets calculation method 1 below, so its objects need no setting.
        long cc3 = seed("bos_costcenter", "number", "CC3", "accountorg", org, "enable", true, "status", "C", "orgduty", 4L);
        Host.declareRef("cad_plannedoutputbill", "costobject", "cad_costobject");
        // cc1 and the account default both use method 2, so cc1 and cc2 are covered; cc3 is not.
        methods("sca_proallocstd", cc1, "2", 0L, "2", cc3, "1");
        long o1 = costObject("CO1", cc1, "C");
        long o2 = costObject("CO2", cc2, "C");
        // o1 is planned twice but should be reported once; CO3 is in cc3 and CO4 has product type
        // B, so neither is reported.
        for (long co : new long[] {o1, o1, o2, costObject("CO3", cc3, "C"), costObject("CO4", cc1, "B")}) {
            seed("cad_plannedoutputbill", "accountorg", org, "costaccount", acct, "appnum", "sca", "costobject", co);
        }
        // CO5's planned output closed on 30 March, before the April period being checked, so it is
        // left out.
        seed("cad_plannedoutputbill", "accountorg", org, "costaccount", acct, "appnum", "sca",
            "costobject", costObject("CO5", cc2, "C"), "closedatetime", d(2024, 3, 30));
        long current = seed("bd_period", "number", "2024-4", "begindate", d(2024, 4, 1), "enddate", d(2024, 4, 30));
        CalcCheckContext ctx = context(FINISH, null, null);
        // With an empty centre list the check still finds objects in every equivalent centre of
        // the org.
        ctx.setCostCenterIds(new ArrayList<>());
        ctx.setPeriodId(current);
        ctx.setPeriodEndDate(d(2024, 4, 30));

        SingleCalcCheckContext single = runEquivalent(ctx);
        assertFalse(single.isPass());
        assertTrue(single.getCheckResult().startsWith("2"));
        List<String> found = details(single);
        assertEquals(2, found.size());
        // The detail names the cost object's billno and its name.
        assertTrue(found.get(0).startsWith(cc1 + " ") && found.get(0).contains("CO1") && found.get(0).contains("Obj CO1"));
        assertTrue(found.get(1).startsWith(cc2 + " ") && found.get(1).contains("CO2"));

        // settings of the latest period up to the current one count: an object's own row, not an older centre row
        equivalent("sca_equivalent", period, cc2, 0L);
        // March has a centre-wide row for cc2 and April an object row for o1. Only April counts,
        // so CO1 is covered while CO2 is still reported.
        equivalent("sca_equivalent", current, cc1, o1);
        found = details(runEquivalent(ctx));
        assertEquals(1, found.size());
        assertTrue(found.get(0).contains("CO2"));
        // An April centre-wide row for cc2 covers CO2, and the check passes.
        equivalent("sca_equivalent", current, cc2, 0L);
        assertTrue(runEquivalent(ctx).isPass());
    }

    @Test
    void actualCostingAsksTheCalculationServiceForItsCostObjects() {
        // Account-wide method 2 brings every centre into the check.
        methods("aca_proallocstd", 0L, "2");
        long o1 = costObject("CO1", cc1, "C");
        long o2 = costObject("CO2", cc2, "C");
        long o3 = costObject("CO3", cc2, "B");
        List<Object> calls = new ArrayList<>();
        // Stub for the actual-cost service: it records the method name and arguments and returns
        // o1, o2 and o3.
        Host.registerService("aca.ActCostCalcService", (method, args) -> {
            calls.add(method);
            calls.addAll(Arrays.asList(args));
            return new HashSet<>(Arrays.asList(o1, o2, o3));
        });
        String terminal = "aca_terminalcalwizards";
        task(terminal, "aca", "Equivalent", EquivalentCheckAction.class.getName(), "2", "", true);
        long report = seed("aca_calcreport", "calcdate", d(2024, 4, 2), "type", "2");
        CalcCheckContext ctx = context(terminal, null, report);
        ctx.setAppNum("aca");
        // Only cc2 is in scope, so o1 (in cc1) drops out and o3 (type B) is not reported, leaving
        // CO2.
        ctx.setCostCenterIds(new ArrayList<>(Collections.singletonList(cc2)));

        CalcCheckHelper.getCheckActionList(ctx, null, terminal, "aca").get(0).execute();
        DynamicObject entry = load("aca_calcreport", report).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(Arrays.asList("6", "Equivalent"), Arrays.asList(entry.getString("result"), entry.getString("item")));
        assertTrue(entry.getString("checkdesc").startsWith("1"));
        DynamicObjectCollection rows = load("aca_calcreportdetail", entry.getLong("id")).getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        assertEquals(cc2, rows.get(0).getLong("entrycostcenter"));
        assertTrue(rows.get(0).getString("checkdetail").contains("CO2"));
        // The service is asked once, with org, account, period and 0.
        assertEquals(Arrays.asList("getPeriodCalcCostObjetIds", org, acct, period, 0L), calls);

        // An account-wide setting for the period covers all centres.
        equivalent("aca_equivalent", period, 0L, 0L);
        CalcCheckHelper.getCheckActionList(ctx, null, terminal, "aca").get(0).execute();
        // The rerun adds a second entry, which is now a pass.
        assertEquals("5", load("aca_calcreport", report).getDynamicObjectCollection("entryentity").get(1).getString("result"));
    }

    // ---------------------------------------------------------------- filters for check items

    private long bill(String entity, String status, Date bookdate, long cc, long account, long manu, Object... more) {
        // Sets the usual scope fields, then sets the pairs from more before saving.
        DynamicObject b = obj(entity, "org", org, "costaccount", account,
            "period", period, "billstatus", status, "bookdate", bookdate, "costcenter", cc, "manuorg", manu);
        for (int i = 0; i < more.length; i += 2) {
            b.set((String) more[i], more[i + 1]);
        }
        return save(b);
    }

    private static List<Long> select(String entity, QFilter filter) {
        return ids(QueryServiceHelper.query(entity, "id", filter.toArray()), "id");
    }

    @Test
    void checkFiltersSelectTheBillsOfTheContextScope() {
        long manu = seed("bos_org", "number", "M1");
        long manu2 = seed("bos_org", "number", "M2");
        long other = seed("cal_bd_costaccount", "number", "A2");
        long cc3 = seed("bos_costcenter", "number", "CC3");
        String fee = "cad_mfgfeebill";
        // b1 and b3 are in scope; b2 has status B and account 0; b4 is booked after March. Then
        // come one bill under another account, one in cc3 outside the context, and b7 under manu2.
        long b1 = bill(fee, "A", d(2024, 3, 1), cc1, acct, manu);
        long b2 = bill(fee, "B", d(2024, 3, 31), cc2, 0L, manu);
        long b3 = bill(fee, "C", d(2024, 3, 5), cc1, acct, manu);
        long b4 = bill(fee, "A", d(2024, 4, 1), cc1, acct, manu);
        bill(fee, "A", d(2024, 3, 5), cc1, other, manu);
        bill(fee, "A", d(2024, 3, 5), cc3, acct, manu);
        long b7 = bill(fee, "A", d(2024, 3, 5), cc1, acct, manu2);
        // A planned output bill in status B, dated in March, in cc1 under manu.
        long plan = seed("cad_plannedoutputbill", "billno", "P1", "accountorg", org, "costaccount", acct,
            "billstatus", "B", "bizdate", d(2024, 3, 9), "costcenter", cc1, "manuorg", manu);
        CalcCheckContext ctx = context(FINISH, null, null);
        ctx.setManuOrgIds(new HashSet<>(Arrays.asList(manu)));
        ScriptedCheck check = new ScriptedCheck();

        // Unaudited collect bills are b1 (A) and b2 (B): b3 is status C, b4 lies outside the
        // period and b7 outside the manufacturing orgs. b2's account 0 does not exclude it.
        assertEquals(Arrays.asList(b1, b2), ids(check.getUnAuditCollectBills(fee, ctx)));
        // An extra filter narrows the result further.
        assertEquals(Arrays.asList(b2), ids(check.getUnAuditCollectBills(fee, ctx, new QFilter("billstatus", "=", "B"))));
        assertEquals(Arrays.asList(plan), ids(check.getUnAuditCollectBills("cad_plannedoutputbill", ctx)));
        // Without manufacturing orgs the common filter also admits b7; status and date are added
        // here because the filter itself leaves them open.
        assertEquals(Arrays.asList(b1, b7), select(fee, check.getCommonFilter(context(FINISH, null, null))
            .and("billstatus", "=", "A").and("bookdate", "<", d(2024, 4, 1))));
        // With manu set, the common filter limits org, account, centres and manufacturing org: b1,
        // b3 and b4 match, but not b2, whose account is 0.
        assertEquals(Arrays.asList(b1, b3, b4), select(fee, check.getCommonFilter(ctx)));
        // Org with centre list cc1 and an empty second list; account, date and status are added to
        // narrow the result to b1 and b7.
        assertEquals(Arrays.asList(b1, b7), select(fee, check.getOrgCostCenterFilter(org, Arrays.asList(cc1),
            new ArrayList<>()).and("costaccount", "=", acct).and("bookdate", "<", d(2024, 3, 9)).and("billstatus", "=", "A")));
        assertEquals(Arrays.asList(b7), select(fee, check.getOrgAndManuOrgFilter(context(FINISH, null, null))
            .and("manuorg", "=", manu2)));
        // Of the seven fee bills only b7 is under manu2, which leaves 6; account and centre are
        // not limited by this filter.
        assertEquals(6, select(fee, check.getOrgAndManuOrgFilter(ctx)).size());

        // allocation bills not yet ended; the summary bill keeps its centre in benefcostcenter
        String alloc = "cad_mfgfeeallocco";
        // Only a1 is expected: its benefcostcenter cc2 is in scope and its allocstatus is 1. The
        // cc3 bill is out of scope, and the cc1 bill has allocstatus 2.
        long a1 = bill(alloc, "A", null, 0L, acct, manu, "benefcostcenter", cc2, "allocstatus", "1");
        bill(alloc, "A", null, 0L, acct, manu, "benefcostcenter", cc3, "allocstatus", "1");
        bill(alloc, "A", null, 0L, acct, manu, "benefcostcenter", cc1, "allocstatus", "2");
        // Non-production allocations use their own centre; the bill under manu2 is out of scope.
        long n1 = bill("cad_nonprodalloc", "A", null, cc1, acct, manu, "allocstatus", "1");
        bill("cad_nonprodalloc", "A", null, cc1, acct, manu2, "allocstatus", "1");
        DynamicObject[] open = check.getUnConfirmAllocBills(alloc, ctx);
        assertEquals(Arrays.asList(a1), ids(open));
        assertEquals(cc2, open[0].getLong("benefcostcenter"));
        assertEquals(Arrays.asList(n1), ids(check.getUnConfirmAllocBills("cad_nonprodalloc", ctx)));

        long co1 = seed("cad_costobject", "billno", "CO1");
        long co2 = seed("cad_costobject", "billno", "CO2");
        assertEquals(Arrays.asList(co1, co2), select("cad_costobject", check.getCheckCostobjectQFilter(ctx, "id")));
        // A checkCostobjectIds parameter narrows the cost object filter to those ids; without it
        // every object matches.
        ctx.getParams().put("checkCostobjectIds", Arrays.asList(co2));
        assertEquals(Arrays.asList(co2), select("cad_costobject", check.getCheckCostobjectQFilter(ctx, "id")));
        // Start and end dates come from the period record, and an unknown id gives null.
        assertEquals(Arrays.asList(d(2024, 3, 1), d(2024, 3, 31)), Arrays.asList(check.getPeriodStartAndEndTime(period)));
        assertNull(check.getPeriodStartAndEndTime(-1L));
    }

    // ---------------------------------------------------------------- scope lookups

    private long mapping(long manu, long cc, String app, Date effect, Date exp) {
        // An audited mapping of a manufacturing org to one centre, valid from effect to exp for
        // one app.
        DynamicObject m = obj("cad_centermanuorg", "org", org, "manuorg", manu, "billstatus", "C", "appnum", app,
            "effectdate", effect, "expdate", exp);
        entry(m, "entryentity", "costcenter", cc);
        return save(m);
    }

    @Test
    void scopeLookupsFindCentresAndManufacturingOrgsOfTheOrg() {
        // The masterid values let the form lookup below return master ids such as 502.
        long manu = seed("bos_org", "number", "M1", "masterid", 501L);
        long manu2 = seed("bos_org", "number", "M2", "masterid", 502L);
        // cc3 has status A, CC4 is disabled and cc5 has orgduty 2.
        long cc3 = seed("bos_costcenter", "number", "CC3", "name", "Aux", "accountorg", org, "enable", true,
            "status", "A", "orgduty", 4L);
        seed("bos_costcenter", "number", "CC4", "accountorg", org, "enable", false, "status", "C", "orgduty", 4L);
        long cc5 = seed("bos_costcenter", "number", "CC5", "accountorg", org, "enable", true, "status", "C", "orgduty", 2L);

        // The string lookup lists enabled orgduty-4 centres as id and caption, in seeding order,
        // including cc3 despite its status A.
        assertEquals(Arrays.asList(cc1 + " Cutting", cc2 + " Welding", cc3 + " Aux"), CalcCheckHelper.getCostCenterByOrg(
            String.valueOf(org)).stream().map(i -> i.getValue() + " " + i.getCaption().toString()).collect(Collectors.toList()));
        // A blank org gives an empty list, but an org with no centres gives null.
        assertTrue(CalcCheckHelper.getCostCenterByOrg(" ").isEmpty());
        assertNull(CalcCheckHelper.getCostCenterByOrg(String.valueOf(manu)));
        // The duty-array lookup returns ids for duties 4 and 2, but leaves out cc3 with status A.
        assertEquals(new HashSet<>(Arrays.asList(cc1, cc2, cc5)), CalcCheckHelper.getCostCenterByOrg(org, new Long[] {4L, 2L}));

        Date now = new Date();
        // Mappings valid until tomorrow count; the cc3 mapping expired in February and the cc5
        // mapping belongs to aca.
        mapping(manu, cc1, "sca", d(2024, 1, 1), new Date(now.getTime() + 86400000L));
        mapping(manu2, cc2, "sca", d(2024, 1, 1), new Date(now.getTime() + 86400000L));
        mapping(manu, cc3, "sca", d(2024, 1, 1), d(2024, 2, 1));
        mapping(manu, cc5, "aca", d(2024, 1, 1), new Date(now.getTime() + 86400000L));
        assertEquals(new HashSet<>(Arrays.asList(cc1)), CalcCheckHelper.getCenterIdsByManuOrgIds(org, Arrays.asList(manu), "sca"));
        // Null manufacturing orgs means every live mapping of the app.
        assertEquals(new HashSet<>(Arrays.asList(cc1, cc2)), CalcCheckHelper.getCenterIdsByManuOrgIds(org, null, "sca"));

        JSONObject param = json("org", org, "costcenters", Arrays.asList(cc1), "manuOrgIds", Arrays.asList(manu));
        String fee = "cad_mfgfeebill";
        long b1 = bill(fee, "A", d(2024, 3, 1), cc1, acct, manu);
        bill(fee, "A", d(2024, 3, 1), cc1, acct, manu2);
        bill(fee, "A", d(2024, 3, 1), cc2, acct, manu);
        // Org, centre cc1 and manu select only b1.
        assertEquals(Arrays.asList(b1), select(fee, CalcCheckHelper.getOrgAndCostCenterFilter(param)));
        param.remove("manuOrgIds");
        param.put("costcenters", new ArrayList<>());
        // Without manufacturing orgs and with an empty centre list only the org limits the result,
        // so all three bills match.
        assertEquals(3, select(fee, CalcCheckHelper.getOrgAndCostCenterFilter(param)).size());

        // a form choosing manufacturing orgs directly gives their master ids
        Host.declareMulRef("cad_checkform", "manuorg", "bos_org");
        Host.declareMulRef("cad_checkform", "costcenter", "bos_costcenter");
        Host.declareRef("cad_checkform", "period", "bd_period");
        DynamicObject form = obj("cad_checkform");
        // The form has manu2 chosen directly.
        entry(form, "manuorg", "fbasedataid", load("bos_org", manu2));
        IDataModel model = new IDataModel(form);
        // With true the chosen orgs come back as master ids: 502 for manu2.
        assertEquals(new HashSet<>(Arrays.asList(502L)), CalcCheckHelper.getManuOrgIdsByEntity(model, org, fee, true, "sca"));

        // else the permitted manufacturing orgs of the bills of the chosen centres and period
        long manu3 = seed("bos_org", "number", "M3");
        // Each org gets view 04 in its structure and a business relation from the accounting org;
        // all but manu3 also get a user permission on the fee entity.
        for (long m : new long[] {manu, manu2, manu3}) {
            DynamicObject o = load("bos_org", m);
            entry(o, "structure", "view", "04");
            save(o);
            seed("bos_org_bizrelation", "number", "10", "fromorg", org, "fromview", "10", "toorg", m, "toview", "04");
            if (m != manu3) {
                seed("perm_userperm", "user", 77L, "org", m, "app", "sca", "entity", fee, "permitem", "47150e89000000ac");
            }
        }
        // manu2 gets an April bill and manu3 a March bill in cc1.
        bill(fee, "A", d(2024, 4, 1), cc1, acct, manu2);
        bill(fee, "A", d(2024, 3, 9), cc1, acct, manu3);
        for (long cc : new long[] {cc1, cc2}) {
            DynamicObject center = load("bos_costcenter", cc);
            // Centre master ids are set equal to their ids so that lookups by master id match.
            center.set("masterid", cc);
            save(center);
        }
        entry(form, "costcenter", "fbasedataid", load("bos_costcenter", cc1));
        form.set("period", load("bd_period", period));
        // cc1 in March has bills under manu, manu2 and manu3; manu3 has no permission, leaving
        // manu and manu2.
        assertEquals(new HashSet<>(Arrays.asList(manu, manu2)), CalcCheckHelper.getManuOrgIdsByEntity(model, org, fee, false, "sca"));
        form.getDynamicObjectCollection("costcenter").clear();
        // With no centre chosen and April set, only manu2's April bill remains.
        form.set("period", seed("bd_period", "number", "2024-4", "begindate", d(2024, 4, 1), "enddate", d(2024, 4, 30)));
        assertEquals(new HashSet<>(Arrays.asList(manu2)), CalcCheckHelper.getManuOrgIdsByEntity(model, org, fee, false, "sca"));
    }

    // ---------------------------------------------------------------- fee data sets

    @Test
    void feeDataSetsSumPerCentreAndExpenseItem() {
        long manu = seed("bos_org", "number", "M1");
        // Two expense items: Wage (E1) and Power (E2).
        DynamicObject wage = load("bd_expenseitem", seed("bd_expenseitem", "number", "E1", "name", "Wage"));
        DynamicObject power = load("bd_expenseitem", seed("bd_expenseitem", "number", "E2", "name", "Power"));
        // Each row is billno, centre, expense item, amount, cost object, allocmold; F5 alone has
        // allocmold 2.
        Object[][] fees = {{"F1", cc1, wage, 10, 0L, "1"}, {"F2", cc1, wage, 5, 0L, "1"}, {"F3", cc1, power, 7, 9L, "1"},
            {"F4", cc2, wage, 3, 0L, "1"}, {"F5", cc2, wage, 100, 0L, "2"}};
        for (Object[] f : fees) {
            seed("cad_mfgfeebill", "billno", f[0], "org", org, "costaccount", acct, "period", period,
                "costcenter", load("bos_costcenter", (Long) f[1]), "expenseitem", f[2], "totalamount", new BigDecimal((Integer) f[3]),
                "costobject", f[4], "allocmold", f[5]);
        }
        CalcCheckContext ctx = context(FINISH, null, null);
        Map<String, List<String>> billNos = new HashMap<>();
        // Only allocmold 1 counts, summed per centre and expense item: cc1 Wage 10 + 5 = 15, cc1
        // Power 7, cc2 Wage 3. F5's 100 is left out.
        assertEquals(Arrays.asList(cc1 + " CC1 Cutting E1 Wage 15", cc1 + " CC1 Cutting E2 Power 7", cc2 + " CC2 Welding E1 Wage 3"),
            rows(CalcCheckHelper.getMfgDataSet("1", ctx, billNos, false)));
        // billNos collects bill numbers under the key centre id@expense number.
        assertEquals(Arrays.asList("F1", "F2"), billNos.get(cc1 + "@E1"));
        // With true, F3 with cost object 9 drops out, which removes the cc1 Power row.
        assertEquals(Arrays.asList(cc1 + " CC1 Cutting E1 Wage 15", cc2 + " CC2 Welding E1 Wage 3"),
            rows(CalcCheckHelper.getMfgDataSet("1", ctx, null, true)));
        ctx.setManuOrgIds(new HashSet<>(Arrays.asList(manu)));
        // With manu set, only centres mapped to it count, here cc2.
        mapping(manu, cc2, "sca", d(2024, 1, 1), new Date(System.currentTimeMillis() + 86400000L));
        assertEquals(Arrays.asList(cc2 + " CC2 Welding E1 Wage 3"), rows(CalcCheckHelper.getMfgDataSet("1", ctx)));

        long aux = seed("bos_costcenter", "number", "CC9", "name", "Boiler", "orgduty", 2L);
        // Each row is billno, expense item, allocstatus, then centre and amount pairs; N3 with
        // status 1 is left out.
        Object[][] allocs = {{"N1", wage, "2", cc1, 4, cc2, 6}, {"N2", wage, "2", cc2, 1, aux, 8}, {"N3", power, "1", cc1, 50, cc1, 1}};
        for (Object[] a : allocs) {
            DynamicObject n = obj("cad_nonprodalloc", "billno", a[0], "org", org, "costaccount", acct, "period", period,
                "expenseitem", a[1], "allocstatus", a[2]);
            for (int i = 3; i < a.length; i += 2) {
                entry(n, "entryentity", "benefcostcenter", load("bos_costcenter", (Long) a[i]),
                    "allocamt", new BigDecimal((Integer) a[i + 1]));
            }
            save(n);
        }
        billNos.clear();
        ctx.setManuOrgIds(new HashSet<>());
        // Orgduty-4 centres: cc1 gets 4 from N1, and cc2 gets 6 from N1 plus 1 from N2, giving 7.
        // Boiler's 8 shows up only in the orgduty-2 query.
        assertEquals(Arrays.asList(cc1 + " CC1 Cutting E1 Wage 4", cc2 + " CC2 Welding E1 Wage 7"),
            rows(CalcCheckHelper.getNonProdDataSet(ctx, 4L, billNos)));
        // cc2's Wage total came from N1 and N2.
        assertEquals(Arrays.asList("N1", "N2"), billNos.get(cc2 + "@E1"));
        assertEquals(Arrays.asList(aux + " CC9 Boiler E1 Wage 8"), rows(CalcCheckHelper.getNonProdDataSet(ctx, 2L)));
    }

    private static List<String> rows(DataSet ds) {
        List<String> out = new ArrayList<>();
        for (Row r : ds) {
            // stripTrailingZeros makes an amount such as 15.00 print as 15.
            out.add(r.getLong("centerId") + " " + r.getString("centerNumber") + " " + r.getString("centerName") + " "
                + r.getString("expNumber") + " " + r.getString("expName") + " " + r.getBigDecimal("amount").stripTrailingZeros().toPlainString());
        }
        // Sorted so that the data set's row order does not matter.
        Collections.sort(out);
        return out;
    }
}
