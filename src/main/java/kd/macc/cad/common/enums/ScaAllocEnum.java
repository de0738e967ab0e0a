/*
 * Allocation codes fall into several groups: status, allocation type, use type, allocation method
 * and fee collection method. Each constant pairs a string code with a multilingual label bridge.
 * getEnumByValue scans the constants in declaration order and returns the first one whose code
 * equals the argument. Because codes repeat across groups, each repeated code resolves to only one
 * group.
 */
package kd.macc.cad.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>
 * 分摊相关枚举
 *
 */
public enum ScaAllocEnum {

    // 分摊状态
    ALLOCSTATUS_UNALLOC("0", new MultiLangEnumBridge("未分配", "ScaAllocEnum_0", "macc-cad-common")),
    ALLOCSTATUS_ALLOC("1", new MultiLangEnumBridge("已分配", "ScaAllocEnum_1", "macc-cad-common")),
    ALLOCSTATUS_CONFIRM("2", new MultiLangEnumBridge("已确认", "ScaAllocEnum_2", "macc-cad-common")),
    // 分配方式
    ALLOCTYP_AUTO("1", new MultiLangEnumBridge("自动分配", "ScaAllocEnum_3", "macc-cad-common")),
    ALLOCTYPE_MANUAL("2", new MultiLangEnumBridge("手工分配", "ScaAllocEnum_4", "macc-cad-common")),

    // 用途
    USETYPE_PUBLIC("1", new MultiLangEnumBridge("共耗", "ScaAllocEnum_5", "macc-cad-common")),
    USETYPE_DRIECT("2", new MultiLangEnumBridge("直接", "ScaAllocEnum_6", "macc-cad-common")),

    // 分摊方式
    NON_PRODUCT_ALLOC("A", new MultiLangEnumBridge("非生产分配", "ScaAllocEnum_7", "macc-cad-common")),
    ASSIST_PRODUCT_ALLOC("B", new MultiLangEnumBridge("辅助生产分配", "ScaAllocEnum_8", "macc-cad-common")), 
    BASIC_PRODUCT_ALLOC("C", new MultiLangEnumBridge("基本生产分配", "ScaAllocEnum_9", "macc-cad-common")),

    
    // 费用归集分配方式
    MFG_FEE_BILL("A", new MultiLangEnumBridge("实际费用归集", "ScaAllocEnum_12", "macc-cad-common")),
    MFG_FEE_BILL_ALLOC_COST_CENTER("B", new MultiLangEnumBridge("制造费用分配（成本中心间）", "ScaAllocEnum_11", "macc-cad-common")), 
    
    ;

    private String value;
    private MultiLangEnumBridge bridge;

    ScaAllocEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    @SdkDeprecated
    public String getValue() {
        return this.value;
    }

    public static ScaAllocEnum getEnumByValue(String value) {
        for (ScaAllocEnum e : ScaAllocEnum.values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        // Reached for an unknown code and for null, since e.getValue().equals(null) is false for
        // every constant.
        throw new KDBizException("get sca common enum property error: " + value);
    }

}
