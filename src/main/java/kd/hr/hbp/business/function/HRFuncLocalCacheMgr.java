/*
 * Wraps a local in-memory cache of strings kept per account under the type "func": every get, put
 * and remove first resolves the current account id, then obtains or creates that account's cache
 * with the shared configuration.
 */
package kd.hr.hbp.business.function;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.entity.cache.CacheKeyUtil;

public class HRFuncLocalCacheMgr {
    /**
     * One configuration instance, set in an anonymous subclass's initializer, serves every
     * account's cache.
     */
    private static final CacheConfigInfo cacheConfig = new CacheConfigInfo() {
        {
            this.setTimeout(604800);
            this.setMaxMemSize(100);
            this.setMaxItemSize(1000);
            this.setTimeToLive(true);
        }
    };
    private static final CacheFactory cacheFactory = CacheFactory.getCommonCacheFactory();
    private static final String TYPE = "func";

    public HRFuncLocalCacheMgr() {
    }

    /**
     * Throws when the account id is empty, so no cache call proceeds without an account scope.
     */
    public static String getAcctId() {
        String acctId = CacheKeyUtil.getAcctId();
        if (!acctId.isEmpty()) {
            return acctId;
        } else {
            throw new RuntimeException("acctId is null!");
        }
    }

    public static Object getCache(String key) {
        return cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), TYPE, cacheConfig).get(key);
    }

    public static void putCache(String key, String value) {
        cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), TYPE, cacheConfig).put(key, value);
    }

    public static void removeCache(String key) {
        cacheFactory.$getOrCreateLocalMemoryCache(getAcctId(), TYPE, cacheConfig).remove(new String[]{key});
    }
}
