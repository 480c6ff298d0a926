/*
 * Tests the activity instance helper, which takes request maps, and the share service behind task
 * pages. setUp saves one scheme and three instances for the same bill and activity that differ in
 * status, handlers and create time. The first test moves instances through assign, transfer,
 * consent, reject and terminate and then queries them. The second reads page buttons, invokes
 * operations on a form view registered by page id and picks the dialog form for each button.
 */
package kd.sdk.hr.hbp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.activity.ActivityShareService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.hr.hbp.business.helper.activity.HRActivityServiceHelper;

class HRActivityServiceHelperTest {
    private final HRBaseServiceHelper instances = new HRBaseServiceHelper("hrcs_activityins");
    /**
     * Keys of the three instances, in the order they were saved.
     */
    private final Long[] ids = new Long[3];

    @BeforeEach
    void setUp() {
        HostSupport.start();
        HRBaseServiceHelper schemes = new HRBaseServiceHelper("hrcs_activityscheme");
        DynamicObject scheme = schemes.generateEmptyDynamicObject();
        scheme.set("number", "ONBOARD");
        scheme.set("name", "Onboarding");
        scheme.set("version", "2");
        schemes.saveOne(scheme);
        // Each row holds the status, the comma-separated handler ids and the create time in
        // milliseconds; the create times increase, so ids[2] is the latest.
        Object[][] rows = {{"10", "", 1000L}, {"20", "7,8", 2000L}, {"20", "8", 3000L}};
        for (int i = 0; i < rows.length; i++) {
            DynamicObject ins = instances.generateEmptyDynamicObject();
            ins.set("taskstatus", rows[i][0]);
            ins.set("handlers", rows[i][1]);
            ins.set("bizkey", "hom_onboard");
            ins.set("bizbillid", 500L);
            ins.set("activity", 9L);
            ins.set("actscheme", scheme);
            ins.set("createtime", new Date((Long) rows[i][2]));
            instances.saveOne(ins);
            ids[i] = (Long) ins.getPkValue();
        }
    }

    /**
     * Arguments alternate between String keys and values; an odd count makes keyValues[i + 1]
     * throw ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> request(Object... keyValues) {
        Map<String, Object> request = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            request.put((String) keyValues[i], keyValues[i + 1]);
        }
        return request;
    }

    /**
     * Reads the stored status afresh after each call.
     */
    private String status(Long id) {
        return instances.queryOne(id).getString("taskstatus");
    }

    @SuppressWarnings("unchecked")
    @Test
    void handlesQueriesAndBindsActivityInstances() {
        // Assigning to handlers 7 and 9 moves the instance from status 10 to 20, and its handlers
        // become "7,9".
        assertTrue(HRActivityServiceHelper.assignActivityIns(request("activityInsId", ids[0], "destHandlerIdList", Arrays.asList(7L, 9L))).isSuccess());
        assertEquals("20", status(ids[0]));
        assertTrue(HRActivityServiceHelper.transferActivityIns(request("activityInsId", ids[2], "newHandlerId", 9L)).isSuccess());
        // User 9 is a handler of ids[0] after the assignment, so the consent succeeds, sets status
        // 30 and stores the message.
        assertTrue(HRActivityServiceHelper.consentActivityIns(request("activityInsId", ids[0], "userId", 9L, "auditMessage", "ok")).isSuccess());
        assertEquals("30", status(ids[0]));
        assertEquals("ok", instances.queryOne(ids[0]).getString("auditmessage"));
        // User 9 is not among the handlers 7 and 8 of ids[1], so the reject fails and the status
        // stays at 20.
        OperationResult notHandler = HRActivityServiceHelper.rejectActivityIns(request("activityInsId", ids[1], "userId", 9L));
        assertFalse(notHandler.isSuccess());
        assertEquals("20", status(ids[1]));
        // With rejectBackToNode set, a reject by handler 8 sends the instance back to status 10.
        assertTrue(HRActivityServiceHelper.rejectActivityIns(request("activityInsId", ids[1], "userId", 8L, "rejectBackToNode", true)).isSuccess());
        assertEquals("10", status(ids[1]));
        assertTrue(HRActivityServiceHelper.terminateActivityIns(request("activityInsId", ids[1])).isSuccess());
        assertEquals("50", status(ids[1]));
        // Once terminated at status 50, the instance can no longer be consented to.
        assertFalse(HRActivityServiceHelper.consentActivityIns(request("activityInsId", ids[1], "userId", 8L)).isSuccess());

        // All three instances share the bill and activity, and the latest is ids[2], which has the
        // greatest create time.
        assertEquals(ids[2], HRActivityServiceHelper.getLatestActivityIns(request("bizBillId", 500L, "activityId", 9L)).get("id"));
        // No instance for the bill gives an empty map rather than null.
        assertTrue(HRActivityServiceHelper.getLatestActivityIns(request("bizBillId", 501L, "activityId", 9L)).isEmpty());
        Map<String, Object> ins = HRActivityServiceHelper.getActivityIns(request("activityInsId", ids[0], "selectProperties", "id,taskstatus,handlers"));
        assertEquals("7,9", ins.get("handlers"));
        List<Map<String, Object>> mine = HRActivityServiceHelper.getActivityInstances(request("bizKey", "hom_onboard", "userId", 9L, "selectProperties", "id,taskstatus"));
        // ids[0] also lists user 9 but has status 30 by now, and only ids[2] is returned for that
        // user.
        assertEquals(1, mine.size());
        assertEquals(ids[2], mine.get(0).get("id"));
        // isQueryAll returns every instance of the biz key, whatever the user.
        assertEquals(3, HRActivityServiceHelper.getActivityInstances(request("bizKey", "hom_onboard", "isQueryAll", true)).size());
        assertEquals("Onboarding", HRActivityServiceHelper.getActivityScheme(request("number", "ONBOARD", "version", "2", "selectProperties", "id,name")).get("name"));

        HRActivityServiceHelper.updateActivityInsBindInfo(request("activityInsId", ids[2], "bindBizBillId", 42L, "bindBizNum", "B-42"));
        assertEquals(42L, instances.queryOne(ids[2]).getLong("bindbizbillid"));
        assertEquals("B-42", instances.queryOne(ids[2]).getString("bindbiznum"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void servesTheButtonsOperationsAndDialogsOfATaskPage() {
        ActivityShareService service = ActivityShareService.getInstance();
        // ids[1] is the activity key here, and the button set comes from the test_activitypage
        // page.
        Map<String, Object> buttons = service.getButtonViewByActivityId(request("activityId", ids[1], "activityNumber", "test_activitypage"));
        List<Map<String, String>> list = (List<Map<String, String>>) buttons.get("buttons");
        assertEquals(Arrays.asList("bar_consent", "bar_reject"), list.stream().map(b -> b.get("btnkey")).collect(Collectors.toList()));
        assertEquals("consent", list.get(0).get("opkey"));
        assertEquals("Reject", list.get(1).get("btnname"));
        assertEquals("test_activitypage", buttons.get("showform"));
        instances.deleteOne(ids[1]);
        // After the instance is deleted, no buttons are returned for it.
        assertTrue(((List<?>) service.getButtonViewByActivityId(request("activityId", ids[1], "activityNumber", "test_activitypage"))
                .get("buttons")).isEmpty());

        FormShowParameter pageParam = new FormShowParameter();
        pageParam.setFormId("test_activitypage");
        DynamicObject bill = new HRBaseServiceHelper("test_activitybill").generateEmptyDynamicObject();
        bill.set("billno", "B-1");
        // Creating the view under the id "task-page" is what lets invokeOperation find it; an
        // unknown page id gives an empty map.
        new FormView("task-page", pageParam, bill);
        // The consent runs on the page's bill, saves it and reports one affected activity.
        Map<String, Object> done = service.invokeOperation("task-page", "consent", OperateOption.create());
        assertTrue(((OperationResult) done.get("operationResult")).isSuccess());
        assertEquals(1, ((List<?>) done.get("acts")).size());
        assertEquals("B-1", new HRBaseServiceHelper("test_activitybill").queryOne(bill.getPkValue()).getString("billno"));
        // An operation the page does not offer fails, and a null option is accepted.
        assertFalse(((OperationResult) service.invokeOperation("task-page", "audit", null).get("operationResult")).isSuccess());
        assertTrue(service.invokeOperation("no-such-page", "consent", null).isEmpty());

        // The transfer button opens the assign dialog as a modal, carrying the instance key as
        // activityinsid.
        FormShowParameter dialog = service.invokeOperationByShowForm("transferbar", ids[2], 42L, "test_activitypage");
        assertEquals("hbp_activityassign", dialog.getFormId());
        assertEquals(ids[2], dialog.getCustomParam("activityinsid"));
        assertEquals(ShowType.Modal, dialog.getOpenStyle().getShowType());
        assertEquals("hbp_activityterm", service.invokeOperationByShowForm("terminatebar", ids[2], 42L, "x").getFormId());
        // A null button key falls through to the reject dialog.
        assertEquals("hbp_activityreject", service.invokeOperationByShowForm(null, ids[2], 42L, "x").getFormId());
    }
}
