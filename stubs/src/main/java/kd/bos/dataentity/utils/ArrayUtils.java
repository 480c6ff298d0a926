/*
 * Stand-in for the host's ArrayUtils.
 */
package kd.bos.dataentity.utils;

/**
 * ArrayUtils
 */
public class ArrayUtils {
}
