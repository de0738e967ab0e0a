/*
 * Filter bean for the multi-level standard cost analysis. It pairs a main cost type with a
 * comparison cost type, and adds a material, version, query date and level. Besides plain
 * accessors, it derives both cost type ids as text from the DynamicObjects it holds. When a type
 * is unset it returns null instead of failing.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 标准成本多层级分析报表查询参数。未设置的字段为null。
 */
public class StdMacMultiLevelAnalyRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    // 成本类型
    private DynamicObject costType;

    // 对比成本类型
    private DynamicObject costTypeCP;

    // 物料
    private DynamicObject material;

    // 物料版本
    private DynamicObject version;

    // 辅助属性
    private Long auxprop;

    // 查询日期
    private Date queryDate;

    // 是否明细
    private Boolean dateial;

    // 是否多层级查询
    private Boolean isMultiQuery;

    // 查询层级
    private Integer queryLevel;

    public DynamicObject getCostType() {
        return costType;
    }

    public void setCostType(DynamicObject costType) {
        this.costType = costType;
    }

    public DynamicObject getCostTypeCP() {
        return costTypeCP;
    }

    public void setCostTypeCP(DynamicObject costTypeCP) {
        this.costTypeCP = costTypeCP;
    }

    public DynamicObject getMaterial() {
        return material;
    }

    public void setMaterial(DynamicObject material) {
        this.material = material;
    }

    public DynamicObject getVersion() {
        return version;
    }

    public void setVersion(DynamicObject version) {
        this.version = version;
    }

    public Long getAuxprop() {
        return auxprop;
    }

    public void setAuxprop(Long auxprop) {
        this.auxprop = auxprop;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Boolean isDateial() {
        return dateial;
    }

    public void setDateial(Boolean dateial) {
        this.dateial = dateial;
    }

    public Boolean getIsMultiQuery() {
        return isMultiQuery;
    }

    public void setIsMultiQuery(Boolean isMultiQuery) {
        this.isMultiQuery = isMultiQuery;
    }

    /**
     * Integer wrapper that is null when unset. No range is checked, so zero or negative levels are
     * stored as given.
     */
    public Integer getQueryLevel() {
        return queryLevel;
    }

    public void setQueryLevel(Integer queryLevel) {
        this.queryLevel = queryLevel;
    }

    /**
     * 成本类型id的文本，未设置成本类型时为null
     */
    public String getCostTypeId() {
        // A null costType short-circuits to null. Otherwise the result is whatever getString
        // returns for "id", and a null from it also ends as null through map and orElse.
        return Optional.ofNullable(costType).map(s -> s.getString("id")).orElse(null);
    }

    /**
     * 对比成本类型id的文本，未设置时为null
     */
    public String getCostTypeCPId() {
        // Same chain applied to costTypeCP, so code comparing the two ids must handle either one
        // being null.
        return Optional.ofNullable(costTypeCP).map(s -> s.getString("id")).orElse(null);
    }
}
