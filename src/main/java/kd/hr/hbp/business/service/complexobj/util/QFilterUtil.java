package kd.hr.hbp.business.service.complexobj.util;

/**
 * QFilterUtil
 */
public class QFilterUtil {
}
