/*
 * Looks up per-material costing settings from the enabled "cad_matcalcseting" entries of one cost
 * type, in two steps. First, an entry that names a material directly decides that material.
 * Second, each remaining material's group memberships from "bd_materialgroupdetail" are walked
 * from the deepest group upward, and the first group with a matching "standard@groupnumber" entry
 * decides it. The four public methods repeat this lookup for the calc dimension, the
 * priority-price flag, or both, and turn dimension ids into "cad_calcdimension" objects loaded
 * from cache. getDimensionByMatIds also drops materials whose dimension lists only configuredcode
 * but whose material configproperties value is not "2".
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.MatCostParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description: 物料卷算产品维度获取
 */
public class MatDimensionHelper {

    private static final Log logger = LogFactory.getLog(MatDimensionHelper.class);

    /**
     * Returns material id to calc dimension object. A material is absent when no entry matches it,
     * or when its dimension id does not load from cache, or when the configuredcode check below
     * removes it.
     */
    public static Map<Long, DynamicObject> getDimensionByMatIds(Long simCostType, Set<Long> matIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        // Works on a copy so that removing directly configured materials further down never
        // changes the caller's set.
        Set<Long> materialSet = new HashSet<>(matIds);
        Map<Long, Long> matDimensionMap = new HashMap<>(16);
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("costtype", "=", simCostType);
        // Each row is one entry of a setting; groupnum is the group's number, which is matched
        // against the segments of a material group's long number.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "MatDimensionHelper_getDimensionByMatIds_1",
                "cad_matcalcseting",
                "costtype,materialgrpstd,entryentity.material as material,entryentity.materialgroup as materialgroup,entryentity.materialgroup.number as groupnum,entryentity.calcdimension as calcdimension",
                new QFilter[]{filter}, null);
        if (!dataSet.isEmpty()) {
            // copy() leaves dataSet readable for the group-level filter further down. Entries with
            // a material and no group are direct material settings; if one material has several
            // such rows, the last one read overwrites the others.
            DataSet matLevelDs = dataSet.copy().filter("material !=0 and  materialgroup = 0");
            Iterator<Row> iterator = matLevelDs.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                matDimensionMap.put(next.getLong("material"), next.getLong("calcdimension"));
            }
            // Materials that already have a direct setting are left out of the group query, so a
            // group entry can never override a direct one.
            materialSet.removeAll(matDimensionMap.keySet());
            // One material can belong to groups under several standards, so it can return several
            // rows here.
            QFilter stdFilter = new QFilter("material", "in", materialSet);
            DataSet stdDataSet = QueryServiceHelper.queryDataSet(
                    "MatDimensionHelper_getDimensionByMatIds_2",
                    "bd_materialgroupdetail",
                    "standard,group,group.longnumber as longnumber,material",
                    new QFilter[]{stdFilter}, null);

            // Key is "standard@groupnumber", mapped to a calc dimension id; for example standard
            // 100 with group number "0102" gives "100@0102". Entries that set both a material and
            // a group, or neither, pass neither filter and are ignored.
            Map<String, Long> map = new HashMap<>(16);
            DataSet stdLevelDS = dataSet.filter("material=0 and materialgroup != 0");
            Iterator<Row> rowIterator = stdLevelDS.iterator();
            while (rowIterator.hasNext()) {
                Row next = rowIterator.next();
                map.put(next.getString("materialgrpstd") + "@" + next.getString("groupnum"), next.getLong("calcdimension"));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("getDimensionByMatIds dimension map ==>{}", map);
            }
            Iterator<Row> grpOIterator = stdDataSet.iterator();
            while (grpOIterator.hasNext()) {
                Row next = grpOIterator.next();
                String standard = next.getString("standard");
                String longNumber = next.getString("longnumber");
                // A membership without a long number cannot be matched to any group entry and is
                // skipped.
                if (CadEmptyUtils.isEmpty(longNumber)) {
                    continue;
                }
                Long material = next.getLong("material");
                // The long number is split on "!" and reversed so the last segment is tried first.
                // For example, "01!0102!010203" becomes ["010203","0102","01"], and with entries
                // for "0102" and "01" the "0102" one wins.
                String[] split = longNumber.split("!");
                logger.info("grpOIterator material ==>{},standard ==>{},longNumber ==>{}", material, standard, longNumber);
                reverseArray(split);
                for (String groupNum : split) {
                    Long calcDimension = map.get(standard + "@" + groupNum);
                    if (calcDimension != null) {
                        // If a material has memberships under several standards that each match,
                        // the row read last overwrites the earlier result.
                        matDimensionMap.put(material, calcDimension);
                        break;
                    }
                }
            }
        }
        // Only runs when some material got a dimension id; all referenced ids are loaded in one
        // cache call.
        if (!matDimensionMap.isEmpty()) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cad_calcdimension");
            Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(matDimensionMap.values().toArray(), entityType);
            for (Map.Entry<Long, Long> entry : matDimensionMap.entrySet()) {
                Long key = entry.getKey();
                Long value = entry.getValue();
                // Lookup uses the Long dimension id as the key; a material whose id did not load
                // stays out of the result.
                DynamicObject dynamicObject = dimensionMap.get(value);
                if (dynamicObject != null) {
                    result.put(key, dynamicObject);
                }
            }
            // Collects materials whose dimension field lists configuredcode and nothing else; only
            // these need the material's configproperties check.
            Set<Long> mats = new HashSet<>(16);
            for (Map.Entry<Long, DynamicObject> entry : result.entrySet()) {
                DynamicObject value = entry.getValue();
                // The "dimension" string is parsed by getDimensions, which needs a non-null value.
                Set<String> dimensionsFields = getDimensions(value.getString("dimension"));
                if (dimensionsFields.size() == 1 && dimensionsFields.contains("configuredcode")) {
                    mats.add(entry.getKey());
                }
            }
            if (!mats.isEmpty()) {
                // Reads configproperties for just the collected materials.
                DynamicObjectCollection objs = QueryServiceHelper.query("bd_material", "id,configproperties", new QFilter[]{new QFilter("id", "in", mats)});
                Map<Long, String> matConfigMap = new HashMap<>();
                for (DynamicObject obj : objs) {
                    matConfigMap.put(obj.getLong("id"), obj.getString("configproperties"));
                }
                for (Map.Entry<Long, String> entry : matConfigMap.entrySet()) {
                    Long materialId = entry.getKey();
                    String configProperties = entry.getValue();
                    // Any value other than "2" removes the material, so the caller falls back to
                    // the material dimension, as the log line says. A collected material that the
                    // query does not return keeps its dimension.
                    if (!"2".equals(configProperties)) {
                        logger.info("获取物料卷算维度，当前物料未开启配置件，默认按物料维度获取数据，物料ID==>{}", materialId);
                        result.remove(materialId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取实际成本卷算维度：不需要根据物料+配置属性判断
     *
     * @param simCostType
     * @param matIds
     * @return
     */
    public static Map<Long, DynamicObject> getActDimensionByMatIds(Long simCostType, Set<Long> matIds) {
        // Same two-step lookup and dimension loading as getDimensionByMatIds, but without the
        // configuredcode and configproperties check, so a configuredcode-only dimension is kept as
        // found.
        Map<Long, DynamicObject> result = new HashMap<>();
        Set<Long> materialSet = new HashSet<>(matIds);
        Map<Long, Long> matDimensionMap = new HashMap<>(16);
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("costtype", "=", simCostType);
        // Reuses the query name and fields of getDimensionByMatIds; only the post-processing
        // differs.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "MatDimensionHelper_getDimensionByMatIds_1",
                "cad_matcalcseting",
                "costtype,materialgrpstd,entryentity.material as material,entryentity.materialgroup as materialgroup,entryentity.materialgroup.number as groupnum,entryentity.calcdimension as calcdimension",
                new QFilter[]{filter}, null);
        if (!dataSet.isEmpty()) {
            DataSet matLevelDs = dataSet.copy().filter("material !=0 and  materialgroup = 0");
            Iterator<Row> iterator = matLevelDs.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                matDimensionMap.put(next.getLong("material"), next.getLong("calcdimension"));
            }
            // As above, the group query covers only materials without a direct entry.
            materialSet.removeAll(matDimensionMap.keySet());
            QFilter stdFilter = new QFilter("material", "in", materialSet);
            DataSet stdDataSet = QueryServiceHelper.queryDataSet(
                    "MatDimensionHelper_getDimensionByMatIds_2",
                    "bd_materialgroupdetail",
                    "standard,group,group.longnumber as longnumber,material",
                    new QFilter[]{stdFilter}, null);

            Map<String, Long> map = new HashMap<>(16);
            DataSet stdLevelDS = dataSet.filter("material=0 and materialgroup != 0");
            Iterator<Row> rowIterator = stdLevelDS.iterator();
            while (rowIterator.hasNext()) {
                Row next = rowIterator.next();
                map.put(next.getString("materialgrpstd") + "@" + next.getString("groupnum"), next.getLong("calcdimension"));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("getDimensionByMatIds dimension map ==>{}", map);
            }
            Iterator<Row> grpOIterator = stdDataSet.iterator();
            while (grpOIterator.hasNext()) {
                Row next = grpOIterator.next();
                String standard = next.getString("standard");
                String longNumber = next.getString("longnumber");
                if (CadEmptyUtils.isEmpty(longNumber)) {
                    continue;
                }
                Long material = next.getLong("material");
                String[] split = longNumber.split("!");
                logger.info("grpOIterator material ==>{},standard ==>{},longNumber ==>{}", material, standard, longNumber);
                reverseArray(split);
                for (String groupNum : split) {
                    // The first matching key along the reversed path decides; later ancestors are
                    // not consulted.
                    Long calcDimension = map.get(standard + "@" + groupNum);
                    if (calcDimension != null) {
                        matDimensionMap.put(material, calcDimension);
                        break;
                    }
                }
            }
        }
        // Result holds only materials whose dimension id loaded from cache.
        if (!matDimensionMap.isEmpty()) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cad_calcdimension");
            Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(matDimensionMap.values().toArray(), entityType);
            for (Map.Entry<Long, Long> entry : matDimensionMap.entrySet()) {
                Long key = entry.getKey();
                Long value = entry.getValue();
                DynamicObject dynamicObject = dimensionMap.get(value);
                if (dynamicObject != null) {
                    result.put(key, dynamicObject);
                }
            }
        }
        return result;
    }

    /**
     * 设置产品维度和是否优先取价
     *
     * @param matCostParam
     * @param simCostType
     * @param matIds
     */
    public static void setDimensionAndPrioPriceByMatIds(MatCostParam matCostParam, Long simCostType, Set<Long> matIds) {
        // Fills matCostParam instead of returning a value. The dimension and priority-price flag
        // are resolved together, so both come from the same entry.
        Map<Long, DynamicObject> result = new HashMap<>();
        Set<Long> materialSet = new HashSet<>(matIds);
        Map<Long, Long> matDimensionMap = new HashMap<>(16);
        // Priority-price flag per material, written wherever a dimension is written.
        Map<Long, Boolean> matPrioPriceMap = new HashMap<>(16);
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("costtype", "=", simCostType);
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "MatDimensionHelper_getDimensionByMatIds_1",
                "cad_matcalcseting",
                "costtype,materialgrpstd,entryentity.material as material,entryentity.materialgroup as materialgroup,entryentity.materialgroup.number as groupnum,entryentity.calcdimension as calcdimension,entryentity.prioprice as prioprice",
                new QFilter[]{filter}, null);
        if (!dataSet.isEmpty()) {
            DataSet matLevelDs = dataSet.copy().filter("material !=0 and  materialgroup = 0");
            Iterator<Row> iterator = matLevelDs.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                matDimensionMap.put(next.getLong("material"), next.getLong("calcdimension"));
                matPrioPriceMap.put(next.getLong("material"), next.getBoolean("prioprice"));
            }
            materialSet.removeAll(matDimensionMap.keySet());
            QFilter stdFilter = new QFilter("material", "in", materialSet);
            DataSet stdDataSet = QueryServiceHelper.queryDataSet(
                    "MatDimensionHelper_getDimensionByMatIds_2",
                    "bd_materialgroupdetail",
                    "standard,group,group.longnumber as longnumber,material",
                    new QFilter[]{stdFilter}, null);

            Map<String, Long> map = new HashMap<>(16);
            Map<String, Boolean> prioPriceMap = new HashMap<>(16);
            DataSet stdLevelDS = dataSet.filter("material=0 and materialgroup != 0");
            Iterator<Row> rowIterator = stdLevelDS.iterator();
            while (rowIterator.hasNext()) {
                Row next = rowIterator.next();
                map.put(next.getString("materialgrpstd") + "@" + next.getString("groupnum"), next.getLong("calcdimension"));
                // Flag for a group entry, stored under the same "standard@groupnumber" key as its
                // dimension.
                prioPriceMap.put(next.getString("materialgrpstd") + "@" + next.getString("groupnum"), next.getBoolean("prioprice"));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("getDimensionByMatIds dimension map ==>{}", map);
            }
            Iterator<Row> grpOIterator = stdDataSet.iterator();
            while (grpOIterator.hasNext()) {
                Row next = grpOIterator.next();
                String standard = next.getString("standard");
                String longNumber = next.getString("longnumber");
                if (CadEmptyUtils.isEmpty(longNumber)) {
                    continue;
                }
                Long material = next.getLong("material");
                String[] split = longNumber.split("!");
                logger.info("grpOIterator material ==>{},standard ==>{},longNumber ==>{}", material, standard, longNumber);
                reverseArray(split);
                for (String groupNum : split) {
                    Long calcDimension = map.get(standard + "@" + groupNum);
                    // The flag is read from the same group entry whose dimension is used. A group
                    // whose key has no dimension is passed over even if a flag exists for it.
                    Boolean prioPrice = prioPriceMap.get(standard + "@" + groupNum);
                    if (calcDimension != null) {
                        matDimensionMap.put(material, calcDimension);
                        matPrioPriceMap.put(material, prioPrice);
                        break;
                    }
                }
            }
        }
        // matPrioPriceMap is not trimmed here, so a material whose dimension fails to load still
        // keeps its flag.
        if (!matDimensionMap.isEmpty()) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cad_calcdimension");
            Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(matDimensionMap.values().toArray(), entityType);
            for (Map.Entry<Long, Long> entry : matDimensionMap.entrySet()) {
                Long key = entry.getKey();
                Long value = entry.getValue();
                DynamicObject dynamicObject = dimensionMap.get(value);
                if (dynamicObject != null) {
                    result.put(key, dynamicObject);
                }
            }
        }
        // Both results are stored under simCostType, replacing whatever those maps held for this
        // cost type.
        matCostParam.getMatDimensionIdMap().put(simCostType, result);
        matCostParam.getMatPrioPriceMap().put(simCostType, matPrioPriceMap);
    }

    /**
     * 获取是否优先取价
     * @param simCostType
     * @param matIds
     * @return
     */
    public static Map<Long, Boolean> getPrioPriceByMatIds(Long simCostType, Set<Long> matIds) {
        // Resolves only the priority-price flag with the same direct-then-group rule; no dimension
        // is loaded.
        Set<Long> materialSet = new HashSet<>(matIds);
        Map<Long, Boolean> matPrioPriceMap = new HashMap<>(16);
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("costtype", "=", simCostType);
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "MatDimensionHelper_getDimensionByMatIds_1",
                "cad_matcalcseting",
                "costtype,materialgrpstd,entryentity.material as material,entryentity.materialgroup as materialgroup,entryentity.materialgroup.number as groupnum,entryentity.prioprice as prioprice",
                new QFilter[]{filter}, null);
        if (!dataSet.isEmpty()) {
            DataSet matLevelDs = dataSet.copy().filter("material !=0 and  materialgroup = 0");
            Iterator<Row> iterator = matLevelDs.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                matPrioPriceMap.put(next.getLong("material"), next.getBoolean("prioprice"));
            }
            // Materials with a direct flag entry are left out of the group query.
            materialSet.removeAll(matPrioPriceMap.keySet());
            QFilter stdFilter = new QFilter("material", "in", materialSet);
            DataSet stdDataSet = QueryServiceHelper.queryDataSet(
                    "MatDimensionHelper_getDimensionByMatIds_2",
                    "bd_materialgroupdetail",
                    "standard,group,group.longnumber as longnumber,material",
                    new QFilter[]{stdFilter}, null);

            Map<String, Boolean> map = new HashMap<>(16);
            DataSet stdLevelDS = dataSet.filter("material=0 and materialgroup != 0");
            Iterator<Row> rowIterator = stdLevelDS.iterator();
            while (rowIterator.hasNext()) {
                Row next = rowIterator.next();
                map.put(next.getString("materialgrpstd") + "@" + next.getString("groupnum"), next.getBoolean("prioprice"));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("getPrioPriceByMatIds prioprice map ==>{}", map);
            }
            Iterator<Row> grpOIterator = stdDataSet.iterator();
            while (grpOIterator.hasNext()) {
                Row next = grpOIterator.next();
                String standard = next.getString("standard");
                String longNumber = next.getString("longnumber");
                if (CadEmptyUtils.isEmpty(longNumber)) {
                    continue;
                }
                Long material = next.getLong("material");
                String[] split = longNumber.split("!");
                logger.info("grpOIterator material ==>{},standard ==>{},longNumber ==>{}", material, standard, longNumber);
                reverseArray(split);
                for (String groupNum : split) {
                    // A group matches only when its key maps to a non-null flag; otherwise the
                    // walk moves to the next ancestor.
                    Boolean prioPrice = map.get(standard + "@" + groupNum);
                    if (prioPrice != null) {
                        matPrioPriceMap.put(material, prioPrice);
                        break;
                    }
                }
            }
        }
        // Materials with no matching entry are absent rather than mapped to false.
        return matPrioPriceMap;
    }

    /**
     * Reverses in place by swapping from both ends toward the middle; for length 3, indexes 0 and
     * 2 swap and index 1 stays. Empty and one-element arrays are left as they are.
     */
    private static void reverseArray(Object[] array) {
        for (int i = 0, j = array.length - 1; j > i; i++, j--) {
            Object tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
        }
    }

    /**
     * Drops the first and last characters and splits the rest on commas. For example, ",a,b,"
     * gives {a, b}, and an empty string gives an empty set.
     */
    private static Set<String> getDimensions(String dimension) {
        Set<String> set = new HashSet<String>(16);
        if (dimension.length() != 0) {
            dimension = dimension.substring(1, dimension.length() - 1);
            String[] split = dimension.split(",");
            for (String item : split) {
                set.add(item);
            }
        }
        return set;
    }

}
