/*
 * Moves a date to its wall-clock reading in the zone captured when the instance is created, at
 * second precision.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * 用户时区日期转换：把系统时区的时间转为当前用户时区下显示的同一时刻
 */
public class UserDateTimeUtil {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * The zone is the JVM default at construction. While the default is unchanged, the result is
     * the same instant truncated to seconds.
     */
    private final TimeZone userTimeZone = TimeZone.getDefault();

    public Date transferUserDateTimeFormat(Date date) throws ParseException {
        return ReportTimeZoneUtil.transferUserDateTimeFormat(userTimeZone, date, PATTERN);
    }
}
