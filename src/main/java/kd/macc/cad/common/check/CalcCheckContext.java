/*
 * Holds the scope and running totals of one check run as plain mutable state, with no validation.
 * The collection fields start empty, but their setters accept any value, including null. So they
 * stay non-null only while callers pass non-null values. Because every action in a batch shares
 * this object, totals and scope changes made by one action are visible to the next.
 */
package kd.macc.cad.common.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一次合法性检查的上下文：检查范围（组织、账簿、期间、成本中心、生产组织）、任务信息，
 * 以及各检查项执行后累计的提醒数和不通过数。同一批检查动作共享同一个对象。
 * 集合字段初始为空集合，不为null。
 */
public class CalcCheckContext implements Serializable {

    private static final long serialVersionUID = 1L;
    // 核算组织
    private Long orgId;
    // 成本账簿
    private Long costAccountId;
    // 期间
    private Long periodId;
    // 成本类型
    private Long costTypeId;
    // 币别
    private Long currencyId;
    // 检查结果（报告/任务记录）id，结果按任务类型写入对应实体
    private Long checkResultId;
    // 任务记录id
    private Long taskId;
    // 任务类型，如 cad_stdcalcnew、sca_finishcalwizards
    private String taskType;
    // 应用编码
    private String appNum;
    // 集团账簿类型
    private String groupAccountType;
    // 成本中心范围，为空表示不限
    private List<Long> costCenterIds = new ArrayList<>(10);
    // 生产组织范围，为空表示不限（从不为null）
    private Set<Long> manuOrgIds = new HashSet<>(10);
    // 期间开始日期
    private Date periodStartDate;
    // 期间结束日期
    private Date periodEndDate;
    // 其它参数，如 checkCostobjectIds
    private Map<String, Object> params = new HashMap<>(16);
    // 检查模式：1 计算之前检查，其它为计算之后检查
    private int checkMode;
    // 提醒的检查项数
    private int remindCount;
    // 不通过的检查项数
    private int failCount;
    // 是否按集团账簿类型取集团组织和账簿字段过滤
    private boolean extMarkup;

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

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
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

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getGroupAccountType() {
        return groupAccountType;
    }

    public void setGroupAccountType(String groupAccountType) {
        this.groupAccountType = groupAccountType;
    }

    /**
     * Returns the live list, so an action that adds ids changes the scope for every later action
     * sharing this context.
     */
    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    /**
     * Also returns the live set. Calling setManuOrgIds(null) would undo the never-null state the
     * field starts with.
     */
    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    /**
     * Live map of untyped values: get on a missing key gives null, and readers must cast what they
     * find, such as the value under checkCostobjectIds.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Only 1 selects the before-calculation check. The default 0 of a new context, and every other
     * value, mean after.
     */
    public int getCheckMode() {
        return checkMode;
    }

    public void setCheckMode(int checkMode) {
        this.checkMode = checkMode;
    }

    public int getRemindCount() {
        return remindCount;
    }

    /**
     * There is no increment method. An action adds one with setRemindCount(getRemindCount() + 1),
     * and the new total is seen by later actions.
     */
    public void setRemindCount(int remindCount) {
        this.remindCount = remindCount;
    }

    public int getFailCount() {
        return failCount;
    }

    /**
     * Starts at 0 for a new context. Nothing here resets it, so a reused context keeps the earlier
     * total.
     */
    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    /**
     * Defaults to false, so filtering by group org and account fields happens only after a caller
     * turns it on.
     */
    public boolean isExtMarkup() {
        return extMarkup;
    }

    public void setExtMarkup(boolean extMarkup) {
        this.extMarkup = extMarkup;
    }
}
