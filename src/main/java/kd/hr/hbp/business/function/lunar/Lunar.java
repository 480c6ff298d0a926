/*
 * Converts a Gregorian date, read in the system time zone, to its lunar month and day: the
 * lunar year is the Gregorian year or the one before it (before the lunar new year), and the
 * month is the one of that year whose days hold the date's Julian day. A leap month has a
 * negative number, as in LunarMonth.
 */
package kd.hr.hbp.business.function.lunar;

import java.time.ZoneId;
import java.util.Date;

/**
 * 农历日期
 *
 */
public class Lunar {

    /**
     * Julian day number of 1970-01-01.
     */
    private static final long EPOCH_JULIAN_DAY = 2440588L;

    private int month;

    private int day;

    public Lunar(Date date) {
        java.time.LocalDate solar = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        long julianDay = solar.toEpochDay() + EPOCH_JULIAN_DAY;
        LunarYear lunarYear = LunarYear.fromYear(solar.getYear());
        if (julianDay < lunarYear.getMonths().get(0).getFirstJulianDay()) {
            lunarYear = LunarYear.fromYear(solar.getYear() - 1);
        }
        for (LunarMonth lunarMonth : lunarYear.getMonths()) {
            long offset = julianDay - (long) lunarMonth.getFirstJulianDay();
            if (offset >= 0 && offset < lunarMonth.getDayCount()) {
                this.month = lunarMonth.getMonth();
                this.day = (int) offset + 1;
            }
        }
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
