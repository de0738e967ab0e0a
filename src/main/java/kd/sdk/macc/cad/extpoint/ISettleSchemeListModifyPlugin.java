package kd.sdk.macc.cad.extpoint;

import java.util.Set;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 成本工作台-结算-扩展插件
 **/
@SdkPlugin(name = "成本工作台-用于自定义展示方案的列表")
@SdkPublic
public interface ISettleSchemeListModifyPlugin {
    /**
     * 成本工作台-结算，结算方案空闲批次回填
     */
    void settleSchemeListModify(Set<Long> schemeIdSet);
}
