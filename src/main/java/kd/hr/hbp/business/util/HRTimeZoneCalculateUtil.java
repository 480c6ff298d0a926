/*
 * For a server instant, finds the countries whose time zone shows exactly midnight on one of the
 * five days from two days before to two days after the server date. It collects matching zone
 * display names per day, resolves them to inte_timezone ids by number, then resolves those ids to
 * bd_country ids, and returns each day with its country ids. The result's order follows
 * timeZoneDateMap's iteration, not date order.
 */
package kd.hr.hbp.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRTimeZoneCalculateUtil {
    
    /**
     * 通过当前时间在当天、前一天、后一天及前两天、后两天正好是0点的时区的所有国家
     */
    public static Map<Date, List<Long>> getCountriesByDate(Date serverTime) {
        
        Map<Date, List<Long>> result = new LinkedHashMap<>(16);
        // 创建服务器时间的Calendar实例
        Calendar cal = Calendar.getInstance();
        cal.setTime(serverTime);
        
        // 获取当前日期的前两天和后两天的时间
        Map<Date, List<String>> timeZoneDateMap = new HashMap<>(16);  
        // Each key is the server-local date shifted by i days and truncated to 00:00:00.000, so
        // the five keys are consecutive server-local midnights.
        for (int i = -2; i <= 2; i++) {
            Calendar targetCal = (Calendar) cal.clone();
            targetCal.add(Calendar.DAY_OF_MONTH, i);
            targetCal.set(Calendar.HOUR_OF_DAY, 0);
            targetCal.set(Calendar.MINUTE, 0);
            targetCal.set(Calendar.SECOND, 0);
            targetCal.set(Calendar.MILLISECOND, 0);
            Date targetDate = targetCal.getTime();
            // 获取所有时区
            List<String> timeZoneNames = new ArrayList<>(10);
            // Worked case: with the server in UTC at 16:00 on day D, a UTC+8 zone reads 00:00 on
            // D+1 and is listed under the D+1 key. When the server instant is not on an exact
            // hour, minute and second, no zone reads exact midnight and every list stays empty.
            // Milliseconds are not compared.
            for (String timeZoneId : TimeZone.getAvailableIDs()) {
                TimeZone tz = TimeZone.getTimeZone(timeZoneId);
                // 创建时区的Calendar实例
                Calendar tzCal = Calendar.getInstance(tz);
                // 设置时区的Calendar实例的时间为与服务器相同的时间性
                tzCal.setTimeInMillis(serverTime.getTime());
                // 判断时区的日期是否与目标日期相同并且小时、分钟、秒都为零
                if (tzCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR) &&
                        tzCal.get(Calendar.MONTH) == targetCal.get(Calendar.MONTH) &&
                        tzCal.get(Calendar.DAY_OF_MONTH) == targetCal.get(Calendar.DAY_OF_MONTH) &&
                        tzCal.get(Calendar.HOUR_OF_DAY) == 0 &&
                        tzCal.get(Calendar.MINUTE) == 0 &&
                        tzCal.get(Calendar.SECOND) == 0) {
                    // The display name from the default locale is stored, not the zone ID, and
                    // this name is what is matched against inte_timezone numbers. Several IDs can
                    // share one display name.
                    timeZoneNames.add(tz.getDisplayName());
                }
                
            }
            timeZoneDateMap.put(targetDate, timeZoneNames);
        }
        // All days' names are merged into one set so that a single query covers them, and
        // duplicate display names collapse here.
        Set<String> timeZoneNames = timeZoneDateMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()); 
        HRBaseServiceHelper timeZoneHelper = new HRBaseServiceHelper("inte_timezone");
        DynamicObject[] timeZoneDys = timeZoneHelper.queryOriginalArray("id, number",new QFilter[]{
                                                    new QFilter("number","in",timeZoneNames)});
        List<Long> timeZoneIds = Arrays.stream(timeZoneDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        HRBaseServiceHelper countryHelper = new HRBaseServiceHelper("bd_country");
        DynamicObjectCollection countryDys = countryHelper.queryOriginalCollection("id, timezone.number",new QFilter[]{
                                                    new QFilter("timezone","in",timeZoneIds)});
        // The map is keyed by timezone number and holds every country of that zone, so when
        // several countries share a zone all of them are returned.
        Map<String, List<Long>> countryIdMap = countryDys.stream().collect(Collectors.groupingBy(
                                                                            countryDy -> countryDy.getString("timezone.number"),
                                                                            Collectors.mapping(countryDy -> countryDy.getLong("id"), Collectors.toList())));
        timeZoneDateMap.forEach((date, timeZones) -> {
            // A zone name with no matching country adds a null to that day's list.
            List<Long> countryIds = timeZones.stream()
                    .flatMap(tz -> countryIdMap.getOrDefault(tz, Arrays.asList((Long) null)).stream())
                    .collect(Collectors.toList());
            result.put(date, countryIds);
        });
        return result;
    }
}
