/*
 * Reads the standard cost report filter into a StandardMacRptParam and builds the matching ORM
 * filter lists, then offers helpers for the multi-level analysis report. getRptParam resolves
 * which products to report on and fills default configured-code and track-number lists that
 * getOutFiltersBy and getCommonFiltersBy later turn into in-conditions. The multi-level methods
 * take a StdMacMultiLevelAnalyRptParam from a data row, pick between the plan cost type and the
 * actual cost type, and find root or parent materials in the cost result tables. The remaining
 * static helpers format level indents, pick alternating row colors and normalise or compare values
 * read from row maps.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.StandardMacRptParam;
import kd.macc.cad.common.constants.StdMacMultiLevelAnalyRptParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MacRptHelper {

    /**
     * Keys 0 to 10 alternate between two values, even levels sharing one and odd levels the other;
     * getRowColor falls back to key 10.
     */
    private static Map<Integer, String> mapColor = new HashMap<>();

    static {
        mapColor.put(0, "#faebd7");
        mapColor.put(1, "#ffffff");
        mapColor.put(2, "#faebd7");
        mapColor.put(3, "#ffffff");
        mapColor.put(4, "#faebd7");
        mapColor.put(5, "#ffffff");
        mapColor.put(6, "#faebd7");
        mapColor.put(7, "#ffffff");
        mapColor.put(8, "#faebd7");
        mapColor.put(9, "#ffffff");
        mapColor.put(10, "#faebd7");
    }

    /**
     * 获取查询参数
     *
     * @param reportQueryParam
     * @return
     */
    public static StandardMacRptParam getRptParam(ReportQueryParam reportQueryParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        StandardMacRptParam rptParam = new StandardMacRptParam();
        rptParam.setCostType(filter.getDynamicObject("costtype"));
        rptParam.setMaterial(filter.getDynamicObject("querymaterial"));
        DynamicObjectCollection productDc = filter.getDynamicObjectCollection("mulmaterial");
        Set<Long> productIds = new HashSet<>(2048);
        // Products come from the first non-empty source: the mulmaterial selection, else the
        // comma-separated matIds text, else a bd_material query built from cost type, version and
        // optional product groups.
        if (CadEmptyUtils.isEmpty(productDc)){
            //从前台获取物料id集合
            String matIds = reportQueryParam.getFilter().getFilterItem("matIds").getString();
            if (!CadEmptyUtils.isEmpty(matIds)){
                // The ids come as comma-separated text.
                Arrays.stream(matIds.split(",")).forEach(s -> productIds.add(Long.valueOf(s.trim())));
                rptParam.setProducts(productIds);
            }else {
                DynamicObject ct = filter.getDynamicObject("costtype");
                DynamicObject matVer = filter.getDynamicObject("version");
                List<QFilter> filters = ElementRelationHelper.getMatFiltersBy(ct,matVer);
                DynamicObjectCollection mulProductGroup = filter.getDynamicObjectCollection("mulproductgroup");
                if (!CadEmptyUtils.isEmpty(mulProductGroup)){
                    DynamicObject productGrpStd = filter.getDynamicObject("productgrpstd");
                    // The classified material ids of the chosen product groups are passed with a
                    // batch size of 20000, narrowing the material query to those groups.
                    QFilter classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id",new ArrayList<>(MaterialGroupHelper.getClassifiedMaterialId(mulProductGroup, false, productGrpStd)),"in",20000);
                    filters.add(classifiedMaterialIdFilter);
                }
                List<Object> materialIds = QueryServiceHelper.queryPrimaryKeys("bd_material", filters.toArray(new QFilter[0]), null, -1);
                if (!CadEmptyUtils.isEmpty(materialIds)){
                    materialIds.forEach(s -> productIds.add(Long.parseLong(String.valueOf(s))));
                }
                rptParam.setProducts(productIds);
            }
        } else {
            productDc.forEach(s -> productIds.add(s.getLong("id")));
            rptParam.setProducts(productIds);
        }
        rptParam.setVersion(filter.getDynamicObject("version"));
        rptParam.setAuxprop(filter.getLong("auxprop"));
        rptParam.setQueryDate(filter.getDate("querydate"));
        DynamicObject materialgrpstd = filter.getDynamicObject("materialgrpstd");
        if (materialgrpstd == null) {
            // With no material group standard chosen, a fixed standard record is loaded from cache
            // so later grouping always has a standard.
            materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, "bd_materialgroupstandard");
        }
        rptParam.setMaterialgrpstd(materialgrpstd);
        rptParam.setMulmaterialgroup(filter.getDynamicObjectCollection("mulmaterialgroup"));
        rptParam.setMulgroupmaterial(filter.getDynamicObjectCollection("mulgroupmaterial"));
        DynamicObject queryPeriod = filter.getDynamicObject("queryperiod");
        if (queryPeriod != null) {
            rptParam.setQueryPeriodId(queryPeriod.getLong("id"));
        }
        String calcRecord = filter.getString("calcrecord");
        if (!CadEmptyUtils.isEmpty(calcRecord)) {
            rptParam.setCalcRecordName(calcRecord);
        }
        rptParam.setDateial(filter.getBoolean("isdetail"));
        rptParam.setShowsum(filter.getBoolean("showsum"));
        rptParam.setShowgroup(filter.getBoolean("showgroup"));
        rptParam.setShowProcess(filter.getBoolean("showprocessinfo"));
        DynamicObjectCollection mulConfiguredCode = filter.getDynamicObjectCollection("mulconfiguredcode");
        if (!CadEmptyUtils.isEmpty(mulConfiguredCode)) {
            List<Long> configuredCodeIds = mulConfiguredCode.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            rptParam.setConfiguredCodeIds(configuredCodeIds);
        } else if (!CadEmptyUtils.isEmpty(rptParam.getProducts())) {
            rptParam.setConfiguredCodeIds(Collections.singletonList(0L));
        }
        DynamicObjectCollection mulTracknumber = filter.getDynamicObjectCollection("multracknumber");
        if (!CadEmptyUtils.isEmpty(mulTracknumber)) {
            List<Long> trackNumberIds = mulTracknumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            rptParam.setTrackNumberIds(trackNumberIds);
        } else if (!CadEmptyUtils.isEmpty(rptParam.getProducts())) {
            rptParam.setTrackNumberIds(Collections.singletonList(0L));
        }
        DynamicObjectCollection mulProjectNumber = filter.getDynamicObjectCollection("mulprojectnumber");
        // Project and WBS are only null-checked, so an empty selection stores an empty list, which
        // the filter builders skip.
        if (mulProjectNumber != null) {
            List<Long> projectNumberIds = mulProjectNumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            rptParam.setProjectNumberIds(projectNumberIds);
        }
        DynamicObjectCollection mulwbs = filter.getDynamicObjectCollection("mulwbs");
        if (mulwbs != null) {
            List<Long> wbsIds = mulwbs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            rptParam.setWbsIds(wbsIds);
        }
        String lots = filter.getString("mullot");
        if (!CadEmptyUtils.isEmpty(lots)) {
            rptParam.setLots(lots);
        }
        return rptParam;
    }


    /**
     * 过滤输出明细条件
     *
     * @param param
     * @return
     */
    public static List<QFilter> getOutFiltersBy(StandardMacRptParam param) {
        // Applies the same optional criteria as getCommonFiltersBy, but with the output entity's
        // field names matversion and auxpty, and without touching cost-type alternatives.
        List<QFilter> filters = new ArrayList<>(10);
        if (param.getCostType() != null) {
            filters.add(new QFilter("costtype", "=", param.getCostType().getPkValue()));
        }
        if (param.getVersion() != null) {
            filters.add(new QFilter("matversion", "=", param.getVersion().getPkValue()));
        }
        // An auxiliary property of 0 is treated as unset, like null.
        if (param.getAuxprop() != null && param.getAuxprop() != 0) {
            filters.add(new QFilter("auxpty", "=", param.getAuxprop()));
        }
        List<Long> configuredCodeIds = param.getConfiguredCodeIds();
        if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }
        List<Long> trackNumberIds = param.getTrackNumberIds();
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            filters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }
        List<Long> projectNumberIds = param.getProjectNumberIds();
        if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
            filters.add(new QFilter("project", "in", projectNumberIds));
        }
        List<Long> wbsIds = param.getWbsIds();
        if (!CadEmptyUtils.isEmpty(wbsIds)) {
            filters.add(new QFilter("keycolid.wbs", "in", wbsIds));
        }
        String lots = param.getLots();
        if (!CadEmptyUtils.isEmpty(lots)) {
            // The lot text is split on commas, so "L1,L2" becomes an in-condition on both lots.
            filters.add(new QFilter("lot", "in", lots.split(",")));
        }
        return filters;
    }

    /**
     * 查询过滤条件（公共）
     *
     * @param param
     * @return
     */
    public static List<QFilter> getCommonFiltersBy(StandardMacRptParam param) {
        List<QFilter> filters = new ArrayList<>(16);
        // The cost type must be set here; unlike the other criteria it is read without a null
        // check.
        Long costTypeId = param.getCostType().getLong("id");
        boolean isAnalogCost = BomRouterHelper.isAnalogCostType(param.getCostType().getLong("id"));
        Set<Long> costTypeIds = new HashSet<>(2);
        costTypeIds.add(costTypeId);
        // For an actual cost type with tracking key columns, rows of its simulation cost type are
        // included too; for cost type 100 with simulation type 200 the condition becomes costtype
        // in {100, 200}.
        if (isAnalogCost || CadEmptyUtils.isEmpty(param.getTrackKeyCols())) {//是模拟核算 || 不是跟踪号成本
            filters.add(new QFilter("costtype", "=", costTypeId));
        } else {//如果是跟踪号，则需要加上实际成本的模拟核算成本
            costTypeIds.add(param.getSimCosttypeId());
            filters.add(new QFilter("costtype", "in", costTypeIds));
        }
        if (param.getVersion() != null) {
            filters.add(new QFilter("matvers", "=", param.getVersion().getPkValue()));
        }
        if (param.getAuxprop() != null && param.getAuxprop() != 0) {
            filters.add(new QFilter("auxproperty", "=", param.getAuxprop()));
        }
        List<Long> configuredCodeIds = param.getConfiguredCodeIds();
        if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }
        List<Long> trackNumberIds = param.getTrackNumberIds();
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            filters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }
        List<Long> projectNumberIds = param.getProjectNumberIds();
        if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
            filters.add(new QFilter("project", "in", projectNumberIds));
        }
        List<Long> wbsIds = param.getWbsIds();
        if (!CadEmptyUtils.isEmpty(wbsIds)) {
            filters.add(new QFilter("keycolid.wbs", "in", wbsIds));
        }
        String lots = param.getLots();
        if (!CadEmptyUtils.isEmpty(lots)) {
            filters.add(new QFilter("lot", "in", lots.split(",")));
        }
        return filters;
    }

    /**
     * 获取多层成本报表参数信息
     *
     * @param mainData
     * @return
     */
    public static StdMacMultiLevelAnalyRptParam getMultiLevelRptParam(DynamicObject mainData) {
        StdMacMultiLevelAnalyRptParam rptParam = new StdMacMultiLevelAnalyRptParam();
        rptParam.setCostType(mainData.getDynamicObject("costtype"));
        rptParam.setCostTypeCP(mainData.getDynamicObject("costtypecp"));
        rptParam.setMaterial(mainData.getDynamicObject("querymaterial"));
        rptParam.setVersion(mainData.getDynamicObject("version"));
        rptParam.setAuxprop(mainData.getLong("auxprop"));
        rptParam.setQueryDate(mainData.getDate("querydate"));
        // Multi-level analysis always uses detail mode, whatever the source row holds.
        rptParam.setDateial(Boolean.TRUE);//默认为明细
        rptParam.setIsMultiQuery(mainData.getBoolean("ismultilevel"));
        rptParam.setQueryLevel(mainData.getInt("querylevel"));
        return rptParam;
    }

    /**
     * 获取各种表的统一查询条件(多层)
     *
     * @param param
     * @param isCPCostType 是否成本方案 1:成本方案 0:实际成本
     * @return
     */
    public static List<QFilter> getMultiLevelCommonFiltersBy(StdMacMultiLevelAnalyRptParam param, boolean isCPCostType) {
        List<QFilter> filters = new ArrayList<QFilter>();
        // The flag selects which of the two cost types the filter uses; the chosen one must be
        // set.
        if (isCPCostType) {
            filters.add(new QFilter("costtype", "=", param.getCostTypeCP().getPkValue()));
        } else {
            filters.add(new QFilter("costtype", "=", param.getCostType().getPkValue()));
        }
        if (param.getMaterial() != null) {
            filters.add(new QFilter("material", "=", param.getMaterial().getPkValue()));
        }
        if (param.getVersion() != null) {
            filters.add(new QFilter("matvers", "=", param.getVersion().getPkValue()));
        }
        if (param.getAuxprop() != null && param.getAuxprop() != 0) {
            filters.add(new QFilter("auxproperty", "=", param.getAuxprop()));
        }
        if (param.getQueryLevel() != null) {
            filters.add(new QFilter("level", "=", param.getQueryLevel()));
        }
        // Requiring bom and element above 0 drops rows without a BOM or cost element.
        filters.add(new QFilter("bom", ">", 0L));
        filters.add(new QFilter("entryentity.element", ">", 0L));
        return filters;
    }

    /**
     * 获取不同类型根节点数据,过滤条件同普通明细
     *
     * @param entity       不同类型的实体
     * @param isCPCostType 是否成本方案 1:成本方案 0:实际成本
     * @param param
     * @return
     */
    public static List<Object> getUnCommonRootMatId(String entity, boolean isCPCostType, StdMacMultiLevelAnalyRptParam param) {
        List<QFilter> filters = new ArrayList<>();
        String costTypeId = isCPCostType ? param.getCostTypeCPId() : param.getCostTypeId();
        filters.add(new QFilter("costtype", "=", costTypeId)); //成本类型
        DataSet dateSet = QueryServiceHelper.queryDataSet("MacRptHelper.getUnCommonRootNodeId", entity, "level,material", filters.toArray(new QFilter[0]), "level");
        // Keeps each material's highest level; only materials whose highest level is 0, meaning
        // they appear only at level 0, count as roots.
        dateSet = dateSet.select(new String[]{"material", "level"}).groupBy(new String[]{"material"}).max("level").finish();//获取每个物料中最大的层次数
        // An empty query returns null, while data without any root gives an empty list, so callers
        // must handle both.
        if (dateSet.isEmpty()) {
            return null;
        }
        List<Object> matIdList = new ArrayList<>();
        while (dateSet.hasNext()) {
            Row row = dateSet.next();
            if (row.getInteger("level") == 0) {//层次为0的就是根节点
                matIdList.add(row.get("material"));
            }
        }
        return matIdList;
    }

    /**
     * 获取父节点物料
     *
     * @param param
     * @return
     */
    public static Set<Object> getParentMatIds(StdMacMultiLevelAnalyRptParam param) {
        List<QFilter> filters = new ArrayList<>();
        // Both cost types are searched, but the result table is chosen by the actual cost type
        // alone, and isleaf "0" keeps only non-leaf rows.
        filters.add(new QFilter("costtype", "in", Arrays.asList(param.getCostTypeCPId(), param.getCostTypeId())));
        filters.add(new QFilter("isleaf", "=", "0"));
        DynamicObjectCollection rows = QueryServiceHelper.query(MacRptHelper.getCaclEntityBy(Long.valueOf(param.getCostTypeId())), "material", filters.toArray(new QFilter[0]));
        if (rows == null) {
            return null;
        }
        Set<Object> matIdSet = new HashSet<>();
        rows.forEach(s -> matIdSet.add(s.get("material")));
        return matIdSet;
    }

    /**
     * 多层报表比较两个Map中的field字段是否相同
     *
     * @param row     源Map
     * @param secdRow 比较的Map
     * @param field   字段
     * @return
     */
    public static boolean getItemsIsEqual(Map row, Map secdRow, String field) {
        Object val = row.get(field);
        Object valNext = secdRow.get(field);
        // Both missing counts as equal; equals is used, so Integer 1 and Long 1, or BigDecimal 1.0
        // and 1.00, differ.
        if (val == null && valNext == null) {
            return true;
        }
        if (val != null && val.equals(valNext)) {
            return true;
        }
        return false;
    }

    /**
     * 根据成本类型获取成本结果表名
     *
     * @param costTypeId
     * @return
     */
    public static String getCaclEntityBy(Long costTypeId) {
        // Simulation cost types read from the simulation result table and all others from the
        // effective result table.
        return BomRouterHelper.isAnalogCostType(costTypeId) ? "cad_calcsimulationresult" : "cad_calceffectiveresult";
    }

    /**
     * list转成int[] arr
     *
     * @param list
     * @return
     */
    public static int[] listToIntArr(List<Integer> list) {
        // Null or empty input returns null rather than an empty array; a null element throws
        // NullPointerException during unboxing.
        if (CadEmptyUtils.isEmpty(list)) {
            return null;
        }
        int[] arr = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = list.get(i);
        }
        return arr;
    }

    /**
     * 获取多层次进阶报表背景色
     *
     * @param level
     * @return
     */
    public static String getRowColor(int level) {
        String color = mapColor.get(level);
        // Any level without an entry, such as 11 or -1, gets the colour of level 10.
        if (StringUtils.isEmpty(color)) {
            return mapColor.get(10);
        }
        return color;
    }

    /**
     * 自动调整level的格式，使字段格式在报表中呈现时可以出现一级一级的“目录结构”。
     * @param level：层
     * @param flag:标志
     * @return
     */
    public static String getLevelFmt(Integer level, String flag) {
        // A null level formats as level 0; level 2 with flag "L" gives eight spaces followed by
        // "L2".
        if (level == null) {
            level = 0;
        }
        StringBuilder sb = new StringBuilder();
        String str = "";
        for (int j = 0; j < level; j++) {
            //每层缩进4格
            sb.append("    ");
        }
        sb.append(flag);
        sb.append(level);
        return sb.toString();
    }

    /**
     * map里面的值转成Long，Integer值也可转换
     *
     * @param val
     * @return
     */
    public static Long getLongFromMapVal(Object val) {
        if (val == null) {
            return null;
        }
        // Integers are widened; a Long is returned as is, and any other type throws
        // ClassCastException.
        if (val instanceof Integer) {
            return Long.valueOf(val.toString());
        }
        return (Long) val;
    }

    /**
     * map里面的值转成BigDecimal，空值取0，Integer值也可转换
     *
     * @param val
     * @return
     */
    public static BigDecimal getBigDecimalFromMapVal(Object val) {
        // Missing values become zero so callers can add amounts without null checks; types other
        // than Integer or BigDecimal throw ClassCastException.
        if (val == null) {
            return BigDecimal.ZERO;
        }
        if (val instanceof Integer) {
            return new BigDecimal((Integer) val);
        }
        return (BigDecimal) val;
    }

    /**
     * 获取比较的字段的值数据
     *
     * @param map
     * @param field
     * @return
     */
    public static Object getCompareMapVal(Map map, String field) {
        Object val = map.get(field);
        // The comparison value sits under the same key with the suffix "_cp".
        Object valCp = map.get(field + "_cp");
        return getCompareMapVal(val, valCp);
    }

    /**
     * 获取比较的字段的值
     *
     * @param val
     * @param valCp
     * @return
     */
    public static Object getCompareMapVal(Object val, Object valCp) {
        // Prefers the main value but falls back to the comparison value when the main one is null,
        // "0" or the text "null"; val 0 with valCp 5 gives 5, while a BigDecimal 0.00 prints as
        // "0.00" and is kept.
        if (valCp == null) {
            return val;
        } else if (val == null && valCp != null) {
            return valCp;
        }
        String str = String.valueOf(val);
        if ("0".equals(str) || "null".equals(str)) {
            return valCp;
        }
        return val;
    }

}
