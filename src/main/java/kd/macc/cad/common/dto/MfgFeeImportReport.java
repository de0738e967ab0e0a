/*
 * Accumulates the outcome of one manufacturing-fee collection run and converts it into a
 * cad_mfgfee_report dynamic object. Callers open a step with logReportDetail. Tips, errors, check
 * descriptions and status changes then go to the last step in collectReportDetails. logError and
 * logTipMarkError also raise the report-level error flag. Reasons per bill number build up
 * separately in billNoReasonMap, while configs and diffs are gathered in their own collections.
 * Either transfer2Dynamic overload then writes the config set, the step list and the sorted diffs
 * into the configentry, stepentry and diffentry collections; only the no-argument overload also
 * fills header fields.
 */
package kd.macc.cad.common.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 制造费用采集方案执行报告
 *
 */

@SdkDeprecated
public class MfgFeeImportReport implements Serializable {

    private Long id;
    private String billNo;

    private Long orgId;

    private String appNum;

    private Long creator;

    private Date createTime;

    /**
     * A set, so configs with equal org, period, book and source bill (per
     * MfgFeeReportConfig.equals) collapse into one configentry row; HashSet iteration fixes no row
     * order.
     */
    private Set<MfgFeeReportConfig> mfgFeeReportConfigSet = new HashSet<>(16);

    /**
     * Steps in the order they were opened; the last element is the current step that the logging
     * methods write to.
     */
    private List<CollectReportDetail> collectReportDetails = new ArrayList<>();

    /**
     * Sorted in place by bill number then seq during conversion, so the order of this list changes
     * after either transfer2Dynamic call.
     */
    private List<CollectDiff> collectDiffs = Lists.newArrayListWithExpectedSize(128);

    /**
     * Values are reasons joined with a full-width semicolon by logErrorMsg; the map is public and
     * also returned live by its getter.
     */
    public Map<String, String> billNoReasonMap = Maps.newHashMapWithExpectedSize(128);

    /**
     * 报告中是否存在异常记录
     */
    private Boolean error = false;

    public Long getId() {
        return id;
    }

    @SdkDeprecated
    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    @SdkDeprecated
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    @SdkDeprecated
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppNum() {
        return appNum;
    }

    @SdkDeprecated
    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Long getCreator() {
        return creator;
    }

    @SdkDeprecated
    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    @SdkDeprecated
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    /**
     * Returns the live set itself, so callers add configs by mutating it.
     */
    @SdkDeprecated
    public Set<MfgFeeReportConfig> getMfgFeeReportConfigSet() {
        return mfgFeeReportConfigSet;
    }

    public List<CollectReportDetail> getCollectReportDetails() {
        return collectReportDetails;
    }

    public List<CollectDiff> getCollectDiffs() {
        return collectDiffs;
    }


    /**
     * Creates a new cad_mfgfee_report, copies the header fields with billstatus fixed to "C", then
     * appends the same entries that the overload below writes.
     */
    @SdkDeprecated
    public DynamicObject transfer2Dynamic() {
        DynamicObject mfgFeeReport = BusinessDataServiceHelper.newDynamicObject("cad_mfgfee_report");

        mfgFeeReport.set("id", this.id);
        mfgFeeReport.set("billno", this.billNo);
        mfgFeeReport.set("org", this.orgId);
        mfgFeeReport.set("creator", this.creator);
        mfgFeeReport.set("createtime", this.createTime);
        mfgFeeReport.set("error", this.error);
        mfgFeeReport.set("billstatus", "C");
        mfgFeeReport.set("appnum", appNum);

        if (!this.mfgFeeReportConfigSet.isEmpty()) {
            DynamicObjectCollection configEntry = mfgFeeReport.getDynamicObjectCollection("configentry");
            for (MfgFeeReportConfig reportConfig : this.mfgFeeReportConfigSet) {
                DynamicObject config = configEntry.addNew();
                config.set("accountorg", reportConfig.getAccountOrgId());
                config.set("period", reportConfig.getPeriodId());
                config.set("accountbook", reportConfig.getAccountBook());
                config.set("srcbill", reportConfig.getSrcBill());
            }
        }

        if (!this.collectReportDetails.isEmpty()) {
            DynamicObjectCollection stepEntry = mfgFeeReport.getDynamicObjectCollection("stepentry");
            // The list position i is handed to each detail together with its new row, so the step
            // rows follow the order the steps were opened.
            for (int i = 0; i < this.collectReportDetails.size(); i++) {
                DynamicObject dynamicObject = stepEntry.addNew();
                CollectReportDetail collectReportDetail = this.collectReportDetails.get(i);
                collectReportDetail.transfer2Dynamic(dynamicObject, i);
            }
        }

        if (!this.collectDiffs.isEmpty()) {
            DynamicObjectCollection diffEntity = mfgFeeReport.getDynamicObjectCollection("diffentry");
            // Sorting before the loop makes index i follow bill number and then seq; both must be
            // non-null, or Comparator.comparing throws NullPointerException.
            this.collectDiffs.sort(Comparator.comparing(CollectDiff::getBillNo).thenComparing(CollectDiff::getSeq));
            for (int i = 0; i < this.collectDiffs.size(); i++) {
                DynamicObject colDiff = diffEntity.addNew();
                CollectDiff collectDiff = this.collectDiffs.get(i);
                collectDiff.transfer2MfgDynamic(colDiff, i);
            }
        }
        return mfgFeeReport;
    }

    /**
     * Entries already present on the passed object stay, so calling this twice on the same object
     * adds every row twice.
     */
    public DynamicObject transfer2Dynamic(DynamicObject mfgFeeReport) {
        // 只追加分录数据，表头字段不在此处设置

        if (!this.mfgFeeReportConfigSet.isEmpty()) {
            DynamicObjectCollection configEntry = mfgFeeReport.getDynamicObjectCollection("configentry");
            for (MfgFeeReportConfig reportConfig : this.mfgFeeReportConfigSet) {
                DynamicObject config = configEntry.addNew();
                config.set("accountorg", reportConfig.getAccountOrgId());
                config.set("period", reportConfig.getPeriodId());
                config.set("accountbook", reportConfig.getAccountBook());
                config.set("srcbill", reportConfig.getSrcBill());
            }
        }

        if (!this.collectReportDetails.isEmpty()) {
            DynamicObjectCollection stepEntry = mfgFeeReport.getDynamicObjectCollection("stepentry");
            for (int i = 0; i < this.collectReportDetails.size(); i++) {
                DynamicObject dynamicObject = stepEntry.addNew();
                CollectReportDetail collectReportDetail = this.collectReportDetails.get(i);
                collectReportDetail.transfer2Dynamic(dynamicObject, i);
            }
        }

        if (!this.collectDiffs.isEmpty()) {
            DynamicObjectCollection diffEntity = mfgFeeReport.getDynamicObjectCollection("diffentry");
            this.collectDiffs.sort(Comparator.comparing(CollectDiff::getBillNo).thenComparing(CollectDiff::getSeq));
            for (int i = 0; i < this.collectDiffs.size(); i++) {
                DynamicObject colDiff = diffEntity.addNew();
                CollectDiff collectDiff = this.collectDiffs.get(i);
                collectDiff.transfer2MfgDynamic(colDiff, i);
            }
        }
        return mfgFeeReport;
    }

    public Map<String, String> getBillNoReasonMap() {
        return billNoReasonMap;
    }

    /**
     * 获取当前步骤记录
     *
     * @return CollectReportDetail
     */
    public CollectReportDetail getCurrentEntry() {
        // Returns the last step. When no step was opened, it returns a fresh detail carrying the
        // "not entered processing" message; that detail is not added to collectReportDetails here
        // and so never reaches stepentry.
        List<CollectReportDetail> entryEntity = this.getCollectReportDetails();
        if (entryEntity != null && entryEntity.size() > 0) {
            return entryEntity.get(entryEntity.size() - 1);
        }
        return new CollectReportDetail(ResManager.loadKDString("未进入处理，报告错误。",
                "MfgFeeImportReport_0", "macc-cad-common"));
    }

    @SdkDeprecated
    public void logTip(String tip, String tipTag) {
        // Writes only to the current step; unlike logTipMarkError, it leaves the error flag
        // unchanged.
        CollectReportDetail currentEntry = this.getCurrentEntry();
        currentEntry.logTip(tip, tipTag);
    }

    @SdkDeprecated
    public void logError(Throwable e, String errorMsg) {
        CollectReportDetail currentEntry = this.getCurrentEntry();
        currentEntry.logError(e, errorMsg);
        // Nothing here resets the flag, so once set it stays true in the saved report's error
        // field unless setError is called.
        this.error = true;
    }

    /**
     * 根据step，创建一个新的执行步骤记录
     *
     * @param step 步骤名称
     */
    @SdkDeprecated
    public void logReportDetail(String step) {
        // The new step becomes current at once; call this before logStatusChange or logCheckDesc,
        // which throw when no step exists.
        CollectReportDetail collectReportDetail = new CollectReportDetail(step);
        this.collectReportDetails.add(collectReportDetail);
    }

    /**
     * 变更当前执行步骤的状态，没有执行步骤时抛出异常
     *
     * @param collectStatus 新状态
     * @param tip 提示信息
     */
    public void logStatusChange(CollectStatus collectStatus, String tip) {
        // Unlike getCurrentEntry, there is no fallback detail: an empty step list raises
        // KDBizException.
        if (this.collectReportDetails.size() > 0) {
            CollectReportDetail collectReportDetail = this.collectReportDetails.get(this.collectReportDetails.size() - 1);
            collectReportDetail.statusChange(collectStatus, tip);
        } else {
            throw new KDBizException(ResManager.loadKDString("未找到正在进行的步骤，无法进行状态转变。",
                    "MfgFeeImportReport_1", "macc-cad-common"));
        }
    }

    /**
     * 按key记录报告信息
     *
     * @param key 单据编号等
     * @param msg 报告信息
     */
    public void logErrorMsg(String key, String msg) {
        // A blank key or message is ignored, so no entry is created for it.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(msg)) {
            return;
        }
        // 将添加过的原因添加到map里，保证不会出现重复
        if (billNoReasonMap.containsKey(key) && !billNoReasonMap.get(key).contains(msg)) {
            String errorMsg = billNoReasonMap.get(key);
            String allMsg = errorMsg.concat("；").concat(msg);
            billNoReasonMap.put(key, allMsg);
        } else if (!billNoReasonMap.containsKey(key)) {
            billNoReasonMap.put(key, msg);
        }
    }

    @SdkDeprecated
    public void logCheckDesc(String checkDesc) {
        // The same precondition and resource key (MfgFeeImportReport_1) as logStatusChange, so the
        // thrown message speaks of a status change.
        if (this.collectReportDetails.size() > 0) {
            CollectReportDetail collectReportDetail = this.collectReportDetails.get(this.collectReportDetails.size() - 1);
            collectReportDetail.logCheckDesc(checkDesc);
        } else {
            throw new KDBizException(ResManager.loadKDString("未找到正在进行的步骤，无法进行状态转变。",
                    "MfgFeeImportReport_1", "macc-cad-common"));
        }
    }

    @SdkDeprecated
    public void logTipMarkError(String tip, String tipTag) {
        // Same as logTip, but it also marks the whole report as erroneous.
        this.error = true;
        CollectReportDetail currentEntry = this.getCurrentEntry();
        currentEntry.logTip(tip, tipTag);
    }
}
