package kd.hr.hbp.business.service.complexobj.util;

/**
 * ComplexObjQFilterUtils
 */
public class ComplexObjQFilterUtils {
}
