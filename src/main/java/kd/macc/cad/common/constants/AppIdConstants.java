/*
 * Holds the short application codes, such as "cad" and "sca", as string constants for the rest of
 * the program to use.
 */
package kd.macc.cad.common.constants;

/**
 * 存放应用编码的常量类
 */
public class AppIdConstants {
    public static final String CAD_ID = "cad";
    //标准应用编码
    public static final String SCA_ID = "sca";
    //实际应用编码
    public static final String ACA_ID = "aca";
    // 完工入库应用编码
    public static final String ECA_ID = "eca";
    // 成本核算
    public static final String CAL_ID = "cal";
    // 产品成本追溯
    public static final String PCT_ID = "pct";
}
