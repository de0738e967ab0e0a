/*
 * Maps the string codes of cost system parameters to display labels, grouped by category:
 * collection type, bill ranges, import date scope, restore range and rule, calculation types, cost
 * bill types, system parameters and tracking number. Each constant stores a code and a
 * MultiLangEnumBridge, which is built from Chinese default text, a key such as SysParamEnum_1, and
 * the group macc-cad-common. getName reads its label from the bridge, and getEnumByValue resolves
 * a code back to a constant by scanning in declaration order. Some codes repeat (OBJECTRULE, A,
 * B), so declaration order decides which constant a lookup yields.
 */
package kd.macc.cad.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description：系统参数枚举可用多语言
 */

public enum SysParamEnum {
    //采集类型
    COMPTYPE_OBJECTRULE("OBJECTRULE",new MultiLangEnumBridge("按成本核算对象规则生成","SysParamEnum_0", "macc-cad-common")),//按成本核算对象规则生成
    /**
     * EXCEL and TPLIMPORT on the next line are distinct codes that share key SysParamEnum_1, so
     * getName gives both the same label. API/APIINTERFACE and MANUAL/MANUALENTER below are paired
     * the same way.
     */
    COMPTYPE_EXCEL("EXCEL",new MultiLangEnumBridge("模板导入","SysParamEnum_1", "macc-cad-common")),//模板导入
    COMPTYPE_TPLIMPORT("TPLIMPORT",new MultiLangEnumBridge("模板导入","SysParamEnum_1", "macc-cad-common")),//模板导入
    COMPTYPE_API("API",new MultiLangEnumBridge("API接口","SysParamEnum_2", "macc-cad-common")),//API接口
    COMPTYPE_APIINTERFACE("APIINTERFACE",new MultiLangEnumBridge("API接口","SysParamEnum_2", "macc-cad-common")),//API接口
    COMPTYPE_MANUAL("MANUAL",new MultiLangEnumBridge("手工录入","SysParamEnum_3", "macc-cad-common")),//手工录入
    COMPTYPE_MANUALENTER("MANUALENTER",new MultiLangEnumBridge("手工录入","SysParamEnum_3", "macc-cad-common")),//手工录入
    /**
     * SYS, the next constant and INNERSYSIMPORT all use key SysParamEnum_4 and so share one label
     * while keeping different codes.
     */
    COMPTYPE_SYS("SYS",new MultiLangEnumBridge("内部系统导入","SysParamEnum_4", "macc-cad-common")),//内部系统导入
    /**
     * Its code OBJECTRULE equals that of COMPTYPE_OBJECTRULE, which is declared first.
     * getEnumByValue("OBJECTRULE") therefore always returns COMPTYPE_OBJECTRULE and never this
     * constant, which can only be reached by naming it directly. Reordering the two declarations
     * would change what that lookup returns.
     */
    COMPTYPE_SYS_OBJECTRULE("OBJECTRULE",new MultiLangEnumBridge("内部系统导入","SysParamEnum_4", "macc-cad-common")),//内部系统导入

    COMPTYPE_SYS_INNERSYSIMPORT("INNERSYSIMPORT",new MultiLangEnumBridge("内部系统导入","SysParamEnum_4", "macc-cad-common")),//内部系统导入
    //计划产量

    BILLRANGE_JHSC_SCGD("SCGD",new MultiLangEnumBridge("生产工单","SysParamEnum_5", "macc-cad-common")),//生产工单
    BILLRANGE_JHSC_WWGD("WWGD",new MultiLangEnumBridge("委外工单","SysParamEnum_6", "macc-cad-common")),//委外工单
    BILLRANGE_JHSC_WGRK("WGRK",new MultiLangEnumBridge("完工产量归集单","SysParamEnum_40", "macc-cad-common")),//完工产量归集单
    //完工产量
    BILLRANGE_WGRK_WIPCOMPELETE("WIPCOMPELETE",new MultiLangEnumBridge("完工入/退库单","SysParamEnum_8", "macc-cad-common")),//完工入/退库单
    BILLRANGE_WGRK_WIPCOMPELETEBACK("WIPCOMPELETEBACK",new MultiLangEnumBridge("完工入库退回","SysParamEnum_9", "macc-cad-common")),//完工入库退回
    BILLRANGE_WGRK_PRODUCTCOMPELETE("PRODUCTCOMPELETE",new MultiLangEnumBridge("生产入/退库单","SysParamEnum_10", "macc-cad-common")),//生产入/退库单
    BILLRANGE_WGRK_PRODUCTCOMPELETEBACK("PRODUCTCOMPELETEBACK",new MultiLangEnumBridge("生产入库退回","SysParamEnum_11", "macc-cad-common")),//生产入库退回
    BILLRANGE_WGRK_WWGRK("WWGRK",new MultiLangEnumBridge("委外完工入/退库单","SysParamEnum_12", "macc-cad-common")),//委外完工入/退库单
    //制造费用
    BILLRANGE_ZYHY_PROCESSREPORT("PROCESSREPORT",new MultiLangEnumBridge("工序汇报单","SysParamEnum_13", "macc-cad-common")),//工序汇报单
    BILLRANGE_ZYHY_PROCESSADJUST("PROCESSADJUST",new MultiLangEnumBridge("汇报资源调整单","SysParamEnum_14", "macc-cad-common")),//汇报资源调整单
    BILLRANGE_ZYHY_MFTORDERREPORT("MFTORDERREPORT",new MultiLangEnumBridge("工单汇报单","SysParamEnum_15", "macc-cad-common")),//工单汇报单
    BILLRANGE_ZYHY_WGXHB("WGXHB",new MultiLangEnumBridge("委外工序汇报单","SysParamEnum_16", "macc-cad-common")),//委外工序汇报单
    BILLRANGE_ZYHY_PPROCESSREPORT("PPROCESSREPORT",new MultiLangEnumBridge("流程工序汇报单","SysParamEnum_73", "macc-cad-common")),//流程工序汇报单
    //材料耗用
    BILLRANGE_CLHY_PROGET("PRO_GET",new MultiLangEnumBridge("生产领/退/补料单","SysParamEnum_17", "macc-cad-common")),//生产领/退/补料单
    BILLRANGE_CLHY_PROFALLBACK("PRO_FALLBACK",new MultiLangEnumBridge("生产退料单","SysParamEnum_18", "macc-cad-common")),//生产退料单
    BILLRANGE_CLHY_PROADD("PRO_ADD",new MultiLangEnumBridge("生产补料单","SysParamEnum_19", "macc-cad-common")),//生产补料单
    BILLRANGE_CLHY_GETOUTSTORAGE("GET_OUTSTORAGE",new MultiLangEnumBridge("领料出库单","SysParamEnum_20", "macc-cad-common")),//领料出库单
    BILLRANGE_CLHY_WLL("WLL",new MultiLangEnumBridge("委外领/退/补料单","SysParamEnum_21", "macc-cad-common")),//委外领/退/补料单
    BILLRANGE_CLHY_WTL("WTL",new MultiLangEnumBridge("委外退料单","SysParamEnum_22", "macc-cad-common")),//委外退料单
    BILLRANGE_CLHY_WBL("WBL",new MultiLangEnumBridge("委外补料单","SysParamEnum_23", "macc-cad-common")),//委外补料单
    BILLRANGE_CLHY_CBTZ("CBTZ",new MultiLangEnumBridge("成本调整单","SysParamEnum_67", "macc-cad-common")),//成本调整单
    //导入日期范围
    IMPORTTIMESCOPE_PREVIOUSMONTH("previousmonth",new MultiLangEnumBridge("前N月","SysParamEnum_24", "macc-cad-common")),//前N月
    IMPORTTIMESCOPE_CURRENTMONTH("currentmonth",new MultiLangEnumBridge("当前月","SysParamEnum_25", "macc-cad-common")),//当前月
    IMPORTTIMESCOPE_PREVIOUSONLYMONTH("previousonlymonth",new MultiLangEnumBridge("前第N月","SysParamEnum_26", "macc-cad-common")),//前第N月
    IMPORTTIMESCOPE_NEXTMONTH("nextmonth",new MultiLangEnumBridge("下一月","SysParamEnum_27", "macc-cad-common")),//下一月
    //还原产量范围
    RESTORECALCRANGE_WIPCOM("WIPCOM",new MultiLangEnumBridge("完工入库单","SysParamEnum_28", "macc-cad-common")),//完工入库单
    RESTORECALCRANGE_TRANSDIRBILL("TRANSDIRBILL",new MultiLangEnumBridge("调拨单","SysParamEnum_29", "macc-cad-common")),//调拨单
    RESTORECALCRANGE_PURINBILL("PURINBILL",new MultiLangEnumBridge("采购入库单","SysParamEnum_30", "macc-cad-common")),//采购入库单
    //还原产量规则
    RESTOREDIMENSION_ORG("A",new MultiLangEnumBridge("核算组织","SysParamEnum_31", "macc-cad-common")),//核算组织
    RESTOREDIMENSION_ORGANDMANUORG("B",new MultiLangEnumBridge("核算组织+生产组织","SysParamEnum_32", "macc-cad-common")),//核算组织+生产组织
    //还原综合分摊
    OVERALL_REDUCT("OVERALL_REDUCT",new MultiLangEnumBridge("综合分摊","SysParamEnum_33", "macc-cad-common")),//综合分摊
    ITEMIZED_REDUCT("ITEMIZED_REDUCT",new MultiLangEnumBridge("分项分摊","SysParamEnum_34", "macc-cad-common")),//分项分摊
    //最终处理
    //标准成本卷算
    CALTYPE_CAD_STDCALCNEW("cad_stdcalcnew",new MultiLangEnumBridge("标准成本卷算","SysParamEnum_35", "macc-cad-common")),//标准成本卷算
    CALTYPE_CAD_STDCALCNEW_SALE("cad_stdcalcnew_sale",new MultiLangEnumBridge("销售订单成本自动卷算","SysParamEnum_52", "macc-cad-common")),//销售订单成本自动卷算
    //产品结算
    CALTYPE_SCA_FINISHCALWIZARDS("sca_finishcalwizards",new MultiLangEnumBridge("完工产品结算","SysParamEnum_36", "macc-cad-common")),//完工产品结算
    CALTYPE_SCA_FINISHCALWIZARDSGP("sca_finishcalwizards_gp",new MultiLangEnumBridge("完工产品结算（集团成本剔价）","SysParamEnum_70", "macc-cad-common")),//完工产品结算（集团成本剔价）
    //在制品结算
    CALTYPE_SCA_REALTIMEFINISHCAL("sca_realtimefinishcal",new MultiLangEnumBridge("自动完工结算","SysParamEnum_57", "macc-cad-common")),//自动完工结算
    CALTYPE_SCA_WIPCALWIZARDS("sca_wipcalwizards",new MultiLangEnumBridge("期末成本计算","SysParamEnum_37", "macc-cad-common")),//期末成本计算
    CALTYPE_SCA_WIPCALWIZARDSGP("sca_wipcalwizards_gp",new MultiLangEnumBridge("期末成本计算（集团成本剔价）","SysParamEnum_71", "macc-cad-common")),//期末成本计算（集团成本剔价）
    //设备期末结算
    CALTYPE_ACA_TERMINALCALWIZARDS("aca_terminalcalwizards",new MultiLangEnumBridge("期末成本计算","SysParamEnum_37", "macc-cad-common")),//期末成本计算
    CALTYPE_ACA_TERMINALCALWIZARDSGP("aca_terminalcalwizards_gp",new MultiLangEnumBridge("期末成本计算（集团成本剔价）","SysParamEnum_71", "macc-cad-common")),//期末成本计算（集团成本剔价）
    CALTYPE_ACA_TERMINALCALWIZARDS_IN("aca_terminalcalwizards_in",new MultiLangEnumBridge("期末成本计算时检查","SysParamEnum_58", "macc-cad-common")),//期末成本计算时检查

    //差异分摊
    CALTYPE_SCA_DIFFERENCECALCWIZARDS("sca_differencecalcwizards",new MultiLangEnumBridge("差异分摊","SysParamEnum_38", "macc-cad-common")),//差异分摊
    //实际成本还原
    CALTYPE_SCA_FACTCOSTREDUCTION("sca_factcostreduction",new MultiLangEnumBridge("实际成本还原","SysParamEnum_39", "macc-cad-common")),//实际成本还原
    CALTYPE_CAD_COSTUPDATENEW("cad_costupdatenew",new MultiLangEnumBridge("标准成本更新","SysParamEnum_53", "macc-cad-common")),//标准成本更新
    //项目
    CALTYPE_PCT_CLOSEACCOUNT("pct_closeaccount",new MultiLangEnumBridge("项目成本期末结账","SysParamEnum_78", "macc-cad-common")),//项目成本期末结账
    CALTYPE_PCT_COSTRANSWIZARDS("pct_costranswizards",new MultiLangEnumBridge("项目成本结转","SysParamEnum_80", "macc-cad-common")),//项目成本结转
    /**
     * The code is pct_terminalcalwizards, so a lookup with that string returns this constant. A
     * code derived from the constant name, such as pct_costfeewizards, would not match.
     */
    CALTYPE_PCT_COSTFEEWIZARDS("pct_terminalcalwizards",new MultiLangEnumBridge("项目费用结转","SysParamEnum_79", "macc-cad-common")),//项目费用结转
    //成本单据范围卷算
    COSTBILL_CAD_COSTOBJECT("cad_costobject",new MultiLangEnumBridge("成本核算对象","SysParamEnum_41", "macc-cad-common")),//成本核算对象
    /**
     * Shares label key SysParamEnum_41 with the cad cost object above. Only the prefix of the code
     * distinguishes the two.
     */
    COSTBILL_PCT_COSTOBJECT("pct_costobject",new MultiLangEnumBridge("成本核算对象","SysParamEnum_41", "macc-cad-common")),//成本核算对象
    COSTBILL_CAD_PLANNEDOUTPUTBILL("cad_plannedoutputbill",new MultiLangEnumBridge("计划产量归集","SysParamEnum_42", "macc-cad-common")),//计划产量归集
    COSTBILL_CAD_FACTNEDOUTPUTBILL("cad_factnedoutputbill",new MultiLangEnumBridge("完工产量归集","SysParamEnum_43", "macc-cad-common")),//完工产量归集
    COSTBILL_SCA_RESOURCEUSE("sca_resourceuse",new MultiLangEnumBridge("资源耗用量归集","SysParamEnum_44", "macc-cad-common")),//资源耗用量归集
    COSTBILL_PCT_RESOURCEUSE("pct_resourceuse",new MultiLangEnumBridge("资源耗用量归集","SysParamEnum_44", "macc-cad-common")),//资源耗用量归集
    COSTBILL_SCA_MATUSECOLLECT("sca_matusecollect",new MultiLangEnumBridge("材料耗用归集","SysParamEnum_45", "macc-cad-common")),//材料耗用归集
    COSTBILL_ACA_MATUSECOLLECT("aca_matusecollect",new MultiLangEnumBridge("材料耗用归集","SysParamEnum_45", "macc-cad-common")),//材料耗用归集
    COSTBILL_ACA_MATALLOC("aca_matalloc",new MultiLangEnumBridge("材料耗用分配","SysParamEnum_46", "macc-cad-common")),//材料耗用分配
    COSTBILL_PCT_MATALLOC("pct_matalloc",new MultiLangEnumBridge("物料费用归集","SysParamEnum_76", "macc-cad-common")),//物料费用归集

    COSTBILL_CAD_MFGFEEBILL("cad_mfgfeebill",new MultiLangEnumBridge("实际费用归集","SysParamEnum_68", "macc-cad-common")),//实际费用归集
    COSTBILL_PCT_MFGFEE("pct_mfgfee",new MultiLangEnumBridge("项目费用归集","SysParamEnum_77", "macc-cad-common")),//项目费用归集

    COSTBILL_ECA_WORKHOURSFEE("eca_workhoursfee",new MultiLangEnumBridge("工时费用归集","SysParamEnum_48", "macc-cad-common")),//工时费用归集
    COSTBILL_SCA_WORKQTYCOLLEC("sca_workqtycollec",new MultiLangEnumBridge("作业数量归集","SysParamEnum_59", "macc-cad-common")),//作业数量归集
    COSTBILL_CAD_PLANFEEBILL("cad_planfeebill",new MultiLangEnumBridge("计划费用归集","SysParamEnum_63", "macc-cad-common")),//计划费用归集
    /**
     * Both this constant and the next carry a cad_ prefix in their codes, despite ECA and SCA in
     * their names. Lookups must use cad_planresource and cad_planwork.
     */
    COSTBILL_ECA_PLANRESOURCE("cad_planresource",new MultiLangEnumBridge("计划资源归集","SysParamEnum_64", "macc-cad-common")),//计划资源归集
    COSTBILL_SCA_PLANWORK("cad_planwork",new MultiLangEnumBridge("计划作业归集","SysParamEnum_65", "macc-cad-common")),//计划作业归集
    COSTBILL_CAD_PLANCOSTDRIVER("cad_plancostdriver",new MultiLangEnumBridge("计划成本动因数值归集","SysParamEnum_66", "macc-cad-common")),//计划成本动因数值归集
    //系统参数
    SCA_PROALLOCSTD("sca_proallocstd",new MultiLangEnumBridge("在制品分配标准","SysParamEnum_60", "macc-cad-common")),//在制品分配标准
    ACA_SUBELEMENTANDMAT("aca_subelementandmat",new MultiLangEnumBridge("成本子要素与物料对应表","SysParamEnum_61", "macc-cad-common")),//成本子要素与物料对应表
    SCA_DIYCOSTDRIVER("sca_diycostdriver",new MultiLangEnumBridge("自定义成本动因值","SysParamEnum_69", "macc-cad-common")),//自定义成本动因值
    ECA_WORKHOURSRATE("eca_workhoursrate",new MultiLangEnumBridge("工时费率价目表","SysParamEnum_51", "macc-cad-common")),//工时费率价目表
    CAD_PRODUCTINTOGROUP("cad_productintogroup",new MultiLangEnumBridge("产品组","SysParamEnum_72", "macc-cad-common")),//产品组
    //跟踪号
    TRACK_MAT_CON_TRA("A",new MultiLangEnumBridge("取物料+配置号+跟踪号成本","SysParamEnum_54", "macc-cad-common")),//取物料+配置号+跟踪号成本
    TRACK_PLAN("B",new MultiLangEnumBridge("取工单计划成本","SysParamEnum_62", "macc-cad-common")),//取工单计划成本
    TRACK_MAT_CON("C",new MultiLangEnumBridge("取物料+配置号成本","SysParamEnum_55", "macc-cad-common")),//取物料+配置号成本
    TRACK_MAT("D",new MultiLangEnumBridge("取物料成本","SysParamEnum_56", "macc-cad-common"));//取物料成本


    /**
     * The code string that getEnumByValue matches against. It is not unique across constants, so
     * it cannot serve as a key on its own.
     */
    private String value;

    /**
     * Supplies the label text for getName.
     */
    private MultiLangEnumBridge bridge;

    /**
     * Stores both arguments as given, with no null or duplicate check, so nothing here keeps codes
     * unique.
     */
    SysParamEnum(String value,MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge=bridge;
    }

    /**
     * Marked SdkDeprecated, yet getEnumByValue in this enum still relies on it for every
     * comparison.
     */
    @SdkDeprecated
    public String getValue() {
        return this.value;
    }

    /**
     * Delegates to bridge.loadKDString() on each call and stores nothing here, so repeated calls
     * go back to the bridge each time.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }


    /**
     * Does a linear scan over values(), which is in declaration order, and returns on the first
     * match. With a duplicated code the earliest constant wins: "B" yields
     * RESTOREDIMENSION_ORGANDMANUORG, not TRACK_PLAN.
     */
    public static SysParamEnum getEnumByValue(String value) {
        for (SysParamEnum costObjectEnum : SysParamEnum.values()) {
            // equals is called on the constant's own code, not on the argument. A null argument
            // matches no constant and falls through to the exception instead of failing with a
            // NullPointerException here.
            if (costObjectEnum.getValue().equals(value)) {
                return costObjectEnum;
            }
        }
        // Reached for any unknown, null or wrongly cased code. The message ends with the rejected
        // input, e.g. "error: null" for a null argument, so callers must catch KDBizException if a
        // missing code is acceptable.
        throw new KDBizException("get system param enum property error: " + value);
    }
}
