package kd.sdk.macc.sca.extpoint;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 成本还原-计算扩展插件
 *
 */
@SdkPlugin(name = "成本还原-计算扩展插件")
@SdkPublic
public interface ICostRecoveryCalcPlugin {
    /**
     * 在数据包-执行之前执行
     */
    void costRecoveryCalcBefore(String schemeId);

    /**
     * 在数据包-执行之后执行
     */
    void costRecoveryCalcAfter(String schemeId);
}
