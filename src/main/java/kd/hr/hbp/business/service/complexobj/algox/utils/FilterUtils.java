package kd.hr.hbp.business.service.complexobj.algox.utils;

/**
 * FilterUtils
 */
public class FilterUtils {
}
