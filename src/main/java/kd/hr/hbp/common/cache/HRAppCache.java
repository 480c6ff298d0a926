/*
 * Keeps one HRAppCache per id in a static map, so every get with the same id returns the same
 * object.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用缓存：每个应用（或页面）标识一个缓存实例，同一标识取到同一实例
 */
public class HRAppCache implements IHRAppCache {

    private static final Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>(16);

    private HRAppCache() {
    }

    public static IHRAppCache get(String appId) {
        // computeIfAbsent on a ConcurrentHashMap creates at most one instance per id, even when
        // calls run at the same time. A null id throws NullPointerException.
        return CACHES.computeIfAbsent(appId, key -> new HRAppCache());
    }
}
