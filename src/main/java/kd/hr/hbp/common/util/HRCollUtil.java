/*
 * Treats a null collection as empty, so callers can skip a separate null check.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;

/**
 * 集合工具。
 */
public class HRCollUtil {

    /**
     * null 或空集合为空。
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
