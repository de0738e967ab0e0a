/*
 * Immutable, serializable value pairing a combination-key text with its record id, where id 0
 * marks the empty key; both are fixed at construction.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * 核算维度组合键（cad_keycol）：组合键文本和它的记录id。不可变。
 * id为0表示空组合键。
 */
public class Keycol implements Serializable {

    private static final long serialVersionUID = 1L;

    // 组合键文本
    private final String keycol;
    // cad_keycol记录id，0为空组合键
    private final long id;

    // remark：备注，调用方均传" "，不记录
    public Keycol(String keycol, long id, String remark) {
        this.keycol = keycol;
        this.id = id;
    }

    public String getKeycol() {
        return keycol;
    }

    public long getId() {
        return id;
    }
}
