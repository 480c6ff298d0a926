package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间工具。
 */
public class HRDateTimeUtils {

    /**
     * 按文本的样式解析日期：yyyy-MM-dd HH:mm:ss、yyyy-MM-dd HH:mm、yyyy-MM-dd、yyyyMMddHHmmss、yyyyMMdd，
     * “/”与“-”等同；空文本为 null，其他文本抛出 ParseException。
     */
    public static Date parseDate(String dateStr) throws ParseException {
        if (HRStringUtils.isEmpty(dateStr) || "null".equals(dateStr)) {
            return null;
        }
        String text = dateStr.trim().replace('/', '-');
        String pattern;
        if (text.contains("-")) {
            pattern = text.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        } else {
            pattern = text.length() > 8 ? "yyyyMMddHHmmss" : "yyyyMMdd";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    /**
     * 按本地时区解析日期，样式同 parseDate。
     */
    public static Date parseDateLocal(String dateStr) throws ParseException {
        return parseDate(dateStr);
    }
}
