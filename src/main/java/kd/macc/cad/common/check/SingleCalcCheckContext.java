/*
 * Carries one check item's settings in and its outcome out, as mutable fields. pass starts true
 * and the detail list starts empty, so an item that records nothing reads as passed with no
 * details. checkLevel is text, so comparisons must use the strings "1" and "2", not numbers.
 */
package kd.macc.cad.common.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 单个检查项的上下文：检查项配置（来自检查任务设置）和本次检查的结果。
 * 检查项在doCheck中通过setPass、setCheckResult和明细列表记录结果，默认通过。
 */
public class SingleCalcCheckContext implements Serializable {

    private static final long serialVersionUID = 1L;

    // 检查项id
    private Long itemId;
    // 检查项名称
    private String itemName;
    // 检查级别："1"提醒，"2"不通过
    private String checkLevel;
    // 检查结果说明
    private String checkResult;
    // 处理建议
    private String itemOpSuggest;
    // 检查项描述
    private String itemDesc;
    // 错误日志
    private String itemErrorlog;
    // 业务对象
    private String bizObject;
    // 自定义过滤条件
    private String customFilter;
    // 本检查项所占进度
    private int unitProcess;
    // 是否通过，默认通过
    private boolean pass = true;
    // 明细结果，检查项直接往里添加
    private List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>(10);

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getCheckLevel() {
        return checkLevel;
    }

    /**
     * The level is stored separately from pass. A level of "1" neither sets nor clears pass.
     */
    public void setCheckLevel(String checkLevel) {
        this.checkLevel = checkLevel;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public String getItemOpSuggest() {
        return itemOpSuggest;
    }

    public void setItemOpSuggest(String itemOpSuggest) {
        this.itemOpSuggest = itemOpSuggest;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public String getItemErrorlog() {
        return itemErrorlog;
    }

    public void setItemErrorlog(String itemErrorlog) {
        this.itemErrorlog = itemErrorlog;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getCustomFilter() {
        return customFilter;
    }

    public void setCustomFilter(String customFilter) {
        this.customFilter = customFilter;
    }

    public int getUnitProcess() {
        return unitProcess;
    }

    /**
     * A plain int share of progress. It is 0 until set, and no range is checked.
     */
    public void setUnitProcess(int unitProcess) {
        this.unitProcess = unitProcess;
    }

    /**
     * Stays true until an item calls setPass(false). A later setPass(true) overwrites that
     * failure.
     */
    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    /**
     * Returns the live list, so items add their details to it directly. setCheckDetailResult
     * replaces the list and accepts null, which later adds would then fail on.
     */
    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(List<CalcCheckDetailResultInfo> checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }
}
