package kd.hr.hbp.business.service.complexobj.util;

/**
 * EntityPropParseUtil
 */
public class EntityPropParseUtil {
}
