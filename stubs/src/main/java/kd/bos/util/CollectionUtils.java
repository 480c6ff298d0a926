/*
 * Stand-in for the host's CollectionUtils.
 */
package kd.bos.util;

/**
 * CollectionUtils
 */
public class CollectionUtils {
}
