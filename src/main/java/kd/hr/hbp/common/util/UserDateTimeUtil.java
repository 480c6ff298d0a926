package kd.hr.hbp.common.util;

/**
 * UserDateTimeUtil
 */
public class UserDateTimeUtil {
}
