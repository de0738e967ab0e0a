package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 成本核算正常使用的可观测性
 */
public class MaccBizMetricsServiceHelper {
    private static final Log logger = LogFactory.getLog(MaccBizMetricsServiceHelper.class);

    /**
     * 可观测性打点
     *
     * @param app    应用，如：fi
     * @param form   单据，如：cas_voucher
     * @param number 打点标签名
     * @param labels 埋点标签Key-values，如：价格主体、核算组织、来源工作流。与上面的形成K-V存储，标签中可以有多个labelKey，labelKey类似于不同的维度。
     * @param value  打点值
     */
    public static void record(String app, String form, String number, Map<String, String> labels, double value) {
        // Uses the current time as the business date.
        record(app, form, number, new Date(), labels, value);
    }


    /**
     * 可观测性打点
     *
     * @param app     应用，如：fi
     * @param form    单据，如：cas_voucher
     * @param number  打点标签名
     * @param bizDate 业务日期
     * @param labels  埋点标签Key-values，如：价格主体、核算组织、来源工作流。与上面的形成K-V存储，标签中可以有多个labelKey，labelKey类似于不同的维度。
     * @param value   打点值
     */
    public static void record(String app, String form, String number, Date bizDate, Map<String, String> labels, double value) {
        // Every exception is logged and swallowed here, so a failed metric never interrupts the
        // calling business flow.
        try {
            logger.info("可观测性埋点：{}", labels);
            logger.info("BizMetricsServiceHelper.isEnable():{}", BizMetricsServiceHelper.isEnable());
            BizMetricsServiceHelper.record(app, form, number, bizDate, labels, value);
        } catch (Exception e) {
            logger.error("可观测性埋点异常", e);
        }
    }
}
