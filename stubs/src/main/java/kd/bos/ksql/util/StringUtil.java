/*
 * Stand-in for the host's StringUtil.
 */
package kd.bos.ksql.util;

/**
 * StringUtil
 */
public class StringUtil {
}
