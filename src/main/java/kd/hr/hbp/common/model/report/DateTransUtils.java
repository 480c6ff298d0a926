package kd.hr.hbp.common.model.report;

/**
 * DateTransUtils
 */
public class DateTransUtils {
}
