/*
 * Stand-in for the host's ArrayUtils.
 */
package kd.bos.dataentity.utils;

/**
 * ArrayUtils
 */
public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
