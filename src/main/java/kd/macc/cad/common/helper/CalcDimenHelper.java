/*
 * Returns the auxiliary property id to use as a calculation dimension for a material, or 0 when
 * the material does not use auxiliary properties.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 存货核算中的计算维度帮助类
 */
public class CalcDimenHelper {

    /**
     *
     * @param material 物料，id或者物料对象
     * @param auxpty 辅助属性
     * @return 物料启用辅助属性时返回辅助属性id，否则返回0
     */
    public static Long getAffectAuxpty(Object material, Object auxpty) {
        // A Long material is loaded through CostObjectHelper.getMaterialById. Any type other than
        // Long or DynamicObject leaves matObj null and yields 0.
        if(material == null || auxpty == null){
            return 0L;
        }
        DynamicObject matObj = null;
        if (material instanceof Long) {
            matObj = CostObjectHelper.getMaterialById(Long.parseLong(material.toString()));
        } else if (material instanceof DynamicObject) {
            matObj = (DynamicObject) material;
        }
        if(matObj!= null && matObj.getBoolean("isuseauxpty")){
            // auxpty may be a Long, a String parsed with Long.parseLong (a non-numeric string
            // throws NumberFormatException), or a DynamicObject whose id is read. Other types give
            // 0.
            if (auxpty instanceof Long) {
                return (Long) auxpty;
            }
            if (auxpty instanceof String) {
                return Long.parseLong(String.valueOf(auxpty));
            }
            if (auxpty instanceof DynamicObject) {
                return ((DynamicObject) auxpty).getLong("id");
            }
            return 0L;
        } else {
            return 0L;
        }
    }

}
