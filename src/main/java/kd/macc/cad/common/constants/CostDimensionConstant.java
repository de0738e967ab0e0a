package kd.macc.cad.common.constants;

/**
 * @Description 核算维度 常量表
 */
public interface CostDimensionConstant {
    /**
     * 成本中心
     */
    Long RO_ID = 1447148046616903680L;
    /**
     * 成本对象
     */
    Long SO_ID = 1447150618371179520L;
    /**
     * 品种分录
     */
    Long PZ_FL_ID = 1447148279207838720L;
    /**
     * 核算期间
     */
    Long CP_PER_ID = 1460231502351734784L;
    /**
     * 重工
     */
    Long SW_ID = 1467388742816912384L;
    /**
     * 特殊业务标记
     */
    Long SP_ID = 1467388895749740544L;
    /**
     * WBS
     */
    Long WBS_ID = 2408933017268941824L;

}
