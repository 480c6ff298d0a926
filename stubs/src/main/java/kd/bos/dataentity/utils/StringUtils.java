/*
 * Stand-in for the host's StringUtils.
 */
package kd.bos.dataentity.utils;

/**
 * StringUtils
 */
public class StringUtils {
}
