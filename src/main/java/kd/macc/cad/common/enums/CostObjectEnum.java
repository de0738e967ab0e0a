/*
 * Holds several families of codes in one enum, told apart by constant prefix: BIZTYPE_, RULE_,
 * SOTYPE_, CODE_RULE_, PNO_RULE_NO, BIZSTATUS_, ORIGINYPE_ and COST_BOJ_RULE_. Each constant keeps
 * a code string and, except PNO_RULE_NO, a MultiLangEnumBridge whose loadKDString result is its
 * display name. The static lookups scan values() in declaration order and compare codes with
 * equals, so where two constants share a code the earlier one wins. getName answers null on a
 * miss, while getEnumByValue throws.
 */
package kd.macc.cad.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 类型的枚举类。
 * 
 *
 */

public enum CostObjectEnum {
	BIZTYPE_RO("RO", new MultiLangEnumBridge("工单法", "CostObjectEnum_0", "macc-cad-common")),
	BIZTYPE_SO("SO", new MultiLangEnumBridge("分批法", "CostObjectEnum_1", "macc-cad-common")),
	BIZTYPE_PZ("PZ", new MultiLangEnumBridge("品种法", "CostObjectEnum_2", "macc-cad-common")),
	BIZTYPE_FL("FL", new MultiLangEnumBridge("分类法", "CostObjectEnum_3", "macc-cad-common")),
	BIZTYPE_SW("SW", new MultiLangEnumBridge("服务工单", "CostObjectEnum_26", "macc-cad-common")),
	BIZTYPE_SP("SP", new MultiLangEnumBridge("服务项目", "CostObjectEnum_27", "macc-cad-common")),
	BIZTYPE_XM("XM", new MultiLangEnumBridge("项目核算", "CostObjectEnum_50", "macc-cad-common")),
	BIZTYPE_WBS("WBS", new MultiLangEnumBridge("WBS核算", "CostObjectEnum_51", "macc-cad-common")),
	BIZTYPE_CU("CU", new MultiLangEnumBridge("自定义", "CostObjectEnum_28", "macc-cad-common")),

	RULE_SN("SN", new MultiLangEnumBridge("源单编号+源单行号", "CostObjectEnum_4", "macc-cad-common")),
	RULE_PN("PN", new MultiLangEnumBridge("产品+生产编号", "CostObjectEnum_5", "macc-cad-common")),
	RULE_CP("CP", new MultiLangEnumBridge("产品", "CostObjectEnum_6", "macc-cad-common")),
	/**
	 * From here the rule codes carry a RULE_ prefix, so they stay apart from the plain SW, SP and
	 * WBS codes of the BIZTYPE_ entries above.
	 */
	RULE_SW("RULE_SW", new MultiLangEnumBridge("源单单号+源单行号+项目号", "CostObjectEnum_29", "macc-cad-common")),
	RULE_SP("RULE_SP", new MultiLangEnumBridge("项目号", "CostObjectEnum_30", "macc-cad-common")),
	RULE_WBS("RULE_WBS", new MultiLangEnumBridge("WBS号", "CostObjectEnum_44", "macc-cad-common")),
	/**
	 * Reuses the code CU of BIZTYPE_CU; since lookups return the first match, getEnumByValue("CU")
	 * yields BIZTYPE_CU, never this constant.
	 */
	RULE_CU("CU", new MultiLangEnumBridge("自定义", "CostObjectEnum_28", "macc-cad-common")),

	SOTYPE_SB("SB", new MultiLangEnumBridge("生产编号", "CostObjectEnum_7", "macc-cad-common")),
	SOTYPE_PB("PB", new MultiLangEnumBridge("工单", "CostObjectEnum_8", "macc-cad-common")),
	SOTYPE_WPB("WPB", new MultiLangEnumBridge("委外工单", "CostObjectEnum_9", "macc-cad-common")),
	/**
	 * These SOTYPE_ codes likewise repeat the constant name, keeping them apart from the BIZTYPE_
	 * and RULE_ codes for SW, SP and WBS.
	 */
	SOTYPE_SW("SOTYPE_SW", new MultiLangEnumBridge("检修工单", "CostObjectEnum_31", "macc-cad-common")),
	SOTYPE_SP("SOTYPE_SP", new MultiLangEnumBridge("项目", "CostObjectEnum_32", "macc-cad-common")),
	SOTYPE_WBS("SOTYPE_WBS", new MultiLangEnumBridge("WBS", "CostObjectEnum_45", "macc-cad-common")),
	SOTYPE_PPB("PPB", new MultiLangEnumBridge("流程工单", "CostObjectEnum_43", "macc-cad-common")),

	CODE_RULE_SRC("CR_SRC", new MultiLangEnumBridge("成本中心编码-源单编号-源单行号", "CostObjectEnum_10", "macc-cad-common")),
	CODE_RULE_PRO("CR_PRO", new MultiLangEnumBridge("成本中心编码-产品编码-生产编号", "CostObjectEnum_11", "macc-cad-common")),
	CODE_RULE_NAME_SRC("CRN_SRC", new MultiLangEnumBridge("成本中心名称-源单编号-源单行号", "CostObjectEnum_12", "macc-cad-common")),
	CODE_RULE_NAME_PRO("CRN_PRO", new MultiLangEnumBridge("成本中心名称-产品名称-生产编号", "CostObjectEnum_13", "macc-cad-common")),
	CODE_RULE_CP("CR_CP", new MultiLangEnumBridge("成本中心编码-产品编码", "CostObjectEnum_14", "macc-cad-common")),
	CODE_RULE_NAME_CP("CRN_CP", new MultiLangEnumBridge("成本中心名称-产品名称", "CostObjectEnum_15", "macc-cad-common")),
	CODE_CENTER_NU("CR_CEN", new MultiLangEnumBridge("成本中心编码", "CostObjectEnum_33", "macc-cad-common")),
	CODE_RULE_NAME_CEN("CRN_CEN", new MultiLangEnumBridge("成本中心名称", "CostObjectEnum_34", "macc-cad-common")),
	CODE_RULE_COP("CR_COP", new MultiLangEnumBridge("成本中心编码-项目号", "CostObjectEnum_35", "macc-cad-common")),
	CODE_RULE_NAME_COP("CRN_COP", new MultiLangEnumBridge("成本中心名称-项目号", "CostObjectEnum_36", "macc-cad-common")),
	CODE_RULE_XM("CR_XM", new MultiLangEnumBridge("项目编码", "CostObjectEnum_46", "macc-cad-common")),
	CODE_RULE_NAME_XM("CRN_XM", new MultiLangEnumBridge("项目名称", "CostObjectEnum_47", "macc-cad-common")),
	CODE_RULE_WBS("CR_WBS", new MultiLangEnumBridge("项目编码-WBS编码", "CostObjectEnum_48", "macc-cad-common")),
	CODE_RULE_NAME_WBS("CRN_WBS", new MultiLangEnumBridge("项目名称-WBS名称", "CostObjectEnum_49", "macc-cad-common")),
	CODE_RULE_CPBM("CR_CPBM", new MultiLangEnumBridge("产品编码", "CostObjectEnum_16", "macc-cad-common")),
	CODE_RULE_NAME_CPMC("CRN_CPMC", new MultiLangEnumBridge("产品名称", "CostObjectEnum_17", "macc-cad-common")),
	/**
	 * CR_GGXH and CRN_GGXH have different codes but the same bridge key, so getName gives both the
	 * same display name; the XMH pair below does the same.
	 */
	CODE_RULE_GGXH("CR_GGXH", new MultiLangEnumBridge("规格型号", "CostObjectEnum_18", "macc-cad-common")),
	CODE_RULE_NAME_GGXH("CRN_GGXH", new MultiLangEnumBridge("规格型号", "CostObjectEnum_18", "macc-cad-common")),
	CODE_RULE_XMH("CR_XMH", new MultiLangEnumBridge("项目号", "CostObjectEnum_30", "macc-cad-common")),
	CODE_RULE_NAME_XMH("CRN_XMH", new MultiLangEnumBridge("项目号", "CostObjectEnum_30", "macc-cad-common")),

	/**
	 * Built with the one-argument constructor, so its bridge stays null. getName dereferences the
	 * bridge and cannot be used on this entry. getValue is the only accessor that works here.
	 */
	PNO_RULE_NO("000001"),

	BIZSTATUS_UNSETTLE("A", new MultiLangEnumBridge("未结算", "CostObjectEnum_20", "macc-cad-common")),
	BIZSTATUS_SETTLE("B", new MultiLangEnumBridge("已结算", "CostObjectEnum_21", "macc-cad-common")),

	ORIGINYPE_MANUAL("MANUAL", new MultiLangEnumBridge("手工录入", "CostObjectEnum_22", "macc-cad-common")),
	ORIGINYPE_API("API", new MultiLangEnumBridge("API", "CostObjectEnum_23", "macc-cad-common")),
	ORIGINYPE_EXCEL("EXCEL", new MultiLangEnumBridge("列表导入", "CostObjectEnum_24", "macc-cad-common")),
	ORIGINYPE_RULE("RULE", new MultiLangEnumBridge("规则导入", "CostObjectEnum_25", "macc-cad-common")),
	ORIGINYPE_CONFIG("CONFIG", new MultiLangEnumBridge("按配置方案生成", "CostObjectEnum_37", "macc-cad-common")),
	COST_BOJ_RULE_YDDH("YDDH", new MultiLangEnumBridge("源单单号", "CostObjectEnum_38", "macc-cad-common")),
	COST_BOJ_RULE_YDHH("YDHH", new MultiLangEnumBridge("源单行号", "CostObjectEnum_39", "macc-cad-common")),
	/**
	 * Shares the code CP with RULE_CP, which is declared earlier, so a lookup by "CP" returns
	 * RULE_CP and this constant is reached only by its name.
	 */
	COST_BOJ_RULE_CP("CP", new MultiLangEnumBridge("产品", "CostObjectEnum_6", "macc-cad-common")),
	COST_BOJ_RULE_XMH("XMH", new MultiLangEnumBridge("项目号", "CostObjectEnum_30", "macc-cad-common")),
	COST_BOJ_RULE_GZH("GZH", new MultiLangEnumBridge("跟踪号", "CostObjectEnum_40", "macc-cad-common")),
	COST_BOJ_RULE_PZH("PZH", new MultiLangEnumBridge("配置号", "CostObjectEnum_41", "macc-cad-common")),
	COST_BOJ_RULE_SCBH("SCBH", new MultiLangEnumBridge("生产编号", "CostObjectEnum_7", "macc-cad-common")),
	COST_BOJ_RULE_PH("PH", new MultiLangEnumBridge("批号", "CostObjectEnum_42", "macc-cad-common"));

	private String value;

	private MultiLangEnumBridge bridge;

	private CostObjectEnum(String value) {
		this.value = value;
	}

	private CostObjectEnum(String value, MultiLangEnumBridge bridge) {
		this.value = value;
		this.bridge = bridge;
	}

	@SdkDeprecated
	public String getValue() {
		return value;
	}

	/**
	 * A null code, or one no constant carries, gives null rather than an exception. Example:
	 * getName("CR_CPBM") reaches CODE_RULE_CPBM and returns its bridge text.
	 */
	public static String getName(String value) {
		if (value == null)
			return null;
		for (CostObjectEnum se : CostObjectEnum.values()) {
			if (value.equals(se.getValue())) {
				return se.getName();
			}
		}
		return null;
	}

	/**
	 * Asks the bridge on every call; the enum itself stores no display text.
	 */
	public String getName() {
		return bridge.loadKDString();
	}

	/**
	 * A null code is not rejected up front as in getName: getValue().equals(null) is false for
	 * every constant, so null falls through to the KDBizException, whose message then ends in
	 * "null".
	 */
	public static CostObjectEnum getEnumByValue(String value) {
		for (CostObjectEnum costObjectEnum : CostObjectEnum.values()) {
			if (costObjectEnum.getValue().equals(value)) {
				return costObjectEnum;
			}
		}
		throw new KDBizException("get cost object enum property error: " + value);
	}
}
