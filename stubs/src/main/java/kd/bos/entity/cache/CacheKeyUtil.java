/* Stand-in for the host's cache key helper: the current account id. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
