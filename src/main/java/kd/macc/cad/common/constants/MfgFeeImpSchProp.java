/*
 * Lists string keys for the fields of a manufacturing-fee import scheme, extending BaseProp.
 * Several dimensions come as a pair of a ...TYPE key and a value key, namely cost center, expense
 * item, project number and benefiting cost center.
 */
package kd.macc.cad.common.constants;

public class MfgFeeImpSchProp extends BaseProp {

    public static final String ACCOUNTBOOK="accountbook";
    //制造费用来源
    public static final String SRCBIZSYS="srcbizsys";
    //会计视图
    public static final String ACCOUNTVIEW="accountview";
    //会计视图（多选）
    public static final String ACCOUNTVIEWS="accountviews";
    //单据类型
    public static final String SRCBILL="srcbill";
    //总账凭证
    public static final String ISFROMGL="isfromgl";

    public static final String SHOWASSGRP="showassgrp";
    public static final String ASSGRP="assgrp";
    /**
     * Its value, "assgrpcondition", is longer than the constant name.
     */
    public static final String ASSGRPCON="assgrpcondition";

    public static final String BIZDATE="bizdate"; //业务日期

    public static final String COSTCENTERTYPE="costcentertype";
    /**
     * Same text as MfgFeeBillProp.COSTCENTER, so either constant names the same key.
     */
    public static final String COSTCENTER="costcenter";

    public static final String EXPENSEITEMTYPE="expenseitemtype";
    public static final String EXPENSEITEM="expenseitem";

    public static final String PROJECTNUMBERTYPE="projectnumbertype";
    public static final String PROJECTNUMBER="projectnumber";

    public static final String AMOUNT="amount";

    public static final String ELEMENT="element";
    public static final String SUBELEMENT="subelement";

    public static final String BENEFCOSTCENTERTYPE="benefcostcentertype";
    public static final String BENEFCOSTCENTER="benefcostcenter";
}
