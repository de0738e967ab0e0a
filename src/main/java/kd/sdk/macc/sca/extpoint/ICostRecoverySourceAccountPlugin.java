/*
 * Extension point where a plugin maps a source account id to a cost account id.
 */
package kd.sdk.macc.sca.extpoint;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 成本还原-来源账簿扩展插件
 */
@SdkPlugin(name = "成本还原-来源账簿扩展插件")
@SdkPublic
public interface ICostRecoverySourceAccountPlugin {

    /**
     * Primitive longs, so neither id can be null.
     */
    long getSourceCostAccountId(long sourceAccountId);

}
