/*
 * Checks whether today's lunar month and day equal the lunar month and day of a Gregorian birth
 * date.
 */
package kd.hr.hbp.business.function.impl;

import java.util.Calendar;
import java.util.Date;

import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.function.lunar.Lunar;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 农历功能实现类
 *
 */
public class LunarFunctionImpl {

	/**
	 * 是否为农历生日 （返回true为是，返回false不是或异常）
	 * 
	 * @param birthDate 公历生日
	 * @return 是否为农历生日
	 */
	public static Boolean isLunarBirthdayToday(Date birthDate) {
		if (birthDate == null) {
			return false;
		}
		Lunar nowLunar = new Lunar(HRDateTimeUtils.getNowDate());
		Calendar c = Calendar.getInstance(KDDateUtils.getSysTimeZone());
		c.setTime(birthDate);
		c.set(Calendar.MILLISECOND, 0);
		// The birth date is converted to its lunar date, whose month and day are compared.
		Lunar birthLunar = new Lunar(c.getTime());
		int month = birthLunar.getMonth();
		int day = birthLunar.getDay();
		return ((month == nowLunar.getMonth()) && (day == nowLunar.getDay()));
	}

}
