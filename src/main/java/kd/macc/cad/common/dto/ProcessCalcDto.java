/*
 * Carries one allocation row for a process step. The row is keyed by resource, sub-element, cost
 * type and process entry, with the process sequence and operation number alongside. It holds a
 * quantity, a standard rate and an allocated amount. No calculation happens here: values are
 * stored and returned as given.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProcessCalcDto implements Serializable {
    //元素id
    private Long resource;
    //辅助要素id
    private Long subElement;
    //成本项目id
    private Long costType;
    //工序id
    private Long processEntryId;
    //工序序列
    private String processSeq;
    //工序号
    private String operationNo;
    /**
     * The value is stored without any check, and no allowed values are defined in this class.
     */
    private String calType;

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    //产量
    private BigDecimal qty;
    //标准分配率
    private BigDecimal price;
    //工时分摊金额
    private BigDecimal cost;

    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = subElement;
    }

    public Long getCostType() {
        return costType;
    }

    public void setCostType(Long costType) {
        this.costType = costType;
    }

    public Long getResource() {
        return resource;
    }

    public void setResource(Long resource) {
        this.resource = resource;
    }

    /**
     * qty, price and cost have no initializer, so they stay null until set, and arithmetic on an
     * unset getter result throws NullPointerException.
     */
    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public String getProcessSeq() {
        return processSeq;
    }

    public void setProcessSeq(String processSeq) {
        this.processSeq = processSeq;
    }

    public String getOperationNo() {
        return operationNo;
    }

    public void setOperationNo(String operationNo) {
        this.operationNo = operationNo;
    }

    public Long getProcessEntryId() {
        return processEntryId;
    }

    public void setProcessEntryId(Long processEntryId) {
        this.processEntryId = processEntryId;
    }
}
