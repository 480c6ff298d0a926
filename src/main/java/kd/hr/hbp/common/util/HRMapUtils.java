/*
 * Null-tolerant emptiness test for maps: null and a map with no entries both count as empty.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

/**
 * Map工具。
 */
public class HRMapUtils {
    /**
     * 是否为null或无元素
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
