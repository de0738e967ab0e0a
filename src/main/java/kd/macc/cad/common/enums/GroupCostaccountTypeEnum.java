/*
 * Pairs three cost account type constants with fixed string codes read by getValue;
 * COSTACCOUNT_TYPE_CROPGROUP maps to crop.
 */
package kd.macc.cad.common.enums;

/**
 * 成本账户类型的枚举类。
 * 
 *
 */
public enum GroupCostaccountTypeEnum {
	COSTACCOUNT_TYPE_COMMON("common"), COSTACCOUNT_TYPE_GROUP("group"), COSTACCOUNT_TYPE_CROPGROUP("crop");

	private String value;

	private GroupCostaccountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

}
