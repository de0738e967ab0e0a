/*
 * Bundles the context for an import that collects source data: organization, cost account and
 * period ids, cost center and production organization lists, and the lookup maps built from the
 * fetch configuration. Ids default to 0 and collections to empty, so unset values can be read
 * without null checks. Only mftOrderEntryIds and config start null. Getters return the stored
 * collections themselves, so filling a returned map or list changes this object.
 */
package kd.macc.cad.common.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class ImpParamDto implements Serializable {

    private static final long serialVersionUID = -1L;

    // 当前应用
    private  String appId;

    // 会计组织
    private Long orgId = 0L;

    // 成本核算体系
    private Long costAccountId = 0L;

    // 成本核算期间
    private Long periodId = 0L;

    // 成本中心
    private List<Long> costCenterIds = Lists.newArrayList();

    // 生产组织
    private List<Long> manuOrgIds = Lists.newArrayList();

    /**
     * 引入取数配置、过滤项Map
     */
    private Map<Long, List<QFilter>> collConfigFilterMap = Maps.newHashMap();

    /**
     * 引入取数配置、数据转换关系Map
     */
    private Map<String, String> fieldMappingMap = Maps.newHashMap();

    /**
     * 引入取数配置、下拉框值转换关系Map
     */
    private Map<String, String> selectValueMappingMap = Maps.newHashMap();

    /**
     * Maps a String key to a Set of Long ids, so an id repeated under one key is kept once; it
     * starts empty.
     */
    private Map<String, Set<Long>> costCentersourceTypeDataMap = Maps.newHashMap();

    // 入参是生产订单行，则生产订单行内码
    private List<Long> mftOrderEntryIds;

    // 归集参数：参数名 -> 参数值
    private Map<String, Object> collectParamMap = Maps.newHashMap();

    /**
     * Starts null, and only setConfig fills it.
     */
    private DynamicObject config;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Ids default to 0L rather than null, so an id that was never set reads as 0 and unboxes
     * without NullPointerException unless a caller has passed null.
     */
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

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    /**
     * Replaces the list reference; passing null discards the empty default, and getCostCenterIds
     * then returns null.
     */
    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public List<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(List<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Map<Long, List<QFilter>> getCollConfigFilterMap() {
        return collConfigFilterMap;
    }

    public void setCollConfigFilterMap(Map<Long, List<QFilter>> collConfigFilterMap) {
        this.collConfigFilterMap = collConfigFilterMap;
    }

    public Map<String, String> getFieldMappingMap() {
        return fieldMappingMap;
    }

    public void setFieldMappingMap(Map<String, String> fieldMappingMap) {
        this.fieldMappingMap = fieldMappingMap;
    }

    public Map<String, String> getSelectValueMappingMap() {
        return selectValueMappingMap;
    }

    public void setSelectValueMappingMap(Map<String, String> selectValueMappingMap) {
        this.selectValueMappingMap = selectValueMappingMap;
    }

    public Map<String, Set<Long>> getCostCentersourceTypeDataMap() {
        return costCentersourceTypeDataMap;
    }

    public void setCostCentersourceTypeDataMap(Map<String, Set<Long>> costCentersourceTypeDataMap) {
        this.costCentersourceTypeDataMap = costCentersourceTypeDataMap;
    }

    /**
     * Unlike the other collections this list has no default, so it is null until
     * setMftOrderEntryIds runs.
     */
    public List<Long> getMftOrderEntryIds() {
        return mftOrderEntryIds;
    }

    public void setMftOrderEntryIds(List<Long> mftOrderEntryIds) {
        this.mftOrderEntryIds = mftOrderEntryIds;
    }

    /**
     * Returns the live map, so callers can put collection parameters into it directly.
     */
    public Map<String, Object> getCollectParamMap() {
        return collectParamMap;
    }

    public void setCollectParamMap(Map<String, Object> collectParamMap) {
        this.collectParamMap = collectParamMap;
    }

    public DynamicObject getConfig() {
        return config;
    }

    public void setConfig(DynamicObject config) {
        this.config = config;
    }
}
