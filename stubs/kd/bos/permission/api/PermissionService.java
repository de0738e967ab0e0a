/* Stand-in for the host platform's PermissionService: the data rule of a user on an entity. */
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface PermissionService {

    /** The filter that limits what the user sees of the entity, or null when no rule applies. */
    QFilter getDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId, List<Long> orgIds);
}
