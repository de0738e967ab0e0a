/*
 * One detail row of a check item's result, pairing a cost center id with its explanatory text.
 * Both fields start null, and nothing here requires either to be set.
 */
package kd.macc.cad.common.check;

import java.io.Serializable;

/**
 * 检查项的一条明细结果：成本中心及明细说明
 */
public class CalcCheckDetailResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    // 成本中心
    private Long costCenter;
    // 明细结果说明
    private String checkDetailResult;

    public Long getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }
}
