/*
 * Fee import scheme options, where enumName tags each constant's group (value type or amount
 * field) and value holds its code. getEnumByValue maps a code back to its constant by exact,
 * case-sensitive match.
 */
package kd.macc.cad.common.enums;

import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

public enum ScaMfgFeeImpSchEnum {

    // 取值类型
    VALUETYPE_FIXED("valueType", "FIXED"),
    VALUETYPE_MATCH("valueType", "MATCH"),
    // 金额
    AMOUNT_DEBITLOCAL("amount", "debitlocal"),
    AMOUNT_CREDITLOCAL("amount", "creditlocal");

    private String enumName;
    private String value;

    ScaMfgFeeImpSchEnum(String enumName, String value) {
        this.enumName = enumName;
        this.value = value;
    }

    public String getEnumName() {
        return enumName;
    }

    @SdkDeprecated
    public String getValue() {
        return this.value;
    }

    public static ScaMfgFeeImpSchEnum getEnumByValue(String value) {
        for (ScaMfgFeeImpSchEnum e : ScaMfgFeeImpSchEnum.values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        // Thrown for null or unmatched codes; for example, "fixed" fails because only "FIXED"
        // matches.
        throw new KDBizException("get sca common enum property error: " + value);
    }
}
