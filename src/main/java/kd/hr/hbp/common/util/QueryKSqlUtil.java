package kd.hr.hbp.common.util;

/**
 * QueryKSqlUtil
 */
public class QueryKSqlUtil {
}
