/*
 * Collects one allocation run's scope, its check items and its error detail rows in memory. The
 * status starts as STATUS_OK. Nothing in this class changes it when details are added; it changes
 * only through setStatus. checkItems and details have getters but no setters, so they are filled
 * in place through the live collections those getters return.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 分配报告：一次分配的范围（组织、账簿、期间、类型、应用）、检查项（编码 -> 说明）和检查明细。
 * 状态 "1" 表示没有错误明细；加入任何明细后状态为 "2"。由 AllocReportHelper 创建、填写和保存
 * （cad_allocreport 及 cad_allocreportdetail）。
 */
public class AllocReport implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 没有错误明细
     */
    public static final String STATUS_OK = "1";

    /**
     * 有错误明细
     */
    public static final String STATUS_ERROR = "2";

    // 报告id，保存时生成
    private Long id;
    // 核算组织
    private Long orgId;
    // 成本账簿
    private Long costAccountId;
    // 期间
    private Long periodId;
    // 报告类型，如 "10"
    private String type;
    // 应用编码，如 "aca"
    private String appNum;
    // 状态
    private String status = STATUS_OK;
    // 检查项：编码 -> 说明，按加入顺序
    private Map<String, String> checkItems = new LinkedHashMap<>(16);
    // 检查明细：{检查项编码(可空), 成本中心id, 说明}
    private List<Object[]> details = new ArrayList<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Insertion order is kept, and putting an existing code again replaces its text without moving
     * its position.
     */
    public Map<String, String> getCheckItems() {
        return checkItems;
    }

    /**
     * Each entry is an untyped Object[]. The element order {item code, cost center id, text} is
     * held only by convention, so readers cast by position.
     */
    public List<Object[]> getDetails() {
        return details;
    }
}
