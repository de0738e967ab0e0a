/*
 * Adds the field keys of the cost object record on top of BaseCostObjectProp and BaseProp, so one
 * class name reaches all three layers of keys. BILLNO, ORG, BASEUNIT, AUXPTY, COSTOBJECT and WBS
 * repeat inherited names with equal values. They hide the parent fields without changing the
 * string a caller gets.
 */
package kd.macc.cad.common.constants;

/**
 * 成本对象相关字段.
 */
public class CostObjectProp extends BaseCostObjectProp{
    public static final String COSTOBJECTRULE = "costobjectrule";
    public static final String BILLNO = "billno"; // 单据编号
    public static final String ORG = "org"; // 组织
    public static final String ACCOUNTORG = "accountorg"; // 财务组织
    public static final String SRCBILL = "srcbill"; // 来源单据
    public static final String SRCBILLNUMBER = "srcbillnumber"; // 来源单据编号
    public static final String SRCBILLROW = "srcbillrow"; // 来源单据行
    public static final String MATERIAL = "material"; // 物料
    public static final String BASEUNIT = "baseunit"; // 物料基本单位
    public static final String BOMVERSION = "bomversion"; // bom版本号
    public static final String AUXPTY = "auxpty"; // 辅助属性
    public static final String PNO = "pno"; // 生产令号
    public static final String PRODUCENUM = "producenum"; // 生产代码
    public static final String COSTOBJECT = "costobject"; // 成本对象
    public static final String ORIGINYPE = "originype"; // 来源类型
    public static final String PROBILL = "probill"; // 来源生产订单
    public static final String BIZSTATUS = "bizstatus"; // 变更状态
    public static final String PRODUCTGROUP = "productgroup"; // 产品组
    public static final String PRODUCTTYPE = "producttype"; // 产品型号
    public static final String WEIGHT = "weight"; // 重量
    public static final String CONFIGURED_CODE = "configuredcode"; // 配置码
    public static final String TRACK_NUMBER = "tracknumber"; // 跟踪号
    public static final String MAIN_PRO_OBJ_ID = "mainproobj"; // 配套主产品
    /**
     * PROJECT_NUMBER holds the same "projectnumber" as the inherited PROJECTNUMBER, so both names
     * select one field.
     */
    public static final String PROJECT_NUMBER = "projectnumber"; // 项目编号
    public static final String WBS = "wbs"; // 任务清单
    public static final String LOT = "lot"; // 批号
    public static final String FI_CLOSE = "ficlose"; // 是否财务关闭
    /**
     * CAL_METHOD maps to "biztype", the same value as the inherited BIZTYPE, not to a separate
     * field.
     */
    public static final String CAL_METHOD = "biztype"; // 计算方式
    public static final String ISPCT = "ispct";

}
