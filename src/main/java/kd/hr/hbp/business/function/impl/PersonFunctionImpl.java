/*
 * Derives an expected retirement date, and the days left until it, from birth date, gender and an
 * official flag. Both public methods use the private calculator. It picks a base retirement age
 * and a delay in months, adds both to the birth date and sets the time to midnight. Gender values
 * that match neither branch throw IllegalArgumentException.
 */
package kd.hr.hbp.business.function.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.KDDateUtils;

public class PersonFunctionImpl {

    /**
     * 返回当前日期距离退休还有多少天
     * 
     * @param birthDate 生日
     * @param gender 性别
     * @param isOfficial 是否公务员
     * @return 距离退休的天数
     */
    public static Integer getRemainingDaysOfRetirement(Date birthDate, Object gender, Boolean isOfficial) {

        Calendar retirement = getExpectedRetirementCalendar(birthDate, gender, isOfficial);

        Calendar now = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        // Only milliseconds are cleared, so now keeps its time of day while retirement sits at
        // midnight. Division truncates toward zero: 1.5 days left gives 1, and a passed date gives
        // zero or a negative count.
        now.set(Calendar.MILLISECOND, 0);
        // 计算天数
        long millisUntilRetirement = retirement.getTimeInMillis() - now.getTimeInMillis();
        return (int) (millisUntilRetirement / (24 * 60 * 60 * 1000));
    }

    /**
     * 返回当前人预计退休时间
     * 
     * @param birthDate 生日
     * @param gender 性别
     * @param isOfficial 是否公务员
     * @return 预计退休时间
     */
    public static Date getExpectedRetirement(Date birthDate, Object gender, Boolean isOfficial) {

        Calendar retirement = getExpectedRetirementCalendar(birthDate, gender, isOfficial);

        return retirement.getTime();
    }

    /**
     * 根据生日/性别/公务员判定获取预计退休时间
     * 
     * @param birthDate 生日
     * @param gender 性别
     * @param isOfficial 是否公务员
     * @return Calendar
     */
    private static Calendar getExpectedRetirementCalendar(Date birthDate, Object gender, Boolean isOfficial) {
        final TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();

        Calendar birth = Calendar.getInstance(sysTimeZone);
        birth.setTime(birthDate);
        birth.set(Calendar.MILLISECOND, 0);
        int birthYear = birth.get(Calendar.YEAR);
        int birthMonth = birth.get(Calendar.MONTH);
        int delayMonth = 0;
        int baseRetirementAge;
        String convertGender = null;

        // A DynamicObject is compared by its primary key as text; a String is compared as given
        // against the localized label or the literal codes.
        if (gender instanceof DynamicObject) {
            convertGender = String.valueOf(((DynamicObject) gender).getPkValue());
        } else if (gender instanceof String) {
            convertGender = String.valueOf(gender);
        } else {
            throw new IllegalArgumentException("Invalid gender value");
        }

        if (ResManager.loadKDString("男", "PersonFunctionImpl_0", "hrmp-hbp-business", new Object[0]).equals(convertGender)
                || "1010_S".equals(convertGender) || "1010".equals(convertGender)) {
            baseRetirementAge = 60;
            if (birthYear >= 1965) {
                // The delay is one month per four months of birth since January 1965, rounded up.
                // Since birthMonth is zero-based, March 1970 gives ceil((5*12 + 2 + 1) / 4) =
                // ceil(15.75) = 16 months.
                delayMonth = (int) Math.ceil(((birthYear - 1965) * 12 + birthMonth + 1) / 4.0);
            }
            delayMonth = Math.min(delayMonth, 36);
        } else if (ResManager.loadKDString("女", "PersonFunctionImpl_1", "hrmp-hbp-business", new Object[0]).equals(convertGender)
                || "1020_S".equals(convertGender) || "1020".equals(convertGender)) {
            // A null official flag counts as false and takes the age-50 rule.
            if (isOfficial != null && isOfficial) {
                baseRetirementAge = 55;
                if (birthYear >= 1970) {
                    delayMonth = (int) Math.ceil(((birthYear - 1970) * 12 + birthMonth + 1) / 4.0);
                }
                delayMonth = Math.min(delayMonth, 36);
            } else {
                baseRetirementAge = 50;
                if (birthYear >= 1975) {
                    // Here it is one month per two months since January 1975. For example, June
                    // 1980 gives (5*12 + 5 + 1) / 2 = 33 months, capped at 60.
                    delayMonth = (int) Math.ceil(((birthYear - 1975) * 12 + birthMonth + 1) / 2.0);
                }
                delayMonth = Math.min(delayMonth, 60);
            }
        } else {
            throw new IllegalArgumentException("Invalid gender value");
        }

        Calendar retirement = (Calendar) birth.clone();
        retirement.add(Calendar.YEAR, baseRetirementAge);
        // Calendar.add clamps the day of month, so a birth on the 31st lands on the last day of a
        // shorter target month.
        retirement.add(Calendar.MONTH, delayMonth);
        retirement.set(Calendar.HOUR_OF_DAY, 0);
        retirement.set(Calendar.MINUTE, 0);
        retirement.set(Calendar.SECOND, 0);
        retirement.set(Calendar.MILLISECOND, 0);
        return retirement;
    }

}
