/*
 * Exercises the HR formula helpers: expected retirement date and days left from a birth date, a
 * gender code and an official flag; solar and lunar birthday checks against today; whether an
 * employee has a contract bill in process; and user id lists read from an injected entity-user map
 * and returned as JSON array text. The birthday and retirement checks build their expectations
 * from the current clock, so they hold on any run day.
 */
package kd.hr.hbp.business.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.icu.util.ChineseCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.function.impl.ContractFunctionImpl;
import kd.hr.hbp.business.function.impl.DateCompareImpl;
import kd.hr.hbp.business.function.impl.LunarFunctionImpl;
import kd.hr.hbp.business.function.impl.PersonFunctionImpl;
import kd.hr.hbp.business.function.impl.UserFunctionImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class FunctionImplTest {
    /**
     * Formats and parses at day precision, so comparisons ignore the time of day; SimpleDateFormat
     * is not thread-safe, and each test instance keeps its own copy.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");

    @BeforeEach
    void setUp() {
        // Runs before every test, ahead of any call into the function implementations.
        HostSupport.start();
    }

    @Test
    void retirementDateAndDaysLeft() throws Exception {
        // Man born March 1970: 60 years plus ceil(63 / 4) = 16 months.
        assertEquals("2031-07-15", day.format(PersonFunctionImpl.getExpectedRetirement(day.parse("1970-03-15"), "1010_S", false)));
        // Woman born June 1980: 50 years plus ceil(66 / 2) = 33 months; an official born January 1972: 55 years plus 7 months.
        assertEquals("2033-03-10", day.format(PersonFunctionImpl.getExpectedRetirement(day.parse("1980-06-10"), "1020", null)));
        // The third argument may be Boolean true, false or null, and the gender may be given as a
        // code string or as the character itself.
        assertEquals("2027-08-05", day.format(PersonFunctionImpl.getExpectedRetirement(day.parse("1972-01-05"), "女", true)));
        // The expected count truncates the millisecond gap divided by 86,400,000, so it depends on
        // the time of day the test runs.
        long expected = (day.parse("2031-07-15").getTime() - System.currentTimeMillis()) / 86400000L;
        int left = PersonFunctionImpl.getRemainingDaysOfRetirement(day.parse("1970-03-15"), "男", false);
        // The implementation may round differently from this truncation, so one day less is also
        // accepted.
        assertTrue(left == expected || left == expected - 1, String.valueOf(left));
        // A gender that is not a String, such as the Integer 1010, must be rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PersonFunctionImpl.getExpectedRetirement(day.parse("1970-03-15"), 1010, false));
    }

    @Test
    void nextBirthdayAndLunarBirthday() throws Exception {
        Calendar birth = Calendar.getInstance();
        // Round-tripping through the formatter drops the time of day, so the birth date starts at
        // midnight today.
        birth.setTime(day.parse(day.format(new Date())));
        // Two days ahead and thirty years back: for example, on 2024-05-10 this gives 1994-05-12,
        // a birthday two days away.
        birth.add(Calendar.DAY_OF_MONTH, 2);
        birth.add(Calendar.YEAR, -30);
        Date inTwoDays = birth.getTime();
        assertEquals(2, DateCompareImpl.getDateNormalDayCount(inTwoDays));
        // a birthday today is today, not next year
        birth.add(Calendar.DAY_OF_MONTH, -2);
        assertEquals(0, DateCompareImpl.getDateNormalDayCount(birth.getTime()));
        // For a birthday that falls today, the returned date is today itself.
        assertEquals(day.format(new Date()), day.format(DateCompareImpl.getCurrentYearBirthday(birth.getTime())));
        Calendar twoDaysLater = Calendar.getInstance();
        twoDaysLater.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(day.format(twoDaysLater.getTime()), day.format(DateCompareImpl.getCurrentYearBirthday(inTwoDays)));
        // The birthday is now yesterday, so the next one is almost a year ahead: the returned date
        // lies after now, and 363 leaves margin below the 364 or 365 days expected.
        birth.add(Calendar.DAY_OF_MONTH, -1);
        Calendar yesterdays = Calendar.getInstance();
        yesterdays.setTime(DateCompareImpl.getCurrentYearBirthday(birth.getTime()));
        assertTrue(yesterdays.getTime().after(new Date()));
        assertTrue(DateCompareImpl.getDateNormalDayCount(birth.getTime()) >= 363);

        // Today's lunar month, day and leap flag from ICU's ChineseCalendar are the target the
        // search loop must match.
        ChineseCalendar lunarToday = new ChineseCalendar(new Date());
        // the first birth date from 1990 on whose lunar month, day and leap flag are today's
        Calendar born = Calendar.getInstance();
        born.set(1990, Calendar.JANUARY, 1);
        ChineseCalendar lunarBorn = new ChineseCalendar(born.getTime());
        // Steps one Gregorian day at a time and resyncs the lunar calendar at each step, until all
        // three lunar fields equal today's.
        while (lunarBorn.get(ChineseCalendar.MONTH) != lunarToday.get(ChineseCalendar.MONTH)
                || lunarBorn.get(ChineseCalendar.DAY_OF_MONTH) != lunarToday.get(ChineseCalendar.DAY_OF_MONTH)
                || lunarBorn.get(ChineseCalendar.IS_LEAP_MONTH) != lunarToday.get(ChineseCalendar.IS_LEAP_MONTH)) {
            born.add(Calendar.DAY_OF_MONTH, 1);
            lunarBorn.setTime(born.getTime());
        }
        assertTrue(LunarFunctionImpl.isLunarBirthdayToday(born.getTime()));
        // One day later the lunar day differs, so the check must fail.
        born.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(LunarFunctionImpl.isLunarBirthdayToday(born.getTime()));
        // a Gregorian date carrying today's lunar month and day numbers is no lunar birthday
        Calendar sameNumbers = Calendar.getInstance();
        // Calendar months and ChineseCalendar.MONTH are both zero-based, so this is a Gregorian
        // date that reuses today's lunar numbers; the check must convert the date to lunar rather
        // than compare the raw numbers.
        sameNumbers.set(1990, lunarToday.get(ChineseCalendar.MONTH), lunarToday.get(ChineseCalendar.DAY_OF_MONTH));
        assertFalse(LunarFunctionImpl.isLunarBirthdayToday(sameNumbers.getTime()));
        // A null birth date gives false, not an exception.
        assertFalse(LunarFunctionImpl.isLunarBirthdayToday(null));
    }

    @Test
    void contractInProcessAndAccounts() {
        HRBaseServiceHelper bills = new HRBaseServiceHelper("hlcm_contractapplyhandle");
        // Pairs of employee id and handle status; the assertions below show that status "2" counts
        // as in process and "3" does not.
        Object[][] rows = {{101L, "2"}, {102L, "3"}, {103L, "2"}};
        for (Object[] row : rows) {
            DynamicObject bill = bills.generateEmptyDynamicObject();
            bill.set("employee", row[0]);
            bill.set("handlestatus", row[1]);
            bills.saveOne(bill);
        }
        ContractFunctionImpl contracts = ContractFunctionImpl.getInstance();
        assertTrue(contracts.getContractInTheProcess(101L));
        // The id may arrive as a String; a non-numeric string gives false.
        assertTrue(contracts.getContractInTheProcess("103"));
        assertFalse(contracts.getContractInTheProcess(102L));
        assertFalse(contracts.getContractInTheProcess("abc"));

        Map<String, Map<Long, Set<String>>> users = new HashMap<>();
        // Keys are spelled exactly as the lookups expect them; each inner map goes from an id to
        // that id's user ids.
        users.put("localgetPreSelfbos_user", Collections.singletonMap(10L, Collections.singleton("u10")));
        // LinkedHashSet keeps u1 before u2, so the JSON text has a fixed order.
        users.put("localgetPreLeaderhrpi_employee", Collections.singletonMap(10L, new LinkedHashSet<>(java.util.Arrays.asList("u1", "u2"))));
        users.put("localgetPreDeptLeaderhrpi_assignment", Collections.singletonMap(11L, Collections.singleton("u9")));
        UserFunctionImpl userFunctions = UserFunctionImpl.getInstance();
        // Injects the map into the shared singleton, so the lookups below read these entries.
        userFunctions.setEntityUserMap(users);
        assertEquals("[\"u10\"]", userFunctions.getSelfUserId(10L));
        assertEquals("[\"u1\",\"u2\"]", userFunctions.getLeaderUserId("10"));
        assertEquals("[\"u9\"]", userFunctions.getDeptLeaderUserId(11L));
        // An id missing under the key being queried gives an empty string rather than "[]", and so
        // does a non-numeric id.
        assertEquals("", userFunctions.getDeptLeaderUserId(10L));
        assertEquals("", userFunctions.getSelfUserId("ten"));
    }
}
