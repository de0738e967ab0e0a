/*
 * Defines the operation codes that identify which action to run, such as save, submit, audit,
 * voucher generation and enabling. Because they are declared in an interface, the fields are
 * implicitly public, static and final. Any implementing class may use the names unqualified.
 */
package kd.macc.cad.common.constants;

/**
 * 操作编码常量
 */
public interface ButtonOpConst {

    public static final String OP_NEW = "new";
    public static final String OP_COPY = "copy";
    public static final String OP_MODIFY = "modify";
    public static final String OP_DEL = "delete";
    public static final String OP_SUBMIT = "submit";
    public static final String OP_UN_SUBMIT = "unsubmit";
    public static final String OP_AUDIT = "audit";
    public static final String OP_UN_AUDIT = "unaudit";
    public static final String OP_SAVE = "save";
    public static final String OP_IMPORTDATA = "importdata";  //材料消耗定额导入模板
    public static final String OP_IMPORTCROPDATA = "importcropdata"; //集团材料消耗定额导入模板
    //[CAD]生产成本分摊
    public static final String OP_ALLOCATION = "allocation";

    /**
     * Unlike the other codes, these two values carry an "op_" prefix.
     */
    public static final String OP_CONFIRM = "op_confirm";
    public static final String OP_UNCONFIRM = "op_unconfirm";

    /**
     * 生成凭证
     */
    public static final String OP_GENERATEVOUCHER = "generatevoucher";
    /**
     * 删除凭证
     */
    public static final String OP_DELETEVOUCHER = "deletevoucher";

    /**失效*/
    public static final String OP_DISABLE = "disable";

    /**生效*/
    public static final String OP_ENABLE = "enable" ;
}
