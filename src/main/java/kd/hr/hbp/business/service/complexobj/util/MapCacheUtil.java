/*
 * Returns the stored set itself when the key is present, so additions show up in the map at once.
 * Only a missing key yields a detached new set.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 集合值 map 的取值工具
 */
public class MapCacheUtil {

    private MapCacheUtil() {
    }

    /**
     * 取 key 对应的集合，没有时返回新的空集合（不放入 map，由调用方写回）
     */
    public static <K, V> Set<V> getMapSetVal(Map<K, Set<V>> map, K key) {
        Set<V> value = map.get(key);
        return value == null ? new HashSet<>(16) : value;
    }
}
