/*
 * Holds one cost center's collection settings and copies them into a configentry row through
 * transfer2Dynamic. The class has only setters, so its values leave it only through that method.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 归集报告中一个成本中心的归集配置：来源工作中心、来源生产组织、来源行政组织、归集范围和核算方法。
 * transfer2Dynamic 写入 cad_colreport 的 configentry 行。
 */
public class CollectConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    // 成本中心
    private Long costCenter;
    // 来源工作中心
    private List<Long> srcWorkCenters;
    // 来源生产组织
    private List<Long> srcOrgs;
    // 来源行政组织
    private List<Long> srcAdminOrgs;
    // 归集范围
    private String colRange;
    // 核算方法（显示文本）
    private String calMethod;

    /**
     * 写入配置分录行；多选字段每个id一行（fbasedataid），为空的列表不写。
     */
    public DynamicObject transfer2Dynamic(DynamicObject row) {
        row.set("costcenter", costCenter);
        // Each id becomes a new row with fbasedataid set. Calling this twice on one row appends
        // the ids again: two source work centers would give four rows.
        addMulIds(row.getDynamicObjectCollection("srcworkcenter"), srcWorkCenters);
        addMulIds(row.getDynamicObjectCollection("srcorg"), srcOrgs);
        addMulIds(row.getDynamicObjectCollection("srcadminorg"), srcAdminOrgs);
        row.set("colrange", colRange);
        // Scalar fields are written even when null. The same row is returned so the call can be
        // chained.
        row.set("calmethod", calMethod);
        return row;
    }

    private static void addMulIds(DynamicObjectCollection rows, List<Long> ids) {
        // A null collection or null id list is skipped without error. An empty list adds no rows
        // either.
        if (rows == null || ids == null) {
            return;
        }
        for (Long id : ids) {
            // A null element in ids is still added, as a row whose fbasedataid is null.
            rows.addNew().set("fbasedataid", id);
        }
    }

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public void setSrcWorkCenters(List<Long> srcWorkCenters) {
        this.srcWorkCenters = srcWorkCenters;
    }

    public void setSrcOrgs(List<Long> srcOrgs) {
        this.srcOrgs = srcOrgs;
    }

    public void setSrcAdminOrgs(List<Long> srcAdminOrgs) {
        this.srcAdminOrgs = srcAdminOrgs;
    }

    public void setColRange(String colRange) {
        this.colRange = colRange;
    }

    public void setCalMethod(String calMethod) {
        this.calMethod = calMethod;
    }
}
