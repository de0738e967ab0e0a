package kd.sdk.macc.cad.extpoint;

import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 基本生产分配-分配后处理扩展插件
 **/
@SdkPlugin(name = "基本生产分配-分配后处理扩展插件")
@SdkPublic
public interface IMfgFeeBasicProdAllocPlugin {

    /**
     * 基本生产分配后处理
     * @param allocId 基本生产分配id
     * @param batchId 成本对象子实体id
     * @param dataMap map-key=costObject value=map-key=成本项目 value=金额
     */
    void doAllocAfter(String allocId, List<Long> batchId, Map<String, Object> dataMap);

}
