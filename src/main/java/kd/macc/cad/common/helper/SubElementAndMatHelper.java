/*
 * Resolves the cost element and cost sub-element for each material of an org on a given date. It
 * first looks for a per-material setting in aca_subelementandmat, then for the closest configured
 * ancestor of the material's group, and finally uses the org's default for type "001". Settings
 * are read either by a batched flat query or by loading every effective bill through the platform
 * cache. The choice between the two is held in an in-memory per-org entry for five minutes. That
 * entry also records whether any setting exists, so that later calls can skip the queries, and the
 * resolved default pair.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class SubElementAndMatHelper {
    private static final Log logger = LogFactory.getLog(SubElementAndMatHelper.class);
    // 常量：缓存过期时间（分钟）
    private static final int CACHE_EXPIRE_MINUTE = 5;
    // 缓存：机构对应的成本项目配置，key为机构ID，value为机构对应的成本项目配置（过期时间5分钟）
    private static Map<Long, SubEleCacheValue> orgHasConfigSubElementMap = Maps.newConcurrentMap();

    /**
     * Cache entry for one org, written by getSubElementByOrg and read through getCacheConfig,
     * which treats an entry older than CACHE_EXPIRE_MINUTE as absent.
     */
    private static class SubEleCacheValue {
        // 缓存的时间戳
        long timestamp;
        // 是否需要查询物料成本项目配置
        boolean isNeedQuery;
        // 机构的默认成本项目
        Long[] defaultSubE;
        // 是否采用平铺查询（默认为false，SQL不做平铺语法）
        boolean isFlatQuery;
    }

    /**
     * 获取物料对应的成本项目，如果没有查到物料对应的成本项目，查找物料分组是否有配置成本项目
     * @param orgId
     * @param materialKeys
     * @param effectDate  生效日期
     * @return
     */
    public static Map<Long,Long[]> getSubElementByOrg(Long orgId, Set<Long> materialKeys, Date effectDate){
        // Same lookup, with unmatched materials given the org default.
        return getSubElementByOrg(orgId, materialKeys, effectDate, true);
    }

    /**
     * 清理机构的成本项目配置缓存（机构为空时清理全部）
     * @param orgId
     */
    public static void clearSubElementConfigCache(Long orgId) {
        logger.info("subElementCacheMap:{}", orgHasConfigSubElementMap);
        // An org id that CadEmptyUtils treats as empty drops every org's entry, and any other id
        // drops only that org's entry. The next lookup for a dropped org queries again and
        // rebuilds its entry.
        if (CadEmptyUtils.isEmpty(orgId)) {
            orgHasConfigSubElementMap.clear();
        } else {
            orgHasConfigSubElementMap.remove(orgId);
        }
    }

    /**
     * 从缓存中获取成本项目配置（没有缓存时或过期返回null）
     */
    private static SubEleCacheValue getCacheConfig(Long orgId) {
        SubEleCacheValue cacheValue = orgHasConfigSubElementMap.get(orgId);
        if (cacheValue == null) {
            return null;
        }
        // The lifetime is 5 * 60 * 1000 = 300000 ms, so an entry stamped at 1000000 still counts
        // at 1300000 and is expired from 1300001 on.
        if (cacheValue.timestamp + CACHE_EXPIRE_MINUTE * 60 * 1000L < System.currentTimeMillis()) {
            // 缓存过期
            return null;
        }
        return cacheValue;
    }

    /**
     * 获取物料对应的成本项目
     * 如果没有查到物料对应的成本项目，查找物料分组是否有配置成本项目
     * @param orgId
     * @param materialKeys
     * @param effectDate  生效日期
     * @param isGetDefSubElement 如果找不到，是否带出默认的成本项目
     * @return
     */
    public static Map<Long, Long[]> getSubElementByOrg(Long orgId, Set<Long> materialKeys, Date effectDate, boolean isGetDefSubElement) {
        logger.info("getSubElementByOrg-服务调用:{}", materialKeys);
        Map<Long, Long[]> subElementMap = Maps.newHashMapWithExpectedSize(10);
        // A null or empty key set returns an empty map before the cache is read or written.
        if (materialKeys == null || materialKeys.isEmpty()){
            return subElementMap;
        }

        // The caller's set is copied, because this copy is shrunk as each stage resolves
        // materials.
        Set<Long> newMaterialKeys = new HashSet<>(materialKeys);
        //物料-成本项目表数据Map，key-物料id, value-物料的成本项目数组Long[]{0-成本要素id,1-成本子要素id}
        Map<Long, Long[]> matSubEleMap = Maps.newHashMapWithExpectedSize(10);
        //物料分组-成本项目表数据Map，key-物料组长编码，value-物料组的成本项目数组Long[]{0-成本要素id,1-成本子要素id}
        Map<String, Long[]> groupSubEleMap = Maps.newHashMapWithExpectedSize(10);
        // 物料分组的基准
        Set<Long> groupstandards = Sets.newHashSetWithExpectedSize(10);

        // 本次操作使用的成本项目配置
        SubEleCacheValue configSubElementValue = getCacheConfig(orgId);
        // 是否采用平铺SQL查询（默认为false，SQL不做平铺语法）
        boolean isFlatQuery = configSubElementValue != null ? configSubElementValue.isFlatQuery : "1".equals(CadBgParamUtils.getCadBgParamForString("subelematFlatQuery", "0"));

        // 没有缓存或缓存标记需要查询时，才查询物料、物料分组的配置信息
        if (configSubElementValue == null || configSubElementValue.isNeedQuery) {
            // 根据参数，采用平铺方式或者加载缓存方式查询生效的物料或者物料分组的信息
            if (isFlatQuery) {
                // isFlatQuery comes from the cached entry, otherwise from the parameter
                // "subelematFlatQuery", where "1" turns it on. The flat path reads rows only for
                // the requested materials plus every group-only row.
                queryEffectMatSubEleMapByFlatQuery(orgId, effectDate, newMaterialKeys, matSubEleMap, groupSubEleMap, groupstandards);
            } else {
                // The cache path loads every effective bill of the org, whatever materials were
                // asked for.
                queryEffectMatSubEleMapByCache(orgId, effectDate, matSubEleMap, groupSubEleMap, groupstandards);
            }
        }

        //1.最高优先级：优先从物料对应的成本项目中获取
        for (Long key : newMaterialKeys) {
            // Both maps stay empty when a cached entry says no setting exists, so every material
            // falls through to the default below.
            if (matSubEleMap.containsKey(key)){
                subElementMap.put(key, matSubEleMap.get(key));
            }
        }
        // Only materials without a direct setting go on to the group stage.
        newMaterialKeys.removeAll(subElementMap.keySet());
        
        //2.次优查询物料分组对应的成本项目
        if (!newMaterialKeys.isEmpty()
                && !groupSubEleMap.isEmpty()) {
            // Keys of the result are "materialId@standardId", and values are the long numbers of
            // the groups.
            Map<String, String> matGroupNumMap = queryMaterialGroupNumber(newMaterialKeys, groupstandards);
            //不同的物料可能对应同一个物料分组，需要将物料分组对应的成本项目缓存起来
            Map<String, Long[]> groupToSubEMap = Maps.newHashMapWithExpectedSize(10);
            String longNumberDLM = getMaterialGroupDlm();
            for (Map.Entry<String, String> entry : matGroupNumMap.entrySet()) {
                // The material id is recovered from the part before "@". A material listed under
                // several standards is written once per entry, so the last entry read wins.
                Long materialId = Long.valueOf(entry.getKey().split("@")[0]);
                String groupNumber = entry.getValue();
                if (!StringUtils.isEmpty(groupNumber)) {
                    String selectGroup = null;
                    Long[] elementArr = groupToSubEMap.get(groupNumber);
                    // containsKey rather than a null check, so a group that matched nothing is
                    // stored as null and is not scanned again for the next material in that group.
                    if (!groupToSubEMap.containsKey(groupNumber)) {
                        Long[] groupSubE = null;
                        // 取编码最长（最近）的上级分组
                        for (Map.Entry<String, Long[]> group : groupSubEleMap.entrySet()) {
                            // A setting matches when it is the group itself or an ancestor
                            // followed by the delimiter. With delimiter ".", group "01.02.03"
                            // matches settings "01" and "01.02" but not "01.0". The longer key
                            // "01.02" (5 chars vs 2) is kept as the nearest ancestor.
                            boolean flag = groupNumber.startsWith(group.getKey() + longNumberDLM) || groupNumber.equals(group.getKey()); //判断包含	
                            if (flag && (selectGroup == null || selectGroup.length() < group.getKey().length())) {
                                selectGroup = group.getKey();
                                groupSubE = group.getValue();
                            }
                        }
                        groupToSubEMap.put(groupNumber, groupSubE);
                        elementArr = groupToSubEMap.get(groupNumber);
                    }
                    if (elementArr != null) {
                        subElementMap.put(materialId, elementArr);
                    }
                }
            }
        }
        // Whatever remains matched neither a material setting nor a group setting.
        newMaterialKeys.removeAll(subElementMap.keySet());

        // 没找到具体材料的，则直接带出系统的默认成本子要素
        Long[] defaultSubE = null;
        // The default is resolved even when isGetDefSubElement is false, because it is stored in
        // the new cache entry below. getDefaultSubelement throws if no element is linked to it.
        if (configSubElementValue != null) {
            defaultSubE = configSubElementValue.defaultSubE;
        } else {
            // 直接取默认子类型
            defaultSubE = getDefaultSubelement(orgId);
        }

        if (isGetDefSubElement && (!newMaterialKeys.isEmpty())) {
            // 没找到成本项目的给锁定为材料
            for (Long key : newMaterialKeys) {
                // Every remaining material is given the same default array.
                subElementMap.put(key, defaultSubE);
            }

        }

        // An entry is written only when none was valid at the start. An entry with isNeedQuery set
        // is therefore kept unchanged until it expires.
        if (configSubElementValue == null) {
            // 写入缓存
            boolean isNeedQuery = false;
            // An empty flat result only covers this call's materials, so an existence query over
            // the whole org decides whether later calls still need to query. On the cache path the
            // load already covered every bill of the org.
            if (isFlatQuery) {
                // 平铺方式只查了本次的物料，未查到配置时，判断是否存在任何生效的配置
                isNeedQuery = !matSubEleMap.isEmpty() || !groupSubEleMap.isEmpty() ? true : existsAnyEffectSubEleMat(orgId, effectDate);
            } else {
                // 普通方式判断
                isNeedQuery = !matSubEleMap.isEmpty() || !groupSubEleMap.isEmpty();
            }

            SubEleCacheValue cacheValue = new SubEleCacheValue();
            cacheValue.timestamp = System.currentTimeMillis();
            cacheValue.isNeedQuery = isNeedQuery;
            cacheValue.defaultSubE = defaultSubE;
            cacheValue.isFlatQuery = isFlatQuery;
            orgHasConfigSubElementMap.put(orgId, cacheValue);
        }
        return subElementMap;
    }

    /**
     * 检测是否存在有效的物料单据记录
     * @return
     */
    private static boolean existsAnyEffectSubEleMat(Long orgId, Date effectDate) {
        QFilter qf = buildSubEleMatBaseFilter(orgId, effectDate);
        // Returns true if at least one bill passes the org, date and status filter, whatever its
        // materials.
        return QueryServiceHelper.exists("aca_subelementandmat", qf.toArray());
    }

    /**
     * 构建aca_subelementandmat表公共查询条件：org+日期+status
     * @param orgId
     * @param effectDate
     * @return
     */
    private static QFilter buildSubEleMatBaseFilter(Long orgId, Date effectDate) {
        // A bill applies when effectdate <= effectDate <= expdate and status is "C". Both the flat
        // queries and the existence check share this filter.
        QFilter qf = new QFilter("org", "=", orgId);
        qf.and("expdate", ">=", effectDate);
        qf.and("effectdate", "<=", effectDate);
        qf.and("status", "=", "C");
        return qf;
    }

    /**
     * 从DataSet中收集成本子要素数据到Map中，同时提取无物料的物料分组
     * @param dataSet        查询结果
     * @param matSubEleMap    输出：物料 -> 成本要素id+成本子要素id
     * @param groupSubEleMap  输出：物料分组编码 -> 成本要素id+成本子要素id
     * @param groupstandards  输出：物料分组基准id集合
     * @param subelementIds   输出：用于后续查成本子要素应属于的成本要素id，格式：成本子要素id
     */
    private static void collectSubEleRows(DataSet dataSet, Map<Long, Long[]> matSubEleMap,
                                          Map<String, Long[]> groupSubEleMap,
                                          Set<Long> groupstandards, Set<Long> subelementIds) {
        try {
            for (Row row : dataSet) {
                // Rows without a sub-element are skipped entirely, so their standard and material
                // are not collected.
                Long subElementId = row.getLong("subelementId");
                if (CadEmptyUtils.isEmpty(subElementId)) {
                    continue;
                }
                subelementIds.add(subElementId);
                Long groupstandardId = row.getLong("groupstandardId");
                if (CadEmptyUtils.isEmpty(groupstandardId)) {
                    // An empty standard is replaced by a fixed standard id, so the group lookup
                    // still has a standard to filter on.
                    groupstandardId = 730148448254487552L;
                }
                groupstandards.add(groupstandardId);
                // 有物料ID时，收集到物料Map
                Long materialId = row.getLong("materialId");
                Long materialgroupId = row.getLong("materialgroupId");
                String groupNumber = row.getString("groupNumber");
                // A row with a material feeds the material map, and only rows without one feed the
                // group map. Later rows overwrite earlier ones for the same key. The element slot
                // stays 0 until it is filled afterwards.
                if (!CadEmptyUtils.isEmpty(materialId)) {
                    matSubEleMap.put(materialId, new Long[] {0L, subElementId});
                } else if (!CadEmptyUtils.isEmpty(materialgroupId)) {
                    // 无物料时，收集到物料分组Map
                    groupSubEleMap.put(groupNumber, new Long[] {0L, subElementId});
                }
            }
        } finally {
            // The DataSet is closed in finally even when reading fails.
            dataSet.close();
        }
    }

    /**
     * 采用平铺查询方式，查询所有命中的物料配置信息
     * @param orgId
     * @param effectDate  生效日期
     * @param materialKeys
     * @param matSubEleMap
     * @param groupSubEleMap
     * @param groupstandards
     */
    private static void queryEffectMatSubEleMapByFlatQuery(Long orgId, Date effectDate, Set<Long> materialKeys, Map<Long, Long[]> matSubEleMap, Map<String, Long[]> groupSubEleMap, Set<Long> groupstandards) {
        String selectFields = "subelement as subelementId, groupstandard as groupstandardId, entryentity.material as materialId, entryentity.materialgroup as materialgroupId, entryentity.materialgroup.longnumber as groupNumber";
        // 物料的成本子要素id集合，以便后续查出这些成本子要素应属于的成本要素id
        Set<Long> subelementIds = Sets.newHashSetWithExpectedSize(10);

        // 1. 分批查询物料维度的数据
        if (materialKeys != null && !materialKeys.isEmpty()) {
            // The material ids go into IN clauses of at most 1000 ids each. All batches add to the
            // same maps and sets.
            List<List<Long>> batches = splitToBatches(materialKeys, 1000);
            for (List<Long> batch : batches) {
                QFilter qf = buildSubEleMatBaseFilter(orgId, effectDate);
                qf.and("entryentity.material", "in", batch);
                DataSet dataSet = QueryServiceHelper.queryDataSet(SubElementAndMatHelper.class.getName() + "#queryEffectMatSubEleMap_mat", "aca_subelementandmat",
                        selectFields, qf.toArray(), null);
                collectSubEleRows(dataSet, matSubEleMap, groupSubEleMap, groupstandards, subelementIds);
            }
        }

        // 2. 查询所有无物料的物料分组配置
        QFilter groupQf = buildSubEleMatBaseFilter(orgId, effectDate);
        // Group-only rows are read for the whole org, not per material, because any group may be
        // an ancestor of a requested material's group.
        groupQf.and("entryentity.material", "=", 0L);
        groupQf.and("entryentity.materialgroup", "!=", 0L);
        DataSet groupDataSet = QueryServiceHelper.queryDataSet(SubElementAndMatHelper.class.getName() + "#queryEffectMatSubEleMap_group", "aca_subelementandmat", selectFields,
                groupQf.toArray(), null);
        collectSubEleRows(groupDataSet, matSubEleMap, groupSubEleMap, groupstandards, subelementIds);

        // 3.有效成本要素的子要素处理
        if (!subelementIds.isEmpty()) {
            Map<Long, Long> subelementMap = getSubelementInfo(subelementIds);
            // 填充真正的成本要素ID
            for (Map.Entry<Long, Long[]> entry : matSubEleMap.entrySet()) {
                // A sub-element without a row in cad_elementdetail leaves null in slot 0.
                Long elementId = subelementMap.get(entry.getValue()[1]);
                entry.getValue()[0] = elementId;
            }
            // 填充真正的成本要素ID
            for (Map.Entry<String, Long[]> entry : groupSubEleMap.entrySet()) {
                Long elementId = subelementMap.get(entry.getValue()[1]);
                entry.getValue()[0] = elementId;
            }
        }
    }

    /**
     * 将Set拆分为多个List批次，每批不超过指定大小
     * @param source 源集合
     * @param batchSize 每批最大数量
     * @return 批次列表
     */
    private static List<List<Long>> splitToBatches(Set<Long> source, int batchSize) {
        // With 2500 ids and batch size 1000 this yields lists of 1000, 1000 and 500. An empty set
        // yields an empty list.
        List<List<Long>> result = new ArrayList<>();
        List<Long> current = new ArrayList<>(batchSize);
        for (Long id : source) {
            current.add(id);
            if (current.size() >= batchSize) {
                result.add(current);
                current = new ArrayList<>(batchSize);
            }
        }
        if (!current.isEmpty()) {
            result.add(current);
        }
        return result;
    }


    private static Long[] getDefaultSubelement(Long orgId) {
        // Returns {elementId, subElementId} for type "001". It throws if the element id is empty,
        // which includes a sub-element not linked to any element.
        Long[] defaultIds = SubElementHelper.getDefSubEleAndEleId(orgId, "001");
        if (defaultIds == null || CadEmptyUtils.isEmpty(defaultIds[0])) {
            throw new KDBizException(ResManager.loadKDString("获取成本要素“物料”默认的成本子要素信息失败，请检查。", "SubElementAndMatServiceImpl_1", "macc-cad-mservice", new Object[0]));
        }
        return defaultIds;
    }

    /**
     * 查询成本子要素所属的成本要素，key为成本子要素id，value为成本要素id
     */
    private static Map<Long, Long> getSubelementInfo(Set<Long> subElementSetIds) {
        Map<Long, Long> subEleToEleMap = new HashMap<>(10);
        QFilter subQf = new QFilter("subelement", "in", subElementSetIds);
        // The filter is built first but only queried when there are ids. An empty set gives an
        // empty map.
        if (!subElementSetIds.isEmpty()) {
            DynamicObjectCollection subEleRels = QueryServiceHelper.query("cad_elementdetail", "element, subelement", new QFilter[] {subQf});
            // 反填成本子要素对应的真正成本要素Id
            subEleRels.forEach(s -> subEleToEleMap.put(s.getLong("subelement"), s.getLong("element")));
        }
        return subEleToEleMap;
    }

    private static Map<String, String> queryMaterialGroupNumber(Set<Long> materialIds, Set<Long> materialgroupIds) {
        // Rows are limited to the requested materials and to the standards collected from the
        // settings.
        QFilter filter = new QFilter("material", "in", materialIds);
        filter.and("standard", "in", materialgroupIds);
        DataSet materialDataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail",
                "group.number as groupnumber,group.longnumber longnumber,material,standard", filter.toArray(),
                "group desc");
        Map<String, String> matGroupNumMap = Maps.newHashMapWithExpectedSize(10);
        try {
            for (Row row : materialDataSet) {
                // Example key: material 100 under standard 200 gives "100@200".
                matGroupNumMap.put(String.format("%s@%s", row.getLong("material"), row.getLong("standard")),
                        row.getString("longnumber"));
            }
        } finally {
            materialDataSet.close();
        }
        return matGroupNumMap;
    }

    private static String getMaterialGroupDlm() {
        // Reads the long-number delimiter from the metadata of the group's parent property. It
        // falls back to "" when that property is not a ParentBasedataProp, and then the prefix
        // test above compares plain prefixes.
        DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
        GroupProp group = (GroupProp)(Object)property;
        String longNumberDLM = "";
        if ((Object)group instanceof ParentBasedataProp) {
            longNumberDLM = ((ParentBasedataProp)(Object)group).getLongNumberDLM();
        }
        return longNumberDLM;
    }

    /**
     * 根据机构获取配置的物料、物料分组对应的物料配置信息
     */
    private static void queryEffectMatSubEleMapByCache(Long orgId, Date effectDate, Map<Long, Long[]> matSubEleMap, Map<String, Long[]> groupSubEleMap, Set<Long> groupstandards) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("expdate", ">=", effectDate);
        filter.and("effectdate", "<=", effectDate);
        filter.and("status", "=", "C");
        // Bills come from the platform cache and are filtered by org, date range and status "C",
        // the same filter as buildSubEleMatBaseFilter.
        Map<Object, DynamicObject> matSubEleInfo = BusinessDataServiceHelper.loadFromCache("aca_subelementandmat", filter.toArray());
        Set<Long> subelementIds = Sets.newHashSetWithExpectedSize(10);
        for (DynamicObject bill : matSubEleInfo.values()) {
            Long subElementId = bill.getLong("subelement.id");
            if (CadEmptyUtils.isEmpty(subElementId)) {
                continue;
            }
            subelementIds.add(subElementId);
            Long groupstandardId = bill.getLong("groupstandard.id");
            if (CadEmptyUtils.isEmpty(groupstandardId)) {
                groupstandardId = 730148448254487552L;
            }
            groupstandards.add(groupstandardId);

            // Every entry row of a bill shares the bill's sub-element, so one bill can map many
            // materials and groups to the same sub-element.
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : entryentity) {
                Long materialId = dyn.getLong("material.id");
                Long materialgroupId = dyn.getLong("materialgroup.id");
                String groupNumber = dyn.getString("materialgroup.longnumber");
                if (!CadEmptyUtils.isEmpty(materialId)) {
                    matSubEleMap.put(materialId, new Long[] {0L, subElementId});
                } else if (!CadEmptyUtils.isEmpty(materialgroupId)) {
                    groupSubEleMap.put(groupNumber, new Long[] {0L, subElementId});
                }
            }

        }
        // The element ids are filled here exactly as on the flat path, so both paths hand back
        // {elementId, subElementId} arrays.
        if (!subelementIds.isEmpty()) {
            Map<Long, Long> subelementMap = getSubelementInfo(subelementIds);
            // 填充真正的成本要素ID
            for (Map.Entry<Long, Long[]> entry : matSubEleMap.entrySet()) {
                Long elementId = subelementMap.get(entry.getValue()[1]);
                entry.getValue()[0] = elementId;
            }
            // 填充真正的成本要素ID
            for (Map.Entry<String, Long[]> entry : groupSubEleMap.entrySet()) {
                Long elementId = subelementMap.get(entry.getValue()[1]);
                entry.getValue()[0] = elementId;
            }
        }
    }
}
