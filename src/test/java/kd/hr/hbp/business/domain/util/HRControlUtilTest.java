/*
 * Checks that HRControlUtil.getBsedDateByViewDateId finds a date field by id in the form header,
 * in its workentry rows or in the detailentry rows nested in them. It reads the value from the
 * current row and returns the date with the time of day cut to midnight. A field the form lacks,
 * an empty id, and entries with no current row all give null.
 */
package kd.hr.hbp.business.domain.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.domain.util.org.control.HRControlUtil;

class HRControlUtilTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    /**
     * Parses text such as 2024-03-01 09:30 into a Date with a fixed pattern and locale.
     */
    private static Date time(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(text);
    }

    @Test
    void readsTheDateFromTheHeaderOrTheCurrentEntryOrSubEntryRow() throws ParseException {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_dateform");
        bill.set("bsed", time("2024-03-01 09:30"));
        for (String day : new String[]{"2024-04-01", "2024-05-01"}) {
            DynamicObject work = bill.getDynamicObjectCollection("workentry").addNew();
            work.set("startdate", time(day + " 08:00"));
            // Each work row gets two detail rows ending on day 10 and day 20 of its month, such as
            // 2024-04-10 and 2024-04-20. The replace only works because neither month here is 01.
            work.getDynamicObjectCollection("detailentry").addNew().set("enddate", time(day.replace("-01", "-10") + " 18:00"));
            work.getDynamicObjectCollection("detailentry").addNew().set("enddate", time(day.replace("-01", "-20") + " 18:00"));
        }
        IFormView view = new FormView("hrcontrol-test", new FormShowParameter(), bill);
        // the user picks the second work row and, in it, the second detail row
        view.getModel().setEntryCurrentRowIndex("workentry", 1);
        view.getModel().setEntryCurrentRowIndex("detailentry", 1);

        // The header value 2024-03-01 09:30 comes back at midnight. startdate comes from work row
        // 1 (May 1), and enddate comes from that row's detail row 1, May 20.
        assertEquals(time("2024-03-01 00:00"), HRControlUtil.getBsedDateByViewDateId(view, "bsed"));
        assertEquals(time("2024-05-01 00:00"), HRControlUtil.getBsedDateByViewDateId(view, "startdate"));
        assertEquals(time("2024-05-20 00:00"), HRControlUtil.getBsedDateByViewDateId(view, "enddate"));
        // a field the form does not hold, or no field id
        assertNull(HRControlUtil.getBsedDateByViewDateId(view, "leavedate"));
        assertNull(HRControlUtil.getBsedDateByViewDateId(view, ""));
    }

    @Test
    void givesNoDateWhileNoEntryRowIsSelected() throws ParseException {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_dateform");
        DynamicObject work = bill.getDynamicObjectCollection("workentry").addNew();
        work.set("startdate", time("2024-04-01 08:00"));
        work.getDynamicObjectCollection("detailentry").addNew().set("enddate", time("2024-04-10 18:00"));
        IFormView view = new FormView("hrcontrol-test", new FormShowParameter(), bill);
        // Index -1 leaves each entry with no current row.
        view.getModel().setEntryCurrentRowIndex("workentry", -1);
        view.getModel().setEntryCurrentRowIndex("detailentry", -1);

        assertNull(HRControlUtil.getBsedDateByViewDateId(view, "startdate"));
        assertNull(HRControlUtil.getBsedDateByViewDateId(view, "enddate"));
    }
}
