/*
 * Shared helpers for material BOM checks: labelling the business controls a material enables,
 * picking cost types by application, finding the current org's cost type, and checking auxiliary
 * properties. The auxiliary-property methods read the material's auxptyentry rows and load the
 * referenced bd_auxproperty records. They then match each record's flexfield key against flex text
 * shaped like a brace-wrapped list of "key":value pairs. validateAuxptyMustInput relies on
 * isAuxptyMustInput for this match, while getAuptyInfo parses the same text to build a readable
 * label.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 物料的BOM合理性，BOM去向，跟BOM差异公用方法
 */
public class BomRouterHelper {

    /**
     * Joins the localized producible and purchasable labels with a comma. A material with neither
     * flag gets an empty string.
     */
    public static String getMatBizCtrl(DynamicObject mat) {
        String bizCtrlName = "";
        String info1 = ResManager.loadKDString("可生产", "BomRouterHelper_9", "macc-cad-common");
        String info2 = ResManager.loadKDString("可采购", "BomRouterHelper_10", "macc-cad-common");
        if (mat.getBoolean("enableproduct")) {
            bizCtrlName = info1;
        }
        if (mat.getBoolean("enablepur")) {
            if (StringUtils.isNotEmpty(bizCtrlName)) {
                bizCtrlName = bizCtrlName + ",";
            }
            bizCtrlName = bizCtrlName + info2;
        }
        return bizCtrlName;
    }

    /**
     * Materials whose label is empty are left out. The map therefore holds only materials with at
     * least one enabled control, keyed by the id read as a string.
     */
    public static Map<Object, String> getMatBizCtrl(DynamicObjectCollection mats) {
        Map<Object, String> map = new HashMap<>();
        for (DynamicObject mat : mats) {
            String bizCtrlName = BomRouterHelper.getMatBizCtrl(mat);
            if (StringUtils.isNotEmpty(bizCtrlName)) {
                map.put(mat.getString("id"), bizCtrlName);
            }
        }
        return map;
    }

    /**
     * "aca" asks ElementRelationHelper for cost types of type "1"; every other app, including
     * null, passes null.
     */
    public static DynamicObject[] getAllCostTypes(String appNum) {
        // 模拟核算的成本项目为独立的
        if ("aca".equals(appNum)) {
            return ElementRelationHelper.getCostTypesBy("1");
        } else {
            return ElementRelationHelper.getCostTypesBy(null);
        }
    }

    /**
     * Filters on the current org as creator, enabled, status "C", and either the given type or
     * types "0" and "1" when type is empty. Returns 0L when no row matches.
     */
    public static Long getCurOrgCostTypeId(String type) {
        List<QFilter> qfilters = new ArrayList<>(16);
        qfilters.add(new QFilter("createorg", QCP.equals, RequestContext.getOrCreate().getOrgId()));
        if (StringUtils.isNotEmpty(type)) {
            qfilters.add(new QFilter("type", QCP.equals, type));
        } else {
            qfilters.add(new QFilter("type", QCP.in, new String[]{"0", "1"}));
        }
        qfilters.add(new QFilter("enable", QCP.equals, true));
        qfilters.add(new QFilter("status", QCP.equals, "C"));

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_costtype", "id", qfilters.toArray(new QFilter[]{}));
        if (dynamicObject == null) {
            return 0L;
        } else {
            return dynamicObject.getLong("id");
        }
    }

    /**
     * True when a cad_costtype row has this id and type "1".
     */
    public static boolean isAnalogCostType(Long costTypeId) {
        QFilter[] qfilters = {
                new QFilter("id", QCP.equals, costTypeId),
                new QFilter("type", QCP.equals, "1")};
        return QueryServiceHelper.exists("cad_costtype", qfilters);
    }

    /**
     * 物料是否开启物料版本
     * @param mat 物料
     * @return 是否启用物料版本
     */
    public static boolean isEnableMatversion(DynamicObject mat) {
        if(mat == null){
            return false;
        }
    	return mat.getBoolean("isenablematerialversion");
    }

    /***
     * 物料是否启用影响价格的辅助属性
     */
    @SdkDeprecated
    public static boolean isEnableAuxprop(DynamicObject mat) {
        // The material must have isuseauxpty set; the method then returns true at the first
        // auxptyentry row flagged isaffectprice.
        if (mat == null || !mat.getBoolean("isuseauxpty")) {
            return false;
        }
        if (mat != null && mat.getBoolean("isuseauxpty")) {
            DynamicObjectCollection auxprops = mat.getDynamicObjectCollection("auxptyentry");
            if (auxprops == null) {
                return false;
            }

            for (DynamicObject auxprop : auxprops) {
                if (auxprop.getBoolean("isaffectprice")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 物料是否启用辅助属性（不论是否影响成本）
     */
    public static boolean enableAuxNotEffCost(DynamicObject mat) {
        // True whenever isuseauxpty is set and the auxptyentry collection is present, whatever the
        // rows' isaffectprice flags are.
        if (mat == null || !mat.getBoolean("isuseauxpty")) {
            return false;
        }
        if (mat != null && mat.getBoolean("isuseauxpty")) {
            DynamicObjectCollection auxprops = mat.getDynamicObjectCollection("auxptyentry");
            if (auxprops == null) {
                return false;
            }
            return true;
        }
        return false;

    }

    /**
     * 是否有辅助属性未在辅助属性值中填写
     */
    private static Boolean isAuxptyMustInput(Set<Long> auxptyId, String flex) {
        // Uses a plain substring check. Returns true as soon as a loaded property's flexfield text
        // does not appear anywhere in flex, and false otherwise, including for an empty id set.
        boolean result = false;
        DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
        for (DynamicObject aux : auxpty) {
            if (!(flex.contains(aux.getString("flexfield")))) {
                return Boolean.TRUE;
            }
        }
        return result;
    }

    /**
     * 获取辅助属性值信息
     */
    public static String getAuptyInfo(Set<Long> auxptyId, String Flex) {
        StringBuilder auptyInfo = new StringBuilder();
        Map<String, Object> mapFlex = new HashMap<>(16);

        // Text that does not start with "{" yields null rather than an empty string.
        if (!Flex.startsWith("{")) {
            return null;
        }

        // Strips the outer braces, then splits on commas and colons. For example,
        // {"f1":100,"f2":7} maps f1 to 100 and f2 to 7. Pieces without a colon are skipped, and a
        // value is cut at the first comma or colon inside it.
        Flex = Flex.substring(1, Flex.length() - 1);
        String[] flexs = Flex.split(",");
        for (String flex : flexs) {
            String[] f = flex.split(":");
            if (f.length > 1) {
                mapFlex.put(f[0].replace("\"", ""), f[1]);
            }
        }
        DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(), EntityMetadataCache.getDataEntityType("bd_auxproperty"));
        for (DynamicObject aux : auxpty) {
            String flexField = aux.getString("flexfield");
            if (Flex.contains(flexField)) {
                Object val = mapFlex.get(flexField);
                String typeName = aux.getString("name");
                int valueType = aux.getInt("valuetype");
                // For types 1 and 2, the flex value is an id loaded from the property's
                // value-source entity, and that record's name is printed. Type 2 defaults to
                // bos_assistantdata_detail when no source is set. Type 3 prints the raw value, and
                // other types add nothing.
                switch (valueType) {
                    case 1:
                    case 2:
                        String valueSource = aux.getString("valuesource.number");
                        if (2 == valueType && StringUtils.isEmpty(valueSource)) {
                            valueSource = "bos_assistantdata_detail";
                        }
                        DynamicObject dyFlex = BusinessDataServiceHelper.loadSingle(val, EntityMetadataCache.getDataEntityType(valueSource));
                        auptyInfo.append(typeName).append(':').append(dyFlex.getString("name")).append("||");
                        break;
                    case 3:
                        auptyInfo.append(typeName).append(':').append(val).append("||");
                        break;
                    default:
                        break;
                }
            }
        }
        String returnInfo = auptyInfo.toString();
        // Drops the trailing "||" separator, so two properties give text like "Color:Red||Size:8".
        if (returnInfo.endsWith("||")) {
            return returnInfo.substring(0, returnInfo.length() - 2);
        } else {
            return auptyInfo.toString();
        }

    }

    /**
     *
     * @param mat 物料
     * @param auxpty 辅助属性值
     * @return 校验提示信息，校验通过时为null
     */
    public static String validateAuxptyMustInput(DynamicObject mat, DynamicObject auxpty) {
        // Returns null (a pass) for a null material, and also when no auxptyentry row is flagged
        // isaffectprice.
        if (mat == null) {
            return null;
        }

        Set<Long> auxptyIdSet = new HashSet<>(16);
        boolean isAuxprop = false;
        // 获取物料中影响成本，辅助属性id集合
        DynamicObjectCollection isaffectprices = mat.getDynamicObjectCollection("auxptyentry");
        for (DynamicObject price : isaffectprices) {
            Long auxptyId = price.getLong("auxpty.id");
            if (price.getBoolean("isaffectprice")) {
                auxptyIdSet.add(auxptyId);
                isAuxprop = true;
            }
        }
        if (isAuxprop) {
            if (auxpty == null) {
                return ResManager.loadKDString("辅助属性未填写。", "BomRouterHelper_4", "macc-cad-common");
            }
           // The auxpty object's property at index 1 is cast to String and used as the flex text.
           // The same message is returned when any price-affecting property's flexfield is missing
           // from that text.
           Boolean notAuxpty = isAuxptyMustInput(auxptyIdSet, (String)auxpty.get(1));
            if(notAuxpty){
                return ResManager.loadKDString("辅助属性未填写。", "BomRouterHelper_4", "macc-cad-common");
            }
        }
        return null;
    }
}
