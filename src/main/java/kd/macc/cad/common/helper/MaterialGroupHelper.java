/*
 * Gathers the material ids under a set of selected material groups, either each group alone or
 * each group with its descendants. For every group, it hands the group id, a classification
 * standard and, optionally, the long number to MatAllocStdHelper.getGroupMaterial, then merges the
 * results.
 */
package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 物料分组相关。类名也用作按分组查询物料时的查询标识（algoKey）。
 */
public class MaterialGroupHelper {

    /**
     * 取所选物料分组下的物料（bd_materialgroupdetail）。分组展开沿用
     * {@link MatAllocStdHelper#getGroupMaterial(Long, Long, String)}：含分组本身，
     * 按长编码含所有下级分组（限同一分类标准）。
     *
     * @param groups 所选分组（分组对象，与 mulmaterial 等过滤值一样按 id 读取）
     * @param onlyCurrentGroup true 只取分组本身，false 含下级分组
     * @param groupStandard 分类标准，为空时取各分组自身的分类标准
     * @return 物料id
     */
    public static Collection<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean onlyCurrentGroup,
                                                           DynamicObject groupStandard) {
        // A LinkedHashSet, because overlapping selections such as a parent and its child would
        // otherwise list shared materials twice.
        Set<Long> materialIds = new LinkedHashSet<>(16);
        for (DynamicObject group : groups) {
            // A given standard overrides every group's own standard; with none given, each group
            // uses its own "standard.id".
            Long standardId = groupStandard != null ? groupStandard.getLong("id") : group.getLong("standard.id");
            // No long number is passed when only the group itself is wanted; otherwise the group's
            // long number is passed so its descendants can be matched.
            String longNumber = onlyCurrentGroup ? null : group.getString("longnumber");
            materialIds.addAll(MatAllocStdHelper.getGroupMaterial(group.getLong("id"), standardId, longNumber));
        }
        return materialIds;
    }
}
