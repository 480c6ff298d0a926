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

    /** A new array with the elements of the first, then of the second; a null array adds nothing. */
    @SafeVarargs
    public static <T> T[] addAll(T[] array1, T... array2) {
        if (array1 == null) {
            return array2 == null ? null : array2.clone();
        }
        if (array2 == null) {
            return array1.clone();
        }
        T[] joined = java.util.Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, joined, array1.length, array2.length);
        return joined;
    }
}
