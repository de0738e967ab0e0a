/*
 * Holds the input-output report's query filters: base data as DynamicObject, production orgs as an
 * id set, and a planned start date range. Nothing links the fields to one another. A range with
 * only one end, or with its start after its end, is kept exactly as given.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 投入产出报表查询参数。未设置的字段为null；isShowDetail是包装类型，可能为null。
 */
public class InputOutputRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    // 核算组织
    private DynamicObject accountorg;

    // 成本中心
    private DynamicObject costcenter;

    // 成本核算对象
    private DynamicObject costobject;

    // 物料
    private DynamicObject material;

    // 是否显示明细
    private Boolean isShowDetail;

    // 生产组织
    private Set<Long> manuorgIds;

    // 应用编码
    private String appNum;

    // 计划开工日期起
    private Date planneddate_startdate;

    // 计划开工日期止
    private Date planneddate_enddate;

    public DynamicObject getAccountorg() {
        return accountorg;
    }

    public void setAccountorg(DynamicObject accountorg) {
        this.accountorg = accountorg;
    }

    public DynamicObject getCostcenter() {
        return costcenter;
    }

    public void setCostcenter(DynamicObject costcenter) {
        this.costcenter = costcenter;
    }

    public DynamicObject getCostobject() {
        return costobject;
    }

    public void setCostobject(DynamicObject costobject) {
        this.costobject = costobject;
    }

    public DynamicObject getMaterial() {
        return material;
    }

    public void setMaterial(DynamicObject material) {
        this.material = material;
    }

    /**
     * Boolean wrapper. Unboxing a null value in an if test throws NullPointerException, so test it
     * with Boolean.TRUE.equals.
     */
    public Boolean getIsShowDetail() {
        return isShowDetail;
    }

    public void setIsShowDetail(Boolean isShowDetail) {
        this.isShowDetail = isShowDetail;
    }

    /**
     * Returns the stored set itself, so a caller's later edits to it change this parameter too.
     */
    public Set<Long> getManuorgIds() {
        return manuorgIds;
    }

    public void setManuorgIds(Set<Long> manuorgIds) {
        this.manuorgIds = manuorgIds;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    /**
     * The two dates are independent fields. A null on either side simply leaves that end unset,
     * and neither setter compares the two.
     */
    public Date getPlanneddate_startdate() {
        return planneddate_startdate;
    }

    public void setPlanneddate_startdate(Date planneddate_startdate) {
        this.planneddate_startdate = planneddate_startdate;
    }

    public Date getPlanneddate_enddate() {
        return planneddate_enddate;
    }

    public void setPlanneddate_enddate(Date planneddate_enddate) {
        this.planneddate_enddate = planneddate_enddate;
    }
}
