/* Stand-in for the host platform's CacheKeyUtil: the account (data center) id of the current request. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
