/*
 * Holds one source-bill line that was not collected (bill number, line number, reason and
 * suggestion) and copies it into a diff-entry row of a report. Both report kinds write the same
 * five fields through transfer2Dynamic. The caller passes the zero-based position after sorting,
 * and the stored sequence is that position plus one.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 归集差异：某张来源单据（单号+行号）未被归集的原因和处理建议。
 * 报告按单号、行号排序后逐行写入差异分录，所以单号和行号都不能为空。
 */
public class CollectDiff implements Serializable {

    private static final long serialVersionUID = 1L;

    // 来源单据编号
    private String billNo;
    // 来源单据行号
    private Integer seq;
    // 差异原因
    private String reason;
    // 处理建议
    private String suggest;

    /**
     * 写入归集报告（cad_colreport）的差异分录行
     * @param row 分录行
     * @param index 排序后的位置，从0开始；分录序号为 index + 1
     */
    public DynamicObject transfer2Dynamic(DynamicObject row, int index) {
        // The entry sequence is one-based, so index 0 is stored as seq 1 and index 2 as seq 3; the
        // source line number goes to billseq instead.
        row.set("seq", index + 1);
        row.set("billno", billNo);
        row.set("billseq", seq);
        row.set("reason", reason);
        row.set("suggest", suggest);
        return row;
    }

    /**
     * 写入制造费用引入报告的差异分录行，字段与归集报告相同
     * @param row 分录行
     * @param index 排序后的位置，从0开始
     */
    public DynamicObject transfer2MfgDynamic(DynamicObject row, int index) {
        // Delegating keeps the collection report and the fee-import report writing identical
        // fields, so a change to transfer2Dynamic reaches both.
        return transfer2Dynamic(row, index);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }
}
