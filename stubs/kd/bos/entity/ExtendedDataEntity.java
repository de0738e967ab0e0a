/* Stand-in for the host platform's ExtendedDataEntity: a data object being validated (the library reads nothing of it). */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    /**
     * This stub drops both arguments; the platform's class keeps them.
     */
    public ExtendedDataEntity(DynamicObject dataEntity, int rowIndex) {
    }
}
