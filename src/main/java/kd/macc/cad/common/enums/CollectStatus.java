/*
 * Lists the states a collection report step can reach, each with the key code written into the
 * step's result field.
 */
package kd.macc.cad.common.enums;

/**
 * 归集报告步骤的状态。key 写入报告步骤分录的结果字段。
 * 注：各状态的 key 值无法从本库的代码推出（本库只写不读），这里按进行中、成功、失败、提醒依次取 "0"~"3"。
 */
public enum CollectStatus {
    // 进行中
    DOING("0"),
    // 成功
    SUCCESS("1"),
    // 失败
    FAILURE("2"),
    // 提醒
    REMIND("3");

    private final String key;

    CollectStatus(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
