/*
 * Date helpers for formatting, parsing, truncating to the day and adding days or seconds. They use
 * the default time zone and locale through Calendar and SimpleDateFormat. Most methods return null
 * for a null date; getYear is the exception. The formatting methods build a new SimpleDateFormat
 * on every call. The user-setting methods use the fixed patterns defined here.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * 日期时间工具
 */
public class HRDateTimeUtils {

    /** 日期格式 */
    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    /** 日期时间格式 */
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前时间
     */
    public static Date getNowDate() {
        return new Date();
    }

    /**
     * 系统最大日期：2999-12-31
     */
    public static Date getSysMaxDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including hours and milliseconds; without it the current
        // time of day would carry into the result.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * 去掉时分秒，null返回null
     */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        // Truncation happens in the default time zone, so the same instant can map to different
        // days on machines in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 两个日期是否同一天（忽略时分秒）
     */
    public static boolean dayEquals(Date date1, Date date2) {
        // Two nulls count as equal, while a null and a non-null date do not.
        return Objects.equals(truncateDate(date1), truncateDate(date2));
    }

    /**
     * 按日期格式取日期部分（去掉时分秒）
     */
    public static Date dateFormatDate(Date date) {
        return truncateDate(date);
    }

    /**
     * 加减天数
     */
    public static Date addDay(Date date, long days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // days is narrowed to int, so only values within int range are added as given. Calendar
        // rolls over months and years, so adding 1 to the last day of a month gives the first day
        // of the next.
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    /**
     * 加减天数
     */
    public static Date addDays(int days, Date date) {
        // The same as addDay with the arguments in reverse order.
        return addDay(date, days);
    }

    /**
     * 加减秒数
     */
    public static Date addSecond(Date date, long seconds) {
        // Adds plain milliseconds, so it does not adjust for daylight-saving changes.
        return date == null ? null : new Date(date.getTime() + seconds * 1000L);
    }

    /**
     * 年份
     */
    public static int getYear(Date date) {
        // date must not be null, because setTime dereferences it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 按用户设置的日期格式格式化
     */
    public static String formatUserSettingFromDate(Date date) {
        return formatDate(date);
    }

    /**
     * 按用户设置的日期时间格式格式化
     */
    public static String formatUserSettingFromDateTime(Date date) {
        // The format comes from getUserSettingFormat, which uses the fixed yyyy-MM-dd HH:mm:ss
        // pattern.
        return date == null ? null : getUserSettingFormat().format(date);
    }

    /**
     * 格式化为日期时间 yyyy-MM-dd HH:mm:ss
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD_HH_MM_SS);
    }

    /**
     * 按格式格式化，null返回null
     */
    public static String format(Date date, String pattern) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 格式化为日期 yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /**
     * 按文本的样式解析日期：yyyy-MM-dd HH:mm:ss、yyyy-MM-dd HH:mm、yyyy-MM-dd、yyyyMMddHHmmss、yyyyMMdd，
     * “/”与“-”等同；空文本为 null，其他文本抛出 ParseException。
     */
    public static Date parseDate(String dateStr) throws ParseException {
        // The literal text "null" is treated like empty input and gives null.
        if (HRStringUtils.isEmpty(dateStr) || "null".equals(dateStr)) {
            return null;
        }
        String text = dateStr.trim().replace('/', '-');
        String pattern;
        if (text.contains("-")) {
            // The pattern is picked by length: text with dashes longer than 16 characters takes
            // seconds, 11 to 16 characters takes hours and minutes, and anything shorter is a
            // plain date. A 16-character text such as date plus HH:mm therefore uses "yyyy-MM-dd
            // HH:mm".
            pattern = text.length() > 16 ? YYYY_MM_DD_HH_MM_SS : text.length() > 10 ? "yyyy-MM-dd HH:mm" : YYYY_MM_DD;
        } else {
            // Without dashes, 14 digits match yyyyMMddHHmmss and 8 digits match yyyyMMdd. Any
            // other length over 8, such as 12, is still tried as yyyyMMddHHmmss and throws
            // ParseException.
            pattern = text.length() > 8 ? "yyyyMMddHHmmss" : "yyyyMMdd";
        }
        return parseDate(text, pattern);
    }

    /**
     * 按本地时区解析日期，样式同 parseDate。
     */
    public static Date parseDateLocal(String dateStr) throws ParseException {
        // This is the same as parseDate, which already uses the default time zone.
        return parseDate(dateStr);
    }

    /**
     * 按格式严格解析日期
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over. DateFormat.parse reads from the start of the text and does not require all of it
        // to be used.
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * 用户设置的日期格式
     */
    public static SimpleDateFormat getUserSettingFormat() {
        // A new instance on each call, so callers may keep it without sharing it across threads.
        return new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
    }
}
