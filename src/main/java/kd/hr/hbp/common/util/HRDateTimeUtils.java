package kd.hr.hbp.common.util;

/**
 * HRDateTimeUtils
 */
public class HRDateTimeUtils {
}
