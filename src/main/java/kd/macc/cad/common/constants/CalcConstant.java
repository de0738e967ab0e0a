/*
 * Holds codes for the scope of a cost calculation, the attribute marking a cost type as simulated
 * or calculated, and the interrupted status.
 */
package kd.macc.cad.common.constants;

public class CalcConstant {

    public static final int NON_SPECIFIC_MATERIAL_CALC = 0; // 无特定物料计算
    public static final int SPECIFIC_MATERIAL_CALC = 1; // 特定物料计算
    public static final int SPECIFIC_MAT_GROUP_CALC = 2; // 特定物料组计算

    public static final String SIMULATED_COST_TYPE_ATTR = "1";
    public static final String CALCULATE_COST_TYPE_ATTR = "0";

    public static final String INTERRUPT_STATUS = "99"; // 中止状态

}
