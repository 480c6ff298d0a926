package kd.hr.hbp.common.util;

/**
 * QueryEntityTypeUtil
 */
public class QueryEntityTypeUtil {
}
