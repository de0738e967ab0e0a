/*
 * Carries the query conditions for a report that compares two sides, A and B, each with its own
 * cost type, calculation-record name, simulated cost type id, cost-info id set and key-column set.
 * It is a plain mutable bean: one caller fills it through setters and others read it through
 * getters, with no checks, so every field is null until set. The only computed values are
 * getCostTypeAId and getCostTypeBId, which read "id" from the two cost type objects. Flags are
 * boxed Booleans, so an unset flag returns null rather than false.
 */
package kd.macc.cad.common.constants;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FinalStdAnalysisRptParam {

    // 成本类别A B
    private DynamicObject costType_a;
    private DynamicObject costType_b;
    // 物料
    private DynamicObject material;
    // 物料版本
    private DynamicObject version;
    // 物料辅助属性
    private DynamicObject auxprop;
    // 查询时间
    private Date queryDate;

    /**
     * Held as a boxed Long, so an unset period reads as null rather than zero.
     */
    private Long queryPeriodId;
    /**
     * Boxed like the other flags; testing isDateial() directly in an if throws
     * NullPointerException when it was never set.
     */
    private Boolean isDateial;

    // 物料成本标准组
    private DynamicObject materialgrpstd;
    // 物料成本标准组分组数据
    private DynamicObjectCollection mulmaterialgroup;
    // 子物料ID
    private Set<Long> subMatIds;
    // 计算方案A
    private String calcRecordAName;
    private String calcRecordBName;

    /**
     * The id lists that follow (configured codes, track numbers, project numbers, WBS) are stored
     * as given: no copy is made, so later changes to the caller's list show through here.
     */
    private List<Long> configuredCodeIds;

    private List<Long> trackNumberIds;

    private List<Long> projectNumberIds;

    private List<Long> wbsIds;

    /**
     * Unlike the neighbouring id lists, lots is one String rather than a collection.
     */
    private String lots;

    // 模拟成本类型A
    private Long simCosttypeIdA;
    /**
     * B-side counterpart of simCosttypeIdA; the two are set separately and need not match.
     */
    private Long simCosttypeIdB;

    // 明细类型为日期时，A,B成本信息ID
    private Set<Long> matCostInfoIdsA;
    /**
     * B-side counterpart of matCostInfoIdsA, filled separately.
     */
    private Set<Long> matCostInfoIdsB;

    // 明细类型为日期时，A,B追踪号等标识
    private Set<String> trackKeyColsA;
    /**
     * B-side counterpart of trackKeyColsA.
     */
    private Set<String> trackKeyColsB;

    /**
     * Boxed flag, null until setShowProcess is called.
     */
    private Boolean showProcess;

    // 过程单查询
    private DynamicObjectCollection mulgroupmaterial;

    // 过程单是否显示合计
    private Boolean showsum;

    // 过程单是否显示分组明细
    private Boolean showgroup;

    public Long getSimCosttypeIdA() {
        return simCosttypeIdA;
    }

    public void setSimCosttypeIdA(Long simCosttypeIdA) {
        this.simCosttypeIdA = simCosttypeIdA;
    }

    public Long getSimCosttypeIdB() {
        return simCosttypeIdB;
    }

    public void setSimCosttypeIdB(Long simCosttypeIdB) {
        this.simCosttypeIdB = simCosttypeIdB;
    }

    public Set<Long> getMatCostInfoIdsA() {
        return matCostInfoIdsA;
    }

    public void setMatCostInfoIdsA(Set<Long> matCostInfoIdsA) {
        this.matCostInfoIdsA = matCostInfoIdsA;
    }

    public Set<Long> getMatCostInfoIdsB() {
        return matCostInfoIdsB;
    }

    public void setMatCostInfoIdsB(Set<Long> matCostInfoIdsB) {
        this.matCostInfoIdsB = matCostInfoIdsB;
    }

    public Set<String> getTrackKeyColsA() {
        return trackKeyColsA;
    }

    public void setTrackKeyColsA(Set<String> trackKeyColsA) {
        this.trackKeyColsA = trackKeyColsA;
    }

    public Set<String> getTrackKeyColsB() {
        return trackKeyColsB;
    }

    public void setTrackKeyColsB(Set<String> trackKeyColsB) {
        this.trackKeyColsB = trackKeyColsB;
    }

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

    public String getLots() {
        return lots;
    }

    public void setLots(String lots) {
        this.lots = lots;
    }

    public String getCalcRecordAName() {
        return calcRecordAName;
    }

    public void setCalcRecordAName(String calcRecordAName) {
        this.calcRecordAName = calcRecordAName;
    }

    public String getCalcRecordBName() {
        return calcRecordBName;
    }

    public void setCalcRecordBName(String calcRecordBName) {
        this.calcRecordBName = calcRecordBName;
    }

    public Set<Long> getSubMatIds() {
        return subMatIds;
    }

    public void setSubMatIds(Set<Long> subMatIds) {
        this.subMatIds = subMatIds;
    }

    public DynamicObject getMaterialgrpstd() {
        return materialgrpstd;
    }

    public void setMaterialgrpstd(DynamicObject materialgrpstd) {
        this.materialgrpstd = materialgrpstd;
    }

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

    public DynamicObject getCostType_a() {
        return costType_a;
    }

    public void setCostType_a(DynamicObject costType_a) {
        this.costType_a = costType_a;
    }

    public DynamicObject getCostType_b() {
        return costType_b;
    }

    public void setCostType_b(DynamicObject costType_b) {
        this.costType_b = costType_b;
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

    public DynamicObject getAuxprop() {
        return auxprop;
    }

    public void setAuxprop(DynamicObject auxprop) {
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

    /**
     * Returns the boxed field as is, so it may be null; compare with Boolean.TRUE.equals(...) to
     * treat unset as false.
     */
    public Boolean isDateial() {
        return isDateial;
    }

    /**
     * The parameter is named dateial and the field isDateial, so the assignment reaches the field
     * without "this.".
     */
    public void setDateial(Boolean dateial) {
        isDateial = dateial;
    }

    /**
     * Yields null when costType_a is unset; otherwise whatever getString returns for "id", and
     * null again if that is null, since Optional.map turns a null result into empty. Example: A
     * unset and B set gives null here while getCostTypeBId returns B's id text.
     */
    public String getCostTypeAId() {
        return Optional.ofNullable(costType_a).map(s -> s.getString("id")).orElse(null);
    }

    /**
     * Same logic as getCostTypeAId, applied to costType_b.
     */
    public String getCostTypeBId() {
        return Optional.ofNullable(costType_b).map(s -> s.getString("id")).orElse(null);
    }

    /**
     * Returns the boxed flag unchanged; null means never set.
     */
    public Boolean getShowProcess() {
        return showProcess;
    }

    public void setShowProcess(Boolean showProcess) {
        this.showProcess = showProcess;
    }
}
