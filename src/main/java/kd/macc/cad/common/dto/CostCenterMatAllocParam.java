/*
 * Carries the inputs for a material cost allocation run across cost centers. Organization, cost
 * account, period and app come in through a constructor. Cost type, currency, precision, report
 * and the merge flag are set afterwards through setters. Values are stored as given, with no
 * checks.
 */
package kd.macc.cad.common.dto;

import java.util.List;

/**
 * <p>
 * 描述: 材料费分摊参数
 */
public class CostCenterMatAllocParam {
    // 组织
    private Long orgId;
    // 成本核算档案
    private Long costAccountId;
    // 成本核算档案编码
    private String costAccountNumber;
    // 成本类型
    private Long costTypeId;
    // 本位币
    private Long currencyId;
    // 金额精度
    private Integer amtPrecision;
    // app
    private String app;
    // 核算期间
    private Long periodId;
    // 进度标识
    private String progressId;
    // 报告
    private AllocReport report;
    // 选择的成本中心
    List<Object> costCenterIds;

    // 是否合并
    private Boolean merge;

    /**
     * Shorter form for runs with no cost center selection or progress id; both stay null until
     * their setters run.
     */
    public CostCenterMatAllocParam(Long orgId, Long costAccountId, String app, Long periodId) {
        this(orgId, costAccountId, null, app, periodId, null);
    }

    /**
     * costAccountNumber, costTypeId, currencyId, amtPrecision, report and merge are not taken here
     * and stay null until set.
     */
    public CostCenterMatAllocParam(Long orgId, Long costAccountId, List<Object> costCenterIds,
                                   String app, Long periodId, String progressId) {
        this.orgId = orgId;
        this.costAccountId = costAccountId;
        this.app = app;
        this.periodId = periodId;
        this.progressId = progressId;
        this.costCenterIds = costCenterIds;
    }

    /**
     * merge is a Boolean that starts null, so unboxing it before setMerge runs throws
     * NullPointerException.
     */
    public Boolean getMerge() {
        return merge;
    }

    public void setMerge(Boolean merge) {
        this.merge = merge;
    }

    /**
     * Returns the stored list itself, so a change a caller makes to it is seen by every holder of
     * this parameter.
     */
    public List<Object> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Object> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public String getCostAccountNumber() {
        return costAccountNumber;
    }

    public void setCostAccountNumber(String costAccountNumber) {
        this.costAccountNumber = costAccountNumber;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * amtPrecision is an Integer and can still be null when read.
     */
    public Integer getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(Integer amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public AllocReport getReport() {
        return report;
    }

    public void setReport(AllocReport report) {
        this.report = report;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getProgressId() {
        return progressId;
    }

    public void setProgressId(String progressId) {
        this.progressId = progressId;
    }
}
