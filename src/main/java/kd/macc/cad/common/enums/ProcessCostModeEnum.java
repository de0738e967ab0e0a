/*
 * Process cost modes, each mapped to a fixed integer code from 0 to 3 and read through getValue.
 */
package kd.macc.cad.common.enums;

/**
 * 工序成本模式
 */
public enum ProcessCostModeEnum {
    none(0), // 无
    costcenter(1), // 成本中心
    process(2), // 工序
    coreProcess(3); // 核心工序

    private int value;

    ProcessCostModeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
