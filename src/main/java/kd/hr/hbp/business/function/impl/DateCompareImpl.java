/*
 * Computes an employee's next birthday and the whole days left until it, in the system time zone.
 * Both methods move the birth date into the current year and keep its time of day. If that moment
 * already lies before today (now with its time of day cleared), they push it one year ahead.
 */
package kd.hr.hbp.business.function.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.service.KDDateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class DateCompareImpl {
    /**
     * 根据生日距离当前日期的天数
     * @param birthDate 生日
     * @return 天数
     */
    public static Integer getDateNormalDayCount(Date birthDate) {
        final TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();

        Date nowDate = HRDateTimeUtils.getNowDate();
        final Calendar nowCal = Calendar.getInstance(sysTimeZone);
        nowCal.setTime(nowDate);
        nowCal.set(Calendar.MILLISECOND, 0);
        nowCal.set(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DATE), 0, 0, 0);

        final Calendar thisYearBirthday = Calendar.getInstance(sysTimeZone);
        thisYearBirthday.setTime(birthDate);
        thisYearBirthday.set(Calendar.MILLISECOND, 0);

        // Calendar is lenient, so a 29 February birth date moved into a non-leap year rolls to 1
        // March.
        thisYearBirthday.set(Calendar.YEAR, nowCal.get(Calendar.YEAR));
        if (thisYearBirthday.before(nowCal)) {
            // 如果今年的生日在当前日期之前，则取明年的生日
            thisYearBirthday.add(Calendar.YEAR, 1);
        }

        long diffInMillis = (thisYearBirthday.getTimeInMillis() - nowCal.getTimeInMillis());
        // Truncating division by 86,400,000 ms per day gives whole days: a birthday 1.9 days away
        // gives 1, and one later today gives 0.
        return (int) (diffInMillis / (24 * 3600 * 1000));
    }

    /**
     * 根据生日获取今年的生日时间（当前年或明年的生日）
     * @param birthDate 生日
     * @return 生日时间
     */
    public static Date getCurrentYearBirthday(Date birthDate) {
        final TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();
        //当前时间
        Date nowDate = HRDateTimeUtils.getNowDate();
        final Calendar nowCal = Calendar.getInstance(sysTimeZone);
        nowCal.setTime(nowDate);
        nowCal.set(Calendar.MILLISECOND, 0);
        nowCal.set(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DATE), 0, 0, 0);
        //生日时间
        final Calendar thisYearBirthday = Calendar.getInstance(sysTimeZone);
        thisYearBirthday.setTime(birthDate);
        thisYearBirthday.set(Calendar.MILLISECOND, 0);
        //生日时间年份替换成当前年
        thisYearBirthday.set(Calendar.YEAR, nowCal.get(Calendar.YEAR));
        if (thisYearBirthday.before(nowCal)) {
            // 如果今年的生日在当前日期之前，则取明年的生日
            thisYearBirthday.add(Calendar.YEAR, 1);
        }
        // The same birthday moment that getDateNormalDayCount measures against.
        return thisYearBirthday.getTime();
    }
}
