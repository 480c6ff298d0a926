/*
 * Holds the months of one lunar year, from its first month to the month before the next lunar
 * new year, with a leap month (negative number) where the year has one. The months are worked
 * out with the Chinese calendar of ICU4J: lunar year Y is its extended year Y + 2637.
 */
package kd.hr.hbp.business.function.lunar;

import java.util.ArrayList;
import java.util.List;

import com.ibm.icu.util.ChineseCalendar;

/**
 * A lunar year.
 *
 */
public class LunarYear {

    /**
     * Lunar year 1 of the Gregorian era is the Chinese calendar's extended year 2638.
     */
    private static final int EXTENDED_YEAR_OFFSET = 2637;

    private final List<LunarMonth> months = new ArrayList<>(13);

    private LunarYear(int lunarYear) {
        ChineseCalendar calendar = new ChineseCalendar();
        calendar.clear();
        calendar.set(ChineseCalendar.EXTENDED_YEAR, lunarYear + EXTENDED_YEAR_OFFSET);
        calendar.set(ChineseCalendar.MONTH, 0);
        calendar.set(ChineseCalendar.IS_LEAP_MONTH, 0);
        calendar.set(ChineseCalendar.DAY_OF_MONTH, 1);
        while (calendar.get(ChineseCalendar.EXTENDED_YEAR) == lunarYear + EXTENDED_YEAR_OFFSET) {
            int month = calendar.get(ChineseCalendar.MONTH) + 1;
            boolean leap = calendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
            months.add(new LunarMonth(lunarYear, leap ? -month : month,
                    calendar.getActualMaximum(ChineseCalendar.DAY_OF_MONTH), calendar.get(ChineseCalendar.JULIAN_DAY)));
            calendar.add(ChineseCalendar.MONTH, 1);
        }
    }

    public static LunarYear fromYear(int lunarYear) {
        return new LunarYear(lunarYear);
    }

    /**
     * @param lunarMonth the month number, negative for the leap month
     * @return the month, or {@code null} if the year has no such month
     */
    public LunarMonth getMonth(int lunarMonth) {
        for (LunarMonth month : months) {
            if (month.getMonth() == lunarMonth) {
                return month;
            }
        }
        return null;
    }

    public List<LunarMonth> getMonths() {
        return months;
    }
}
