/*
 * Holds one lunar month as an immutable value: its lunar year, month number, day count and the
 * Julian day of its first day, with fromYm looking the month up through LunarYear.
 */
package kd.hr.hbp.business.function.lunar;

/**
 * A month of lunar year.
 *
 */
public class LunarMonth {

    private final int year;

    private final int month;

    private final int dayCount;

    private final double firstJulianDay;

    public LunarMonth(int lunarYear, int lunarMonth, int dayCount, double firstJulianDay){
        super();
        year = lunarYear;
        this.month = lunarMonth;
        this.dayCount = dayCount;
        this.firstJulianDay = firstJulianDay;
    }

    public static LunarMonth fromYm(int lunarYear, int lunarMonth){
        return LunarYear.fromYear(lunarYear).getMonth(lunarMonth);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    /**
     * @return {@code true} if the month is leap, {@code false} otherwise.
     */
    public boolean isLeap() {
        // Leap months carry a negative month number, so -4 reads as leap and 4 does not.
        return month < 0;
    }

    public int getDayCount() {
        return dayCount;
    }

    public double getFirstJulianDay() {
        return firstJulianDay;
    }
}
