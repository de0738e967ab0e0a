package kd.sdk.macc.cad.extpoint;

import java.util.Map;
import java.util.Set;

/**
 * 单据核算-自定义账簿
 *
 */
public interface ICostRecordParamModifyPlugin {
    /**
     * 获取物料基本计量单位
     */
    public Map<Long, Map<Long, Map<Long, Long>>> getMaterialBaseUnit(Map<Long, Map<Long, Set<Long>>> materialIdMap);

}
