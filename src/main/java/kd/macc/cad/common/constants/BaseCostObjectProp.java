/*
 * Extends BaseProp with further field keys shared by cost objects and costing dimensions, so a
 * subclass such as CostObjectProp reaches both sets through one name. Each constant is a plain
 * lowercase string key. Several keys, for example COSTCENTER, MANUORG, CREATOR and BILLSTATUS,
 * repeat names already declared in BaseProp. In Java a static field of the same name hides the
 * parent's, and since the values are equal, either class yields the same string.
 */
package kd.macc.cad.common.constants;

// 成本对象与核算维度的公共字段
public class BaseCostObjectProp extends BaseProp{
    public static final String COSTCENTER = "costcenter"; // 成本中心
    /**
     * CostObjectProp.CAL_METHOD also holds "biztype", so both names select this same field.
     */
    public static final String BIZTYPE = "biztype"; // 业务类型
    public static final String RULE = "rule"; // 归集规则
    public static final String SOTYPE = "sotype"; // 成本对象归集规则类型
    public static final String OBJRULE = "objrule"; // 成本对象规则
    public static final String RULENUMBEREXT = "rulenumberext"; // 规则号
    public static final String OBJRULEASS = "objruleass"; // 成本对象规则字段
    public static final String OBJRULENAME = "objrulename"; // 成本对象规则名称
    public static final String RULENAMEEXT = "rulenameext"; // 规则名
    public static final String OBGRULENAMEASS = "objrulenameass"; // 规则名字段
    public static final String RULECASE = "rulecase"; // 成本对象规则案例
    public static final String RULENAMECASE = "rulenamecase"; // 成本对象规则名案例
    public static final String BILLSTATUS = "billstatus"; // 单据状态
    public static final String MANUORG = "manuorg"; // 生产组织
    public static final String ISOUTSOURCE = "isoutsource"; // 是否委外
    public static final String PNORULE = "pnorule"; // 生产令号归集规则
    public static final String PNORULEASS = "pnoruleass"; // 生产令号规则字段
    public static final String PNORULECASE = "pnorulecase"; // 生产令号归集规则案例
    public static final String CREATOR = "creator"; // 制单人
    public static final String CREATETIME = "createtime"; // 制单时间
    public static final String MODIFIER = "modifier"; // 修改人
    public static final String MODIFYTIME = "modifytime"; // 修改时间
    public static final String BIZDATE = "bizdate"; // 开工时间
    public static final String ISREWORK = "isrework"; // 是否返工
    public static final String COSTCALCDIMENSION = "costcalcdimension"; // 核算维度
    public static final String COSTACCOUNT = "costaccount"; // 成本账户
    public static final String PROFITCENTER = "profitcenter"; // 利润中心
    public static final String BOOK_DATE = "bookdate"; // 入账时间
    public static final String PROJECTNUMBER = "projectnumber"; // 项目编号
    public static final String WBS = "wbs"; // 任务清单
}
