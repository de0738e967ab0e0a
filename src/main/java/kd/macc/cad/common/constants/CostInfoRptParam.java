/*
 * Holds the cost information report's filter: target cost types, update record ids keyed by text,
 * and update bill ids. All three start null, and the setters store the caller's collections as
 * given. Readers must handle null, and they see any later changes the caller makes to those
 * collections.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 成本信息报表参数（从成本更新结果跳转时按JSON传入报表）。未设置的字段为null。
 */
public class CostInfoRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    // 目标成本类型
    private List<Long> targetCostTypeIds;

    // 成本更新记录id
    private Map<String, Long> updateIds;

    // 成本更新单id
    private List<Long> updateBillIds;

    public List<Long> getTargetCostTypeIds() {
        return targetCostTypeIds;
    }

    public void setTargetCostTypeIds(List<Long> targetCostTypeIds) {
        this.targetCostTypeIds = targetCostTypeIds;
    }

    public Map<String, Long> getUpdateIds() {
        return updateIds;
    }

    public void setUpdateIds(Map<String, Long> updateIds) {
        this.updateIds = updateIds;
    }

    public List<Long> getUpdateBillIds() {
        return updateBillIds;
    }

    public void setUpdateBillIds(List<Long> updateBillIds) {
        this.updateBillIds = updateBillIds;
    }
}
