/*
 * Mutable filter bean for the standard cost report. It holds the cost type, material, version, and
 * the date or period being queried, plus many optional filters that narrow the query. Collection
 * fields are the caller's own objects, stored and returned without copying. They start null rather
 * than empty, so readers must test for null before iterating. The Boolean flags are wrappers and
 * may be null, and unboxing a null in a condition throws NullPointerException.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 标准成本报表查询参数。未设置的字段为null（列表字段未设置时也是null，不是空列表）；
 * 布尔字段是包装类型，可能为null。
 */
public class StandardMacRptParam implements Serializable {

    private static final long serialVersionUID = 1L;

    // 成本类型
    private DynamicObject costType;

    // 物料
    private DynamicObject material;

    // 物料版本
    private DynamicObject version;

    // 辅助属性
    private Long auxprop;

    // 查询日期
    private Date queryDate;

    // 查询期间
    private Long queryPeriodId;

    // 卷算记录名称
    private String calcRecordName;

    // 是否明细
    private Boolean dateial;

    // 物料分类标准
    private DynamicObject materialgrpstd;

    // 物料分类
    private DynamicObjectCollection mulmaterialgroup;

    // 过程单查询的分组物料
    private DynamicObjectCollection mulgroupmaterial;

    // 查询的产品（物料）
    private Set<Long> products;

    // 配置号
    private List<Long> configuredCodeIds;

    // 跟踪号
    private List<Long> trackNumberIds;

    // 项目号
    private List<Long> projectNumberIds;

    // WBS
    private List<Long> wbsIds;

    // 批号，多个在一个文本中
    private String lots;

    // 跟踪号等标识，不为空时按跟踪号成本查询
    private Set<String> trackKeyCols;

    // 实际成本对应的模拟核算成本类型
    private Long simCosttypeId;

    // 过程单是否显示合计
    private Boolean showsum;

    // 过程单是否显示分组明细
    private Boolean showgroup;

    // 是否显示过程信息
    private Boolean showProcess;

    public DynamicObject getCostType() {
        return costType;
    }

    public void setCostType(DynamicObject costType) {
        this.costType = costType;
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

    public Long getQueryPeriodId() {
        return queryPeriodId;
    }

    public void setQueryPeriodId(Long queryPeriodId) {
        this.queryPeriodId = queryPeriodId;
    }

    public String getCalcRecordName() {
        return calcRecordName;
    }

    public void setCalcRecordName(String calcRecordName) {
        this.calcRecordName = calcRecordName;
    }

    /**
     * Returns a Boolean wrapper despite the is prefix, so test a null value before using it as a
     * condition.
     */
    public Boolean isDateial() {
        return dateial;
    }

    public void setDateial(Boolean dateial) {
        this.dateial = dateial;
    }

    public DynamicObject getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(DynamicObject materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

    /**
     * Multi-select material groups, kept as the DynamicObjectCollection the caller passes. Null
     * and an empty collection are different values here, and the reader has to tell them apart.
     */
    public DynamicObjectCollection getMulmaterialgroup() {
        return mulmaterialgroup;
    }

    public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
        this.mulmaterialgroup = mulmaterialgroup;
    }

    public DynamicObjectCollection getMulgroupmaterial() {
        return mulgroupmaterial;
    }

    public void setMulgroupmaterial(DynamicObjectCollection mulgroupmaterial) {
        this.mulgroupmaterial = mulgroupmaterial;
    }

    /**
     * Being a Set, a product added twice is held once. It is null when never set.
     */
    public Set<Long> getProducts() {
        return products;
    }

    public void setProducts(Set<Long> products) {
        this.products = products;
    }

    /**
     * Configured code, track number, project number and WBS filters are separate id lists. Each
     * may be null, empty or filled without regard to the others.
     */
    public List<Long> getConfiguredCodeIds() {
        return configuredCodeIds;
    }

    public void setConfiguredCodeIds(List<Long> configuredCodeIds) {
        this.configuredCodeIds = configuredCodeIds;
    }

    public List<Long> getTrackNumberIds() {
        return trackNumberIds;
    }

    public void setTrackNumberIds(List<Long> trackNumberIds) {
        this.trackNumberIds = trackNumberIds;
    }

    public List<Long> getProjectNumberIds() {
        return projectNumberIds;
    }

    public void setProjectNumberIds(List<Long> projectNumberIds) {
        this.projectNumberIds = projectNumberIds;
    }

    public List<Long> getWbsIds() {
        return wbsIds;
    }

    public void setWbsIds(List<Long> wbsIds) {
        this.wbsIds = wbsIds;
    }

    /**
     * All lots share one string, and this class never splits it.
     */
    public String getLots() {
        return lots;
    }

    public void setLots(String lots) {
        this.lots = lots;
    }

    public Set<String> getTrackKeyCols() {
        return trackKeyCols;
    }

    /**
     * Stores the set itself, so later edits by the caller change this parameter.
     */
    public void setTrackKeyCols(Set<String> trackKeyCols) {
        this.trackKeyCols = trackKeyCols;
    }

    public Long getSimCosttypeId() {
        return simCosttypeId;
    }

    public void setSimCosttypeId(Long simCosttypeId) {
        this.simCosttypeId = simCosttypeId;
    }

    /**
     * The process bill flags, like the other wrappers, start as null, not false.
     */
    public Boolean getShowsum() {
        return showsum;
    }

    public void setShowsum(Boolean showsum) {
        this.showsum = showsum;
    }

    public Boolean getShowgroup() {
        return showgroup;
    }

    public void setShowgroup(Boolean showgroup) {
        this.showgroup = showgroup;
    }

    public Boolean getShowProcess() {
        return showProcess;
    }

    public void setShowProcess(Boolean showProcess) {
        this.showProcess = showProcess;
    }
}
