/*
 * Runs one legality check item inside a larger calculation task and saves its outcome in the
 * record layout that the task type uses. doExecute marks the item as started in the task record
 * and calls the subclass's doCheck unless skipCheck says otherwise. Any thrown exception becomes
 * error text, and the pass flag and messages held in the single-item context go to
 * dealCheckResult. That dispatcher picks, by task type, a writer that upserts a summary row or
 * appends a report entry. For failing items with detail lines it also calls a detail writer, keyed
 * by the saved row or the returned entry id. The failing writers raise the remind and fail
 * counters on the shared CalcCheckContext, so later items in the same run see earlier totals; the
 * other protected helpers build QFilters and load period dates and unfinished bills for
 * subclasses.
 */
package kd.macc.cad.common.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.LogUtils;
import kd.macc.cad.common.utils.TimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses supply doCheck and may override skipCheck. setSingleCheckContext must be called
 * before doExecute, because nearly every step reads that context without a null check.
 * getContext() must already hold the task id, task type and check result id.
 */
public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {

    private final Log logger = LogFactory.getLog(AbstractSingleCalcCheckAction.class);
    /**
     * Per-item state read throughout: item id and name, check level, pass flag, result text,
     * operation suggestion, detail lines and the progress share this item adds.
     */
    private SingleCalcCheckContext singleCheckContext;
    //检查项的插件使用有误，请检查。
    private final String CHECK_EXP_ERRORMESSAGE = ResManager.loadKDString("检查项的插件使用有误，请检查。", "AbstractSingleCalcCheckAction_2", "macc-cad-common",new Object[0]);

    @Override
    protected void doExecute() {
        // Start of the item's timing, used for the logged duration and passed to the result
        // writers so they can store elapsed milliseconds.
        Date startTime = TimeServiceHelper.now();
        // For every task type except cad_stdcalcnew, the item's row in sca_taskrecord is set to
        // substatus "2". That call also stamps substarttime, which the closing "4" update needs to
        // compute elapsed time, so it must stay before the check.
        if(!"cad_stdcalcnew".equals(getContext().getTaskType())) {
            upateTaskRecordDetail(getContext().getTaskId(), getSingleCheckContext().getItemId(), "2");
        }
        String errorInfo = null;
        // Exceptions from skipCheck or doCheck are caught, so result saving and progress updates
        // still run. A null message leaves errorInfo null, and the item is then judged by its pass
        // flag alone.
        try {
            if (!skipCheck()) {
                doCheck();
            }
        } catch (Exception exp) {
            // Only the message is kept for the result records; the full stack trace goes to the
            // error log on the next line.
            errorInfo = exp.getMessage();
            logger.error("合法性检查异常。", exp);
        }
        LogUtils.logInfo(getSingleCheckContext().getItemName(), logger,
                String.format(ResManager.loadKDString("合法性检查：%1$s,耗时:%2$s。", "AbstractSingleCalcCheckAction_1", "macc-cad-common",new Object[0]), getSingleCheckContext().getItemId(), TimeUtils.getSecond(startTime, TimeServiceHelper.now())));
        // The pass flag is read after the check, so a skipped or throwing check reports whatever
        // the context already held.
        boolean isPass = getSingleCheckContext().isPass();
        dealCheckResult(getContext(), getSingleCheckContext(), errorInfo, isPass, startTime);
        // cad_stdcalcnew advances cad_calctaskrecord. All other types advance sca_taskrecord with
        // status "2" and close the item's row with substatus "1" when skipped or "4" otherwise;
        // "4" adds the elapsed milliseconds to subtime.
        if("cad_stdcalcnew".equals(getContext().getTaskType())) {
            updateStandCalcProgress(getContext().getTaskId(), getSingleCheckContext().getUnitProcess());
        }else {
            upateTaskRecord(getContext().getTaskId(), getSingleCheckContext().getUnitProcess(), "2");
            // skipCheck is evaluated a second time here, so an override should give the same
            // answer as it did before the check.
            if (skipCheck()) {
                upateTaskRecordDetail(getContext().getTaskId(), getSingleCheckContext().getItemId(), "1");
            } else {
                upateTaskRecordDetail(getContext().getTaskId(), getSingleCheckContext().getItemId(), "4");
            }
        }

    }

    /**
     * Each case saves the item's summary first. Only for a failing item with a non-empty detail
     * list does it then write details, which reuse the saved row or the returned entry id, so the
     * two calls cannot be swapped. A task type outside these cases saves nothing, and a null task
     * type throws NullPointerException at the switch.
     */
    private void dealCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Boolean isPass, Date startTime) {
        String taskType = getContext().getTaskType();
        switch (taskType) {
            // cad_stdcalcnew and cad_costupdatenew share the upsert into cad_calccheckresult. The
            // detail writer reloads that row, so it must run after the summary save.
            case "cad_stdcalcnew":
                dealStandCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    //保存校验结果详情
                    dealStandCalcCheckResultDetail(context, singleCheckContext, singleCheckContext.getCheckDetailResult());
                }
                break;
            case "cad_costupdatenew":
                dealStandCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    dealStandCalcCheckResultDetail(context, singleCheckContext, singleCheckContext.getCheckDetailResult());
                }
                break;
            // The two finish wizard types and sca_wipcalwizards below write into sca_calcreport in
            // the same way.
            case "sca_finishcalwizards":
            case "sca_realtimefinishcal":
                // The returned entry id becomes the id of the sca_checkdetail record, which ties
                // that record to this report entry.
                final Long entryId = dealFinishAndWipCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    setFinishAndWipCalcCheckResultDetail(entryId, context, singleCheckContext.getCheckDetailResult());
                }
                break;
            case "sca_wipcalwizards":
                final Long entryIdWipCal = dealFinishAndWipCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    setFinishAndWipCalcCheckResultDetail(entryIdWipCal, context, singleCheckContext.getCheckDetailResult());
                }
                break;
            case "sca_differencecalcwizards":
                // The difference report follows the same pattern of summary entry then linked
                // detail record, using its own entity names.
                final Long diffentryId = dealDiffCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    setDiffCalcCheckResultDetail(diffentryId, context, singleCheckContext.getCheckDetailResult());
                }
                break;
            case "sca_factcostreduction":
                final Long reductEntryId = dealReductCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    setReductCalcCheckResultDetail(reductEntryId, context, singleCheckContext.getCheckDetailResult());
                }
                break;
            // This case and the two pct cases below use writers that also rewrite the report
            // header's type from the run's counters.
            case "aca_terminalcalwizards":
                //aca_calcreport 非制造终结
                final Long dealEntryId = dealTerminalCalcCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    setTerminalCalcCheckResultDetail(dealEntryId, context, singleCheckContext.getCheckDetailResult());
                }
                break;
            case "pct_costranswizards":
                //pct_costreport 结转归集
                final Long transEntryId = dealCostTransCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    setCostTransCheckResultDetail(transEntryId, context, singleCheckContext.getCheckDetailResult());
                }
                break;
            case "pct_terminalcalwizards":
                //pct_calcreport 项目终结
                final Long pctCalcEntryId = dealProjectFeeTransCheckResult(context, singleCheckContext, errorInfo, startTime, isPass);
                if (!isPass && !CadEmptyUtils.isEmpty(singleCheckContext.getCheckDetailResult())) {
                    setProjectFeeTransCheckResultDetail(pctCalcEntryId, context, singleCheckContext.getCheckDetailResult());
                }
                break;
        }
    }


    /**
     * Upserts one cad_calccheckresult row per check item and task record, so repeated runs of one
     * item in one task share a row. An empty stored result takes the new outcome, and a stored "1"
     * is replaced only by a failing outcome. A stored "2" keeps its text but still counts each new
     * failure, while a stored "0" is left as is and raises no counter.
     */
    protected void dealStandCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean isPass) {
        final QFilter checkItmeFilter = new QFilter("checkitem", "=", singleCheckContext.getItemId());
        final QFilter taskFilter = new QFilter("calctaskrecord", "=", context.getCheckResultId());
        //合法性检查结果
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle("cad_calccheckresult", new QFilter[]{checkItmeFilter, taskFilter});
        if (checkResult == null) {
            checkResult = BusinessDataServiceHelper.newDynamicObject("cad_calccheckresult");
        }
        // These header fields are refreshed on every call, including when an existing row is
        // reused.
        checkResult.set("createtime", new Date());
        checkResult.set("costtype", context.getCostTypeId());
        checkResult.set("calctaskrecord", context.getCheckResultId());
        checkResult.set("checkitem", singleCheckContext.getItemId());
        // A thrown check stores result "2" with the message cut to 255 characters and returns at
        // once, leaving counters, calctime and cnsmtime unset. For example, a 300-character
        // message keeps its first 255.
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            checkResult.set("checkresult", "2");
            checkResult.set("checkresultdesc", errorInfo.length() > 255 ? errorInfo.substring(0, 255) : errorInfo);
            SaveServiceHelper.save(new DynamicObject[]{checkResult});
            return;
        }
        // On a new row the result is "0" when passing, else the item's check level. Level "1"
        // raises remindCount and level "2" raises failCount.
        if (CadEmptyUtils.isEmpty(checkResult.getString("checkresult"))) {//首次保存，需要设置结果等
            checkResult.set("checkresult", isPass ? "0" : singleCheckContext.getCheckLevel());
            if (!isPass) {
                checkResult.set("checkresultdesc", singleCheckContext.getCheckResult());
                if ("1".equals(singleCheckContext.getCheckLevel())) {
                    context.setRemindCount(context.getRemindCount() + 1);
                }
                if ("2".equals(singleCheckContext.getCheckLevel())) {
                    context.setFailCount(context.getFailCount() + 1);
                }
            } else {
                checkResult.set("checkresultdesc", "");
            }
        } else if ("1".equals(checkResult.getString("checkresult"))) {//如果第一次结果是提醒，只有新的结果是不通过，才需要更新合法性检查结果表
            // A failing run overwrites result and description with the new level and text, so a
            // later level "2" failure replaces an earlier reminder.
            if (!isPass) {
                checkResult.set("checkresult", singleCheckContext.getCheckLevel());
                checkResult.set("checkresultdesc", singleCheckContext.getCheckResult());
                if ("1".equals(singleCheckContext.getCheckLevel())) {
                    context.setRemindCount(context.getRemindCount() + 1);
                }
                if ("2".equals(singleCheckContext.getCheckLevel())) {
                    context.setFailCount(context.getFailCount() + 1);
                }
            }
        } else if ("2".equals(checkResult.getString("checkresult")) && !isPass) {
            // A row that already failed keeps its first description; only the counters record the
            // repeated failure.
            if ("1".equals(singleCheckContext.getCheckLevel())) {
                context.setRemindCount(context.getRemindCount() + 1);
            }
            if ("2".equals(singleCheckContext.getCheckLevel())) {
                context.setFailCount(context.getFailCount() + 1);
            }
        }

        // calctime mirrors the task record's starttime, read from cache with only that field
        // loaded; a missing task record stores null.
        DynamicObject taskRecord = BusinessDataServiceHelper.loadSingleFromCache("cad_calctaskrecord", "starttime", new QFilter[]{new QFilter("id", "=", context.getCheckResultId())});
        checkResult.set("calctime", taskRecord == null ? null : taskRecord.getDate("starttime"));
        // Elapsed milliseconds since doExecute began. A check finishing within the same
        // millisecond still stores 1, not 0.
        long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
        checkResult.set("cnsmtime", time == 0 ? 1 : time);
        SaveServiceHelper.save(new DynamicObject[]{checkResult});

    }

    /**
     * Appends detail lines to the row that dealStandCalcCheckResult has just saved. loadSingle is
     * expected to find it, since the result is dereferenced without a null check.
     */
    protected void dealStandCalcCheckResultDetail(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, List<CalcCheckDetailResultInfo> detailDesc) {
        final QFilter checkItmeFilter = new QFilter("checkitem", "=", singleCheckContext.getItemId());
        final QFilter taskFilter = new QFilter("calctaskrecord", "=", context.getCheckResultId());
        //合法性检查结果
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle("cad_calccheckresult", "entryentity.seq,entryentity.errordesc,entryentity.suggest", new QFilter[]{checkItmeFilter, taskFilter});
        DynamicObjectCollection checkRsDetails = checkResult.getDynamicObjectCollection("entryentity");
        // Texts already stored on the row are skipped, so rerunning the item in one task does not
        // duplicate them. The set is not extended inside the loop, so two equal texts in the same
        // call are both added.
        Set<String> infos = new HashSet<>(10);
        for (DynamicObject checkRsDetail : checkRsDetails) {
            infos.add(checkRsDetail.getString("errordesc"));
        }

        // seq counts only the lines added in this call, starting at 1, whatever the row already
        // holds. Each added line carries the item's operation suggestion.
        int index = 0;
        for (CalcCheckDetailResultInfo info : detailDesc) {//更新明细
            String checkDetailResult = info.getCheckDetailResult();
            if (infos.contains(checkDetailResult)) {
                continue;
            }
            DynamicObject detailInfo = checkRsDetails.addNew();
            detailInfo.set("seq", ++index);
            //如果内容长度超过2000则截断
            detailInfo.set("errordesc", checkDetailResult.length() > 2000 ? checkDetailResult.substring(0, 2000) : checkDetailResult);
            detailInfo.set("suggest", singleCheckContext.getItemOpSuggest());
        }
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
    }

    //实本期结转利润、在产品结转利润实现
    protected Long dealFinishAndWipCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean isPass) {
        // Loads the sca_calcreport whose id is the context's check result id and appends one entry
        // for this item. The generated id is returned so the sca_checkdetail record can reuse it
        // as its own id.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_calcreport");
        String checkItemLevel = singleCheckContext.getCheckLevel();
        DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entrys.addNew();
        //将entryId设置到checkDetail action类当中
        Long entryId = DBServiceHelper.genGlobalLongId();
        entry.set("id", entryId);
        // seq is read after addNew, so it equals the new size: a report holding 3 entries gives
        // the new entry seq 4.
        entry.set("seq", entrys.size());
        entry.set("detailstep", singleCheckContext.getItemName());
        // On an exception the entry gets dtstatus "3", the fixed plug-in error text in errlog and
        // the first 500 characters of the message in tip. Counters and cnsmtime are not touched.
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            entry.set("dtstatus", "3");
            //检查项的插件使用有误，请检查。
            entry.set("errlog", CHECK_EXP_ERRORMESSAGE);
            entry.set("tip", StringUtils.substring(errorInfo, 0, 500));
            SaveServiceHelper.save(new DynamicObject[]{checkResult});
            return entryId;
        }
        // Only levels "1" and "2" set a status and raise a counter: "1" maps to "7" with
        // remindCount, and "2" maps to "6" with failCount. Any other level leaves noPassStatus
        // null.
        String noPassStatus = null;
        if (isPass) {
            entry.set("dtstatus", "5");
        } else {
            if ("1".equals(checkItemLevel)) {
                noPassStatus = "7";
                context.setRemindCount(context.getRemindCount() + 1);
            }
            if ("2".equals(checkItemLevel)) {
                noPassStatus = "6";
                context.setFailCount(context.getFailCount() + 1);
            }
            entry.set("dtstatus", noPassStatus);
            // StringUtils.substring returns null for null and the whole string when it is shorter
            // than 500, so no separate length check is needed.
            entry.set("errlog", StringUtils.substring(singleCheckContext.getCheckResult(), 0, 500));
            entry.set("tip", StringUtils.substring(singleCheckContext.getItemOpSuggest(), 0, 500));
        }
        // Reached only on the non-exception path; 0 ms is stored as 1.
        long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
        entry.set("cnsmtime", time == 0 ? 1 : time);
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
        return entryId;
    }

    /**
     * Builds a new sca_checkdetail whose id equals the report entry id. It copies org (from the
     * report's accountorg), cost account, period, currency and cost centers from the reloaded
     * report.
     */
    protected void setFinishAndWipCalcCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_calcreport");
        // checkDetail 为新生成的详情数据
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkdetail");
        checkDetail.set("id", entryId);
        checkDetail.set("org", checkResult.get("accountorg"));
        checkDetail.set("costaccount", checkResult.get("costaccount"));
        checkDetail.set("period", checkResult.get("period"));
        checkDetail.set("currency", checkResult.get("currency"));
        // costcenter is a multi-select collection; each selected item is copied both as the object
        // and as its fbasedataid_id value.
        DynamicObjectCollection costCenter = checkResult.getDynamicObjectCollection("costcenter");
        if (costCenter.size() > 0) {
            DynamicObjectCollection needCenter = checkDetail.getDynamicObjectCollection("costcenter");
            for (DynamicObject center : costCenter) {
                DynamicObject newEntry = needCenter.addNew();
                newEntry.set("fbasedataid", center.getDynamicObject("fbasedataid"));//成本中心
                newEntry.set("fbasedataid_id", center.getLong("fbasedataid_id"));
            }
        }
        // calcdate takes the report's starttime, and checkitemdesc the item name.
        checkDetail.set("calcdate", checkResult.get("starttime"));
        checkDetail.set("checkitemdesc", getSingleCheckContext().getItemName());
        DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
        for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
            DynamicObject newEntry = detailentry.addNew();
            newEntry.set("entrycostcenter", resultInfo.getCostCenter());
            // Texts of 1000 characters or more keep a 500-character preview plus "..." in
            // checkdetail, with the full text in bigtext_tag; a 1200-character text shows 503
            // characters. Shorter texts, including null or empty ones, go to checkdetail
            // unchanged.
            if (!StringUtils.isEmpty(resultInfo.getCheckDetailResult()) && resultInfo.getCheckDetailResult().length() >= 1000) {
                newEntry.set("checkdetail", resultInfo.getCheckDetailResult().substring(0, 500) + "...");
                newEntry.set("bigtext_tag", resultInfo.getCheckDetailResult());
            } else {
                newEntry.set("checkdetail", resultInfo.getCheckDetailResult());
            }
        }
        // Nothing is saved for an empty list; dealCheckResult calls this only with a non-empty
        // one.
        if (detailentry.size() > 0) {
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
    }

    /**
     * 差异调整
     *
     * @param context
     * @param singleCheckContext
     * @return
     */
    protected Long dealDiffCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean ispass) {
        // Same entry-append pattern as the finish report, but on sca_restore_calcreport with the
        // fields item, result, checkdesc and bigtext_tag. On an exception the full message goes to
        // bigtext_tag without truncation.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_restore_calcreport");
        String checkItemLevel = singleCheckContext.getCheckLevel();
        DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
        //将entryId设置到checkDetail action类当中
        Long entryId = DBServiceHelper.genGlobalLongId();
        DynamicObject entry = entrys.addNew();
        entry.set("id", entryId);
        entry.set("seq", entrys.size());
        entry.set("item", singleCheckContext.getItemName());
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            entry.set("result", "3");
            //检查项的插件使用有误，请检查。
            entry.set("checkdesc", CHECK_EXP_ERRORMESSAGE);
            entry.set("bigtext_tag", errorInfo);
            SaveServiceHelper.save(new DynamicObject[]{checkResult});
            return entryId;
        }
        String noPassStatus = null;
        if (ispass) {
            entry.set("result", "5");
        } else {
            if ("1".equals(checkItemLevel)) {
                noPassStatus = "7";
                context.setRemindCount(context.getRemindCount() + 1);
            }
            if ("2".equals(checkItemLevel)) {
                noPassStatus = "6";
                context.setFailCount(context.getFailCount() + 1);
            }
            entry.set("result", noPassStatus);
            entry.set("checkdesc", singleCheckContext.getCheckResult());
            // checkdesc receives the full result text. bigtext_tag repeats that text when it
            // exceeds 1000 characters and otherwise holds the operation suggestion.
            if (singleCheckContext.getCheckResult() != null && singleCheckContext.getCheckResult().length() > 1000) {
                entry.set("bigtext_tag", singleCheckContext.getCheckResult());
            } else {
                entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest());
            }
        }
        long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
        // Stored as seconds with two decimals: 1234 ms becomes "1.23". A 0 ms run is first raised
        // to 1, and 1/1000 rounds HALF_UP to "0.00".
        BigDecimal sortTime = new BigDecimal(time == 0 ? 1 : time).divide(new BigDecimal(1000), 2, RoundingMode.HALF_UP);
        entry.set("cnsmtime", sortTime.toString());
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
        return entryId;
    }

    /**
     * Writes sca_checkreportdetail keyed by the report entry id. org and calcdate come from the
     * report's own org and calcdate fields, and detail texts are stored in full without a preview
     * split.
     */
    protected void setDiffCalcCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_restore_calcreport");
        // checkDetail 为新生成的详情数据
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_checkreportdetail");
        checkDetail.set("id", entryId);
        checkDetail.set("org", checkResult.get("org"));
        checkDetail.set("costaccount", checkResult.get("costaccount"));
        checkDetail.set("period", checkResult.get("period"));
        checkDetail.set("currency", checkResult.get("currency"));
        checkDetail.set("calcdate", checkResult.get("calcdate"));
        checkDetail.set("item", getSingleCheckContext().getItemName());
        DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
        for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
            DynamicObject newEntry = detailentry.addNew();
            newEntry.set("entrycostcenter", resultInfo.getCostCenter());
            newEntry.set("checkdetail", resultInfo.getCheckDetailResult());
        }
        if (detailentry.size() > 0) {
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
    }

    /**
     * 核算结果结转
     *
     * @param context
     * @param singleCheckContext
     * @return
     */
    protected Long dealReductCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean ispass) {
        // Appends to sca_reductreport in the same way as the difference report. On failure
        // bigtext_tag receives the suggestion however long the result text is, and cnsmtime stays
        // in milliseconds.
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_reductreport");
        String checkItemLevel = singleCheckContext.getCheckLevel();
        DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
        //将entryId设置到checkDetail action类当中
        Long entryId = DBServiceHelper.genGlobalLongId();
        DynamicObject entry = entrys.addNew();
        entry.set("id", entryId);
        entry.set("seq", entrys.size());
        entry.set("item", singleCheckContext.getItemName());
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            entry.set("result", "3");
            //检查项的插件使用有误，请检查。
            entry.set("checkdesc", CHECK_EXP_ERRORMESSAGE);
            entry.set("bigtext_tag", errorInfo);
            SaveServiceHelper.save(new DynamicObject[]{checkResult});
            return entryId;
        }
        String noPassStatus = null;
        if (ispass) {
            entry.set("result", "5");
        } else {
            if ("1".equals(checkItemLevel)) {
                noPassStatus = "7";
                context.setRemindCount(context.getRemindCount() + 1);
            }
            if ("2".equals(checkItemLevel)) {
                noPassStatus = "6";
                context.setFailCount(context.getFailCount() + 1);
            }
            entry.set("result", noPassStatus);
            entry.set("checkdesc", singleCheckContext.getCheckResult());
            entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest());
        }
        long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
        entry.set("cnsmtime", time == 0 ? 1 : time);
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
        return entryId;
    }

    /**
     * The reduction detail stores the report's prdorg as prodorg, the item id in item and the item
     * name in checkitemdesc; its lines carry no cost center.
     */
    protected void setReductCalcCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(context.getCheckResultId(), "sca_reductreport");
        // checkDetail 为新生成的详情数据
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("sca_reductcheckdetail");
        checkDetail.set("id", entryId);
        checkDetail.set("org", checkResult.get("org"));
        checkDetail.set("costaccount", checkResult.get("costaccount"));
        checkDetail.set("period", checkResult.get("period"));
        //接收核算组织
        checkDetail.set("prodorg", checkResult.get("prdorg"));
        checkDetail.set("calcdate", checkResult.get("starttime"));
        checkDetail.set("item", getSingleCheckContext().getItemId());
        checkDetail.set("currency", checkResult.get("currency"));
        checkDetail.set("checkitemdesc", getSingleCheckContext().getItemName());
        DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
        for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
            DynamicObject newEntry = detailentry.addNew();
            newEntry.set("checkdetail", resultInfo.getCheckDetailResult());
        }
        if (detailentry.size() > 0) {
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
    }

    /**
     * Reads aca_calcreport through the cache loader and appends an entry. Unlike the sca writers,
     * it also rewrites the report header's type on each failing item.
     */
    protected Long dealTerminalCalcCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean isPass) {
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(getContext().getCheckResultId(), "aca_calcreport");
        DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
        String checkLevel = singleCheckContext.getCheckLevel();
        // The id comes from DB.genGlobalLongId and is returned so the aca_calcreportdetail record
        // can share it.
        long entryId = DB.genGlobalLongId();
        DynamicObject entry = entrys.addNew();
        entry.set("id", entryId);
        entry.set("seq", entrys.size());
        entry.set("item", singleCheckContext.getItemName());
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            entry.set("result", "3");
            entry.set("checkdesc", CHECK_EXP_ERRORMESSAGE);
            entry.set("bigtext_tag", errorInfo);
            SaveServiceHelper.save(new DynamicObject[]{checkResult});
            return entryId;
        }

        String noPassStatus = null;
        if (isPass) {
            entry.set("result", "5");
        } else {
            if ("1".equals(checkLevel)) {
                noPassStatus = "7";
                context.setRemindCount(context.getRemindCount() + 1);
            }
            if ("2".equals(checkLevel)) {
                noPassStatus = "6";
                context.setFailCount(context.getFailCount() + 1);
            }
            entry.set("result", noPassStatus);
            // Results over 250 characters are cut to 250 plus "..." in checkdesc, and bigtext_tag
            // gets the suggestion, a newline and the full result; a 300-character result shows
            // 253. Shorter or null results go to checkdesc as they are, with the suggestion alone
            // in bigtext_tag.
            if (singleCheckContext.getCheckResult() != null && singleCheckContext.getCheckResult().length() > 250) {
                entry.set("checkdesc", singleCheckContext.getCheckResult().substring(0, 250) + "...");
                entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest() + "\n" + singleCheckContext.getCheckResult());
            } else {
                entry.set("checkdesc", singleCheckContext.getCheckResult());
                entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest());
            }

            // The header type uses the context counters, which include failures and reminders from
            // earlier items of the same run. Any failure gives "3", else any reminder gives "5",
            // else "4". Passing items leave the type unchanged.
            if (context.getFailCount() > 0) {
                checkResult.set("type", "3");
            } else if (context.getRemindCount() > 0) {
                checkResult.set("type", "5");
            } else {
                checkResult.set("type", "4");
            }
        }

        long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
        entry.set("cnsmtime", time == 0 ? 1 : time);
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
        return entryId;
    }

    /**
     * Takes org, cost account, period and currency from the context rather than the report, and
     * only calcdate from the cached report. seq runs from 1 to n over the detail lines.
     */
    protected void setTerminalCalcCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(getContext().getCheckResultId(), "aca_calcreport");
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("aca_calcreportdetail");
        checkDetail.set("id", entryId);
        checkDetail.set("org", context.getOrgId());
        checkDetail.set("costaccount", context.getCostAccountId());
        checkDetail.set("period", context.getPeriodId());
        checkDetail.set("currency", context.getCurrencyId());
        checkDetail.set("calcdate", checkResult.get("calcdate"));
        checkDetail.set("checkitemdesc", getSingleCheckContext().getItemName());
        DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
        int i = 1;
        for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
            DynamicObject newEntry = detailentry.addNew();
            newEntry.set("seq", i++);
            newEntry.set("entrycostcenter", resultInfo.getCostCenter());
            newEntry.set("checkdetail", resultInfo.getCheckDetailResult());
        }
        if (detailentry.size() > 0) {
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
    }


    /**
     * Same logic as dealTerminalCalcCheckResult, applied to pct_costreport and its header type.
     */
    protected Long dealCostTransCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean isPass) {
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(getContext().getCheckResultId(), "pct_costreport");
        DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
        String checkLevel = singleCheckContext.getCheckLevel();
        long entryId = DB.genGlobalLongId();
        DynamicObject entry = entrys.addNew();
        entry.set("id", entryId);
        entry.set("seq", entrys.size());
        entry.set("item", singleCheckContext.getItemName());
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            entry.set("result", "3");
            entry.set("checkdesc", CHECK_EXP_ERRORMESSAGE);
            entry.set("bigtext_tag", errorInfo);
            SaveServiceHelper.save(new DynamicObject[]{checkResult});
            return entryId;
        }

        String noPassStatus = null;
        if (isPass) {
            entry.set("result", "5");
        } else {
            if ("1".equals(checkLevel)) {
                noPassStatus = "7";
                context.setRemindCount(context.getRemindCount() + 1);
            }
            if ("2".equals(checkLevel)) {
                noPassStatus = "6";
                context.setFailCount(context.getFailCount() + 1);
            }
            entry.set("result", noPassStatus);
            if (singleCheckContext.getCheckResult() != null && singleCheckContext.getCheckResult().length() > 250) {
                entry.set("checkdesc", singleCheckContext.getCheckResult().substring(0, 250) + "...");
                entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest() + "\n" + singleCheckContext.getCheckResult());
            } else {
                entry.set("checkdesc", singleCheckContext.getCheckResult());
                entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest());
            }

            if (context.getFailCount() > 0) {
                checkResult.set("type", "3");
            } else if (context.getRemindCount() > 0) {
                checkResult.set("type", "5");
            } else {
                checkResult.set("type", "4");
            }
        }

        long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
        entry.set("cnsmtime", time == 0 ? 1 : time);
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
        return entryId;
    }

    /**
     * Same as setTerminalCalcCheckResultDetail, writing pct_costreportdetail with calcdate from
     * pct_costreport.
     */
    protected void setCostTransCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(getContext().getCheckResultId(), "pct_costreport");
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("pct_costreportdetail");
        checkDetail.set("id", entryId);
        checkDetail.set("org", context.getOrgId());
        checkDetail.set("costaccount", context.getCostAccountId());
        checkDetail.set("period", context.getPeriodId());
        checkDetail.set("currency", context.getCurrencyId());
        checkDetail.set("calcdate", checkResult.get("calcdate"));
        checkDetail.set("checkitemdesc", getSingleCheckContext().getItemName());
        DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
        int i = 1;
        for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
            DynamicObject newEntry = detailentry.addNew();
            newEntry.set("seq", i++);
            newEntry.set("entrycostcenter", resultInfo.getCostCenter());
            newEntry.set("checkdetail", resultInfo.getCheckDetailResult());
        }
        if (detailentry.size() > 0) {
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
    }

    /**
     * Same logic as dealTerminalCalcCheckResult, applied to pct_calcreport and its header type.
     */
    protected Long dealProjectFeeTransCheckResult(CalcCheckContext context, SingleCalcCheckContext singleCheckContext, String errorInfo, Date startTime, boolean isPass) {
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(getContext().getCheckResultId(), "pct_calcreport");
        DynamicObjectCollection entrys = checkResult.getDynamicObjectCollection("entryentity");
        String checkLevel = singleCheckContext.getCheckLevel();
        long entryId = DB.genGlobalLongId();
        DynamicObject entry = entrys.addNew();
        entry.set("id", entryId);
        entry.set("seq", entrys.size());
        entry.set("item", singleCheckContext.getItemName());
        if (errorInfo != null && !CadEmptyUtils.isEmpty(errorInfo)) {
            entry.set("result", "3");
            entry.set("checkdesc", CHECK_EXP_ERRORMESSAGE);
            entry.set("bigtext_tag", errorInfo);
            SaveServiceHelper.save(new DynamicObject[]{checkResult});
            return entryId;
        }

        String noPassStatus = null;
        if (isPass) {
            entry.set("result", "5");
        } else {
            if ("1".equals(checkLevel)) {
                noPassStatus = "7";
                context.setRemindCount(context.getRemindCount() + 1);
            }
            if ("2".equals(checkLevel)) {
                noPassStatus = "6";
                context.setFailCount(context.getFailCount() + 1);
            }
            entry.set("result", noPassStatus);
            if (singleCheckContext.getCheckResult() != null && singleCheckContext.getCheckResult().length() > 250) {
                entry.set("checkdesc", singleCheckContext.getCheckResult().substring(0, 250) + "...");
                entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest() + "\n" + singleCheckContext.getCheckResult());
            } else {
                entry.set("checkdesc", singleCheckContext.getCheckResult());
                entry.set("bigtext_tag", singleCheckContext.getItemOpSuggest());
            }

            if (context.getFailCount() > 0) {
                checkResult.set("type", "3");
            } else if (context.getRemindCount() > 0) {
                checkResult.set("type", "5");
            } else {
                checkResult.set("type", "4");
            }
        }

        long time = TimeUtils.getMilliSecond(startTime, TimeServiceHelper.now());
        entry.set("cnsmtime", time == 0 ? 1 : time);
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
        return entryId;
    }

    /**
     * Writes pct_calcreportdetail like the terminal variant, but its detail lines carry no cost
     * center.
     */
    protected void setProjectFeeTransCheckResultDetail(Long entryId, CalcCheckContext context, List<CalcCheckDetailResultInfo> detailDesc) {
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(getContext().getCheckResultId(), "pct_calcreport");
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("pct_calcreportdetail");
        checkDetail.set("id", entryId);
        checkDetail.set("org", context.getOrgId());
        checkDetail.set("costaccount", context.getCostAccountId());
        checkDetail.set("period", context.getPeriodId());
        checkDetail.set("currency", context.getCurrencyId());
        checkDetail.set("calcdate", checkResult.get("calcdate"));
        checkDetail.set("checkitemdesc", getSingleCheckContext().getItemName());
        DynamicObjectCollection detailentry = checkDetail.getDynamicObjectCollection("entryentity");
        int i = 1;
        for (CalcCheckDetailResultInfo resultInfo : detailDesc) {
            DynamicObject newEntry = detailentry.addNew();
            newEntry.set("seq", i++);
            newEntry.set("checkdetail", resultInfo.getCheckDetailResult());
        }
        if (detailentry.size() > 0) {
            SaveServiceHelper.save(new DynamicObject[]{checkDetail});
        }
    }

    /**
     * Runs the item's actual check. doExecute reads the outcome from getSingleCheckContext()
     * afterwards, so an implementation reports its pass flag, result text and detail lines through
     * that context. A thrown exception is recorded as the item's error instead.
     */
    protected abstract void doCheck();

    /**
     * 存在跳过合法性检查的场景，在执行doCheck方法前判断是否需要跳过合法性检查。
     * 例如：实本期结转利润整理过程中的检查项，如果检查项依赖的前依赖项不通过等情况的时候
     *
     * @return
     */
    protected boolean skipCheck() {
        // By default every check runs. A true result still saves an outcome from the context's
        // pass flag, and on the sca_taskrecord path it marks the item with substatus "1".
        return false;
    }

    public SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    public void setSingleCheckContext(SingleCalcCheckContext singleCheckContext) {
        this.singleCheckContext = singleCheckContext;
    }

    /**
     * Adds mProgess to the stored progress of sca_taskrecord and stores sums below 100. At 100 or
     * above, the value becomes 100 only when mProgess itself is exactly 100, and 99 otherwise: 95
     * + 10 stores 99, while 40 + 100 stores 100. A missing record is ignored.
     */
    protected void upateTaskRecord(Long taskId, int mProgess, String status) {
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject record = BusinessDataServiceHelper.loadSingle("sca_taskrecord", "id,progress,time,starttime,status", new QFilter[]{filter});
        if (record == null) {
            return;
        }
        long totalProgress = record.getLong("progress") + mProgess;
        logger.info("更新前进度：" + totalProgress);
        if (totalProgress < 100) {
            record.set("progress", totalProgress);
        } else {
            if (mProgess == 100) {
                record.set("progress", 100);
                logger.info("单次更新进度100：计算结束" + totalProgress);
            } else {
                record.set("progress", 99);
            }

        }
        // time is the whole seconds from the record's starttime to now.
        record.set("time", TimeUtils.getSecond(record.getDate("starttime"), new Date()));
        // A record whose status is "99" keeps it; any other status is overwritten with the given
        // one.
        if (!"99".equals(record.getString("status"))) {
            record.set("status", status);
        }
        SaveServiceHelper.update(record);
        logger.info("本次更新进度：" + mProgess);
    }

    /**
     * Updates the sca_taskrecord entry whose detailconfig equals taskDetailId, which must be
     * non-null because compareTo is called on it. Status "2" stamps substarttime. Status "4" adds
     * the milliseconds since substarttime to subtime, so repeated runs of one item accumulate;
     * other statuses only set substatus.
     */
    protected void upateTaskRecordDetail(Long taskId, Long taskDetailId, String status) {
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject record = BusinessDataServiceHelper.loadSingle("sca_taskrecord", "id,progress,time,starttime,status,entryentity.detailconfig,entryentity.substatus,entryentity.substarttime,entryentity.subtime", new QFilter[]{filter});
        if (record == null) {
            return;
        }
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            if (taskDetailId.compareTo(entry.getLong("detailconfig")) != 0) {
                continue;
            }
            entry.set("substatus", status);
            if ("2".equals(status)) {
                entry.set("substarttime", TimeServiceHelper.now());
            }
            if ("4".equals(status)) {
                final long oldTime = entry.getLong("subtime");
                Long subTime = TimeUtils.getMilliSecond(entry.getDate("substarttime"), TimeServiceHelper.now());
                entry.set("subtime", subTime + oldTime);
            }
            // The whole record is saved once for each matching entry, inside the loop.
            SaveServiceHelper.update(record);
        }
    }

    /**
     * Advances cad_calctaskrecord. An argument of 100 or more sets progress 100 and status 3, a
     * negative one resets progress to 0, and anything else is added to the stored progress. A
     * missing record is ignored.
     */
    protected void updateStandCalcProgress(Long taskid, int progress) {
        QFilter idFilter = new QFilter("id", "=", taskid);
        DynamicObject taskrecord = BusinessDataServiceHelper.loadSingle("cad_calctaskrecord", "id,progress,status,starttime,time", new QFilter[]{idFilter});
        if (taskrecord == null) {
            return;
        }
        if (progress >= 100) {
            taskrecord.set("progress", 100);
            taskrecord.set("status", 3);
        } else if (progress < 0) {
            taskrecord.set("progress", 0);
        } else {
            taskrecord.set("progress", taskrecord.getInt("progress") + progress);
        }
        // Elapsed seconds since starttime, with 0 or less stored as 1.
        final long time = TimeUtils.getSecond(taskrecord.getDate("starttime"), new Date());
        taskrecord.set("time", time <= 0 ? 1 : time);
        SaveServiceHelper.update(taskrecord);
    }


    /**
     * Restricts to the cost objects listed under checkCostobjectIds in the context params when
     * that key exists. Otherwise it returns an always-true "1=1" filter, so callers can add the
     * result unconditionally.
     */
    public QFilter getCheckCostobjectQFilter(CalcCheckContext context, String fieldName) {
        if (context.getParams().containsKey("checkCostobjectIds")) {
            return new QFilter(fieldName, "in", context.getParams().get("checkCostobjectIds"));
        }
        return QFilter.of("1=1", null);
    }

    /**
     * 查询归集单据 根据 组织 和成本账簿 期间
     *
     * @param entityName
     * @param context
     * @return
     */
    protected DynamicObject[] getUnAuditCollectBills(String entityName, CalcCheckContext context) {
        return getUnAuditCollectBills(entityName, context, null);
    }

    /**
     * 查询归集单据 根据 组织 和成本账簿 期间
     *
     * @param entityName
     * @param context
     * @param filter
     * @return
     */
    protected DynamicObject[] getUnAuditCollectBills(String entityName, CalcCheckContext context, QFilter filter) {
        // Selects bills in status A or B dated within the context period, with both ends included.
        // The date field is bookdate, except bizdate for cad_plannedoutputbill.
        String bizDateFieldName = "bookdate";
        String costCenterFieldName = "costcenter";
        String selectFields = "billno,costcenter,billstatus";
        switch (entityName) {
            case "cad_plannedoutputbill":
                bizDateFieldName = "bizdate";
                break;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "in", new String[]{"A", "B"}));
        filters.add(new QFilter(bizDateFieldName, ">=", context.getPeriodStartDate()));
        filters.add(new QFilter(bizDateFieldName, "<=", context.getPeriodEndDate()));
        // Org and cost account matching comes from GroupCostHelper, which also receives the
        // ext-markup flag and group account type. Cost center and manuorg conditions are added
        // only for non-empty context lists, and the optional filter last.
        filters.add(GroupCostHelper.getGroupOrgCostaccountQFilter(context.getOrgId(), context.getCostAccountId(), entityName, context.isExtMarkup(), context.getGroupAccountType()));
        if (!CadEmptyUtils.isEmpty(context.getCostCenterIds())) {
            filters.add(new QFilter(costCenterFieldName, "in", context.getCostCenterIds()));
        }
        if (!CadEmptyUtils.isEmpty(context.getManuOrgIds())) {
            filters.add(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        if (filter != null) {
            filters.add(filter);
        }
        return BusinessDataServiceHelper.load(entityName, selectFields, filters.toArray(new QFilter[0]), null);
    }

    /**
     * 分配单据
     *
     * @param entityName
     * @param context
     * @return
     */
    protected DynamicObject[] getUnConfirmAllocBills(String entityName, CalcCheckContext context) {
        return getUnConfirmAllocBills(entityName, context, null);
    }

    /**
     * 分配单据
     *
     * @param entityName
     * @param context
     * @param filter
     * @return
     */
    protected DynamicObject[] getUnConfirmAllocBills(String entityName, CalcCheckContext context, QFilter filter) {
        // Starts from org, cost account, period and manuorg. The cost center condition is added
        // separately because cad_mfgfeeallocco keeps it in benefcostcenter, which is then also
        // loaded instead of costcenter.
        final QFilter commonFilter = getCommonOrgCostAccountFilter(context);
        String selectFields = "billno,costcenter";
        if ("cad_mfgfeeallocco".equals(entityName)) { // 制费分摊汇总单
            selectFields = "billno,benefcostcenter";
            if (!CadEmptyUtils.isEmpty(context.getCostCenterIds())) {
                commonFilter.and(new QFilter("benefcostcenter", "in", context.getCostCenterIds()));
            }
        } else {
            if (!CadEmptyUtils.isEmpty(context.getCostCenterIds())) {
                commonFilter.and(new QFilter("costcenter", "in", context.getCostCenterIds()));
            }
        }
        if (filter != null) {
            commonFilter.and(filter);
        }
        final QFilter statusFilter = new QFilter("allocstatus", "!=", "2"); // 分配状态不等于"已结束"
        // Only ids are queried first; the bills are then loaded by id with the chosen fields.
        DataSet ds = QueryServiceHelper.queryDataSet("filename", entityName, "id", new QFilter[]{commonFilter, statusFilter}, null);
        Set<Long> ids = new HashSet<>(10);
        //最多取前1W条数据
        for (Row row : ds) {
            ids.add(row.getLong("id"));
            if (ids.size() > 10000) {
                break;
            }
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        return BusinessDataServiceHelper.load(entityName, selectFields, idFilter.toArray());
    }

    /**
     * Loads bd_period through the cache with a metadata subtype limited to begindate and enddate.
     * Returns null when the period cannot be found, and otherwise a two-element array of start
     * then end.
     */
    protected Date[] getPeriodStartAndEndTime(Long periodId) {
        List<String> selectFields = new ArrayList<>(2);
        selectFields.add("begindate");
        selectFields.add("enddate");
        MainEntityType type = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_period", selectFields);
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(new Object[]{periodId}, type);
        if (CadEmptyUtils.isEmpty(periods)) {
            return null;
        }
        // The loaded map is keyed by the id passed in, so the same Long is used for the lookup.
        DynamicObject period = periods.get(periodId);
        if (period == null) {
            return null;
        }
        return new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    /**
     * 获取成本核算周期:成本账簿 启用
     *
     * @param orgId
     * @param costAccount
     * @param periodId
     */
    protected Map<String, Date> getDateByCostAccount(Long orgId, Long costAccount, Long periodId) {
        // Finds the org's enabled cost-account entry in cal_sysctrlentity to get its period type.
        // The period is accepted only if its id and period type both match. Any miss returns an
        // empty map, never null, so callers test for the begindate and enddate keys.
        Map<String, Date> date = new HashMap<>();
        // 组织+成本账簿+启用
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccount);
        QFilter qfIsEnabled = new QFilter("entry.isenabled", "=", true);
        // 成本核算周期
        DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.calpolicy.periodtype.id periodtypeid", new QFilter[]{qfOrg, qfCostAccount, qfIsEnabled});
        if (sysCtrlEntity == null || sysCtrlEntity.get("periodtypeid") == null) {
            return date;
        }

        QFilter qfId = new QFilter("id", "=", periodId);
        QFilter qfPeriodType = new QFilter("periodtype", "=", sysCtrlEntity.getLong("periodtypeid"));
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter[]{qfId, qfPeriodType});
        // A period with either date missing is treated like a missing period, so the map is never
        // half filled.
        if (period == null || period.get("begindate") == null || period.get("enddate") == null) {
            return date;
        }
        date.put("begindate", period.getDate("begindate"));
        date.put("enddate", period.getDate("enddate"));
        return date;
    }

    /**
     * org, cost account and period must equal the context values. Cost center and manuorg
     * conditions are added only for non-null, non-empty lists.
     */
    protected QFilter getCommonFilter(CalcCheckContext context) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("costaccount", "=", context.getCostAccountId()));
        filter.and(new QFilter("period", "=", context.getPeriodId()));
        if (context.getCostCenterIds() != null && context.getCostCenterIds().size() > 0) {
            filter.and(new QFilter("costcenter", "in", context.getCostCenterIds()));
        }
        if (context.getManuOrgIds() != null && context.getManuOrgIds().size() > 0) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        return filter;
    }

    /**
     * Same as getCommonFilter without the cost center condition, so callers can add their own cost
     * center field.
     */
    protected QFilter getCommonOrgCostAccountFilter(CalcCheckContext context) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("costaccount", "=", context.getCostAccountId()));
        filter.and(new QFilter("period", "=", context.getPeriodId()));
        if (context.getManuOrgIds() != null && context.getManuOrgIds().size() > 0) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        return filter;
    }

    /**
     * Matches on accountorg instead of org, with no cost account or period. Cost center and
     * manuorg conditions are added only when their lists are non-empty.
     */
    protected QFilter getSpecialOrgCostCenterFilter(Long orgId, List<Long> costCenterIds, List<Long> manuOrgIds) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filter.and(new QFilter("costcenter", "in", costCenterIds));
        }
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            filter.and(new QFilter("manuorg", "in", manuOrgIds));
        }
        return filter;
    }

    /**
     * Org plus optional cost center and manuorg conditions, without cost account or period.
     */
    protected QFilter getOrgCostCenterFilter(Long orgId, List<Long> costCenters, List<Long> manuOrgs) {
        QFilter filter = new QFilter("org", "=", orgId);
        if (!CadEmptyUtils.isEmpty(costCenters)) {
            filter.and(new QFilter("costcenter", "in", costCenters));
        }
        if (!CadEmptyUtils.isEmpty(manuOrgs)) {
            filter.and(new QFilter("manuorg", "in", manuOrgs));
        }
        return filter;
    }

    /**
     * Org and cost account without a period, narrowed by manuorg when the context lists any.
     */
    protected QFilter getOrgCostAccountFilter(CalcCheckContext context) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("costaccount", "in", context.getCostAccountId()));
        if (!CadEmptyUtils.isEmpty(context.getManuOrgIds())) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        return filter;
    }

    /**
     * Org alone, narrowed by manuorg when the context lists any.
     */
    protected QFilter getOrgAndManuOrgFilter(CalcCheckContext context) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        if (!CadEmptyUtils.isEmpty(context.getManuOrgIds())) {
            filter.and(new QFilter("manuorg", "in", context.getManuOrgIds()));
        }
        return filter;
    }


}
