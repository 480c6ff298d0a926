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

    /** A new array holding the first array's items, then the second's; a null array counts as empty. */
    @SuppressWarnings("unchecked")
    public static <T> T[] addAll(T[] first, T... second) {
        if (first == null) {
            return second == null ? null : second.clone();
        }
        if (second == null) {
            return first.clone();
        }
        T[] joined = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
