/*
 * Runs the XKBD update schedule through the example host and checks what it leaves in storage.
 * With the XK environment property set, the allocation-type fields of base-data strategies whose
 * entity belongs to an app in the cloud numbered HR become "2". One listed prompt is hidden and
 * the model url of one AI service entry is blanked. Without the property the schedule changes
 * nothing, and a second run reports false. Each test starts the host first and clears the property
 * afterwards, so the flag set by one test does not reach the next.
 */
package kd.hr.hbp.business.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.ExampleHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class XKBDUpdateAllocationTypeTaskTest {
    private static final String SCHEDULE = "hbss_hbp_XKBDUpdate_SKDP_S";
    /**
     * System property the schedule reads as the XK environment switch; only the first test sets
     * it, to "true".
     */
    private static final String XK_KEY = "local_hr_xk_environment";

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @AfterEach
    void tearDown() {
        // Clearing here rather than in the test body means the property is removed even when an
        // assertion fails midway.
        System.clearProperty(XK_KEY);
    }

    /**
     * Builds and saves one record of the given entity. pairs is read two at a time as field name
     * then value, so ("number", "HR") sets number to HR. A null id leaves the id to whatever the
     * helper generates.
     */
    private static DynamicObject save(String entity, Object id, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        if (id != null) {
            obj.set("id", id);
        }
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        helper.saveOne(obj);
        return obj;
    }

    private static DynamicObject strategy(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bd_bddefctrlstrtgy");
    }

    @Test
    void setsLocalShareOnHrCloudEntitiesAndHidesAiData() {
        System.setProperty(XK_KEY, "true");
        // The chain the schedule follows runs from strategy to entity object to app to cloud: hrpi
        // sits in cloud_hr (number HR) and lcs in cloud_fi (number FI).
        save("bos_devportal_bizcloud", "cloud_hr", "number", "HR");
        save("bos_devportal_bizcloud", "cloud_fi", "number", "FI");
        save("bos_devportal_bizapp", "hrpi", "number", "hrpi", "bizcloud", "cloud_hr");
        save("bos_devportal_bizapp", "lcs", "number", "lcs", "bizcloud", "cloud_fi");
        for (String entity : new String[]{"hrpi_employee", "hrpi_assignment", "lcs_costcenter"}) {
            save("bos_entityobject", entity, "number", entity);
        }
        // Strategies 11 and 12 point at hrpi entities and 13 at an lcs entity, so only 11 and 12
        // should change; 13 is the control.
        save("bd_bddefctrlstrtgy", 11L, "basedataid", "hrpi_employee", "xkallocationtypes", "1", "xkshowallocationtypes", "1");
        save("bd_bddefctrlstrtgy", 12L, "basedataid", "hrpi_assignment", "xkallocationtypes", "2", "xkshowallocationtypes", "3");
        save("bd_bddefctrlstrtgy", 13L, "basedataid", "lcs_costcenter", "xkallocationtypes", "1", "xkshowallocationtypes", "1");
        // Only this prompt id is expected to be hidden; prompt 77 is a control that must stay
        // visible.
        save("gai_prompt", 2264660907890061312L, "number", "p1", "isvisible", true);
        save("gai_prompt", 77L, "number", "own", "isvisible", true);
        // The service is built by hand because the url lives in a row of its entryentity
        // collection, which the save helper's flat name/value pairs cannot fill.
        DynamicObject service = new HRBaseServiceHelper("aicc_service").generateEmptyDynamicObject();
        service.set("id", 2439417183332443136L);
        service.getDynamicObjectCollection("entryentity").addNew().set("modelurl", "http://127.0.0.1/model");
        new HRBaseServiceHelper("aicc_service").saveOne(service);

        assertTrue(ExampleHost.runSchedule(SCHEDULE, new HashMap<>()));

        // Both fields end as "2" whatever they held: strategy 11 goes from 1/1 to 2/2, and
        // strategy 12's show field goes from 3 to 2.
        assertEquals("2", strategy(11L).getString("xkallocationtypes"));
        assertEquals("2", strategy(11L).getString("xkshowallocationtypes"));
        assertEquals("2", strategy(12L).getString("xkshowallocationtypes"));
        assertEquals("1", strategy(13L).getString("xkallocationtypes"));
        assertFalse(BusinessDataServiceHelper.loadSingle(2264660907890061312L, "gai_prompt").getBoolean("isvisible"));
        assertTrue(BusinessDataServiceHelper.loadSingle(77L, "gai_prompt").getBoolean("isvisible"));
        // The url is overwritten with a single space, not an empty string.
        assertEquals(" ", BusinessDataServiceHelper.loadSingle(2439417183332443136L, "aicc_service")
                .getDynamicObjectCollection("entryentity").get(0).getString("modelurl"));
    }

    @Test
    void outsideXkEnvironmentDisablesItsScheduleAndChangesNothing() {
        // A strategy on an hrpi entity that would change inside the XK environment, so an
        // unchanged value shows the run was a no-op.
        save("bd_bddefctrlstrtgy", 11L, "basedataid", "hrpi_person", "xkallocationtypes", "1", "xkshowallocationtypes", "1");

        assertTrue(ExampleHost.runSchedule(SCHEDULE, new HashMap<>()));
        // The second run of the same schedule reports false, while strategy 11 still holds "1"
        // after both runs.
        assertFalse(ExampleHost.runSchedule(SCHEDULE, new HashMap<>()));
        assertEquals("1", strategy(11L).getString("xkallocationtypes"));
    }
}
