/*
 * Collects a step-by-step log of a plan-fee import run and turns it into a cad_mfgfee_report
 * dynamic object. Callers open a step with logReportDetail. The tip, error, status-change and
 * check-description calls then write to the last step in collectReportDetails. logError and
 * logTipMarkError also raise the shared error flag. transfer2Dynamic copies the header fields and
 * that flag, then adds one configentry row per config and one stepentry row per step, in list
 * order.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.enums.CollectStatus;

public class PlanFeeImportReport implements Serializable {
    private Long id;

    private String billNo;

    private Long orgId;

    private String appNum;

    private Long creator;

    private Date createTime;

    /**
     * Each element becomes one configentry row. Configs that MfgFeeReportConfig's equals and
     * hashCode treat as equal are kept once, and HashSet iteration order, and so row order, is not
     * fixed.
     */
    private Set<MfgFeeReportConfig> mfgFeeReportConfigSet = new HashSet<>(16);

    /**
     * Ordered step log. When it is not empty, its last element is the step that every tip, error,
     * status and check call writes to.
     */
    private List<CollectReportDetail> collectReportDetails = new ArrayList<CollectReportDetail>();

    /**
     * Starts false. Only logError, logTipMarkError and setError change it, and nothing here resets
     * it after a failure.
     */
    private Boolean error = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    public Set<MfgFeeReportConfig> getMfgFeeReportConfigSet() {
        return mfgFeeReportConfigSet;
    }

    public List<CollectReportDetail> getCollectReportDetails() {
        return collectReportDetails;
    }

    public DynamicObject transfer2Dynamic() {
        // Header values are copied as stored, nulls included, and billstatus is always written as
        // the fixed value "C".
        DynamicObject mfgFeeReport = BusinessDataServiceHelper.newDynamicObject("cad_mfgfee_report");
        mfgFeeReport.set("id", this.id);
        mfgFeeReport.set("billno", this.billNo);
        mfgFeeReport.set("org", this.orgId);
        mfgFeeReport.set("creator", this.creator);
        mfgFeeReport.set("createtime", this.createTime);
        mfgFeeReport.set("error", this.error);
        mfgFeeReport.set("billstatus", "C");
        mfgFeeReport.set("appnum", this.appNum);
        // An empty set adds no configentry rows at all, so the collection is never fetched.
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

            // Each step gets a fresh stepentry row and its 0-based position i, so the first logged
            // step is written with index 0.
            for(int i = 0; i < this.collectReportDetails.size(); ++i) {
                DynamicObject dynamicObject = stepEntry.addNew();
                CollectReportDetail collectReportDetail = this.collectReportDetails.get(i);
                collectReportDetail.transfer2Dynamic(dynamicObject, i);
            }
        }

        return mfgFeeReport;
    }

    public CollectReportDetail getCurrentEntry() {
        List<CollectReportDetail> entryEntity = this.getCollectReportDetails();
        // With no step logged yet, this returns a new detail that is not added to the list, so
        // anything logged to it never reaches transfer2Dynamic.
        return entryEntity != null && entryEntity.size() > 0 ? entryEntity.get(entryEntity.size() - 1) : new CollectReportDetail(ResManager.loadKDString("未进入处理，报告错误。", "PlanFeeImportReport_0", "macc-cad-common", new Object[0]));
    }

    public void logTip(String tip, String tipTag) {
        CollectReportDetail currentEntry = this.getCurrentEntry();
        currentEntry.logTip(tip, tipTag);
    }

    public void logError(Throwable e, String errorMsg) {
        CollectReportDetail currentEntry = this.getCurrentEntry();
        currentEntry.logError(e, errorMsg);
        // The flag is raised after the entry records the error, so an exception from logError
        // leaves it unchanged.
        this.error = true;
    }

    /**
     * Appends a new step, which becomes the target of later log calls until the next
     * logReportDetail.
     */
    public void logReportDetail(String step) {
        CollectReportDetail collectReportDetail = new CollectReportDetail(step);
        this.collectReportDetails.add(collectReportDetail);
    }

    public void logStatusChange(CollectStatus collectStatus, String tip) {
        CollectReportDetail collectReportDetail;
        // Unlike logTip, this throws KDBizException when no step exists, instead of writing to a
        // throwaway entry.
        if (this.collectReportDetails.size() > 0) {
            collectReportDetail = this.collectReportDetails.get(this.collectReportDetails.size() - 1);
            collectReportDetail.statusChange(collectStatus, tip);
        } else {
            throw new KDBizException(ResManager.loadKDString("未找到正在进行的步骤，无法进行状态转变。", "PlanFeeImportReport_1", "macc-cad-common", new Object[0]));
        }
    }

    public void logCheckDesc(String checkDesc) {
        CollectReportDetail collectReportDetail;
        // Same guard as logStatusChange, and it throws with the same message key when no step has
        // been opened.
        if (this.collectReportDetails.size() > 0) {
            collectReportDetail = this.collectReportDetails.get(this.collectReportDetails.size() - 1);
            collectReportDetail.logCheckDesc(checkDesc);
        } else {
            throw new KDBizException(ResManager.loadKDString("未找到正在进行的步骤，无法进行状态转变。", "PlanFeeImportReport_1", "macc-cad-common", new Object[0]));
        }
    }

    public void logTipMarkError(String tip, String tipTag) {
        // Works like logTip but marks the whole report as failed, and the flag is set before the
        // tip is written.
        this.error = true;
        CollectReportDetail currentEntry = this.getCurrentEntry();
        currentEntry.logTip(tip, tipTag);
    }
}
