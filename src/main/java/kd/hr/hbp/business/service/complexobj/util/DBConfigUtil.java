package kd.hr.hbp.business.service.complexobj.util;

/**
 * DBConfigUtil
 */
public class DBConfigUtil {
}
