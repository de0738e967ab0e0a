/*
 * Tells which kind of object a collection targets, cost object or planned output, and supplies the
 * code written into the collection report.
 */
package kd.macc.cad.common.enums;

/**
 * 归集对象：成本核算对象或计划产量。obj 写入归集报告（cad_colreport）的 colobj 字段。
 * 注：obj 的取值无法从本库的代码推出（本库只写不读），这里取 "1"、"2"。
 */
public enum CollectObjectEnum {
    // 成本核算对象
    COST_OBJECT("1"),
    // 计划产量
    PLAN_OUT("2");

    private final String obj;

    CollectObjectEnum(String obj) {
        this.obj = obj;
    }

    public String getObj() {
        return obj;
    }
}
