package kd.hr.hbp.common.util;

/**
 * HRDBUtil
 */
public class HRDBUtil {
}
