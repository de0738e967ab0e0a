/*
 * Carries the outcome of an allocation run back to its caller: the success flag, reasons, bill
 * ids, error rows and counts. It is serializable so it can be passed between services. Apart from
 * success, which starts as true, every field stays null, false or 0 until it is set. The class
 * enforces no link between the counts, so totalCount is not forced to equal successCount plus
 * failCount, and it does not check that errorList agrees with success.
 */
package kd.macc.cad.common.output;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 分配执行结果。与 ExecuteResult 一样默认成功；其余字段未设置时为null或0。
 */
public class AllocResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否执行成功，默认成功
     */
    private boolean success = true;

    /**
     * 原因信息
     */
    private Map<String, String> reasonMap;

    /**
     * 处理的单据id
     */
    private Set<Long> billIds;

    /**
     * 错误明细
     */
    private List<String[]> errorList;

    /**
     * 分配报告是否含错误
     */
    private boolean reportContainError;

    /**
     * 总数
     */
    private int totalCount;

    /**
     * 成功数
     */
    private int successCount;

    /**
     * 失败数
     */
    private int failCount;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, String> reasonMap) {
        this.reasonMap = reasonMap;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public List<String[]> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<String[]> errorList) {
        this.errorList = errorList;
    }

    public boolean isReportContainError() {
        return reportContainError;
    }

    public void setReportContainError(boolean reportContainError) {
        this.reportContainError = reportContainError;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
