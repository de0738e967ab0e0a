/*
 * Collects the bill numbers of other records in the given entity that share the costaccount and
 * have effectstatus "1", joined into one string, or returns null when none exist.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Package kd.macc.cad.common.helper
 * 分配标准公共Helper类，提供分配标准公共方法
 **/
public class ProAllocStdHelper {

    /**
     * 判断是否存在生效的生产分配标准
     *
     * @param costAccountId 核算维度id
     * @param pkId 主键id
     * @return 已存在生效的生产分配标准的业务编码，以，隔开
     */
    public static String checkExistProAllocStd(Object costAccountId ,Object pkId ,String entityName) {
        QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
        // A null pkId becomes 0L so the != filter can still be built, and then only id 0 is
        // excluded.
        QFilter pkFilter = new QFilter("id", "!=", pkId == null ? 0L : pkId);
        QFilter effectStatusFilter = new QFilter("effectstatus", "=", "1");
        QFilter[] filter = new QFilter[]{qFilter,pkFilter,effectStatusFilter};
        DynamicObjectCollection proallostds = QueryServiceHelper.query(entityName, "billno",filter );
        if (!CollectionUtils.isEmpty(proallostds)) {
            StringBuilder stringBuilder = new StringBuilder();
            for (DynamicObject proallocstd : proallostds) {
                stringBuilder.append(proallocstd.getString("billno")).append("，");
            }
            int length = stringBuilder.length();
            // Dropping one character removes the trailing full-width comma, so "A，B，" becomes
            // "A，B".
            stringBuilder.setLength(length - 1);
            return stringBuilder.toString();
        }
        return null;
    }
}
