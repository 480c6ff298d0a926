package kd.hr.hbp.common.util;

/**
 * QueryEntityUtil
 */
public class QueryEntityUtil {
}
