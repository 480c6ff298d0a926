package kd.hr.hbp.business.service.complexobj.util;

/**
 * ObjectComparable
 */
public class ObjectComparable {
}
