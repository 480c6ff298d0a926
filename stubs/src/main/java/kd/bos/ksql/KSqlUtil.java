/*
 * Stand-in for the host's KSqlUtil.
 */
package kd.bos.ksql;

/**
 * KSqlUtil
 */
public class KSqlUtil {
}
