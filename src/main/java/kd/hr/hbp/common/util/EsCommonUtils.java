package kd.hr.hbp.common.util;

/**
 * EsCommonUtils
 */
public class EsCommonUtils {
}
