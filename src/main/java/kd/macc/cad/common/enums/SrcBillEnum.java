/*
 * Source bill types, where enumName holds the source module code, value the bill identifier, and
 * bridge the display label. A code can be resolved in two ways: getName returns the label or null,
 * while getEnumByValue returns the constant or throws.
 */
package kd.macc.cad.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

public enum SrcBillEnum {

    // 来源单据
    AMOUNT_DEBITLOCAL("gl", "gl_voucher", new MultiLangEnumBridge("凭证", "SrcBillEnum_0", "macc-cad-common")),
    AMOUNT_CREDITLOCAL("ap", "ap_process",
            new MultiLangEnumBridge("暂估应付单/财务应付单（取加工费）", "SrcBillEnum_1", "macc-cad-common")),
    LOCALAMT_AMOUNT("ap", "ap_freight",
            new MultiLangEnumBridge("暂估应付单/财务应付单（取运费）", "SrcBillEnum_2", "macc-cad-common"));

    private String enumName;
    private String value;
    private MultiLangEnumBridge bridge;

    SrcBillEnum(String enumName, String value, MultiLangEnumBridge bridge) {
        this.enumName = enumName;
        this.value = value;
        this.bridge = bridge;
    }

    public String getEnumName() {
        return enumName;
    }

    @SdkDeprecated
    public String getValue() {
        return this.value;
    }

    /**
     * Null or an unmatched code yields null rather than an exception; getName("gl") returns null
     * because "gl" is an enumName, not a value.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (SrcBillEnum se : SrcBillEnum.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    /**
     * The text comes from the bridge's loadKDString on every call rather than being cached in this
     * enum.
     */
    private String getName() {
        return this.bridge.loadKDString();
    }

    public static SrcBillEnum getEnumByValue(String value) {
        for (SrcBillEnum e : SrcBillEnum.values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        throw new KDBizException("get sca common enum property error: " + value);
    }
}
