/*
 * Gives each material its current default cost element and sub-element by passing today's date to
 * the organisation-level lookup.
 */
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 成本要素相关
 */
public class ElementHelper {

    /**
     * 物料当前的默认成本要素和成本子要素，同
     * {@link SubElementAndMatHelper#getSubElementByOrg(Long, Set, Date)}（取当前日期）。
     *
     * @param orgId 核算组织
     * @param materialIds 物料
     * @return 物料 -> {成本要素, 成本子要素}
     */
    public static Map<Long, Long[]> getDefSubEles(Long orgId, Set<Long> materialIds) {
        return SubElementAndMatHelper.getSubElementByOrg(orgId, materialIds, new Date());
    }
}
