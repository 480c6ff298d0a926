/*
 * Stand-in for the host's StringUtils.
 */
package kd.bos.util;

/**
 * StringUtils
 */
public class StringUtils {
}
