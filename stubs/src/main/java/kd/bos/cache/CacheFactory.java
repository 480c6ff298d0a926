/* Stand-in for the host's cache factory: one in-memory distributed cache, temp file cache and local caches by region and type. */
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final DistributeSessionlessCache distributeSessionlessCache = new DistributeSessionlessCache();
    private final TempFileCache tempFileCache = new TempFileCache();
    private final java.util.Map<String, LocalMemoryCache> localMemoryCaches = new java.util.concurrent.ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return distributeSessionlessCache;
    }

    /** The local cache of one region (account) and type, created on first use. */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localMemoryCaches.computeIfAbsent(region + "/" + type, key -> new LocalMemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
