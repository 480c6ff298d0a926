/*
 * Runs the coordination list actions, the batch operation executor and the change-detail matchers
 * against verification bills saved in the test host. setUp saves four bills whose deal results and
 * groups decide what the batch-edit check accepts. listView builds a ListView under a page id with
 * chosen rows selected, and CoordShareService's static methods then reach that view by the page
 * id, so the view must exist before its id is passed. The matcher test builds dated versions with
 * day and version and checks which row each matcher picks for a change dated day 15.
 */
package kd.hr.hbp.business.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.coordination.api.ChangeDetailMatcher;
import kd.hr.hbp.business.coordination.impl.CoordShareService;
import kd.hr.hbp.business.coordination.impl.matcher.AssignmentMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.BaseMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.ContractInfoMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.DefaultMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.EmpPosOrgRelMather;
import kd.hr.hbp.business.coordination.impl.matcher.EmployeeMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.PerEduExpMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.PerserlenMatcher;
import kd.hr.hbp.business.coordination.impl.matcher.TimelineMather;
import kd.hr.hbp.business.coordination.model.EntityMetaInfo;
import kd.hr.hbp.business.coordination.task.CoordOpBatchExecutor;
import kd.hr.hbp.business.service.coordination.EmpChgCoordBatchEditService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Coordination page actions on the business app's bill list, the batch operation executor and the matchers. */
public class CoordPageAndMatcherTest {
    /**
     * The four saved bills V1 to V4, in the order of the rows in setUp; the tests pick them by
     * index.
     */
    private DynamicObject[] bills;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("test_coordverifbill");
        // Each row is bill number, deal result and group. V1 (1, 1100_S) and V2 (5, 1200_S) pass
        // the batch-edit check together, while pairing V1 with V3 (result 8) or taking V4 alone
        // (group 9990_S) fails it, so the result 8 and that group are what refuse a selection.
        String[][] rows = {{"V1", "1", "1100_S"}, {"V2", "5", "1200_S"}, {"V3", "8", "1100_S"}, {"V4", "1", "9990_S"}};
        bills = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            bills[i] = helper.generateEmptyDynamicObject();
            bills[i].set("billno", rows[i][0]);
            bills[i].set("dealresult", rows[i][1]);
            bills[i].set("group", rows[i][2]);
            // Employees 10 to 13, one per bill.
            bills[i].set("employee", 10L + i);
        }
        // Saving gives the bills the primary keys that listView and the executor test read back.
        helper.save(bills);
    }

    /**
     * Builds a list of the bill entity under the given page id with the given bills selected, each
     * row carrying the bill's key and number; the app id test_app set here is what
     * showBatchEditForm later reports as permPublishAppId.
     */
    private ListView listView(String pageId, DynamicObject... selected) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject bill : selected) {
            rows.add(new ListSelectedRow(bill.getPkValue(), bill.getString("billno"), null));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("test_coordverifbill");
        parameter.setAppId("test_app");
        return new ListView(pageId, parameter, "test_coordverifbill", rows);
    }

    @Test
    void batchEditAcceptsOnlyOpenRowsOutsideTheInformationGroups() {
        listView("list1", bills[0], bills[1]);
        assertTrue(CoordShareService.validateByBatchEdit("list1", "batchedit", OperateOption.create()));
        ListView refused = listView("list2", bills[0], bills[2]);
        assertFalse(CoordShareService.validateByBatchEdit("list2", "batchedit", OperateOption.create()));
        ListView revoked = listView("list3", bills[3]);
        assertFalse(CoordShareService.validateByBatchEdit("list3", "batchedit", OperateOption.create()));
        // Each refused check leaves exactly one action on its own view's client proxy, while the
        // accepted one is not asserted on.
        assertEquals(1, refused.getService(IClientViewProxy.class).getActionResult().size());
        assertEquals(1, revoked.getService(IClientViewProxy.class).getActionResult().size());
    }

    @Test
    void batchEditFormCarriesTheSelectionAndTheCloseCallbackReports() {
        ListView view = listView("list4", bills[0], bills[1]);
        // The form takes the entity number and app id from the list's show parameter, and the
        // selected ids as a JSON list, two here for V1 and V2.
        FormShowParameter shown = CoordShareService.showBatchEditForm("list4");
        assertEquals("hbp_empcoordbatchedit", shown.getFormId());
        assertEquals("test_coordverifbill", shown.getCustomParam("entityNumber"));
        assertEquals("test_app", shown.getCustomParam("permPublishAppId"));
        List<?> ids = SerializationUtils.fromJsonString(shown.getCustomParam("selectIds"), List.class);
        assertEquals(2, ids.size());

        // A close result with success, the operation and a warning; the callback turns the warning
        // into a tip on the list of list4.
        Map<String, Object> returned = new java.util.HashMap<>();
        returned.put("success", true);
        returned.put("operate", "confirmeffect");
        returned.put("warnMsg", "two rows wait for earlier changes");
        CoordShareService.closeCallBackByBatchEdit("list4", returned);
        @SuppressWarnings("unchecked")
        Map<String, Object> first = (Map<String, Object>) view.getService(IClientViewProxy.class).getActionResult().get(0);
        // In the action map, a names the client method and p its argument, here the warning text
        // unchanged.
        assertEquals("showTipNotification", first.get("a"));
        assertEquals("two rows wait for earlier changes", first.get("p"));
    }

    @Test
    void batchEditDataTakesTheEditedFieldsOnly() {
        // An edit entry holding all four bills, each with a new failmsg and with billno
        // overwritten as X.
        DynamicObjectCollection entry = new DynamicObjectCollection();
        for (DynamicObject bill : bills) {
            DynamicObject row = new HRBaseServiceHelper("test_coordverifbill").generateEmptyDynamicObject();
            row.set("id", bill.getPkValue());
            row.set("failmsg", "edited " + bill.getString("billno"));
            row.set("billno", "X");
            entry.add(row);
        }
        // Only the first two ids are asked for, so two rows come back. billno is in both lists
        // passed and failmsg only in the first; the edited failmsg is taken from the entry while
        // billno keeps the saved V value, not X.
        DynamicObject[] data = EmpChgCoordBatchEditService.getOperateData(Arrays.asList(bills[0].getLong("id"), bills[1].getLong("id")),
                "test_coordverifbill", entry, Arrays.asList("billno", "failmsg"), Arrays.asList("billno"));
        assertEquals(2, data.length);
        for (DynamicObject row : data) {
            assertTrue(row.getString("failmsg").startsWith("edited V"));
            assertTrue(row.getString("billno").startsWith("V"));
        }
    }

    @Test
    void batchExecutorRunsTheOperationInBatchesAndReportsAnUndefinedOne() {
        Set<Object> pks = new LinkedHashSet<>();
        Arrays.stream(bills).forEach(bill -> pks.add(bill.getPkValue()));
        // Submit over all four keys; afterwards every bill is loaded again and has billstatus B.
        CoordOpBatchExecutor submit = new CoordOpBatchExecutor("t1", "test_coordverifbill", "submit", pks, OperateOption.create(), 3);
        submit.run();
        assertTrue(submit.getOperationResult().isSuccess());
        for (DynamicObject bill : new HRBaseServiceHelper("test_coordverifbill").loadDynamicObjectArray(pks.toArray())) {
            assertEquals("B", bill.getString("billstatus"));
        }
        // archive is no operation of this entity: the run reports failure with one error per key,
        // four in all.
        CoordOpBatchExecutor unknown = new CoordOpBatchExecutor("t2", "test_coordverifbill", "archive", pks, OperateOption.create(), 3);
        unknown.run();
        assertFalse(unknown.getOperationResult().isSuccess());
        assertEquals(4, unknown.getOperationResult().getAllErrorOrValidateInfo().size());
    }

    @Test
    void matchersPickTheRowInForceAtTheChangeAndFallBackToTheDefault() {
        // Matchers are single instances looked up by entity number, and an entity with no matcher
        // and no metadata falls back to DefaultMatcher.
        assertSame(EmployeeMatcher.getInstance(), BaseMatcher.matcher("hrpi_employee", null));
        assertSame(DefaultMatcher.getInstance(), BaseMatcher.matcher("hrpi_unknown", null));
        // every matcher is found under the entity it matches, the timeline one by model type "2"
        assertEquals(AssignmentMatcher.class, BaseMatcher.matcher("hrpi_assignment", null).getClass());
        assertEquals(EmpPosOrgRelMather.class, BaseMatcher.matcher("hrpi_empposorgrel", null).getClass());
        assertEquals(ContractInfoMatcher.class, BaseMatcher.matcher("hrpi_contractinfo", null).getClass());
        assertEquals(PerEduExpMatcher.class, BaseMatcher.matcher("hrpi_pereduexp", null).getClass());
        assertEquals(PerserlenMatcher.class, BaseMatcher.matcher("hrpi_perserlen", null).getClass());
        EntityMetaInfo timeline = new EntityMetaInfo();
        timeline.setModelType("2");
        assertEquals(TimelineMather.class, BaseMatcher.matcher("hrpi_unknown", timeline).getClass());
        DynamicObject employee = new HRBaseServiceHelper("hrpi_employee").generateEmptyDynamicObject();
        employee.set("id", 500L);
        DynamicObject chgRecord = new HRBaseServiceHelper("hpfs_chgrecord").generateEmptyDynamicObject();
        chgRecord.set("employee", employee);
        // The change takes effect on day 15 for employee 500.
        chgRecord.set("effecttime", new Date(day(15)));
        // current is flagged current (1) with no end; early covers days 1 to 10 and inForce days
        // 11 to 20, so only inForce holds on day 15.
        DynamicObject current = version(500L, "1", 1, null);
        DynamicObject early = version(501L, "0", 1, 10);
        DynamicObject inForce = version(502L, "0", 11, 20);
        ChangeDetailMatcher matcher = BaseMatcher.matcher("hrpi_employee", null);
        // The employee matcher returns the version whose range contains the change date; with only
        // current and early it returns null, not the current version.
        assertSame(inForce, matcher.match(Arrays.asList(current, early, inForce), chgRecord));
        assertNull(matcher.match(Arrays.asList(current, early), chgRecord));
        // DefaultMatcher gives early, the first row, although inForce is the one holding on day
        // 15.
        assertSame(early, DefaultMatcher.getInstance().match(Arrays.asList(early, inForce), chgRecord));
        // an assignment that ended before the change is passed over for the one in force
        DynamicObject ended = new HRBaseServiceHelper("hrpi_assignment").generateEmptyDynamicObject();
        ended.set("startdate", new Date(day(1)));
        ended.set("enddate", new Date(day(10)));
        // This assignment starts on day 11 and has no end date.
        DynamicObject assignment = new HRBaseServiceHelper("hrpi_assignment").generateEmptyDynamicObject();
        assignment.set("startdate", new Date(day(11)));
        assertSame(assignment, AssignmentMatcher.getInstance().match(Arrays.asList(ended, assignment), chgRecord));
    }

    /**
     * A fixed base instant plus whole days in milliseconds: day(15) is 1700000000000 + 15 ×
     * 86400000 = 1701296000000.
     */
    private static long day(int day) {
        return 1700000000000L + day * 86400000L;
    }

    /**
     * An hrpi_employee version row with its boid, current-version flag and a range from day from
     * to day to; a null to leaves the end empty.
     */
    private static DynamicObject version(long boid, String current, int from, Integer to) {
        DynamicObject row = new HRBaseServiceHelper("hrpi_employee").generateEmptyDynamicObject();
        row.set("boid", boid);
        row.set("iscurrentversion", current);
        row.set("bsed", new Date(day(from)));
        row.set("bsled", to == null ? null : new Date(day(to)));
        return row;
    }
}
