package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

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
        return new SimpleDateFormat(format).parse(target.format(date));
    }
}
