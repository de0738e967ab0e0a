/*
 * Holds fixed record ids of cost drivers, mostly paired as a standard-cost and an actual-cost
 * variant: material quota quantity, standard cost, qualified, finished and rework quantities, and
 * labour hours. All are boxed Long except MFT_STOCK_ACA_STR, so comparisons should use equals,
 * because == tests identity for values this large.
 */
package kd.macc.cad.common.constants;

/**
 * @Description 成本动因 id 常量表
 */
public class CostDriverIdConstant {

    /**
     * 物料定额数量-标准成本
     */
    public static final Long MFT_STOCK_SCA = 1919774047680688128L;
    /**
     * 物料定额数量-实际成本
     */
    public static final Long MFT_STOCK_ACA = 1919779931978696704L;
    /**
     * 基本定额数量-实际成本
     */
    public static final Long MFT_STOCK_BASEQTY_ACA = 2381401310005679104L;
    /**
     * MFT_STOCK_ACA_STR spells out the same digits as MFT_STOCK_ACA for places that hold the id as
     * text, so changing one requires changing the other.
     */
    public static final String MFT_STOCK_ACA_STR = "1919779931978696704";
    /***
     * 标准成本-标准成本
     */
    public static final Long STANDARD_COST_SCA = 1919779560371750912L;
    /**
     * 标准成本-实际成本
     */
    public static final Long STANDARD_COST_ACA = 1919780305095716864L;

    /**
     * 消料定额数量-实际成本
     */
    public static final Long MAT_QUOTA_ACA = 1554353182669544448L;
    /**
     * 报工数-合格品数量-实际成本
     */
    public static final Long PRO_QUALIFY_QTY_ACA = 2067496969244274688L;

    /**
     * 报工数-合格品数量-标准成本
     */
    public static final Long PRO_QUALIFY_QTY_SCA = 2098549361813251072L;

    /**
     * 完工量-完工数量-实际成本
     */
    public static final Long PRO_FINISH_QTY_ACA = 2067497285301859328L;

    /**
     * 完工量-完工数量-标准成本
     */
    public static final Long PRO_FINISH_QTY_SCA = 2098549644492565504L;


    /**
     * 返工产量-返工产量-实际成本
     */
    public static final Long PRO_JUNK_QTY_ACA = 2067497495461654528L;

    /**
     * 返工量-返工产量-标准成本
     */
    public static final Long PRO_JUNK_QTY_SCA = 2098549875992978432L;

    /**
     * 人工工时数-实际成本
     */
    public static final Long PRO_HOUR_ACA = 2067497674768151552L;

    /**
     * 人工工时数-标准成本
     */
    public static final Long PRO_HOUR_SCA = 2098550091529874432L;

}
