/*
 * Gathers shared values for the costing module: fixed record ids, application codes, a separator,
 * a storage length limit, names of tuning parameters in the coefficient settings table, and status
 * colours.
 */
package kd.macc.cad.common.constants;

/**
 * @Description 核算模块的属性标记类 // Attribute class
 */
public class CommonConstant {

    public static final long BASE_MGS_ID=730148448254487552L;

    /**
     * INVALID_ID uses -1 to mean no valid id, apart from the record ids in this file, which are
     * all positive.
     */
    public static final long INVALID_ID = -1L;

    public static final String APP_SCA = "0DDNKGUZRMR8"; // 标准成本
    public static final String APP_CAD = "0DGN/R333+U="; // 成本核算

    //成本类型-实际成本
    public static final Long ACA_COST_TYPE_ID = 957770985921275904L;

    /**
     * Unlike the primitive ids here, ACA_COST_TYPE_ID and FINISH_INPUT_ACA are boxed Long. Compare
     * them with equals, since == on boxed values this large tests object identity.
     */
    public static final long DEFAULT_MATERIAL_COSTELEMENT = 773126985240072192L;

    /**
     * "#" has no special meaning in a regular expression, so SPLIT_SIGN can be passed to
     * String.split as it stands.
     */
    public static final String SPLIT_SIGN = "#";

    public static final String PB_ISREWORK_NUMBER = "402"; // 是否重加工
    public static final String WPB_ISREWORK_NUMBER = "602";

    public static final int BIGTEXT_MAX_LENGTH = 2000000; // 大文本存储最大长度

    // 标准成本计算单据的字段 “是否并行计算” 在系数设置表的字段编码
    public static final String DBPARAM_SCA_CLAC_PARALLEL = "scaCalcParallel";

    // 标准成本计算单据的字段 “核算对象每批次数目” 在系数设置表的字段编码
    public static final String DBPARAM_SCA_CALC_COSTOBJSIZE = "costobjsize";

    // 实际成本计算单据的字段 “查找期初成本对象每批次数目” 在系数设置表的字段编码
    public static final String DBPARAM_SCA_CALC_COSTOBJSIZE_FINISH = "costobjsizeFinish";
    // 实际成本计算单据的字段 “查找截止期期末成本对象每批次数目” 在系数设置表的字段编码
    public static final String DBPARAM_SCA_CALC_COSTOBJSIZE_PERIOD_END = "costobjsizePeriodEnd";

    // 实际成本计算单据的字段 “是否启动多线程” 在系数设置表的字段编码
    public static final String DBPARAM_ACA_CALCOUT_PARALLEL = "acaCalcOutParallel";

    // 标准成本自动结案出试算参数
    public static final String DBPARAM_SCA_AUTOFINSHCALC_TRY_SIZE = "scaAtFinCalcTrySize";

    //失败颜色
    public static final String ERROR = "#FB2323";
    //通过颜色
    public static final String PASS = "#1BA854";
    //警告颜色
    public static final String WARN = "#FF991C";

    //保存成本对象
    public static final Long FINISH_INPUT_ACA = 844089614712364043L;
}
