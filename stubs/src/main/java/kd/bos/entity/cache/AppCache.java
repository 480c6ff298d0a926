/* Stand-in for the host's app cache: one in-memory cache per app; a value is gone once its life ends. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, id -> new AppCache());
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public <T> T get(String key, Class<T> type) {
        Object[] entry = values.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            return null;
        }
        return type.cast(entry[0]);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
