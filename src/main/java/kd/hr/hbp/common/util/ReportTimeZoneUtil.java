/*
 * Time-zone helpers for reports: one moves an instant to its wall-clock reading in a target zone,
 * the other picks the zone configured for a date-time field by alias.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * 报表时区转换
 */
public class ReportTimeZoneUtil {

    /**
     * 把时间按目标时区的用户格式展示后再读回，得到该时区下的墙上时间
     *
     * @param timeZone 目标时区
     * @param date     时间
     * @param format   用户日期时间格式
     * @return 目标时区的墙上时间
     */
    public static Date transferUserDateTimeFormat(TimeZone timeZone, Date date, String format) throws ParseException {
        SimpleDateFormat target = new SimpleDateFormat(format);
        target.setTimeZone(timeZone);
        // The text is formatted in the target zone but parsed in the JVM default zone. For
        // example, 08:00 UTC with a UTC+8 target and a UTC default becomes 16:00 UTC. Precision
        // finer than the pattern is dropped.
        return new SimpleDateFormat(format).parse(target.format(date));
    }

    /**
     * 日期时间字段的展示时区：字段设置了时区时取该时区，否则为默认时区
     *
     * @param fieldInfoList 查询字段
     * @param alias         字段别名
     */
    public static TimeZone transferDateTimeFieldTimeZone(List<HRComplexObjFieldInfo> fieldInfoList, String alias) {
        if (fieldInfoList != null) {
            for (HRComplexObjFieldInfo fieldInfo : fieldInfoList) {
                if (alias.equals(fieldInfo.getAlias()) && fieldInfo.getTimeZoneInfo() != null
                        && fieldInfo.getTimeZoneInfo().getTimeZone() != null) {
                    // An unrecognized zone id gives GMT, as TimeZone.getTimeZone does.
                    return TimeZone.getTimeZone(fieldInfo.getTimeZoneInfo().getTimeZone());
                }
            }
        }
        // The JVM default zone is used when the list is null or no field with this alias has a
        // zone id.
        return TimeZone.getDefault();
    }
}
