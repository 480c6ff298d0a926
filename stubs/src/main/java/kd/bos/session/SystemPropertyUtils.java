/*
 * Stand-in for the host's SystemPropertyUtils.
 */
package kd.bos.session;

/**
 * SystemPropertyUtils
 */
public class SystemPropertyUtils {
}
