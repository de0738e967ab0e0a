/*
 * A type with no state, used only as a typed value passed between callers.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * 自动执行方案信息。调用方只把它放入参数Map（键 autoExecSchemeDTO）传递，本库不读取其内容，
 * 所以这里不定义字段。
 */
public class AutoExecSchemeDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
