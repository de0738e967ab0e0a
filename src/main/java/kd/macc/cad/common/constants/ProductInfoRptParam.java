/*
 * Holds the product cost report's scope: org, cost account, a period range given by ids, and
 * update bill ids. Every field starts null. Nothing checks that both periods are set or that the
 * start comes before the end.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.List;

/**
 * 产品成本信息报表参数（从成本更新结果跳转时按JSON传入报表）。未设置的字段为null。
 */
public class ProductInfoRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    // 核算组织
    private Long orgId;

    // 成本账簿
    private Long costAccountId;

    // 开始期间
    private Long startPeriodId;

    // 结束期间
    private Long endPeriodId;

    // 成本更新单id
    private List<Long> updateBillIds;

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

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    /**
     * Returns the list that was stored, not a copy, so changes made through it reach this
     * parameter.
     */
    public List<Long> getUpdateBillIds() {
        return updateBillIds;
    }

    public void setUpdateBillIds(List<Long> updateBillIds) {
        this.updateBillIds = updateBillIds;
    }
}
