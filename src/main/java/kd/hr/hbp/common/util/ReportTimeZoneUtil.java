package kd.hr.hbp.common.util;

/**
 * ReportTimeZoneUtil
 */
public class ReportTimeZoneUtil {
}
