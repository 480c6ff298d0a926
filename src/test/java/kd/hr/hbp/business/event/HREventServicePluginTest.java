/*
 * Checks HREventServicePlugin with a plugin that turns each event into a test_dept record and
 * deletes that record again on compensation. handleEvent and compensateEvent receive events
 * carrying an id, an event number and a source. The subclass handlers do the work, and a
 * KDBizException thrown there reaches the caller with its message unchanged.
 */
package kd.hr.hbp.business.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HREventServicePluginTest {
    /** The calling app's event plugin: a department per event, removed again on compensation. */
    static class DeptEventPlugin extends HREventServicePlugin {
        private final HRBaseServiceHelper depts = new HRBaseServiceHelper("test_dept");

        @Override
        protected Object handleEventInternal(KDBizEvent evt) {
            if (evt.getSource() == null) {
                throw new KDBizException("event " + evt.getEventId() + " has no source");
            }
            DynamicObject dept = depts.generateEmptyDynamicObject();
            // The number joins the event number and id, such as hbp_dept_add-1, so compensation
            // can find the same record from the event alone.
            dept.set("number", evt.getEventNumber() + "-" + evt.getEventId());
            dept.set("name", evt.getSource());
            depts.saveOne(dept);
            return dept.getPkValue();
        }

        @Override
        protected Object compensateEventInternal(KDBizEvent evt) {
            // Deletes by that number, not by a stored id, and compensateEvent passes the returned
            // TRUE back to its caller.
            depts.deleteByFilter(new QFilter[]{new QFilter("number", "=", evt.getEventNumber() + "-" + evt.getEventId())});
            return Boolean.TRUE;
        }
    }

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void handlesAndCompensatesEvents() {
        DeptEventPlugin plugin = new DeptEventPlugin();
        HRBaseServiceHelper depts = new HRBaseServiceHelper("test_dept");
        Object first = plugin.handleEvent(new KDBizEvent(1L, "hbp_dept_add", "hom"));
        plugin.handleEvent(new KDBizEvent(2L, "hbp_dept_add", "hom"));
        assertEquals("hom", depts.queryOne(first).getString("name"));
        assertEquals(2, depts.loadDynamicObjectArray(new QFilter[0]).length);

        assertEquals(Boolean.TRUE, plugin.compensateEvent(new KDBizEvent(1L, "hbp_dept_add", "hom")));
        assertNull(depts.queryOne(first));
        assertEquals(1, depts.loadDynamicObjectArray(new QFilter[0]).length);

        // The event with no source throws before anything is saved, so the count stays at one.
        KDBizException thrown = assertThrows(KDBizException.class, () -> plugin.handleEvent(new KDBizEvent(3L, "hbp_dept_add", null)));
        assertEquals("event 3 has no source", thrown.getMessage());
        assertEquals(1, depts.loadDynamicObjectArray(new QFilter[0]).length);
    }
}
