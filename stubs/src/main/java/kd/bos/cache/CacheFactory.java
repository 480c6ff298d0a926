/* Stand-in for the host's cache factory: one in-memory distributed cache and temp file cache. */
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache distributeSessionlessCache = new DistributeSessionlessCache();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return distributeSessionlessCache;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
