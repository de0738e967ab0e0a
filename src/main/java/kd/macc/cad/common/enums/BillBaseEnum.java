/*
 * Holds fixed document values; its one constant is the audited bill status, exposed as its stored
 * code.
 */
package kd.macc.cad.common.enums;

/**
 * 单据基础取值
 */
public enum BillBaseEnum {
    // 单据状态：已审核
    BILL_STATUS_AUDITED("C");

    private final String value;

    BillBaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
