/* Stand-in for the host's distributed metadata cache: runtime metadata pieces kept by number, key and type. */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaCacheUtils {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private static String key(String number, String key, int type) {
        return number + "/" + key + "/" + type;
    }

    public static void putDistributeCache(String number, String key, int type, String data) {
        CACHE.put(key(number, key, type), data);
    }

    public static void removeDistributeCache(String number, String key, int type) {
        CACHE.remove(key(number, key, type));
    }
}
