/*
 * Static helpers that turn a date into a split value for report grouping, map a short key such as
 * 1 or 3 onto that same form, and list every value of the quarter and month splits. transferDate
 * and transferKey produce the same format, so key 3 and a date in March both yield 03 for the
 * month split.
 */
package kd.hr.hbp.common.model.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 日期拆分维度：把日期转换成年、季度、月、日等拆分值（字段别名 字段!类型）
 */
public class DateTransUtils {

    public static final String YEAR = "year";
    public static final String QUARTER = "quarter";
    public static final String MONTH = "month";
    public static final String YEAR_MONTH = "yearmonth";
    public static final String DAY = "day";

    /**
     * 取值固定、可直接列出全部取值的拆分类型
     */
    public static final List<String> QUICK_SHOW_ALL_VALUE_SPLIT_TYPE = Arrays.asList(QUARTER, MONTH);

    private DateTransUtils() {
    }

    /**
     * 日期按拆分类型转换成拆分值，如 2024-03-05 按 quarter 为 Q1，按 month 为 03，按 yearmonth 为 2024-03
     */
    public static String transferDate(Date date, String transferType, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        // Uses the given time zone, so an instant near midnight can fall on a different day, month
        // or year than it would in another zone.
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1.
        int month = calendar.get(Calendar.MONTH) + 1;
        // A null transferType throws NullPointerException from the string switch, and any other
        // unknown type reaches the default branch.
        switch (transferType) {
            case YEAR:
                return String.valueOf(year);
            case QUARTER:
                // (month + 2) / 3 maps months 1-3 to 1, 4-6 to 2 and so on; e.g. November (11)
                // gives 13 / 3 = 4, so Q4.
                return "Q" + ((month + 2) / 3);
            case MONTH:
                return String.format("%02d", month);
            case YEAR_MONTH:
                return String.format("%d-%02d", year, month);
            case DAY:
                return String.format("%d-%02d-%02d", year, month, calendar.get(Calendar.DAY_OF_MONTH));
            default:
                throw new IllegalArgumentException("unknown date split type:" + transferType);
        }
    }

    /**
     * 过滤值（拆分值的展示形式）转成拆分值：季度 1 为 Q1，月 3 为 03，其余原样
     */
    public static String transferKey(String key, String transferType) {
        // A null key throws NullPointerException only when the type is quarter or month, since
        // matches is reached only after the type check.
        if (QUARTER.equals(transferType) && key.matches("[1-4]")) {
            return "Q" + key;
        }
        // \d matches one digit only, so key 3 with month becomes 03 while 12 is returned
        // unchanged; quarter accepts only 1 to 4.
        if (MONTH.equals(transferType) && key.matches("\\d")) {
            return "0" + key;
        }
        return key;
    }

    /**
     * 拆分类型的全部取值，按先后顺序
     */
    public static List<String> getAllDate(String splitType) {
        // Any other split type, year and day included, gets an empty list.
        List<String> all = new ArrayList<>(12);
        if (QUARTER.equals(splitType)) {
            for (int i = 1; i <= 4; i++) {
                all.add("Q" + i);
            }
        } else if (MONTH.equals(splitType)) {
            for (int i = 1; i <= 12; i++) {
                all.add(String.format("%02d", i));
            }
        }
        return all;
    }
}
