/*
 * Exercises several HR utility helpers against a host started before each test: Freemarker
 * rendering, business log line formatting, finding countries whose time zone is at midnight, root
 * org lookup, field-by-field object comparison and display text for coordination fields. Each test
 * saves its own records through the service helpers and then checks the results of static utility
 * calls.
 */
package kd.hr.hbp.business.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.coordination.util.CoordDynamicObjValDisplayUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hr.HRDynamicObjectFieldEquals;
import kd.hr.hbp.common.enums.logging.HRLogTypeEnum;

class UtilitiesTest {
    /**
     * Each test saves or loads records, so the host must be started first.
     */
    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void freemarkerRendersClassPathAndStringTemplatesAndRefusesUnknownNames() throws Exception {
        // Templates are looked up under the "/ftl" classpath folder relative to this class, so
        // payslip.ftl has to be there.
        FreemarkerUtil util = new FreemarkerUtil(UtilitiesTest.class, "/ftl");
        Map<String, Object> model = new HashMap<>();
        Map<String, Object> base = new HashMap<>();
        base.put("name", "base");
        base.put("amount", "8000");
        Map<String, Object> bonus = new HashMap<>();
        bonus.put("name", "bonus");
        bonus.put("amount", "500");
        model.put("items", Arrays.asList(base, bonus));
        model.put("total", "8500");

        // The expected text shows the template writes the items in list order, then the total, and
        // ends with a newline.
        assertEquals("base=8000;bonus=500;total=8500\n", util.process(model, "payslip.ftl"));
        // items?size counts the two maps in the list, which gives "8500 of 2".
        assertEquals("8500 of 2", util.processWithTemplateString(model, "${total} of ${items?size}"));
        // A reference to a key that the model lacks makes rendering throw instead of printing an
        // empty value.
        assertThrows(Exception.class, () -> util.processWithTemplateString(model, "${missing}"));
    }

    @Test
    void logLinesCarryTheTypePrefixAndPairsInOrder() {
        // A LinkedHashMap keeps insertion order, so the pairs come out as bill then rule, and
        // every pair, including the last, is followed by a space.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("bill", "B001");
        params.put("rule", "R9");

        // A log type enum puts its code words and label before the pairs.
        assertEquals("HRCOORD SUBMITBILL 人事协同-提交单据 bill=B001 rule=R9 ",
                HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_HRCOORD_SUBMITBILL, params));
        // The EMPTY type adds no prefix at all.
        assertEquals("bill=B001 rule=R9 ", HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.EMPTY, params));
        // A plain string prefix is written as given, followed by a space.
        assertEquals("sync bill=B001 rule=R9 ", HRBizLoggingUtil.genLogOutStr("sync", params));
    }

    @Test
    void findsTheCountriesWhoseZoneIsAtMidnight() {
        HRBaseServiceHelper zones = new HRBaseServiceHelper("inte_timezone");
        HRBaseServiceHelper countries = new HRBaseServiceHelper("bd_country");
        long[] countryIds = new long[2];
        String[] zoneIds = {"Asia/Shanghai", "Asia/Tokyo"};
        for (int i = 0; i < zoneIds.length; i++) {
            DynamicObject zone = zones.generateEmptyDynamicObject();
            // The zone record's number is the JVM display name of the zone, and the utility works
            // from that value.
            zone.set("number", TimeZone.getTimeZone(zoneIds[i]).getDisplayName());
            zones.saveOne(zone);
            DynamicObject country = countries.generateEmptyDynamicObject();
            country.set("number", zoneIds[i]);
            country.set("timezone", zone);
            countries.saveOne(country);
            countryIds[i] = country.getLong("id");
        }
        // A third country reuses the Shanghai zone record, to check that every country on a zone
        // at midnight is returned.
        long sameZone = HostSupport.save("bd_country", "number", "SG", "timezone",
                countries.loadSingle(countryIds[0]).get("timezone")).getLong("id");
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // 16:00 UTC on 9 March is 00:00 on 10 March in Shanghai (UTC+8), while Tokyo (UTC+9) is
        // already at 01:00, so only the Shanghai zone is at midnight.
        utc.set(2024, Calendar.MARCH, 9, 16, 0, 0);
        // The result is keyed by the local start of the day, so this key is built in the default
        // zone with the time cleared.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2024, Calendar.MARCH, 10);

        Map<Date, List<Long>> result = HRTimeZoneCalculateUtil.getCountriesByDate(utc.getTime());

        assertEquals(5, result.size());
        assertTrue(result.get(day.getTime()).contains(countryIds[0]));
        assertTrue(result.get(day.getTime()).contains(sameZone));
        assertTrue(result.values().stream().noneMatch(ids -> ids.contains(countryIds[1])));
        // One minute later no zone is exactly at midnight, so every list in the map is empty,
        // though the map may still hold keys.
        utc.add(Calendar.MINUTE, 1);
        assertTrue(HRTimeZoneCalculateUtil.getCountriesByDate(utc.getTime()).values().stream().allMatch(List::isEmpty));
    }

    @Test
    void theRootOrgOfAViewIsTheOrgWithoutAParent() {
        DynamicObject company = HostSupport.save("bos_org", "number", "C");
        DynamicObject group = HostSupport.save("bos_org", "number", "G");
        // The company is saved first and then saved again with its parent set, which leaves G as
        // the only org without a parent.
        company.set("parent", group);
        new HRBaseServiceHelper("bos_org").saveOne(company);

        assertEquals(group.getLong("id"), OrgServiceUtil.getHRRootOrgId());
        assertEquals(group.getLong("id"), OrgServiceUtil.getAdminRootOrgId());
    }

    @Test
    void comparesChosenFieldsByKindOfProperty() {
        // The first two persons match on number, name and age, and the third differs in number.
        DynamicObject[] persons = HostSupport.savePersons(new Object[]{"P1", "Ann", 30}, new Object[]{"P1", "Ann", 30},
                new Object[]{"P2", "Bob", 30});
        persons[0].set("salary", new BigDecimal("1.0"));
        // 1.0 and 1.00 differ only in scale, and the comparison below still expects equality.
        persons[1].set("salary", new BigDecimal("1.00"));
        DynamicObject other = new HRBaseServiceHelper("test_dept").generateEmptyDynamicObject();
        other.set("id", 99L);

        assertTrue(HRDynamicObjectFieldEquals.isFieldsEqual(persons[0], persons[1],
                Arrays.asList("number", "name", "age", "salary", "dept", "nosuchfield")));
        assertFalse(HRDynamicObjectFieldEquals.isFieldsEqual(persons[0], persons[2], Arrays.asList("age", "number")));
        persons[1].set("dept", other);
        // Reference fields are compared by the referenced object, so null against the dept with id
        // 99 differs.
        assertFalse(HRDynamicObjectFieldEquals.isFieldsEqual(persons[0], persons[1], Arrays.asList("dept")));
        // other has no number set, while persons[0] has P1.
        assertFalse(HRDynamicObjectFieldEquals.isFieldsEqual(persons[0], other, Arrays.asList("number")));
    }

    @Test
    void changeDisplayTextFollowsTheFieldKind() {
        HRBaseServiceHelper depts = new HRBaseServiceHelper("test_dept");
        DynamicObject[] saved = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            saved[i] = depts.generateEmptyDynamicObject();
            saved[i].set("number", "D0" + i);
            saved[i].set("name", i == 0 ? "Finance" : "Sales");
        }
        // Both depts are saved in one call, so each has a key before the entry rows reference it.
        depts.save(saved);
        DynamicObject data = new HRBaseServiceHelper("test_coorddisplay").generateEmptyDynamicObject();
        data.set("dept", saved[0]);
        for (DynamicObject dept : saved) {
            // Each row of a multi-select base data field holds its referenced object under
            // fbasedataid.
            data.getDynamicObjectCollection("depts").addNew().set("fbasedataid", dept);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 5);
        data.set("joindate", calendar.getTime());
        data.set("married", true);
        data.set("gender", "2");
        data.set("remark", "x");

        assertEquals("Finance", CoordDynamicObjValDisplayUtil.getDynamicObjectValueForString(data, "dept"));
        // Multi-select values are joined with commas in row order.
        assertEquals("Finance,Sales", CoordDynamicObjValDisplayUtil.getDynamicObjectValueForString(data, "depts"));
        // Dates are shown as year-month-day with no time.
        assertEquals("2024-03-05", CoordDynamicObjValDisplayUtil.getDynamicObjectValueForString(data, "joindate"));
        assertEquals("是", CoordDynamicObjValDisplayUtil.getDynamicObjectValueForString(data, "married"));
        assertEquals("女", CoordDynamicObjValDisplayUtil.getDynamicObjectValueForString(data, "gender"));
        // an unknown combo code is shown as it is
        data.set("gender", "9");
        assertEquals("9", CoordDynamicObjValDisplayUtil.getDynamicObjectValueForString(data, "gender"));
    }
}
