/*
 * Builds a lookup of cost drivers from active shared-material allocation standard bills
 * (sca_matallocstd) and resolves the driver for one combination of org, manufacturing org, cost
 * center, material, version and auxiliary property. getMatAllocStdMap queries the bill entries,
 * and matchMaterialGroup turns each entry into seven-part "@"-joined keys mapped to
 * "costdriverId@allocdim"; material-group entries are expanded into their materials through
 * getGroupMaterial. getMatAllocStdCostDriver then probes that map from specific keys toward keys
 * with 0 ("any") and returns the first hit, or an empty string. An optional conflict map filled
 * while building can turn a hit into an empty result plus an error message per cost center.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 共耗材料分配标准的主要逻辑
 */
public class MatAllocStdHelper{
    /**
     * Used only by the cost-driver lookup, which logs the inputs and the most specific key before
     * probing.
     */
    private static final Log logger = LogFactory.getLog(MatAllocStdHelper.class);
    /**
     * 获取指定核算组织的共耗材料分配标准
     *
     * @param orgId
     * @param costAccount
     * @param appnum
     * @return
     */
    public static Map<String, String> getMatAllocStdMap(Long orgId, Long costAccount, String appnum, Map<String, Tuple<String, String>> conflict, Set<String> allocDimSet) {
        //查询分配标准
        try (DataSet stdDataSet = getAllMaterialAllocStdandard(orgId, costAccount, appnum)) {
            // The DataSet is closed when this block exits, so the map is built before returning.
            // conflict and allocDimSet are filled as side effects, and either may be null.
            return matchMaterialGroup(stdDataSet, conflict, allocDimSet);
        }
    }


    /**
     * 获取生效期内的 共耗材料分配标准
     *
     * @param orgId
     * @param costAccount
     * @param appnum
     * @return
     */
    private static DataSet getAllMaterialAllocStdandard(Long orgId, Long costAccount, String appnum) {
        // Only bills whose billstatus is "C" are considered.
        QFilter qFilter = QFilter.of("billstatus =?", "C");
        qFilter = qFilter.and(new QFilter("org", "=", orgId));
        // Takes rows for the given cost account and rows with cost account 0;
        // getAllMaterialAllocStdandard then keeps only one of the two sets.
        qFilter = qFilter.and(new QFilter("costaccount", "in", new Long[]{costAccount, 0L}));
        qFilter = qFilter.and("appnum", "=", appnum);
        // Bills whose expdate is already past are excluded; no start date is checked here.
        qFilter = qFilter.and("expdate", ">=", new Date());//单据失效时间
        // The aliases flatten allocentry fields, so each row is one entry carrying its bill
        // header. standard is the header's material group standard, and entrystandard is the
        // standard of the entry's own material group.
        String allFileds = "id,billno,org,costaccount,manuorg,allocentry.costcenter costcenter,allocentry.bmaterial bmaterial,allocentry.matversion matversion,allocentry.auxpty auxpty,allocentry.materialgroup materialgroup,allocentry.materialgroup.longnumber materialgrouplongnumber,allocentry.materialgroup.standard entrystandard,allocentry.costdriver costdriver,allocentry.allocdim allocdim,materialgroupstandard standard";
        try (DataSet resultDataSet = QueryServiceHelper.queryDataSet("MatAllocHelper.getMatAllocStdMap", "sca_matallocstd", allFileds, new QFilter[]{qFilter}, null)) {
            // copy() is taken before each filter so the second filter still sees the full result.
            // If any row has a specific cost account, the cost-account-0 rows are dropped rather
            // than merged. For example, rows with cost account 5 and 0 yield only the rows with 5.
            DataSet stdDataSet = resultDataSet.copy().filter("costaccount > 0");
            if (stdDataSet.isEmpty()) {
                stdDataSet = resultDataSet.copy().filter("costaccount = 0");
            }
            return stdDataSet;
        }
    }

    /**
     * 生成分配标准的匹配串与驱动项目组合的map
     *
     * @param stdDataSet
     * @return
     */
    protected static Map<String, String> matchMaterialGroup(DataSet stdDataSet, Map<String, Tuple<String, String>> conflict, Set<String> allocDimSet) {
        // Keys are "org@manuorg@costcenter@bmaterial@matversion@auxpty@material", and values are
        // "costdriverId@allocdim". A later row with the same key overwrites an earlier one, so row
        // order decides duplicates.
        Map<String, String> map = new HashMap<>(32);
        // With no rows, the result is an empty map, and conflict and allocDimSet are left
        // untouched.
        if (stdDataSet.isEmpty()) {
            return map;
        }
        while (stdDataSet.hasNext()) {
            Row row = stdDataSet.next();
            Long costdriverId = row.getLong("costdriver");
            String allocdim = row.getString("allocdim");

            // Collects the field names of every allocation dimension into allocDimSet, skipping
            // blank pieces. For example, "lot,,batch" adds "lotcoderule" and "batch".
            if (!CadEmptyUtils.isEmpty(allocdim)) {
                String[] split = allocdim.split(",");
                for (String dim : split) {
                    String field = dim;
                    if (!CadEmptyUtils.isEmpty(dim)) {
                        if ("lot".equals(dim)) {
                            field = "lotcoderule";
                        }
                        if (null != allocDimSet) {
                            allocDimSet.add(field);
                        }
                    }
                }
            }
            // The raw allocdim string is kept in the value, so a null cost driver or dimension
            // appears as "null". For example, driver 123 with "lot" gives "123@lot".
            String costdriverKey = String.format("%s@%s", costdriverId, allocdim);
            Long materialgroup = getRowLongVal(row, "materialgroup");

            // An entry without a material group writes a single key whose last part is the group
            // value itself, so it sits in the slot that lookups fill with 0 or a material id.
            if (CadEmptyUtils.isEmpty(materialgroup)) {
                String uniqKey = String.format("%s@%s@%s@%s@%s@%s@%s", getRowLongVal(row, "org"), getRowLongVal(row, "manuorg"),
                        getRowLongVal(row, "costcenter"), getRowLongVal(row, "bmaterial"), getRowLongVal(row, "matversion"),
                        getRowLongVal(row, "auxpty"), materialgroup);
                map.put(uniqKey, costdriverKey);
                continue;
            }
            String billNo = row.getString("billno");
            // The header standard is compared below with the group's own standard; an empty header
            // standard falls back to a fixed standard id.
            Long materialGroupStandard = getRowLongVal(row, "standard");

            if (CadEmptyUtils.isEmpty(materialGroupStandard)) {
                materialGroupStandard = 730148448254487552L;
            }
            Long entryStandard = getRowLongVal(row, "entrystandard");
            String materialGroupNumber = row.getString("materialgrouplongnumber");
            // Expands the group and its subgroups into material ids. Each material then gets its
            // own key with the id in the last slot, which is the slot the lookup probes with the
            // material id.
            Set<Long> materialIds = getGroupMaterial(materialgroup, entryStandard, materialGroupNumber);
            for (Long id : materialIds) {
                String uniqKey = String.format("%s@%s@%s@%s@%s@%s@%s", getRowLongVal(row, "org"), getRowLongVal(row, "manuorg"),
                        getRowLongVal(row, "costcenter"), getRowLongVal(row, "bmaterial"), getRowLongVal(row, "matversion"),
                        getRowLongVal(row, "auxpty"), id);
                map.put(uniqKey, costdriverKey);
                // The key still maps to the driver, but when the header standard differs from the
                // group's standard, the key is also recorded with the bill number and group long
                // number. The lookup later uses this record to suppress the driver and report an
                // error.
                if (!materialGroupStandard.equals(entryStandard) && conflict != null) {
                    conflict.put(uniqKey, new Tuple<>(billNo, materialGroupNumber));
                }
            }

        }
        return map;
    }

    /**
     * Reads a Long column with null turned into 0, so missing values line up with the 0 "any"
     * parts of lookup keys.
     */
    private static Long getRowLongVal(Row row, String key) {
        return getLongVal(row.getLong(key));
    }

    private static Long getLongVal(Long val) {
        if (val == null) {
            return 0L;
        }
        return val;
    }

    /**
     * 获取物料分类下的物料
     * @param groupId
     * @param standardId
     * @param groupLongNum
     * @return
     */
    public static Set<Long> getGroupMaterial(Long groupId, Long standardId, String groupLongNum){
        // The requested group is always included, so its directly classified materials are
        // returned even when no subgroups are found.
        Set<Long> groupIds = Sets.newHashSet();
        groupIds.add(groupId);
        if (StringUtils.isNotEmpty(groupLongNum)) {
            // Reads the long-number delimiter from the metadata of the parent property of
            // bd_materialgroup; it stays "!" unless that property is a ParentBasedataProp.
            DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
            GroupProp group = (GroupProp) (Object) property;
            // 长编码分隔符，默认为"!"
            String longNumberDLM = "!";
            if ((Object) group instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp) (Object) group).getLongNumberDLM();
            }
            QFilter groupFilter = new QFilter("standard", "=", standardId);
            groupFilter.and("longnumber", "like", groupLongNum + longNumberDLM + "%");
            try (DataSet groupDs = QueryServiceHelper.queryDataSet("MaterialGroupHelper", "bd_materialgroup",
                    "id,number,standard", groupFilter.toArray(), null)) {
                for (Row row : groupDs) {
                    groupIds.add(row.getLong("id"));
                }
            }
        }
        // Returns every material classified under any collected group; duplicates collapse in the
        // set, and an empty set results when there are no detail rows.
        QFilter filter = new QFilter("group", "in", groupIds);
        try (DataSet classifiedMaterialDataSet = QueryServiceHelper.queryDataSet("MaterialGroupHelper",
                "bd_materialgroupdetail", "material", filter.toArray(), null)) {
            Set<Long> materialIds = Sets.newHashSet();
            for (Row row : classifiedMaterialDataSet) {
                materialIds.add(row.getLong("material"));
            }
            return materialIds;
        }
    }
    /**
     * 获取指定组织、生产组织、成本中心、物料、物料版本、辅助属性的共耗材料分配中的驱动项目
     *
     * @param orgId
     * @param manuOrg
     * @param costcenter
     * @param material
     * @param matversion
     * @param auxpty
     * @param materialgroup
     * @param stdMap
     * @return
     */
    public static String getMatAllocStdCostDriver(Long orgId, Long manuOrg, Long costcenter, Long material, Long matversion, Long auxpty, Long materialgroup, Map<String, String> stdMap) {
        // Passes no conflict maps, so conflicts never suppress the driver found here.
        return getMatAllocStdCostDriver(orgId, manuOrg, costcenter, material, matversion, auxpty, materialgroup, stdMap, null, null);
    }

    /**
     * 获取指定组织、生产组织、成本中心、物料、物料版本、辅助属性的共耗材料分配中的驱动项目
     *
     * @param orgId
     * @param manuOrg
     * @param costcenter
     * @param material
     * @param matversion
     * @param auxpty
     * @param materialgroup
     * @param stdMap
     * @param conflict
     * @param materialGroupErrorMessage
     * @return
     */
    public static String getMatAllocStdCostDriver(Long orgId, Long manuOrg, Long costcenter, Long material, Long matversion, Long auxpty, Long materialgroup, Map<String, String> stdMap, Map<String, Tuple<String, String>> conflict, Map<Long, Set<String>> materialGroupErrorMessage) {
        // 按从具体到通用的顺序逐级匹配分配标准，命中即返回
        manuOrg = getLongVal(manuOrg);
        // Null ids become 0 to match keys built from rows. orgId is used as given.
        costcenter = getLongVal(costcenter);
        material = getLongVal(material);
        matversion = getLongVal(matversion);
        auxpty = getLongVal(auxpty);

        // The part order must match the keys built in matchMaterialGroup.
        final String keyFormat = "%s@%s@%s@%s@%s@%s@%s";

        logger.info("获取分配标准完整的匹配串:核算组织：{}生产组织：{}，成本中心：{}，物料：{}，物料版本：{}，辅助属性：{}", orgId, manuOrg, costcenter, material, matversion, auxpty);
        // Logs only the most specific key; the fallback keys below are not logged.
        logger.info("匹配串：{}", String.format(keyFormat, orgId, manuOrg, costcenter, material, matversion, auxpty, 0));
        // A nonzero manuOrg gives twelve probes that pair each shape with the specific and then
        // the any manufacturing org. Entries for this cost center come first, then any cost
        // center. Within each, the exact material, version and property come before
        // material-as-group-member, which comes before any material.
        if (manuOrg != 0) {
            //核算组织 + 生产组织 + 成本中心 + 物料 + 物料版本 + 辅助属性
            String key = String.format(keyFormat, orgId, manuOrg, costcenter, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                // On a hit, a recorded conflict yields an empty string and an error message
                // instead of the driver; every later probe repeats this check.
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + 生产组织 + 成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料
            key = String.format(keyFormat, orgId, manuOrg, costcenter, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }

            //核算组织 + ANY + 成本中心 + 物料 + 物料版本 + 辅助属性
            key = String.format(keyFormat, orgId, 0, costcenter, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + ANY + 成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料
            key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + 生产组织 + 成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料分类任意
            key = String.format(keyFormat, orgId, manuOrg, costcenter, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + ANY + 成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料分类任意
            key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + 生产组织 + ANY成本中心 + 物料 + 物料版本 + 辅助属性 + ANY物料
            key = String.format(keyFormat, orgId, manuOrg, 0, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + ANY生产组织 + ANY成本中心 + 物料 + 物料版本 + 辅助属性 + ANY物料
            key = String.format(keyFormat, orgId, 0, 0, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + 生产组织 + ANY成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料
            key = String.format(keyFormat, orgId, manuOrg, 0, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + ANY生产组织 + ANY成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料
            key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + 生产组织 + ANY成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料分类任意
            key = String.format(keyFormat, orgId, manuOrg, 0, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + ANY生产组织 + ANY成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料分类任意
            key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
        } else {
            //核算组织 + ANY生产组织 + 成本中心 + 物料 + 物料版本 + 辅助属性 + ANY物料
            String key = String.format(keyFormat, orgId, 0, costcenter, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + ANY生产组织 + 成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料
            key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + ANY生产组织 + 成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料分类任意
            key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + ANY生产组织 + ANY成本中心 + 物料 + 物料版本 + 辅助属性 + ANY物料
            key = String.format(keyFormat, orgId, 0, 0, material, matversion, auxpty, 0);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + ANY生产组织 + ANY成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料
            key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, material);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
            //核算组织 + ANY生产组织 + ANY成本中心 + 物料任意 + 物版任意 + 辅助属性任意 + 物料分类任意
            key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, 0);
            if (stdMap.containsKey(key)) {
                String conflictString = getConflictString(costcenter, conflict, materialGroupErrorMessage, key);

                if (conflictString != null) {
                    return conflictString;
                }
                return stdMap.get(key);
            }
        }
        // No match also yields an empty string, the same as a conflict hit. Callers tell the two
        // apart only through materialGroupErrorMessage.
        return "";
    }

    /**
     * Returns null, meaning "use the driver", unless both maps are given and the matched key was
     * recorded as a conflict. Only keys written for group-expanded materials are ever recorded. On
     * a conflict, a localized message with the bill number and group long number is added under
     * the normalized cost center, and the set there drops repeats.
     */
    private static String getConflictString(Long costcenter, Map<String, Tuple<String, String>> conflict, Map<Long, Set<String>> materialGroupErrorMessage, String key) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
            Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
            materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16)).add(String.format(ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                            "MatAllocStdHelper_0", "macc-cad-common", new Object[0]),
                    billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
            return "";
        }
        return null;
    }

}
