/*
 * Carries the options for importing manufacturing-fee allocation data: organization, cost account,
 * period, app, cost center sets, and allocation and import dimensions. Most state is plain fields
 * with setters. setEntityType also drives actMfg, which starts true and is switched off for the
 * four plan collection bill types. That switch only ever clears the flag, so a later setEntityType
 * with another type does not restore it, and a setActMfg call made after setEntityType decides the
 * final value.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MfgFeeAllocImportParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long org;

    private Long costaccount;

    /**
     * Starts at 0L rather than null, so an unset plan scheme reads as 0.
     */
    private Long planscheme = 0L;

    private boolean isEnableFactory = false;

    /**
     * Bill merging is on unless setMergeBill(false) is called.
     */
    private boolean isMergeBill = true;

    private List<Long> manuorg;

    /**
     * A LinkedHashMap keeps period entries in the order they were put, so iteration follows
     * insertion order; the 10 is only the starting capacity.
     */
    private Map<Long, String> calcPeriodMap = new LinkedHashMap<>(10);

    private Long period;

    private String appnum;

    private Set<Long> costCenterIds = new HashSet<>();

    private String entityType;

    /**
     * Starts true; setEntityType clears it for the plan bill types.
     */
    private boolean actMfg = true;

    /**
     * Each dimension has a set form and a single string form (allocDimSet with allocDim,
     * importDimSet with importDim), and the setters store each one separately without keeping the
     * pair in step.
     */
    private Set<String> allocDimSet = new HashSet<>(6);

    private String allocDim = "";

    private Set<String> importDimSet = new HashSet<>(6);

    private String importDim = "";

    private Set<Long> benefCostCenterIds = new HashSet<>();

    private Set<Long> importCostCenterIds = new HashSet<>();

    public Set<Long> getImportCostCenterIds() {
        return importCostCenterIds;
    }

    public void setImportCostCenterIds(Set<Long> importCostCenterIds) {
        this.importCostCenterIds = importCostCenterIds;
    }

    public Set<Long> getBenefCostCenterIds() {
        return benefCostCenterIds;
    }

    public void setBenefCostCenterIds(Set<Long> benefCostCenterIds) {
        this.benefCostCenterIds = benefCostCenterIds;
    }


    public String getEntityType() {
        return entityType;
    }

    /**
     * For example, setEntityType("cad_planfeebill") sets actMfg to false, while any other value,
     * including null, leaves actMfg as it was; the type string is stored in both cases.
     */
    public void setEntityType(String entityType) {
        // 计划类归集单据不按实际制造费用处理
        if("cad_plannonprodalloc".equals(entityType) //非生产归集表
                || "cad_planauxprodalloc".equals(entityType) //辅助生产归集表
                || "cad_planbasicalloc".equals(entityType) //基本生产归集表
                || "cad_planfeebill".equals(entityType)) //制造费用归集表
        {
            this.actMfg = false;
        }
        this.entityType = entityType;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    @SdkDeprecated
    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Set<String> getAllocDimSet() {
        return allocDimSet;
    }

    public void setAllocDimSet(Set<String> allocDimSet) {
        this.allocDimSet = allocDimSet;
    }

    public Set<String> getImportDimSet() {
        return importDimSet;
    }

    public void setImportDimSet(Set<String> importDimSet) {
        this.importDimSet = importDimSet;
    }

    @SdkDeprecated
    public Long getOrg() {
        return org;
    }

    @SdkDeprecated
    public void setOrg(Long org) {
        this.org = org;
    }

    @SdkDeprecated
    public Long getCostaccount() {
        return costaccount;
    }

    @SdkDeprecated
    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    @SdkDeprecated
    public boolean isEnableFactory() {
        return isEnableFactory;
    }

    @SdkDeprecated
    public void setEnableFactory(boolean isEnableFactory) {
        this.isEnableFactory = isEnableFactory;
    }

    @SdkDeprecated
    public boolean isMergeBill() {
        return isMergeBill;
    }

    public void setMergeBill(boolean isMergeBill) {
        this.isMergeBill = isMergeBill;
    }

    @SdkDeprecated
    public List<Long> getManuorg() {
        return manuorg;
    }

    @SdkDeprecated
    public void setManuorg(List<Long> manuorg) {
        this.manuorg = manuorg;
    }

    @SdkDeprecated
    public Long getPeriod() {
        return period;
    }

    @SdkDeprecated
    public void setPeriod(Long period) {
        this.period = period;
    }

    @SdkDeprecated
    public String getAppnum() {
        return appnum;
    }

    @SdkDeprecated
    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public boolean isActMfg() {
        return actMfg;
    }

    /**
     * Overrides what setEntityType decided, so the value from whichever call ran last is the one
     * that holds.
     */
    public void setActMfg(boolean actMfg) {
        this.actMfg = actMfg;
    }

    public String getAllocDim() {
        return allocDim;
    }

    public void setAllocDim(String allocDim) {
        this.allocDim = allocDim;
    }

    public String getImportDim() {
        return importDim;
    }

    public void setImportDim(String importDim) {
        this.importDim = importDim;
    }

    public Map<Long, String> getCalcPeriodMap() {
        return calcPeriodMap;
    }

    public void setCalcPeriodMap(Map<Long, String> calcPeriodMap) {
        this.calcPeriodMap = calcPeriodMap;
    }

    public Long getPlanscheme() {
        return planscheme;
    }

    public void setPlanscheme(Long planscheme) {
        this.planscheme = planscheme;
    }


    @Override
    public String toString() {
        // Shows only some fields: the dimension sets and strings and the beneficiary and import
        // cost center sets are left out.
        return "MfgFeeAllocImportParam [org=" + org + ", costaccount=" + costaccount + ", planscheme=" + planscheme
                + ", isEnableFactory=" + isEnableFactory + ", isMergeBill=" + isMergeBill + ", manuorg=" + manuorg
                + ", calcPeriodMap=" + calcPeriodMap + ", period=" + period + ", appnum=" + appnum + ", costCenterIds="
                + costCenterIds + ", entityType=" + entityType + ", actMfg=" + actMfg + "]";
    }


}
