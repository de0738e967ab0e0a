/*
 * Parameter holder handed to a cost calculation run. It carries the account book, manufacturing
 * org, accounting org, current and previous period, amount precision, date range, task ids, app
 * number, process cost mode and a debug cost-object id. The primitive ids read as 0 when never
 * set, while the dates, task ids and appNum read as null. Only setManuorgId treats its input
 * specially: it maps null to 0.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 成本计算参数
 */
public class ProcessInCalcParam implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starts false and changes only through setFinishCalc.
     */
    private boolean finishCalc = false;
    /**
     * 成本核算账簿id
     */
    private long costaccountId;

    /**
     * 生产组织id
     */
    private long manuorgId;

    /**
     * 期间id
     */
    private long periodId;

    /**
     * 金额精度
     */
    private int amtPricision;

    /**
     * 核算组织id
     */
    private long orgId;

    /**
     * 上一期间id
     */
    private long prePeriodId;

    /**
     * 开始日期
     */
    private Date startDate = null;

    /**
     * 结束日期
     */
    private Date endDate = null;

    /**
     * 成本计算任务执行记录id
     */
    private Long taskEntryId = null;

    /**
     * 成本计算任务记录id
     */
    private Long taskRecordId = null;

    /**
     * 应用名cad/cal
     */
    private String appNum;

    /**
     * 工序分步方式
     */
    private int processCostMode = 0;

    /**
     * 调试成本对象
     */
    private long debugCostobjectId = 0L;

    public boolean isFinishCalc() {
        return finishCalc;
    }

    public void setFinishCalc(boolean finishCalc) {
        this.finishCalc = finishCalc;
    }

    public long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public long getManuorgId() {
        return manuorgId;
    }

    /**
     * Takes a boxed Long so callers can pass a nullable value, and null is stored as 0 instead of
     * throwing on unboxing. The getter therefore cannot tell "unset" from null input.
     */
    public void setManuorgId(Long manuorgId) {
        if (manuorgId == null) {
            this.manuorgId = 0;
        } else {
            this.manuorgId = manuorgId;
        }

    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    /**
     * The setter accepts any int, negatives included, without a range check.
     */
    public int getAmtPricision() {
        return amtPricision;
    }

    public void setAmtPricision(int amtPricision) {
        this.amtPricision = amtPricision;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getPrePeriodId() {
        return prePeriodId;
    }

    public void setPrePeriodId(long prePeriodId) {
        this.prePeriodId = prePeriodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Boxed, so this returns null until setTaskRecordId is called, and callers must check before
     * unboxing.
     */
    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    /**
     * Also boxed and null by default, so it can be unset independently of taskRecordId.
     */
    public Long getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(Long taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    /**
     * Defaults to 0, and the setter stores any int without validating it against known modes.
     */
    public int getProcessCostMode() {
        return processCostMode;
    }

    public void setProcessCostMode(int processCostMode) {
        this.processCostMode = processCostMode;
    }

    /**
     * Defaults to 0L when never set.
     */
    public long getDebugCostobjectId() {
        return debugCostobjectId;
    }

    public void setDebugCostobjectId(long debugCostobjectId) {
        this.debugCostobjectId = debugCostobjectId;
    }
}
