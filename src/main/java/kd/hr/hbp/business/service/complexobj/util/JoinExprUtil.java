package kd.hr.hbp.business.service.complexobj.util;

/**
 * JoinExprUtil
 */
public class JoinExprUtil {
}
