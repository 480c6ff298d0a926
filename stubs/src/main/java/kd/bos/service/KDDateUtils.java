/*
 * Stand-in for the host's KDDateUtils.
 */
package kd.bos.service;

/**
 * KDDateUtils
 */
public class KDDateUtils {
}
