package kd.hr.hbp.business.service.complexobj.util;

/**
 * FieldFullPathParseUtil
 */
public class FieldFullPathParseUtil {
}
