/*
 * Mutable holder of progress state for a running operation: description, completed count, total,
 * unit, error or success text, stage duration and a closed flag. Several accessors carry
 * @SdkDeprecated while their counterparts do not; for example, getOpContent is plain but
 * setOpContent is marked. No validation or computation happens here.
 */
package kd.macc.cad.common.dto;

import kd.sdk.annotation.SdkDeprecated;

public class ProgressParamDto {
    //描述
    private String opContent;
    //当前值
    private Integer complete;
    //总数
    private Integer total;
    //单位
    private String unit;
    //失败描述，失败时才有值
    private String error;
    //成功描述，成功时才有值
    private String success;
    //当前阶段耗时
    private Integer durationTimes;
    //是否已经关闭
    private boolean colseFlag = false;

    public String getOpContent() {
        return opContent;
    }

    @SdkDeprecated
    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    /**
     * complete is a boxed Integer and stays null until set, so computing a ratio with getTotal
     * needs a null check before unboxing.
     */
    @SdkDeprecated
    public Integer getComplete() {
        return complete;
    }

    @SdkDeprecated
    public void setComplete(Integer complete) {
        this.complete = complete;
    }

    @SdkDeprecated
    public Integer getTotal() {
        return total;
    }

    @SdkDeprecated
    public void setTotal(Integer total) {
        this.total = total;
    }

    public String getUnit() {
        return unit;
    }

    @SdkDeprecated
    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Holds text only when the operation failed. The class does not clear success when error is
     * set, or the other way round.
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    /**
     * Boxed as well, so it is null until setDurationTimes is called.
     */
    public Integer getDurationTimes() {
        return durationTimes;
    }

    @SdkDeprecated
    public void setDurationTimes(Integer durationTimes) {
        this.durationTimes = durationTimes;
    }

    /**
     * Starts false and changes only through setColseFlag.
     */
    public boolean getColseFlag() {
        return colseFlag;
    }

    public void setColseFlag(boolean colseFlag) {
        this.colseFlag = colseFlag;
    }
}
