package kd.hr.hbp.common.model.report;

/**
 * DateTransUtils
 */
public class DateTransUtils {
    public static final Object QUICK_SHOW_ALL_VALUE_SPLIT_TYPE = null;
}
