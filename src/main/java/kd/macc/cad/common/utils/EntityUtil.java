/*
 * Copies property values by name from one entity object to another, skipping the primary key so
 * that saving the target creates new records.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 实体数据工具类
 */
public class EntityUtil {

    /**
     * 主键属性名，复制时不带过去，目标对象保存时作为新数据
     */
    private static final String PK_PROPERTY = "id";

    /**
     * 按属性名把源对象的值复制到目标对象（两者可以是不同实体），不复制主键。
     * 目标没有的属性跳过；分录按源分录的行数和顺序逐行新增后递归复制，
     * 所以目标分录第i行对应源分录第i行（目标分录原有的行保留在前面）。
     * @param target 目标对象
     * @param source 源对象
     */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // The key name is matched ignoring case. Properties the target lacks are skipped
            // rather than treated as errors.
            if (PK_PROPERTY.equalsIgnoreCase(name) || !target.containsProperty(name)) {
                continue;
            }
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(name);
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // Each source row adds a new target row that is filled recursively, so nested rows
                // also drop their "id" and are saved as new. Rows already in the target are kept
                // ahead of the copied ones.
                for (DynamicObject sourceRow : sourceRows) {
                    copyPropertiesWithOutId(targetRows.addNew(), sourceRow);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
