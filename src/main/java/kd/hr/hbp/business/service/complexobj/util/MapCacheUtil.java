package kd.hr.hbp.business.service.complexobj.util;

/**
 * MapCacheUtil
 */
public class MapCacheUtil {
}
