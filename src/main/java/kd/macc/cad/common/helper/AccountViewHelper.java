/*
 * Resolves a set of account view ids to the ids of every leaf account beneath them in
 * bd_accountview. Leaf ids are kept as they are. Each non-leaf id is expanded depth-first by
 * querying the rows whose parent is that id, until leaves are reached. Results build up in one
 * shared HashSet, so overlapping inputs yield each leaf once.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.annotation.SdkDeprecated;

public class AccountViewHelper {

    @SdkDeprecated
    public static Set<Long> getLeafAccountViewByIds(Set<Long> accountIds) {
        // This set is filled both here and by queryChildAccView, which receives the same instance
        // and adds to it directly.
        Set<Long> leafAccount = new HashSet<>();
        QFilter accFilter = new QFilter("id", "in", accountIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_accountview", "id,number,isleaf", new QFilter[]{accFilter});
        if (!CadEmptyUtils.isEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                boolean isLeaf = dynamicObject.getBoolean("isleaf");
                Long id = dynamicObject.getLong("id");
                if (isLeaf) {
                    leafAccount.add(id);
                } else {
                    //递归查询所有子节点
                    queryChildAccView(id, leafAccount);
                }
            }
        }
        return leafAccount;
    }

    /**
     * Issues one query per non-leaf node visited. A non-leaf with no children adds nothing to the
     * result.
     */
    private static void queryChildAccView(Long parentId, Set<Long> leafAccount) {
        QFilter childFilter = new QFilter("parent", "=", parentId);
        DynamicObjectCollection childCollection = QueryServiceHelper.query("bd_accountview", "id,number,isleaf", new QFilter[]{childFilter});
        if (CadEmptyUtils.isEmpty(childCollection)) {
            return;
        }
        for (DynamicObject dyn : childCollection) {
            boolean isLeaf = dyn.getBoolean("isleaf");
            Long id = dyn.getLong("id");
            if (isLeaf) {
                leafAccount.add(id);
            } else {
                queryChildAccView(id, leafAccount);
            }
        }
    }




}
