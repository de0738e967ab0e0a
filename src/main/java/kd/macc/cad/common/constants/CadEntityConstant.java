/*
 * Holds the string keys that other code passes around to name entities, forms and reports, as
 * compile-time constants in one interface with no methods and no state. Each field is implicitly
 * public, static and final, so a class can read the keys as CadEntityConstant.NAME or, by
 * implementing the interface, by bare name. The compiler copies each literal into every class that
 * reads it, so editing a value only takes effect in callers once they are recompiled. Some
 * constants carry the same literal, and some names differ from their values; the literal is the
 * key that gets used.
 */
package kd.macc.cad.common.constants;

/**
 * Every member is a String constant. Because equal string literals are interned, two constants
 * holding the same text compare equal with == as well as with equals, but each literal is still
 * written separately, so changing one leaves its twin unchanged.
 */
public interface CadEntityConstant {

  /**
   * The value, not the constant's name, is the key a caller passes on: renaming the identifier
   * leaves stored keys alone, while editing the literal changes what every recompiled caller
   * sends.
   */
  public static final String ENTITY_CAD_ROUTERSYNCRULE = "cad_routersyncrule";

  public static final String ENTITY_CAD_SYNCRULESAVE = "cad_syncrulesave";

  public static final String ENTITY_CAL_INITBILL = "cal_initbill";

  public static final String ENTITY_CAL_COSTRECORD = "cal_costrecord";

  public static final String ENTITY_CAD_SUBELEMENT_ACCOUNT = "cad_subelement_account";

  public static final String ENTITY_CAD_SUBELE_ACCOUNT_EDIT = "cad_subele_account_edit";

  public static final String ENTITY_CAD_SUBELEMENTEXPENSE = "cad_subelementexpense";

  /**
   * Unlike its neighbours this name has no ENTITY_ prefix; the prefix is only part of the
   * identifier and has no effect on the key.
   */
  public static final String CAD_SUBELEMENTEXPENSEEDIT = "cad_subelementexpenseedit";

  public static final String ENTITY_CAL_BD_CALPOLICY = "cal_bd_calpolicy";

  public static final String ENTITY_ELEMENT = "cad_element";

  public static final String ENTITY_SUBELEMENT = "cad_subelement";

  public static final String ENTITY_BD_MATERIAL = "bd_material";

  /**
   * Holds the same cad_elementdetail literal as ENTITY_CAD_ELEMENTDETAIL further down, so code
   * comparing against either name matches the same key; keep both literals in step if the key ever
   * changes.
   */
  public static final String ENTITY_ELEMENT_RELATION = "cad_elementdetail";

  public static final String BAR_SYNCROUTE = "syncpdmprocessroute";

  public static final String ENTITY_PDM_ROUTE = "pdm_route";

  public static final String ENTITY_FMM_PROGRAME = "fmm_programe";

  /**
   * Holds cad_router, the same literal as ENTITY_CAD_ROUTER further down; ENTITY_CAD_ROUTE ==
   * ENTITY_CAD_ROUTER is true because both literals are interned.
   */
  public static final String ENTITY_CAD_ROUTE = "cad_router";

  public static final String ENTITY_COSTTYPE = "cad_costtype";

  public static final String ENTITY_CAL_BD_CALRANGE = "cal_bd_calrange";

  public static final String ENTITY_CAL_BD_ACCOUNTTYPE = "cal_bd_accounttype";

  public static final String ENTITY_CAD_STDCALCMATFILTERSAVA = "cad_stdcalcmatfiltersava";

  /**
   * Holds cad_subelement_material, the same literal as ENTITY_CAD_SUBELEMENT_MATERIAL declared
   * further down, while the edit key on the next constant uses the different, shorter spelling
   * cad_subele_material_edit.
   */
  public static final String ENTITY_SUBELEMENT_MATERIAL_REL = "cad_subelement_material";

  public static final String ENTITY_SUBELEMENT_MATERIAL_EDIT = "cad_subele_material_edit";

  /**
   * Second constant for cad_elementdetail, equal to ENTITY_ELEMENT_RELATION above.
   */
  public static final String ENTITY_CAD_ELEMENTDETAIL = "cad_elementdetail";

  public static final String ENTITY_CAD_MATCOSTINFO = "cad_matcostinfo";

  public static final String ENTITY_CAD_BOMSETTING = "cad_bomsetting";

  public static final String ENTITY_CAD_ROUTERSETTING = "cad_routersetting";

  /**
   * The name carries CAD but the literal begins with sca_, so code that derives a key from the
   * constant's name would not produce this value.
   */
  public static final String ENTITY_CAD_COSTSTRUCTURESHEET = "sca_coststructuresheet";

  public static final String ENTITY_CAD_PURPRICES = "cad_purprices";

  public static final String ENTITY_CAD_CALCPURPRICES = "cad_calcpurprices";

  public static final String ENTITY_CAD_OUTSOURCEPRICE = "cad_outsourceprice";

  public static final String ENTITY_CAD_RESOURCERATE = "cad_resourcerate";

  public static final String ENTITY_CAD_RESOURCEOUT = "cad_resourceout";

  public static final String ENTITY_SYNCCOSTTYPE = "cad_synccosttype";

  public static final String ENTITY_CAD_STDRATESETTING = "cad_stdratesetting";

  public static final String ENTITY_CAD_COSTOBJETRULE = "cad_costobjectrule";

  public static final String ENTITY_CAD_COSTOBJECT = "cad_costobject";

  /**
   * Differs from ENTITY_CAD_COSTOBJECT only in the leading segment, pct_ instead of cad_; the two
   * strings are not equal and name separate keys.
   */
  public static final String ENTITY_PCT_COSTOBJECT = "pct_costobject";

  public static final String ENTITY_CAD_PLANNEDOUTPUTBILL = "cad_plannedoutputbill";

  public static final String ENTITY_BOS_COSTCENTER = "bos_costcenter";

  public static final String ENTITY_MPDM_WORKCENTRE = "mpdm_workcentre";

  public static final String ENTITY_SFC_MANFTECH = "sfc_manftech";

  public static final String ENTITY_SFC_XMANFTECH = "sfc_xmanftech";

  public static final String ENTITY_OM_MFTTECHNICS = "om_mfttechnics";

  public static final String ENTITY_PROP_MANFTECH = "prop_manftech";

  public static final String ENTITY_BOS_COSTCENTERSOURCE = "bos_costcentersource";

  public static final String ENTITY_BOS_COSTCENTERSOURCEMAP = "bos_costcentersourcemap";

  /**
   * The three order keys on this and the next two constants differ only in their leading segment,
   * and each has a counterpart further down that appends _f7, so pom_mftorder pairs with
   * pom_mftorder_f7.
   */
  public static final String ENTITY_POM_MFTORDER = "pom_mftorder";

  public static final String ENTITY_OM_MFTORDER = "om_mftorder";

  public static final String ENTITY_PROP_MFTORDER = "prop_mftorder";

  public static final String ENTITY_PROP_XMFTORDERLOG = "prop_xmftorderlog";

  /**
   * Each _f7 value is its base order key plus the suffix _f7, written out in full rather than
   * built by concatenation, so changing a base key does not change its _f7 partner.
   */
  public static final String ENTITY_PROP_MFTORDER_F7 = "prop_mftorder_f7";

  public static final String ENTITY_OM_MFTORDER_F7 = "om_mftorder_f7";

  public static final String ENTITY_POM_MFTORDER_F7 = "pom_mftorder_f7";

  /**
   * 生产入库单
   */
  public static final String ENTITY_MDC_MFTMANUINBILL = "im_mdc_mftmanuinbill";

  /**
   * 生产退料单
   */
  public static final String ENTITY_MDC_MFTRETURNBILL = "im_mdc_mftreturnbill";

  /**
   * 委外入库单
   */
  public static final String ENTITY_MDC_OMCMPLINBILL = "im_mdc_omcmplinbill";

  /**
   * Holds im_productinbill, which has no mdc segment and is a different string from the im_mdc_
   * keys declared just above.
   */
  public static final String ENTITY_IM_PRODUCTINBILL = "im_productinbill";

  public static final String ENTITY_CAD_SYSPARAM = "cad_sysparam";

  public static final String ENTITY_CAD_SYSPARAMSETTING = "cad_sysparamsetting";

  public static final String ENTITY_CAD_COSTCOLLECTIONSETTING = "cad_costcollectionsetting";

  public static final String ENTITY_CAD_FACTNEDOUTPUTBILL = "cad_factnedoutputbill";

  public static final String ENTITY_CAD_BOM = "cad_costbom";

  public static final String ENTITY_BD_BOMVERSION = "bd_bomversion";

  /**
   * Holds bd_flexauxprop, the same literal as AUX_VALUE further down.
   */
  public static final String ENTITY_BD_FLEXAUXPROP = "bd_flexauxprop";

  /**
   * Second constant for cad_router, equal to ENTITY_CAD_ROUTE above.
   */
  public static final String ENTITY_CAD_ROUTER = "cad_router";

  public static final String ENTITY_SCA_RESOURCEUSE = "sca_resourceuse";

  public static final String ENTITY_PCT_RESOURCEUSE = "pct_resourceuse";

  public static final String ENTITY_ECA_WORKHOURSFEE = "eca_workhoursfee";

  public static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";

  public static final String ENTITY_ER_EXPENSEITEMEDIT = "er_expenseitemedit";

  public static final String ENTITY_SCA_MFGFEEIMPSCH = "sca_mfgfeeimpsch";

  public static final String ENTITY_SCA_MATALLOC = "sca_matalloc";

  public static final String ENTITY_SCA_MFGFEEALLOC = "sca_mfgfeealloc";

  /**
   * The literal ends in new, sca_mfgfeeallocstdnew, which the constant name does not show; the
   * literal is the key that gets used.
   */
  public static final String ENTITY_SCA_MFGFEEALLOCSTD = "sca_mfgfeeallocstdnew";

  public static final String ENTITY_SCA_OVERHEADALLOTCOST = "sca_overheadallotcost";

  public static final String ENTITY_ACA_MFGFEEALLOCSTD = "aca_mfgfeeallocstd";

  public static final String ENTITY_SCA_MFGFEEBILL = "sca_mfgfeebill";

  public static final String ENTITY_PCT_MFGFEE = "pct_mfgfee";

  public static final String ENTITY_SCA_DIYCOSTDRIVER = "sca_diycostdriver";

  public static final String ENTITY_SCA_WORKQTYCOLLEC = "sca_workqtycollec";

  /**
   * 系统控制实体
   */
  public static final String ENTITY_CAL_SYSCTRLENTITY = "cal_sysctrlentity";

  /**
   * 财务会计期间
   */
  public static final String ENTITY_BD_PERIOD = "bd_period";

  /**
   * Holds cal_bd_costaccount, the same literal as CAL_BD_COST_ACCOUNT further down.
   */
  public static final String ENTITY_CAL_BD_COSTACCOUNT = "cal_bd_costaccount";

  /**
   * WIP成本计算向导单据
   */
  public static final String ENTITY_SCA_WIPCALWIZARDS = "sca_wipcalwizards";

  /**
   * 完工成本计算向导
   */
  public static final String ENTITY_SCA_FINISHCALWIZARDS = "sca_finishcalwizards";

  /**
   * 标准成本计算
   */
  public static final String ENTITY_CAD_STDCALCNEW = "cad_stdcalcnew";

  /**
   * 标准成本更新单据
   */
  public static final String ENTITY_CAD_COSTUPDATEESTABLISHED = "cad_costupdateestablished";

  /**
   * A separate key from cad_costupdateestablished above; the two differ after cad_costupdate and
   * never compare equal.
   */
  public static final String ENTITY_CAD_COSTUPDATENEW = "cad_costupdatenew";

  /**
   * 标准成本计算模拟结果
   */
  public static final String ENTITY_CAD_CALCSIMULATIONRESULT = "cad_calcsimulationresult";

  /**
   * 标准核算成本计算追溯结果
   */
  public static final String ENTITY_CAD_TRACKSTDCALCRESULT = "cad_trackstdcalcresult";

  /**
   * 当前成本计算实际成本结果
   */
  public static final String ENTITY_CAD_CALCEFFECTIVERESULT = "cad_calceffectiveresult";

  /**
   * 在制产出报表
   */
  public static final String ENTITY_CAD_INPUTOUTPUTRPT = "cad_inputoutputrpt";

  /**
   * 生产订单与工序相关单据实体
   */
  public static final String ENTITY_POM_PROCESSREPORTBILL = "pom_processreportbill";

  /**
   * With the constants on either side, the process and order report keys repeat one stem under
   * several leading segments: processreportbill appears under pom_ and sfc_ and prop_, and
   * mftorderreport under pom_ and prop_.
   */
  public static final String ENTITY_SFC_PROCESSREPORTBILL = "sfc_processreportbill";

  public static final String ENTITY_PROP_PROCESSREPORTBILL = "prop_processreportbill";

  public static final String ENTITY_POM_MFTORDERREPORT = "pom_mftorderreport";

  public static final String ENTITY_PROP_MFTORDERREPORT = "prop_mftorderreport";

  public static final String ENTITY_OM_PROCESSREPORT = "om_processreport";

  /**
   * Holds sfc_reportresource_adjust, the only key in this report group with underscores inside its
   * stem.
   */
  public static final String ENTITY_SFC_REPORTRESOURCE_ADJUST = "sfc_reportresource_adjust";

  /**
   * 版本BOM配置单
   */
  public static final String PDM_MFTBOM = "pdm_mftbom";

  /**
   * 标准成本计算物料过滤
   */
  public static final String ENTITY_CAD_STDCALCMATFILTER = "cad_stdcalcmatfilter";

  /**
   * Holds bd_materialmftinfo, separate from the bd_material key above even though that key is its
   * prefix.
   */
  public static final String ENTITY_BD_MATERIALMFTINFO = "bd_materialmftinfo";

  /**
   * 核算账簿
   */
  public static final String ENTITY_BD_ACCOUNTINGSYS = "bd_accountingsys";

  /**
   * 启动标准成本期初初始化单
   */
  public static final String ENTITY_SCA_STARTSTDCOST = "sca_startstdcost";

  /**
   * 期间结账表
   */
  public static final String ENTITY_CAL_CLOSEACCOUNTTABLE = "cal_closeaccounttable";

  /**
   * 标准物料耗用汇总单
   */
  public static final String ENTITY_SCA_MATUSECOLLECT = "sca_matusecollect";

  /**
   * Differs from ENTITY_SCA_MATUSECOLLECT only in the leading aca_ segment; the two are distinct
   * keys.
   */
  public static final String ENTITY_ACA_MATUSECOLLECT = "aca_matusecollect";

  /**
   * 核对项目
   */
  public static final String ENTITY_SCA_CHECKITEM = "sca_checkitem";

  /**
   * 成本数据核对项目
   */
  public static final String ENTITY_SCA_DATACHECKITEM = "sca_datacheckitem";

  /**
   * 实际成本核对项目
   */
  public static final String ENTITY_ACA_CHECKITEM = "aca_checkitem";

  /**
   * 差异调整项目
   */
  public static final String ENTITY_SCA_DIFFCHECKITEM = "sca_diffcheckitem";

  /**
   * 核对项目设置
   */
  public static final String ENTITY_SCA_CHECKCONFIG = "sca_checkconfig";

  /**
   * 执行项目设置
   */
  public static final String ENTITY_SCA_TASKCONFIG = "sca_taskconfig";

  /**
   * 核对任务记录
   */
  public static final String ENTITY_SCA_TASKRECORD = "sca_taskrecord";

  /**
   * 组织（BOS实体）
   */
  public static final String ENTITY_BOS_ORG = "bos_org";

  /**
   * 组织关系（BOS实体）
   */
  public static final String ENTITY_BOS_ORG_ORGRELATION = "bos_org_orgrelation";

  /**
   * 业务应用（BOS实体）
   */
  public static final String ENTITY_BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

  /**
   * 自动执行方案
   */
  public static final String ENTITY_SCA_AUTOEXECSHEME = "sca_autoexecsheme";

  /**
   * 执行方案日志
   */
  public static final String ENTITY_SCA_SCHEMELOG = "sca_schemelog";

  /**
   * Holds bd_accountview; like the other bd_ keys it is declared here as a plain literal and
   * shares no value with another constant.
   */
  public static final String ENTITY_BD_ACCOUNTVIEW = "bd_accountview";

  /**
   * 凭证表
   */
  public static final String ENTITY_GL_VOUCHER = "gl_voucher";

  /**
   * 工艺成本分摊单
   */
  public static final String ENTITY_SCA_MFGFEEALLOCCO = "sca_mfgfeeallocco";

  /**
   * 成本中心成本分摊单
   */
  public static final String ENTITY_SCA_MFGFEEALLOCCC = "sca_mfgfeealloccc";

  /**
   * 成本变更记录表
   */
  public static final String ENTITY_SCA_COSTCHANGERECORD = "sca_costchangerecord";

  /**
   * 完工成本差异核算单
   */
  public static final String ENTITY_SCA_FINISHDIFFBILL = "sca_finishdiffbill";

  /**
   * 形态转换差异消化单
   */
  public static final String ENTITY_SCA_UNABSORBDIFF = "sca_unabsorbdiff";

  /**
   * 资源差异消化单
   */
  public static final String ENTITY_SCA_RESOURCEABSORB = "sca_resourceabsorb";

  /**
   * 报工成本分摊单
   */
  public static final String ENTITY_SCA_COSTCONFIRM = "sca_costconfirm";

  /**
   * 联产品系数设置
   */
  public static final String ENTITY_MPDM_TRANSACTPRODUCT = "mpdm_transactproduct";

  /**
   * 联产品成本组设置
   */
  public static final String ENTITY_CAD_PRODUCTINTOGROUP = "cad_productintogroup";

  /**
   * 实际成本-工艺成本分摊单
   */
  public static final String ENTITY_ACA_MFGFEEBILL = "aca_mfgfeebill";

  /**
   * 实际成本-成本中心成本分摊单
   */
  public static final String ENTITY_ACA_MFGFEEALLOCCC = "aca_mfgfeealloccc";

  /**
   * 实际成本-工艺成本分摊单
   */
  public static final String ENTITY_ACA_MFGFEEALLOCCO = "aca_mfgfeeallocco";

  /**
   * 实际成本结转参数
   */
  public static final String ENTITY_ACA_CALCPARAM = "aca_calcparam";

  /**
   * 实际成本材料确认成本
   */
  public static final String ENTITY_ACA_MATALLOC = "aca_matalloc";

  /**
   * 成本对象类型科目配置
   */

  public static final String ENTITY_CAD_COSTOBJECTACCOUNT = "cad_costobjectaccount";

  /**
   * 计价规则
   */
  public static final String ENTITY_CAD_PURPRICINGRULE = "cad_purpricingrule";

  /**
   * 资源计价规则
   */
  public static final String ENTITY_CAD_PURPRICINGRULE_RES = "cad_purpricingrule_res";

  /**
   * 资源定义表
   */
  public static final String ENTITY_MPDM_RESOURCES = "mpdm_resources";

  /**
   * 采购订单
   */
  public static final String ENTITY_PM_PURORDERBILL = "pm_purorderbill";

  /**
   * 采购合同
   */
  public static final String ENTITY_CONM_PURCONTRACT = "conm_purcontract";

  /**
   * 供应商
   */
  public static final String ENTITY_BD_SUPPLIER = "bd_supplier";

  /**
   * 计价规则执行记录
   */
  public static final String ENTITY_CAD_CALCTASKRECORD = "cad_calctaskrecord";

  /**
   * 采购价格数据源
   */
  public static final String ENTITY_CAD_PURPRICEDATASRC = "cad_purpricedatasrcnew";

  /**
   * 任务执行日志
   */
  public static final String ENTITY_CAD_TASKEXECUTELOG = "cad_taskexecutelog";

  /**
   * 仓库实体
   */
  public static final String ENTITY_BD_WAREHOUSE = "bd_warehouse";

  /**
   * 更新任务进度记录
   */
  public static final String ENTITY_CAD_COSTUPDATEPROGRESS = "cad_costupdateprogress";

  /**
   * 币别实体
   */
  public static final String ENTITY_BD_CURRENCY = "bd_currency";

  /**
   * 数据变更快速应用
   */
  public static final String ENTITY_CAD_QUICKAPPLYUPDATE = "cad_quickapplyupdate";

  /**
   * Holds the value of ENTITY_CAL_COSTRECORD plus _subentity, written out rather than
   * concatenated, so the two must be edited together to stay paired.
   */
  public static final String ENTITY_CAL_COSTRECORD_SUBENTITY = "cal_costrecord_subentity";

  /**
   * Holds cad_refreshbomsetting, a separate key from cad_bomsetting above.
   */
  public static final String ENTITY_CAD_REFRESHBOMSETTING = "cad_refreshbomsetting";

  /**
   * The identifier reads ROUTERETTING while the literal is cad_refreshroutersetting; the literal
   * is what callers receive.
   */
  public static final String ENTITY_CAD_REFRESHROUTERETTING = "cad_refreshroutersetting";

  /**
   * 标准成本期初初始化单
   */
  public static final String SCA_START_STD_COST = "sca_startstdcost";
  /**
   * 成本科目
   */
  public static final String CAL_BD_COST_ACCOUNT = "cal_bd_costaccount";

  /**
   * 表，当前成本计算过程中实际成本更新用临时表
   */
  public static final String CAD_CALC_EFFECTIVE_RESULT = "cad_calceffectiveresult";

  /**
   * 生产领料单
   */
  public static final String ENTITY_MATGET_OUTSTORAGE = "im_materialreqoutbill";
  /**
   * 生产入库单
   */
  public static final String ENTITY_MDC_MFTPRO_ORDER = "im_mdc_mftproorder";
  /**
   * 生产退料单
   */

  public static final String ENTITY_IM_MDC_MFTRETURNORDER = "im_mdc_mftreturnorder";

  /**
   * Holds im_mdc_mftfeedorder, one of several im_mdc_ keys; the return key above ends in
   * returnorder and differs from ENTITY_MDC_MFTRETURNBILL, which ends in returnbill.
   */
  public static final String ENTITY_IM_MDC_MFTFEEDORDER = "im_mdc_mftfeedorder";

  /**
   * Holds im_mdc_omoutbill; it and the next two constants share the im_mdc_om stem and differ in
   * the final word.
   */
  public static final String ENTITY_IM_MDC_OMOUTBILL = "im_mdc_omoutbill";

  public static final String ENTITY_IM_MDC_OMRETURNBILL = "im_mdc_omreturnbill";

  public static final String ENTITY_IM_MDC_OMFEEDBILL = "im_mdc_omfeedbill";

  /**
   * 要素明细
   */
  public static final String ENTITY_CAD_SUBELEMENT_MATERIAL = "cad_subelement_material";
  /**
   * 材料定额分摊单
   */
  public static final String ENTITY_SCA_MATALLOCSTD = "sca_matallocstd";

  /**
   * 成本类型和组织关系
   */
  public static final String ENTITY_CAL_BD_COSTTYPEORG = "cal_bd_costtypeorg";
  /**
   * 标准工艺成本分摊单
   */
  public static final String ENTITY_CAD_MFGFEEBILL = "cad_mfgfeebill";
  /**
   * 联产品分离制造费用分摊单
   */
  public static final String ENTITY_CAD_NONPRODALLOC = "cad_nonprodalloc";

  /**
   * Holds cad_auxprodalloc; the plan variant cad_planauxprodalloc further down inserts plan after
   * cad_, as do the plan versions of cad_nonprodalloc and cad_basicalloc.
   */
  public static final String ENTITY_CAD_AUXPRODALLOC = "cad_auxprodalloc";

  /**
   * Holds cad_basicalloc; its plan counterpart ENTITY_CAD_PLANBASICALLOC is a separate literal,
   * cad_planbasicalloc.
   */
  public static final String ENTITY_CAD_BASICALLOC = "cad_basicalloc";
  /**
   * 标准成本工艺成本分摊单
   */
  public static final String ENTITY_CAD_MFGFEEALLOCCO = "cad_mfgfeeallocco";

  /**
   * 成本差异报表
   */
  public static final String ENTITY_CAD_ALLOC_REPORT = "cad_allocreport";

  /**
   * 成本差异报表明细
   */
  public static final String ENTITY_CAD_ALLOC_REPORT_DETAIL = "cad_allocreportdetail";

  /**
   * 核对任务设置
   */
  public static final String ENTITY_CAD_CHECKTASKSETTING = "cad_checktasksetting";

  /**
   * AP_BUS and AP_FI have no ENTITY_ prefix; their values are ap_busbill and ap_finapbill.
   */
  public static final String AP_BUS = "ap_busbill";

  public static final String AP_FI = "ap_finapbill";

  /**
   * Holds pom_xmftorderlog, separate from ENTITY_PROP_XMFTORDERLOG above and OM_XMFTORDERLOG
   * below, which share the xmftorderlog stem.
   */
  public static final String POM_XMFTORDERLOG = "pom_xmftorderlog";

  /**
   * Holds pom_mftorder_splitlog.
   */
  public static final String POM_MFTORDER_SPLITLOG = "pom_mftorder_splitlog";

  /**
   * Its value ends in _splitog, while POM_MFTORDER_SPLITLOG ends in _splitlog, so swapping the
   * leading pom_ for om_ on that value gives om_mftorder_splitlog, which does not equal this key.
   */
  public static final String OM_MFTORDER_SPLITOG = "om_mftorder_splitog";

  /**
   * Holds om_xmftorderlog, the om_ member of the xmftorderlog keys.
   */
  public static final String OM_XMFTORDERLOG = "om_xmftorderlog";

  /**
   * Holds sca_difftaskrunning; the next constant holds sca_costredtaskrunning, and
   * ENTITY_SCA_TASKRUNNING further down holds sca_taskrunning, so the three are separate keys.
   */
  public static final String ENTITY_SCA_DIFFTASKRUNNING = "sca_difftaskrunning";

  public static final String ENTITY_SCA_COSTREDTASKRUNNING = "sca_costredtaskrunning";

  /**
   * Holds sca_restore_calcreport, the same literal as ENTITY_SCA_RESTORE_CALCREPORT a few lines
   * below.
   */
  public static final String ENTITY_SCA_RESTORECALCREPORT = "sca_restore_calcreport";

  /**
   * The name suggests a restore report detail, but the literal is sca_checkreportdetail; code uses
   * the literal.
   */
  public static final String ENTITY_SCA_RESTORECALCREPORTDETAIL = "sca_checkreportdetail";

  /**
   * Holds sca_diffcalcresult, separate from sca_calcresult further down.
   */
  public static final String ENTITY_SCA_DIFFCALCRESULT = "sca_diffcalcresult";

  /**
   * Second constant for sca_restore_calcreport, equal to ENTITY_SCA_RESTORECALCREPORT.
   */
  public static final String ENTITY_SCA_RESTORE_CALCREPORT = "sca_restore_calcreport";

  /**
   * Holds sca_reductreport.
   */
  public static final String ENTITY_SCA_REDUCTREPORT = "sca_reductreport";

  /**
   * Holds aca_calcreport. ENTITY_SCA_CALCREPORT below holds sca_calcreport, and
   * ENTITY_PCT_PROFEEREPORT holds pct_calcreport despite its name, so the three differ only in the
   * leading segment.
   */
  public static final String ENTITY_ACA_CALCREPORT = "aca_calcreport";

  /* 还原结果 */
  public static final String ENTITY_PCT_COSTREPORT = "pct_costreport";
  /* 分摊结果 */
  public static final String ENTITY_PCT_PROFEEREPORT = "pct_calcreport";

  /* 分摊任务执行记录 */
  public static final String ENTITY_PCT_COSTTASKRUNNING = "pct_costtaskrunning";

  /* 差异调整记录 */
  public static final String ENTITY_ACA_TASKRUNNING = "aca_taskrunning";

  /* 还原结果 */
  public static final String ENTITY_SCA_CALCREPORT = "sca_calcreport";

  /* 核对任务记录 */
  public static final String ENTITY_SCA_TASKRUNNING = "sca_taskrunning";

  /**
   * Holds ap_init, the third ap_ key after ap_busbill and ap_finapbill.
   */
  public static final String AP_INIT = "ap_init";

  /**
   * Holds cad_centermanuorg.
   */
  public static final String ENTITY_CAD_CENTERMANUORG = "cad_centermanuorg";

  /**
   * 成本中心组维护
   */
  public static final String ENTITY_CAD_COSTCENTERGROUP = "cad_costcentergroup";

  /**
   * The three stock keys on this and the next two constants share the stem mftstock under the
   * pom_, prop_ and om_ segments.
   */
  public static final String POM_MFTSTOCK = "pom_mftstock";

  public static final String PROP_MFTSTOCK = "prop_mftstock";

  public static final String OM_MFTSTOCK = "om_mftstock";

  /**
   * 批量修改出入库单据价格 cad_batmodifyprice
   */
  public static final String ENTITY_CAD_BATMODIFYPRICE = "cad_batmodifyprice";

  /**
   * 标准成本数据期初导入 cad_bizdatemodify
   */
  public static final String BIZDATE_MOD = "cad_bizdatemodify";

  /**
   * INV_TYPE, AUX_TYPE and AUX_VALUE drop the ENTITY_ prefix but hold bd_ keys like the others.
   */
  public static final String INV_TYPE = "bd_invtype";

  public static final String AUX_TYPE = "bd_auxproperty";

  /**
   * Holds bd_flexauxprop, the same literal as ENTITY_BD_FLEXAUXPROP declared earlier.
   */
  public static final String AUX_VALUE = "bd_flexauxprop";
  /**
   * 物料分类标准
   */
  public static final String BD_MATERIALGROUPSTANDARD = "bd_materialgroupstandard";
  /**
   * 成本维度
   */
  public static final String CAD_COSTCALCDIMENSION = "cad_costcalcdimension";
  /**
   * 成本采集配置
   */
  public static final String CAD_COSTCOLLECTCONFIG = "cad_costcollectconfig";
  /**
   * 核算方案
   */
  public static final String CAD_COSTCONFIGPLAN = "cad_costconfigplan";

  /**
   * Holds sca_unabsorbrptnew, separate from the sca_unabsorbdiff key above.
   */
  public static final String SCA_UNABSORBRPTNEW = "sca_unabsorbrptnew";

  /* 工序约当分配 */
  public static final String ENTITY_ACA_PROALLOCSTD = "aca_proallocstd";

  /* 工序直通率 */
  public static final String ENTITY_ACA_PROJOINALLOCSTD = "aca_projoinallocstd";

  /* 工序约当分配 */
  public static final String ENTITY_SCA_PROALLOCSTD = "sca_proallocstd";

  /**
   * The aca_ and sca_ equivalent keys on this and the next constant differ only in their leading
   * segment.
   */
  public static final String ENTITY_ACA_EQUIVALENT = "aca_equivalent";

  public static final String ENTITY_SCA_EQUIVALENT = "sca_equivalent";

  /* 结转设置 */
  public static final String ENTITY_ECA_COSTCARRYBILL = "eca_costcarrybill";

  /* 单据配置日志 */
  public static final String CAD_CONFIGBILLLOG = "cad_configbilllog";
  /**
   * 计算维度
   */
  public static final String CAD_CALCDIMENSION = "cad_calcdimension";
  /**
   * 物料核算设置
   */
  public static final String CAD_MATCALCSETING = "cad_matcalcseting";
  /**
   * 自动执行规则配置单
   */
  public static final String ENTITY_CAD_AUTOEXECRULESETTING = "cad_autoexecrulesetting";
  /**
   * 标准成本计算记录
   */
  public static final String ENTITY_CAD_STDCALCRECORD = "cad_stdcalcrecord";
  /**
   * 计划成本计算日志
   */
  public static final String SCA_PLANCOSTCALCLOG = "sca_plancostcalclog";
  /**
   * 自动计算日志
   */
  public static final String SCA_AUTOCALCLOG = "sca_autocalclog";
  /**
   * 计划成本计算结果
   */
  public static final String SCA_PLANCOSTCALCRESULT = "sca_plancostcalcresult";
  /**
   * 销售订单标准成本计算日志
   */
  public static final String ENTITY_SCA_SALORDERSTDCALCLOG = "sca_salorderstdcalclog";
  /**
   * 计划成本追踪设置
   */
  public static final String ENTITY_CAD_PLANCOSTSETTING = "cad_plancost_setting";
  /**
   * 成本对象追踪设置
   */
  public static final String ENTITY_CAD_TRACKNUMBERSETTING = "cad_tracknumber_setting";
  /**
   * 销售订单
   */
  public static final String ENTITY_SM_SALORDER = "sm_salorder";

  /**
   * Holds bd_configuredcode. The setting key just above holds cad_plancost_setting, with an
   * underscore before setting that the constant name lacks.
   */
  public static final String ENTITY_BD_CONFIGUREDCODE = "bd_configuredcode";
  /**
   * 计算范围计划
   */
  public static final String CAD_CALCRULEPLAN = "cad_calcruleplan";
  /**
   * 计算范围
   */
  public static final String CAD_CALCRULE = "cad_calcrule";
  /**
   * 计算范围计划 实体编码
   */
  public static final String ENTITY_CAD_CALCRULEPLAN = "cad_calcruleplan";

  /**
   * 制造费用报表
   */
  public static final String ENTITY_CAD_MFGFEE_REPORT = "cad_mfgfee_report";
  /**
   * 成本对象分摊报表
   */
  public static final String ENTITY_CAD_ALLOC_CALCREPORT = "cad_alloccalcreport";

  /**
   * 制费分摊/报表调试设置
   */
  public static final String ENTITY_CAD_DEBUGSETTING = "cad_debugsetting";

  /**
   * Holds cad_bomrulesetting. Above, CAD_CALCRULEPLAN and ENTITY_CAD_CALCRULEPLAN both hold
   * cad_calcruleplan, so either name yields the same key.
   */
  public static final String ENTITY_CAD_BOMRULESETTING = "cad_bomrulesetting";

  /**
   * Holds cad_routerulesetting, separate from cad_routersetting and cad_refreshroutersetting
   * above.
   */
  public static final String ENTITY_CAD_ROUTERULESETTING = "cad_routerulesetting";

  /* 批量修改期间向导  */
  public static final String ENTITY_CAD_BATMODIFYPERIOD = "cad_batmodifyperiod";

  /* 单据更新向导  */
  public static final String ENTITY_CAD_UPDATEWIZARD = "cad_updatewizard";

  /**
   * Holds cad_batmodifypricerpt, which is ENTITY_CAD_BATMODIFYPRICE's value plus rpt, written out
   * in full.
   */
  public static final String ENTITY_CAD_BATMODIFYPRICERPT = "cad_batmodifypricerpt";

  /**
   * Holds cad_keycol.
   */
  public static final String ENTITY_CAD_KEYCOL = "cad_keycol";
  /**
   * 自动计算物料范围
   */
  public static final String CAD_AUTO_CALC_MATERIAL_RANGE = "cad_autocalcmatrange";


  /**
   * Holds cad_airollingsetting.
   */
  public static final String ENTITY_CAD_AIROLLINGSETTING = "cad_airollingsetting";

  /**
   * The literal cad_aucalrangeprorecord is shorter than the name suggests; keep the literal when
   * matching stored keys.
   */
  public static final String CAD_AUTO_CALC_RANGE_PROCESS_RECORD = "cad_aucalrangeprorecord";

  public static final String ENTITY_PDM_MANUVERSION = "pdm_manuversion";

  public static final String ENTITY_BD_MULTIMEASUREUNIT = "bd_multimeasureunit";

  /**
   * Holds aca_realtimeparam; this constant and the realtime keys below it share the aca_realtime
   * prefix.
   */
  public static final String ENTITY_ACA_REALTIMEPARAM = "aca_realtimeparam";

  public static final String ENTITY_ACA_MFGPLANFEERATE = "aca_mfgplanfeerate";

  public static final String ENTITY_ACA_REALTIMECALCLOG = "aca_realtimecalclog";

  /**
   * The literal is aca_terminalcalwizards, without the c after cal that the constant name carries,
   * so a key built from the name would not match.
   */
  public static final String ENTITY_ACA_TERMINALCALCWIZARDS = "aca_terminalcalwizards";

  public static final String ENTITY_ACA_MFGPLANFEERESULT = "aca_mfgplanfeeresult";

  public static final String ENTITY_ACA_REALTIMECALCRESULT = "aca_realtimecalcresult";

  public static final String ENTITY_ACA_REALTIMEFINISHCOSTRPT = "aca_realtimefinishcostrpt";

  public static final String ENTITY_CAD_INPROALLOCSTDVAL = "cad_inproallocstdval";

  /**
   * Here f7 follows costobject with no underscore, unlike the _f7 order keys above, so the same
   * name pattern yields different separators.
   */
  public static final String ENTITY_CAD_COSTOBJECTF7 = "cad_costobjectf7";

  /**
   * 预估在制转成本 aca_wipadjustbill
   */
  public static final String ENTITY_ACA_WIPADJUSTBILL = "aca_wipadjustbill";

  /**
   * Holds sca_inproducebill.
   */
  public static final String ENTITY_SCA_INPRODUCEBILL = "sca_inproducebill";

  /**
   * Holds cad_planfeebill; the plan allocation keys that follow each insert plan after cad_.
   */
  public static final String ENTITY_CAD_PLANFEEBILL = "cad_planfeebill";
  /***
   * 计划 联产品分离制造费用分摊单
   */
  public static final String ENTITY_CAD_PLANNONPRODALLOC = "cad_plannonprodalloc";
  /***
   * 计划 副产品分离制造费用分摊单
   */
  public static final String ENTITY_CAD_PLANAUXPRODALLOC = "cad_planauxprodalloc";
  /***
   * 计划 联产品分离制造费用分摊单
   */
  public static final String ENTITY_CAD_PLANBASICALLOC = "cad_planbasicalloc";

  /**
   * Holds cad_planresource; this constant and the next four plan keys each share only the cad_plan
   * prefix.
   */
  public static final String ENTITY_CAD_PLANRESOURCE = "cad_planresource";

  public static final String ENTITY_CAD_PLANWORK = "cad_planwork";

  public static final String ENTITY_CAD_PLANCOSTDRIVER = "cad_plancostdriver";

  public static final String ENTITY_GL_ACCOUNTBOOK = "gl_accountbook";

  /**
   * Holds cad_resourcplanrate; the literal is spelled resourc without an e.
   */
  public static final String ENTITY_CAD_RESOURCPLANRATE = "cad_resourcplanrate";

  public static final String ENTITY_CAD_PLANSCHEME = "cad_planscheme";

  public static final String ENTITY_CAD_COLREPORT = "cad_colreport";

  public static final String ENTITY_CAD_PLANPERIOD = "cad_planperiod";

  public static final String ENTITY_CAD_NEW_WORKACTIVITY = "cad_new_workactivity";

  /**
   * Holds cal_costadjust_subentity, following the same _subentity pattern as
   * cal_costrecord_subentity.
   */
  public static final String ENTITY_CAL_COSTADJUST_SUBENTITY = "cal_costadjust_subentity";

  /**
   * The other-out and other-in keys on this and the next constant differ only in out versus in.
   */
  public static final String ENTITY_IM_OTHEROUTBILL = "im_otheroutbill";

  public static final String ENTITY_IM_OTHERINBILL = "im_otherinbill";
  /**************************** WIP调整start ***************************/
  public static final String ENTITY_ACA_EWIPENTER = "aca_ewipenter";

  /**
   * The aca_ and sca_ wipcostinit keys on this and the next constant differ only in their leading
   * segment.
   */
  public static final String ENTITY_ACA_WIPCOSTINIT = "aca_wipcostinit";

  public static final String ENTITY_SCA_WIPCOSTINIT = "sca_wipcostinit";

  /**
   * Holds aca_wipadjustbill, the same literal as ENTITY_ACA_WIPADJUSTBILL declared earlier.
   */
  public static final String ENTITY_ACA_WIPADJUST = "aca_wipadjustbill";

  /**************************** WIP调整end ***************************/

  public static final String ENTITY_BD_LOT = "bd_lot";

  /**
   * Holds sca_halfprdstructure.
   */
  public static final String ENTITY_SCA_HALFPRDSTRUCTURE = "sca_halfprdstructure";

  /**
   * Holds cal_bd_materialdimension.
   */
  public static final String CAL_BD_MATERIALDIMENSION = "cal_bd_materialdimension";


  /**
   * Holds sca_calcresult; ENTITY_ACA_CALCRESULT below is the aca_ form of the same stem.
   */
  public static final String ENTITY_SCA_CALCRESULT = "sca_calcresult";

  /**
   * 成本核算维度设置
   */
  public static final String ENTITY_CAD_GRPCOSTSETTING = "cad_grpcostsetting";

  public static final String ENTITY_ACA_CALCRESULT = "aca_calcresult";

  /**
   * 项目
   */
  public static final String ENTITY_BD_PROJECT = "bd_project";

  /**
   * Holds cal_setting.
   */
  public static final String ENTITY_CAL_SETTING = "cal_setting";

  /**
   * The constant name splits PROCESS_STRUCTURE, but the literal cad_processstructure has no
   * underscore between the two words.
   */
  public static final String ENTITY_CAD_PROCESS_STRUCTURE = "cad_processstructure";

  public static final String ENTITY_BD_WBS = "bd_wbs";

  public static final String ENTITY_BD_PROFITCENTER = "bd_profitcenter";

  /**
   * Holds cad_costcenteralloc, which differs from ENTITY_PCT_COSTCENTERALLOC at the end only in
   * its leading segment.
   */
  public static final String ENTITY_CAD_COST_CENTER_ALLOC = "cad_costcenteralloc";

  public static final String ENTITY_PCT_MATALLOC = "pct_matalloc";

  /**
   * Holds pct_costcenterinalloc, which has in before alloc and so differs from
   * pct_costcenteralloc.
   */
  public static final String ENTITY_PCT_COSTCENTERINALLOC = "pct_costcenterinalloc";

  /**
   * Holds pct_costcenteralloc, the last of the pct_ allocation keys.
   */
  public static final String ENTITY_PCT_COSTCENTERALLOC = "pct_costcenteralloc";
}
