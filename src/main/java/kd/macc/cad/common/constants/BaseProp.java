/*
 * Collects the string keys that name fields, entries and operations on the costing records. It is
 * the root of BaseCostObjectProp and CostObjectProp, whose names reach every key declared here
 * through inheritance. Values are used verbatim, so changing one changes which field or operation
 * every caller addresses. ENTRYENTITY and SUBENTRYENTITY match the first segments of the dotted
 * paths in CadEntityFields, such as entryentity.subentryentity.qty.
 */
package kd.macc.cad.common.constants;

//核算维度、核算对象的基类：
public class BaseProp {
    public static final String ID = "id";
    public static final String BILLNO = "billno";
    public static final String ORG = "org";
    /**
     * MANUORG is declared again with the same value in BaseCostObjectProp, where that copy hides
     * this one for subclasses.
     */
    public static final String MANUORG = "manuorg";//生产组织
    public static final String CREATEORG = "createorg";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String AUDITOR = "auditor";
    public static final String BILLSTATUS = "billstatus";
    public static final String AUDITDATE = "auditdate";
    public static final String CREATETIME = "createtime";
    public static final String MODIFYTIME = "modifytime";
    public static final String MASTERID = "masterid";
    /**
     * EFFECT_DATE below holds the same "effectdate" value, and EXP_DATE the same "expdate" as
     * EXPDATE, so each pair of names is interchangeable.
     */
    public static final String EFFECTDATE = "effectdate";
    public static final String EXPDATE = "expdate";
    public static final String PLANSCHEME = "planscheme";
    public static final String ISSENDER = "issender";
    public static final String ISEXPENSE = "isexpense";
    public static final String ISBENEFICIARY = "isbeneficiary";
    //工序产量分摊维度
    public static final String ALLOCDIM = "allocdim";
    //导入模板的导入维度
    public static final String IMPORTDIM = "importdim";
    //发布次数
    public static final String APPNUM = "appnum" ;
    //成本类型
    public static final String COSTTYPE = "costtype";
    public static final String ENTITYNAME = "entityname";
    public static final String CURRENTCOSTTYPE = "currentcosttype";
    public static final String SYNCOSTTYPE = "syncosttype";
    public static final String ENTRYENTITY = "entryentity";
    public static final String SUBENTRYENTITY = "subentryentity";
    public static final String AMOUNT = "amount";
    /**
     * COSTCENTER and COSTACCOUNT reappear in BaseCostObjectProp with equal values, so the subclass
     * copies hide these without changing the string.
     */
    public static final String COSTCENTER = "costcenter";
    public static final String PERIOD = "period";
    public static final String COSTCENTERGROUP = "costcentergroup";
    /**
     * COSTOBJECT is declared again in CostObjectProp with the same "costobject" value.
     */
    public static final String COSTOBJECT = "costobject";
    public static final String COSTACCOUNT = "costaccount";
    public static final String CURRENCY = "currency";
    public static final String WAREHOUSE = "warehouse";
    public static final String LOCATION = "location";
    public static final String MODELNUM = "modelnum";
    public static final String BASEUNIT = "baseunit";
    public static final String MATVERSION = "matversion";
    public static final String AUXPTY = "auxpty";
    public static final String LOTCODERULE = "lotcoderule";
    public static final String COSTDRIVER = "costdriver";
    public static final String EXPENSEIMTEM = "expenseitem";
    public static final String PROEXPENSEIMTEM = "proexpenseitem";
    public static final String SUBELEMENT = "subelement";
    public static final String PROSUBELEMENT = "prosubelement";
    public static final String BENEFCOSTCENTER = "benefcostcenter";
    public static final String BENFCOSTCENTERNAME = "benfcostcentername";
    public static final String CENTERGROUP = "centergroup";
    public static final String CENTERGROUPNAME = "centergroupname";
    /**
     * SAVE through UNAUDIT hold the same values as ButtonOpConst.OP_SAVE, OP_SUBMIT, OP_UN_SUBMIT,
     * OP_AUDIT and OP_UN_AUDIT, so either set names the same operation.
     */
    public static final String SAVE = "save";
    public static final String SUBMIT = "submit";
    public static final String UNSUBMIT = "unsubmit";
    public static final String AUDIT = "audit";
    public static final String UNAUDIT = "unaudit";
    /**
     * NUMBER and NAME appear in CadEntityFields.COSTTYPE next to id, status and enable, the values
     * of ID, STATUS and ENABLE here.
     */
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    /**
     * ENABLE equals ButtonOpConst.OP_ENABLE, so one string names both a field and an operation.
     */
    public static final String ENABLE = "enable";
    public static final String REMARK = "remark";

    //业务类型
    public static final String DATA_TYPE_2 = "2";
    //公式类型
    public static final String DATA_TYPE_3 = "3";

    //价格表，执行状态
    public static final String EFFECT_STATUS = "effectstatus";
    //价格表，源单id
    public static final String SOURCE_ID = "sourceid";
    //价格表，生效日期
    public static final String EFFECT_DATE = "effectdate";
    //价格表，失效日期
    public static final String EXP_DATE = "expdate";
    //集团 成本账户
    public static final String GRP_COST_ACCCOUNT = "grpcostacccount";
    //生产组织 成本账户
    public static final String CROP_COST_ACCOUNT = "cropcostaccount";
    //集团 成本中心
    public static final String GRP_ORG = "grporg";


}
