/*
 * Lets extension plugins replace the base unit in cost-record parameter maps. updateParamsUnit
 * loads every ICostRecordParamModifyPlugin registered under MACC_PUSH_CAL_BILL_BUILD_PARAM. It
 * gives each plugin the parameters grouped as bill type, then calculation org, then material ids,
 * as built by getBillTypeOrgMaterialMap. Any unit id a plugin returns is written into the matching
 * map's baseunit entry. Plugins run in list order, so a later plugin's unit overwrites an earlier
 * one's for the same key.
 */
package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.macc.cad.extpoint.ICostRecordParamModifyPlugin;

public class CalBillPushHelper {

    /**
     * 提取审核信息中，单据类型（用途方案），核算组织，物料分组
     *
     * @param params 审核信息
     * @return 单据类型（用途方案），核算组织，物料 IDs
     */
    public static Map<Long, Map<Long, Set<Long>>> getBillTypeOrgMaterialMap(Collection<Map<String, Object>> params) {
        // Null or empty input returns null, not an empty map.
        if (params == null || params.isEmpty()) {
            return null;
        }
        Map<Long, Map<Long, Set<Long>>> typeOrgMaterialMap = new HashMap<>(params.size());
        for (Map<String, Object> param : params) {
            // Values that are missing or not a Long fall back to 0L, so such rows still group
            // under key 0 instead of being dropped.
            Long orgId = 0L;
            Long materialId = 0L;
            Long billTypeId = 0L;

            Object org = param.get("calorg");
            if (org instanceof Long) {
                orgId = (Long) org;
            }

            Object material = param.get("material");
            if (material instanceof Long) {
                materialId = (Long) material;
            }

            Object billType = param.get("billtype");
            if (billType instanceof Long) {
                billTypeId = (Long) billType;
            }

            // For example, two params with billtype 5, calorg 9 and materials 1 and 2 give
            // {5={9=[1,2]}}. Repeated materials collapse into one entry in the set.
            typeOrgMaterialMap
                    .computeIfAbsent(billTypeId, k -> new HashMap<>(16))
                    .computeIfAbsent(orgId, k -> new HashSet<>(params.size()))
                    .add(materialId);
        }
        return typeOrgMaterialMap;
    }

    /**
     * 替换成本估算参数构建中，基本单位字段。
     *
     * @param params 单据核算参数List
     */
    public static void updateParamsUnit(Collection<Map<String, Object>> params) {
        if (params == null || params.isEmpty()) {
            return;
        }

        PluginProxy<ICostRecordParamModifyPlugin> pluginProxy = PluginProxy.create(null, ICostRecordParamModifyPlugin.class, "MACC_PUSH_CAL_BILL_BUILD_PARAM", null);
        List<ICostRecordParamModifyPlugin> extPlugins = pluginProxy.getPlugins();

        if (CadEmptyUtils.isEmpty(extPlugins)) {
            return;
        }

        for (ICostRecordParamModifyPlugin extPlugin : extPlugins) {

            // The grouping is rebuilt from the current params for each plugin before that plugin
            // is asked for units.
            Map<Long, Map<Long, Map<Long, Long>>> typeOrgMaterialUnitMap = extPlugin.getMaterialBaseUnit(getBillTypeOrgMaterialMap(params));

            if (CadEmptyUtils.isEmpty(typeOrgMaterialUnitMap)) {
                continue;
            }

            // Each param is looked up by the same 0L-defaulted keys used for grouping. A param is
            // left unchanged when the plugin's result has no entry at the bill type, org or
            // material level.
            for (Map<String, Object> param : params) {
                Long orgId = 0L;
                Long materialId = 0L;
                Long typeId = 0L;

                if (param.get("billtype") instanceof Long) {
                    typeId = (Long) param.get("billtype");
                }
                if (param.get("calorg") instanceof Long) {
                    orgId = (Long) param.get("calorg");
                }
                if (param.get("material") instanceof Long) {
                    materialId = (Long) param.get("material");
                }

                Map<Long, Map<Long, Long>> orgMaterialUnitMap = typeOrgMaterialUnitMap.get(typeId);
                if (CadEmptyUtils.isEmpty(orgMaterialUnitMap)) {
                    continue;
                }

                Map<Long, Long> materialUnitMap = orgMaterialUnitMap.get(orgId);
                if (CadEmptyUtils.isEmpty(materialUnitMap)) {
                    continue;
                }

                Long unitId = materialUnitMap.get(materialId);
                if (!CadEmptyUtils.isEmpty(unitId)) {
                    param.put("baseunit", unitId);
                }
            }
        }

    }
}
