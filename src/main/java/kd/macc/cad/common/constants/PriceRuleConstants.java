/*
 * Holds one fixed pricing rule id per price bill type as Long constants, and the private
 * constructor blocks instances. These are boxed Longs, so compare them with equals, not ==,
 * against ids read from records.
 */
package kd.macc.cad.common.constants;

/**
 * 预置的"手工指定"取价规则id，每种价格单据一个（价格单据的 pricerule 字段）。
 * <p>
 * 注：这些预置记录的真实id无法从本库的代码推出。这里取的是本库自定的固定值，
 * 运行环境中预置的手工取价规则必须以这些id建立，PriceHelper 才能把手工价格识别出来。
 */
public class PriceRuleConstants {

    /**
     * 采购价目表（cad_purprices）的手工指定取价规则
     */
    public static final Long PUR_MANUALLY_ID = 100001L;

    /**
     * 自制资源费率（cad_resourcerate）的手工指定取价规则
     */
    public static final Long SELFRES_MANUALLY_ID = 100002L;

    /**
     * 委外资源价格（cad_resourceout）的手工指定取价规则
     */
    public static final Long OUTRES_MANUALLY_ID = 100003L;

    /**
     * 委外加工价格（cad_outsourceprice）的手工指定取价规则
     */
    public static final Long OUTPRI_MANUALLY_ID = 100004L;

    private PriceRuleConstants() {
    }
}
