package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具
 */
public class HRDateTimeUtils {

    /** 日期格式 */
    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    /** 日期时间格式 */
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    /**
     * 系统最大日期：2999-12-31
     */
    public static Date getSysMaxDate() {
        Calendar calendar = Calendar.getInstance();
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
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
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
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        return calendar.getTime();
    }

    /**
     * 加减天数
     */
    public static Date addDays(int days, Date date) {
        return addDay(date, days);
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
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 格式化为日期 yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /**
     * 解析日期时间或日期字符串
     */
    public static Date parseDate(String text) throws ParseException {
        String pattern = text.trim().length() > YYYY_MM_DD.length() ? YYYY_MM_DD_HH_MM_SS : YYYY_MM_DD;
        return new SimpleDateFormat(pattern).parse(text.trim());
    }

    /**
     * 按格式严格解析日期
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * 用户设置的日期格式
     */
    public static SimpleDateFormat getUserSettingFormat() {
        return new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
    }
}
