/*
 * Runs a business app's employee-change coordination end to end in the test host: the nested
 * classes play that app's coordination service, scheduled pull task, sub service and business
 * service, all bound to scene test_coordscene and app test_app. setUp registers the service as an
 * EmployeeCoordService extension, saves the app, scene, cloud and coordination business object,
 * and dispatches TestCoordBizService under the name the business object stores as coordservice, so
 * effecting a bill reaches saveBizObject. saveBills, saveStaff, saveChgRecord and policy build the
 * bills, employees, change records and brm policies the tests read back.
 */
package kd.hr.hbp.business.coordination;

import static kd.hr.hbp.business.HostSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extension.ExtensionFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.coordination.api.EmployeeCoordService;
import kd.hr.hbp.business.coordination.api.HrDataCoordBizService;
import kd.hr.hbp.business.coordination.api.HrDataCoordService;
import kd.hr.hbp.business.coordination.impl.AbstractEmployeeCoordService;
import kd.hr.hbp.business.coordination.impl.AbstractEmployeeCoordSubService;
import kd.hr.hbp.business.coordination.impl.AbstractEmployeeCoordTask;
import kd.hr.hbp.business.coordination.impl.HrcsEmployeeCoordPubService;
import kd.hr.hbp.business.coordination.model.EmployeeCoordContext;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCoordServiceHelper;

/** Employee-change coordination jobs run as a business app (test) runs them, with its own service, task and bill entity. */
public class EmployeeCoordTest {
    /**
     * Shared by every nested service and by the saved configuration; setUp builds the extension
     * key from the first two as test_coordscene_test_app.
     */
    static final String SCENE = "test_coordscene";
    static final String APP = "test_app";
    static final String BIZ_OBJECT = "test_bizobj";

    /** The business app's coordination service. */
    public static class TestCoordService extends AbstractEmployeeCoordService {
        public String sceneNumber() {
            return SCENE;
        }

        public String coordAppId() {
            return APP;
        }

        public String coordCloudId() {
            return "test_cloud";
        }

        /**
         * Entity of the rule parameters; generateCoordSceneConf stores this name as the config's
         * ruleparamtype, as the first test checks.
         */
        public String ruleParamEntityName() {
            return "test_coordruleparam";
        }

        /**
         * Adds nothing before bills are generated: the map returned is always new and empty.
         */
        protected Map<String, Object> beforeGenerate(DynamicObject[] chgRecords, EmployeeCoordContext context) {
            return new HashMap<>();
        }
    }

    /** The business app's scheduled pull task. */
    public static class TestCoordTask extends AbstractEmployeeCoordTask {
        public String sceneNumber() {
            return SCENE;
        }

        public String coordAppId() {
            return APP;
        }

        public String coordCloudId() {
            return "test_cloud";
        }
    }

    /** The business app's sub service, whose pull job is test_coordpull. */
    public static class TestCoordSubService extends AbstractEmployeeCoordSubService {
        public String sceneNumber() {
            return SCENE;
        }

        public String coordAppId() {
            return APP;
        }

        public String coordCloudId() {
            return "test_cloud";
        }

        /**
         * Number of the sch_job that triggerPullAndGenerate looks up and runs.
         */
        protected String pullJobNumber() {
            return "test_coordpull";
        }
    }

    /** The business app's own coordination service: writes the bill's salary onto the employee's business row. */
    public static class TestCoordBizService implements HrDataCoordBizService {
        public String sceneNumber() {
            return SCENE;
        }

        public String coordAppId() {
            return APP;
        }

        public String coordCloudId() {
            return "test_cloud";
        }

        /**
         * Ties this business service to the EmployeeCoordService extension point.
         */
        public Class<? extends HrDataCoordService> coordServiceInterface() {
            return EmployeeCoordService.class;
        }

        public String bizObjectNumber() {
            return BIZ_OBJECT;
        }

        /**
         * No existing business rows are matched and no field filters are offered; both answers are
         * new empty maps.
         */
        public Map<String, List<DynamicObject>> matchExistBizObject(DynamicObject verifBill, List<String> keepOldFields) {
            return new HashMap<>();
        }

        public Map<String, List<QFilter>> matchFilesForField(List<String> fieldNames, Long mainPkId, String entityNumber) {
            return new HashMap<>();
        }

        /**
         * Refuses a bill whose salary_job has signum 0 with success false and message salary
         * missing, which the effect run then keeps as the bill's failmsg. Otherwise saves one
         * test_bizemp row numbered with the employee number reached through the bill's rule
         * parameter, the salary written as plain text into phone, so 5000 becomes "5000".
         */
        public Map<String, Object> saveBizObject(DynamicObject verifBill) {
            Map<String, Object> result = new HashMap<>();
            if (verifBill.getBigDecimal("salary_job").signum() == 0) {
                result.put("success", false);
                result.put("message", "salary missing");
                return result;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper("test_bizemp");
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("number", verifBill.getString("coordruleparam.employee.empnumber"));
            row.set("phone", verifBill.getBigDecimal("salary_job").toPlainString());
            helper.saveOne(row);
            result.put("success", true);
            return result;
        }
    }

    /**
     * The service registered in setUp; the tests call it directly rather than through the
     * extension factory.
     */
    private TestCoordService service;
    /**
     * The saved business object every bill from saveBills points to; some tests add fields to it
     * and save it again.
     */
    private DynamicObject bizObject;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        service = new TestCoordService();
        // Registered under test_coordscene_test_app, scene and app joined by an underscore.
        ExtensionFactory.getExtensionFacotry(EmployeeCoordService.class).register(SCENE + "_" + APP, service);
        DynamicObject app = save("bos_devportal_bizapp", "number", APP);
        DynamicObject scene = save("brm_scene", "number", SCENE);
        DynamicObject billType = save("bos_entityobject", "number", "test_coordverifbill");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_coordbizobject");
        bizObject = helper.generateEmptyDynamicObject();
        bizObject.set("number", BIZ_OBJECT);
        bizObject.set("scene", scene);
        bizObject.set("coordapp", app);
        bizObject.set("enable", "1");
        bizObject.set("verifbilltype", billType);
        // The same name is registered for TestCoordBizService at the end of setUp, which is how
        // effecting a bill reaches saveBizObject.
        bizObject.set("coordservice", "ITestCoordBizService");
        // The app is saved again with its cloud before the business object refers to it as bizapp.
        DynamicObject cloud = save("bos_devportal_bizcloud", "number", "TEST_CLOUD");
        app.set("bizcloud", cloud);
        new HRBaseServiceHelper("bos_devportal_bizapp").saveOne(app);
        bizObject.set("bizapp", app);
        helper.saveOne(bizObject);
        DispatchServiceHelper.registerService(APP, "ITestCoordBizService", new TestCoordBizService());
    }

    /**
     * Saves one bill per given deal result, numbered B0, B1 and so on, each with a fresh rule
     * parameter whose chgrecordid is 100 plus its index, so saveBills("0", "1") gives bills of
     * change records 100 and 101.
     */
    private DynamicObject[] saveBills(String... dealResults) {
        HRBaseServiceHelper params = new HRBaseServiceHelper("test_coordruleparam");
        HRBaseServiceHelper bills = new HRBaseServiceHelper("test_coordverifbill");
        DynamicObject[] result = new DynamicObject[dealResults.length];
        for (int i = 0; i < dealResults.length; i++) {
            DynamicObject param = params.generateEmptyDynamicObject();
            param.set("chgrecordid", 100L + i);
            params.saveOne(param);
            result[i] = bills.generateEmptyDynamicObject();
            result[i].set("billno", "B" + i);
            result[i].set("dealresult", dealResults[i]);
            result[i].set("coordbizobject", bizObject);
            result[i].set("coordruleparam", param);
        }
        bills.save(result);
        return result;
    }

    /**
     * Ids of the given bills, in argument order.
     */
    private static List<Long> ids(DynamicObject... bills) {
        return Arrays.stream(bills).map(bill -> bill.getLong("id")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    void sceneConfigIsCreatedOnceAndRunStatusIsReadFromTheCache() {
        // Passing a null start date still creates and stores the config for the scene.
        DynamicObject conf = service.generateCoordSceneConf(null);
        assertNotNull(conf);
        DynamicObject stored = new HRBaseServiceHelper("hrcs_coordsceneconf").loadOne("coordservice,chgrecordtype,ruleparamtype",
                new QFilter("scene.number", "=", SCENE));
        // The stored config holds the service's simple class name, the change record entity and
        // the entity from ruleParamEntityName.
        assertEquals("TestCoordService", stored.getString("coordservice"));
        assertEquals("hpfs_chgrecord", stored.getString("chgrecordtype"));
        assertEquals("test_coordruleparam", stored.getString("ruleparamtype"));
        // No run is going on, so the cached run status reads false.
        assertFalse(service.isInProcess());
        save("brm_scene", "number", "other_scene");
        // A service of a scene that was never saved gets no config, even though another scene now
        // exists.
        assertNull(((EmployeeCoordService) new TestCoordService() {
            public String sceneNumber() {
                return "missing_scene";
            }
        }).generateCoordSceneConf(null));
    }

    @Test
    void manualMarkingKeepsThePreviousResultSoItCanBeUndone() {
        // B0, B1 and B2 with deal results 0, 1 and 2.
        DynamicObject[] bills = saveBills("0", "1", "2");
        Map<String, Object> done = service.markVerifBillDone(BIZ_OBJECT, ids(bills));
        // the dealing bill (2) is refused, the others are marked done
        assertEquals(false, done.get("success"));
        assertEquals(1, ((List<?>) done.get("failVerifBills")).size());
        DynamicObject[] stored = service.queryVerifBillsByIds("test_coordverifbill", ids(bills));
        Arrays.sort(stored, (a, b) -> a.getString("billno").compareTo(b.getString("billno")));
        // Marking done sets result 8 and keeps the previous result in predealresult, 0 for B0; B2
        // keeps its 2.
        assertEquals("8", stored[0].getString("dealresult"));
        assertEquals("0", stored[0].getString("predealresult"));
        assertEquals("2", stored[2].getString("dealresult"));

        // Undoing restores the kept result, so B0 goes back to 0.
        Map<String, Object> undone = service.unMarkVerifBillDone(BIZ_OBJECT, ids(stored[0], stored[1]));
        assertEquals(true, undone.get("success"));
        DynamicObject first = service.queryVerifBillsByIds("test_coordverifbill", ids(stored[0]))[0];
        assertEquals("0", first.getString("dealresult"));

        // Marking done without keeping the previous result leaves nothing to restore, so undoing
        // it fails.
        service.markVerifBillDoneWithoutPre(new DynamicObject[]{first});
        assertEquals(false, service.unMarkVerifBillDone(BIZ_OBJECT, ids(first)).get("success"));
        // Marking failed sets result 5.
        service.markVerifBillFail(new DynamicObject[]{first});
        assertEquals("5", service.queryVerifBillsByIds("test_coordverifbill", ids(first))[0].getString("dealresult"));
    }

    @Test
    void billsAreLookedUpByChangeRecord() {
        DynamicObject[] bills = saveBills("0", "1");
        // The map is keyed by change record id; B1's rule parameter has chgrecordid 101, so only
        // B1 comes back.
        Map<Long, List<DynamicObject>> byRecord = service.queryVerifBillByChgRecordId(BIZ_OBJECT, 101L);
        assertEquals(1, byRecord.size());
        assertEquals("B1", byRecord.get(101L).get(0).getString("billno"));
        // With no business object the lookup still finds record 100, and a record with no bill
        // gives an empty map.
        assertTrue(service.queryVerifBillByChgRecordId(null, 100L).containsKey(100L));
        assertTrue(service.queryVerifBillByChgRecordId(BIZ_OBJECT, 999L).isEmpty());
        assertEquals(2, service.queryVerifBillsByIds("test_coordverifbill", ids(bills)).length);
    }

    @Test
    void onDemandTriggerRunsTheEnabledPullJobOnce() {
        // An enabled pull job with the app id and the task class, numbered as pullJobNumber
        // returns.
        HRBaseServiceHelper jobs = new HRBaseServiceHelper("sch_job");
        DynamicObject job = jobs.generateEmptyDynamicObject();
        job.set("number", "test_coordpull");
        job.set("appid", APP);
        job.set("taskclassname", TestCoordTask.class.getName());
        job.set("enable", true);
        jobs.saveOne(job);
        // The trigger runs the enabled job once, leaving one task with status COMPLETED.
        new TestCoordSubService().triggerPullAndGenerate(1L);
        DynamicObject task = new HRBaseServiceHelper("sch_task").loadOne("status", new QFilter("job.id", "=", job.getPkValue()));
        assertEquals("COMPLETED", task.getString("status"));
        // the task's first run created the scene config
        assertNotNull(new HRBaseServiceHelper("hrcs_coordsceneconf").loadOne("id", new QFilter("scene.number", "=", SCENE)));

        // Once the job is disabled, a second trigger starts no task, so the count stays at one.
        job.set("enable", false);
        jobs.saveOne(job);
        new TestCoordSubService().triggerPullAndGenerate(1L);
        assertEquals(1, new HRBaseServiceHelper("sch_task").loadDynamicObjectArray(new QFilter("job.id", "=", job.getPkValue()).toArray()).length);
    }

    @Test
    void aBillWaitsWhileAnEarlierChangeOfTheSameEmployeeIsOpen() {
        // E001 gets bills 0 and 1 effective on days 1 and 5; bill 2 goes to E002 on day 3.
        DynamicObject employee = save("hrpi_employee", "empnumber", "E001");
        DynamicObject[] bills = saveBills("1", "1", "1");
        long[] days = {1, 5, 3};
        for (int i = 0; i < bills.length; i++) {
            DynamicObject param = bills[i].getDynamicObject("coordruleparam");
            param.set("employee", i < 2 ? employee : save("hrpi_employee", "empnumber", "E002"));
            param.set("effecttime_z", new java.util.Date(1700000000000L + days[i] * 86400000L));
            new HRBaseServiceHelper("test_coordruleparam").saveOne(param);
        }
        // Effecting bill 1 (E001, day 5) fails while bill 0 of the same employee, effective day 1,
        // is still open at result 1; bill 2 of E002 does not hold it back.
        Map<String, Object> result = service.effectVerifBill(service.queryVerifBillsByIds("test_coordverifbill", ids(bills[1]))[0]);
        assertEquals(false, result.get("success"));
        DynamicObject waiting = service.queryVerifBillsByIds("test_coordverifbill", ids(bills[1]))[0];
        // The waiting bill is set to failed (5) with status code 01, its failmsg the message
        // returned.
        assertEquals("5", waiting.getString("dealresult"));
        assertEquals("01", waiting.getString("statuscode"));
        assertEquals(result.get("message"), waiting.getString("failmsg"));
    }

    @Test
    void effectingWritesTheBusinessDataInOrderPerEmployee() {
        DynamicObject first = save("hrpi_employee", "empnumber", "E001");
        DynamicObject second = save("hrpi_employee", "empnumber", "E002");
        // the fourth bill stays open and its rule parameter has no employee
        DynamicObject[] bills = saveBills("1", "1", "1", "1");
        // Rows of employee, effect day and salary: E001 changes on days 1 and 3 with 100 and 300,
        // E002 on day 2 with no salary.
        Object[][] rows = {{first, 1L, "100"}, {first, 3L, "300"}, {second, 2L, null}};
        for (int i = 0; i < rows.length; i++) {
            DynamicObject param = bills[i].getDynamicObject("coordruleparam");
            param.set("employee", rows[i][0]);
            param.set("effecttime_z", new java.util.Date(1700000000000L + (Long) rows[i][1] * 86400000L));
            new HRBaseServiceHelper("test_coordruleparam").saveOne(param);
            bills[i].set("salary_job", rows[i][2] == null ? null : new java.math.BigDecimal((String) rows[i][2]));
        }
        // Saved again so the bills store their salaries.
        new HRBaseServiceHelper("test_coordverifbill").save(bills);

        // Bill 0, E001's earliest change, takes effect alone.
        assertEquals(true, service.effectVerifBill(bills[0]).get("success"));
        // Bill 1 succeeds now that E001's earlier bill is done, and bill 2 fails in saveBizObject,
        // so the batch reports success false with one succeeded bill.
        Map<String, Object> result = service.effectVerifBills(BIZ_OBJECT, ids(bills[1], bills[2]));
        assertEquals(false, result.get("success"));
        assertEquals(1, ((List<?>) result.get("successVerifBills")).size());
        DynamicObject[] stored = service.queryVerifBillsByIds("test_coordverifbill", ids(bills));
        Arrays.sort(stored, (a, b) -> a.getString("billno").compareTo(b.getString("billno")));
        assertEquals("8", stored[0].getString("dealresult"));
        assertEquals("8", stored[1].getString("dealresult"));
        // the app refused the bill without a salary
        assertEquals("5", stored[2].getString("dealresult"));
        // A refusal by the business service gets status code 30 and keeps its message, unlike the
        // 01 of a bill waiting on an earlier change.
        assertEquals("30", stored[2].getString("statuscode"));
        assertEquals("salary missing", stored[2].getString("failmsg"));
        DynamicObject[] written = new HRBaseServiceHelper("test_bizemp").loadDynamicObjectArray(new QFilter("number", "=", "E001").toArray());
        // Both E001 bills wrote a business row, for salaries 100 and 300.
        assertEquals(2, written.length);

        // the app's batch save reports the refused bill as a failure
        Map<String, Object> saved = new TestCoordBizService().saveBizObjects(new DynamicObject[]{stored[0], stored[2]});
        assertEquals(false, saved.get("success"));
        // failIds holds only the refused bill; stored[0] with salary 100 is saved.
        assertEquals(ids(stored[2]), saved.get("failIds"));
    }

    @Test
    void aBillIsDecodedIntoItsFieldGroups() {
        // Two field groups: jobinfo (alias job, type 1) holding salary, and extinfo (alias ext,
        // type 2) holding note.
        DynamicObjectCollection groups = bizObject.getDynamicObjectCollection("fieldgroupentry");
        String[][] groupRows = {{"jobinfo", "job", "1", "salary"}, {"extinfo", "ext", "2", "note"}};
        for (String[] row : groupRows) {
            DynamicObject group = groups.addNew();
            group.set("groupnumber", row[0]);
            group.set("alias", row[1]);
            group.set("grouptype", row[2]);
            group.getDynamicObjectCollection("fieldentry").addNew().set("fieldnumber", row[3]);
        }
        bizObject.set("versioncovertype", "1");
        new HRBaseServiceHelper("hrcs_coordbizobject").saveOne(bizObject);
        DynamicObject bill = saveBills("1")[0];
        // A bill field is named field, underscore, group alias, so salary_job decodes as salary in
        // jobinfo.
        bill.set("salary_job", new java.math.BigDecimal("5000"));
        Map<String, Object> result = new HashMap<>();
        // Further results travel serialized as Base64 in resultbase64: grade_job joins jobinfo as
        // grade, and remark_unknown has an alias no group has.
        result.put("grade_job", "G3");
        result.put("remark_unknown", "moved");
        bill.set("resultbase64", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(result));

        Map<String, Map<String, Object>> decoded = service.resolveVerifBillToMap(bill);
        assertEquals(new java.math.BigDecimal("5000"), decoded.get("jobinfo").get("salary"));
        assertEquals("G3", decoded.get("jobinfo").get("grade"));
        // values of no known group, and the business object's settings, go to the group of type 2
        assertEquals("moved", decoded.get("extinfo").get("remark"));
        assertEquals("1", decoded.get("extinfo").get("versioncovertype"));
    }

    /** Employees as hrpi keeps them (each its own version), with an assignment and a primary position relation each. */
    private DynamicObject[] saveStaff(String... numbers) {
        // One stage shared by every assignment and relation.
        DynamicObject stage = save("hrpi_empstage", "number", "S1");
        DynamicObject[] relations = new DynamicObject[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            DynamicObject employee = save("hrpi_employee", "empnumber", numbers[i]);
            // Each employee is its own business object (boid equals id), not current, status 1,
            // valid from time 0 to 4102444800000 ms, which covers the change instants used below,
            // 1700000000000 plus a few days.
            employee.set("boid", employee.getLong("id"));
            employee.set("iscurrentversion", "0");
            employee.set("datastatus", "1");
            employee.set("bsed", new java.util.Date(0L));
            employee.set("bsled", new java.util.Date(4102444800000L));
            new HRBaseServiceHelper("hrpi_employee").saveOne(employee);
            DynamicObject assignment = save("hrpi_assignment", "number", "A" + numbers[i]);
            assignment.set("employee", employee);
            assignment.set("empstage", stage);
            assignment.set("isprimary", true);
            new HRBaseServiceHelper("hrpi_assignment").saveOne(assignment);
            // One primary, latest-in-time position relation per employee, with admin orgs ORG0,
            // ORG1 and so on; these relations are returned.
            relations[i] = save("hrpi_empposorgrel", "employee", employee);
            relations[i].set("assignment", assignment);
            relations[i].set("empstage", stage);
            relations[i].set("adminorg", save("bos_org", "number", "ORG" + i));
            relations[i].set("isprimary", true);
            relations[i].set("ismaxtimeseqrecord", true);
            new HRBaseServiceHelper("hrpi_empposorgrel").saveOne(relations[i]);
        }
        // The scene gets an employee input exposing empnumber, which the parameter previews return
        // under plainParams as hrpi_employee's empnumber.
        DynamicObject scene = new HRBaseServiceHelper("brm_scene").loadOne(new QFilter("number", "=", SCENE).toArray());
        DynamicObject input = scene.getDynamicObjectCollection("sceneinputparams").addNew();
        input.set("inputnumber", "employee");
        input.set("inputparamstype", "dynamicObject");
        input.set("inputobject", save("bos_entityobject", "number", "hrpi_employee"));
        input.set("inputdynprop", "[{\"Name\":\"empnumber\"}]");
        new HRBaseServiceHelper("brm_scene").saveOne(scene);
        return relations;
    }

    /** A change record of an employee's position relation, the relation's new state kept as the record's JSON. */
    private DynamicObject saveChgRecord(DynamicObject relation, long day) {
        DynamicObject record = new HRBaseServiceHelper("hpfs_chgrecord").generateEmptyDynamicObject();
        record.set("employee", relation.getDynamicObject("employee"));
        // Effective at the base instant plus the given days, changed now, status 1.
        record.set("effecttime", new java.util.Date(1700000000000L + day * 86400000L));
        record.set("modifytime", new java.util.Date());
        record.set("datastatus", "1");
        // One entry for the relation: its entity, its id and its stored state as JSON in
        // dataafter_tag.
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").addNew();
        entry.set("chgentity", save("bos_entityobject", "number", "hrpi_empposorgrel"));
        entry.set("dataid", relation.getLong("id"));
        // The relation is loaded again so the JSON holds what was saved, including fields set
        // after save returned.
        entry.set("dataafter_tag", kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer
                .convertDynamicObjectToJson(new HRBaseServiceHelper("hrpi_empposorgrel").loadOne(relation.getPkValue())));
        new HRBaseServiceHelper("hpfs_chgrecord").saveOne(record);
        return record;
    }

    @Test
    void ruleParametersArePreviewedFromAChangeRecordOrFromEmployeeData() {
        DynamicObject[] relations = saveStaff("E001", "E002");
        HrcsEmployeeCoordPubService pub = new HrcsEmployeeCoordPubService();
        // Each relation id maps to a date; 999 is no saved relation.
        Map<Long, java.util.Date> dates = new HashMap<>();
        dates.put(relations[0].getLong("id"), new java.util.Date());
        dates.put(relations[1].getLong("id"), new java.util.Date());
        dates.put(999L, new java.util.Date());
        Map<Long, Map<String, Object>> byEmployee = pub.generateParamByEmployeeInfo("hrpi_empposorgrel", dates, SCENE);
        // an unknown relation gives no parameters
        assertEquals(2, byEmployee.size());
        // plainParams holds the scene's input values by entity, here E002's employee number.
        Map<?, ?> plain = (Map<?, ?>) byEmployee.get(relations[1].getLong("id")).get("plainParams");
        assertEquals("E002", ((Map<?, ?>) plain.get("hrpi_employee")).get("empnumber"));

        DynamicObject record = saveChgRecord(relations[0], 1);
        assertEquals(record.getLong("id"), pub.queryChgRecordById(record.getLong("id")).getLong("id"));
        // From the record, the relation comes back under entityParams and the employee number
        // under plainParams; an unknown record id gives null.
        Map<String, Object> byRecord = pub.generateParamByChgRecordId(record.getLong("id"), SCENE);
        Map<?, ?> entities = (Map<?, ?>) byRecord.get("entityParams");
        assertEquals(relations[0].getLong("id"), ((DynamicObject) entities.get("hrpi_empposorgrel")).getLong("id"));
        assertEquals("E001", ((Map<?, ?>) ((Map<?, ?>) byRecord.get("plainParams")).get("hrpi_employee")).get("empnumber"));
        assertNull(pub.generateParamByChgRecordId(12345L, SCENE));
    }

    /** A brm policy as the rule admin keeps it: rows of conditions on the input with their results, and a default result. */
    private static Long policy(String number, Object[][] rules, String field, Object defaultValue) {
        // Each rule becomes an expression group numbered the policy number plus its index
        // (SALARY0, SALARY1), with one equality condition of rule[0] against rule[1] and one
        // result setting field to rule[2].
        List<Map<String, Object>> groups = new java.util.ArrayList<>();
        for (Object[] rule : rules) {
            Map<String, Object> group = new HashMap<>();
            group.put("number", number + groups.size());
            group.put("conditions", java.util.Collections.singletonList(entry("param", rule[0], "operator", "=", "value", rule[1])));
            group.put("results", java.util.Collections.singletonList(entry("field", field, "value", rule[2])));
            groups.add(group);
        }
        // Created enabled through the brm policy service; the new policy's id is read from
        // policyId in the answer.
        Map<String, Object> policy = entry("policyNumber", number, "policyName", number, "policyStatus", "Enable");
        policy.put("exprGroups", groups);
        policy.put("defaultResults", java.util.Collections.singletonList(entry("field", field, "value", defaultValue)));
        return (Long) ((Map<?, ?>) DispatchServiceHelper.invokeBizService("hrmp", "brm", "IBRMPolicyService", "addPolicyWithStatus", policy)).get("policyId");
    }

    /**
     * Builds a map from alternating keys and values, so entry("a", 1, "b", 2) gives a to 1 and b
     * to 2; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> entry(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    void theScheduledPullTurnsChangeRecordsIntoBills() {
        // Four employees whose changes fall on days 1 to 4.
        DynamicObject[] relations = saveStaff("E001", "E002", "E003", "E004");
        // E003 has no version on the day of its change: its record is refused
        DynamicObject late = new HRBaseServiceHelper("hrpi_employee").loadOne(relations[2].getLong("employee.id"));
        // 1800000000000 lies after every change instant here (1700000000000 plus at most four
        // days), so E003 has no version yet on day 3.
        late.set("bsed", new java.util.Date(1800000000000L));
        new HRBaseServiceHelper("hrpi_employee").saveOne(late);
        // the scene hands the admin org of the position relation to the rules (adminorg_c)
        DynamicObject scene = new HRBaseServiceHelper("brm_scene").loadOne(new QFilter("number", "=", SCENE).toArray());
        DynamicObject input = scene.getDynamicObjectCollection("sceneinputparams").addNew();
        input.set("inputnumber", "c");
        input.set("inputparamstype", "dynamicObject");
        input.set("inputobject", save("bos_entityobject", "number", "hrpi_empposorgrel"));
        input.set("inputdynprop", "[{\"Name\":\"adminorg\"}]");
        new HRBaseServiceHelper("brm_scene").saveOne(scene);
        // the HR business unit serving the employees' orgs for the business object's business type
        DynamicObject hrBu = save("bos_org", "number", "HRBU");
        DynamicObject bizType = save("bos_entityobject", "number", "test_biztype");
        bizObject.set("bussinessfield", bizType);
        bizObject.set("policyscene", scene);
        new HRBaseServiceHelper("hrcs_coordbizobject").saveOne(bizObject);
        for (DynamicObject relation : relations) {
            DynamicObject row = save("hrcs_hrbustrategy", "adminorg", relation.getDynamicObject("adminorg"));
            row.set("businesstype", bizType.getLong("id"));
            row.set("hrbu", hrBu);
            row.set("strategytype", 1010L);
            new HRBaseServiceHelper("hrcs_hrbustrategy").saveOne(row);
        }
        // the unit's coordination config: a rule scheme whose value policy fills the salary, a strategy whose policy picks the deal way
        DynamicObject scheme = save("hrcs_coordrulesch", "number", "SCH1");
        // The scheme is enabled, in status C and owned by HRBU; its current log row is what bills
        // later record as coordruleschsnap.
        scheme.set("enable", "1");
        scheme.set("status", "C");
        scheme.set("createorg", hrBu);
        new HRBaseServiceHelper("hrcs_coordrulesch").saveOne(scheme);
        DynamicObject schemeLog = save("hrcs_coordruleschlog", "coordrulesch", scheme);
        schemeLog.set("iscurrent", "1");
        new HRBaseServiceHelper("hrcs_coordruleschlog").saveOne(schemeLog);
        DynamicObject fieldRule = save("hrcs_coordfieldrule", "coordrulesch", scheme);
        // Value policy on salary_job: E001 gives 5000, E002 6000, anyone else 0.
        fieldRule.set("valuepolicy", new HRBaseServiceHelper("brm_policy").loadOne(policy("SALARY",
                new Object[][]{{"employee.empnumber", "E001", 5000}, {"employee.empnumber", "E002", 6000}}, "salary_job", 0)));
        new HRBaseServiceHelper("hrcs_coordfieldrule").saveOne(fieldRule);
        DynamicObject strategy = save("hrcs_coordstrategy", "number", "STR1");
        strategy.set("coordbizobject", bizObject);
        strategy.set("createorg", hrBu);
        // Deal-way policy on coordstrategy: E001 gives 1, E002 gives 3, anyone else 0.
        strategy.set("policy", new HRBaseServiceHelper("brm_policy").loadOne(policy("DEALWAY",
                new Object[][]{{"employee.empnumber", "E001", "1"}, {"employee.empnumber", "E002", "3"}}, "coordstrategy", "0")));
        new HRBaseServiceHelper("hrcs_coordstrategy").saveOne(strategy);
        // The enabled app config ties HRBU to the business object, scheme and strategy; bills
        // record its id as coordapplyconf.
        DynamicObject config = save("hrcs_coordappcfg", "org", hrBu);
        config.set("coordbizobject", bizObject);
        config.set("coordrulesch", scheme);
        config.set("coordstrategy", strategy);
        config.set("enable", "1");
        new HRBaseServiceHelper("hrcs_coordappcfg").saveOne(config);
        // Deploys a process for the bill entity; E002's bill, deal way 3, is later numbered and
        // submitted.
        kd.bos.servicehelper.workflow.WorkflowServiceHelper.deployProcDef("test_coordverifbill");
        // Changes on days 1, 2, 3 and 4, one per employee.
        DynamicObject[] records = {saveChgRecord(relations[0], 1), saveChgRecord(relations[1], 2), saveChgRecord(relations[2], 3),
                saveChgRecord(relations[3], 4)};
        TestCoordTask task = new TestCoordTask();

        // the first run creates the scene config, which has no start date yet
        task.execute(kd.bos.context.RequestContext.get(), new HashMap<>());
        HRBaseServiceHelper confs = new HRBaseServiceHelper("hrcs_coordsceneconf");
        DynamicObject conf = confs.loadOne("startdate,latestpulldate,failmsg", new QFilter("scene.number", "=", SCENE).toArray());
        // Without a start date the run stops, and its failure message names the config entity.
        assertTrue(conf.getString("failmsg").contains("hrcs_coordsceneconf"));
        // Start date an hour back, so the next run reaches the records just changed.
        conf.set("startdate", new java.util.Date(System.currentTimeMillis() - 3600000L));
        confs.saveOne(conf);
        // a queued priority record that no longer exists is dropped, and the pull goes on
        DynamicObject queued = save("hrcs_coordprichgrecord", "chgrecordid", 999L);
        queued.set("scenenumber", SCENE);
        queued.set("coordappid", APP);
        new HRBaseServiceHelper("hrcs_coordprichgrecord").saveOne(queued);

        // The second run sets latestpulldate, clears failmsg and empties the priority queue,
        // dropping the queued record 999.
        task.execute(kd.bos.context.RequestContext.get(), new HashMap<>());
        conf = confs.loadOne("startdate,latestpulldate,failmsg", new QFilter("scene.number", "=", SCENE).toArray());
        assertNotNull(conf.getDate("latestpulldate"));
        assertEquals("", conf.getString("failmsg"));
        assertEquals(0, new HRBaseServiceHelper("hrcs_coordprichgrecord").loadDynamicObjectArray(new QFilter[0]).length);
        // Every record gets a rule parameter, E003's refused one included.
        DynamicObject[] params = new HRBaseServiceHelper("test_coordruleparam").loadDynamicObjectArray(new QFilter("chgrecordid", "in", ids(records)).toArray());
        assertEquals(4, params.length);
        DynamicObject refused = Arrays.stream(params).filter(p -> p.getLong("chgrecordid") == records[2].getLong("id")).findFirst().get();
        assertEquals("effect date out of range", refused.getString("failmessage"));
        // The refused record has no bill.
        assertTrue(service.queryVerifBillByChgRecordId(BIZ_OBJECT, records[2].getLong("id")).isEmpty());
        DynamicObject[] bills = new DynamicObject[4];
        // The bills of E001, E002 and E004 each refer to the app config and the current scheme log
        // row.
        for (int i : new int[]{0, 1, 3}) {
            bills[i] = service.queryVerifBillByChgRecordId(BIZ_OBJECT, records[i].getLong("id")).get(records[i].getLong("id")).get(0);
            assertEquals(config.getLong("id"), bills[i].getLong("coordapplyconf.id"));
            assertEquals(schemeLog.getLong("id"), bills[i].getLong("coordruleschsnap"));
        }
        // E001: salary 5000 by the value rule, dealt automatically, its business row written
        assertEquals("1", bills[0].getString("dealway"));
        assertEquals("8", bills[0].getString("dealresult"));
        assertEquals(0, new java.math.BigDecimal("5000").compareTo(bills[0].getBigDecimal("salary_job")));
        DynamicObject written = new HRBaseServiceHelper("test_bizemp").loadOne("phone", new QFilter("number", "=", "E001").toArray());
        assertEquals("5000", written.getString("phone"));
        // E002: to be verified, numbered and submitted to its workflow
        assertEquals("3", bills[1].getString("dealway"));
        assertEquals("2", bills[1].getString("dealresult"));
        assertTrue(bills[1].getString("billno").startsWith("TEST_COORDVERIFBILL-"));
        // E004: the strategy rule refuses it, no business row
        assertEquals("0", bills[3].getString("dealway"));
        assertEquals("9", bills[3].getString("dealresult"));
        assertNull(new HRBaseServiceHelper("test_bizemp").loadOne("phone", new QFilter("number", "=", "E004").toArray()));
        // the rule input of a stored bill is rebuilt from its change record
        Map<DynamicObject, Map<String, Object>> inputs = service.getVerBillMap(BIZ_OBJECT, ids(bills[0]));
        // One entry, keyed by the one bill asked for.
        assertEquals(1, inputs.size());
        assertNotNull(inputs.values().iterator().next());
    }

    @Test
    void aRuleResultWritesALongFieldOfTheBillExactly() {
        DynamicObject bill = new HRBaseServiceHelper("test_coordverifbill").generateEmptyDynamicObject();
        // The result is a 13-digit string; the long field revokedbillid reads back 1234567890123
        // exactly.
        HRCoordServiceHelper.setVerifBill(bill, entry("revokedbillid", "1234567890123"), true);
        assertEquals(1234567890123L, bill.getLong("revokedbillid"));
    }

    @Test
    void retryRegeneratesTheBillsOfTheirChangeRecords() {
        DynamicObject[] relations = saveStaff("E001", "E002");
        DynamicObject[] records = {saveChgRecord(relations[0], 1), saveChgRecord(relations[1], 2)};
        // Start date an hour back, so one run pulls both records; creating the config here spares
        // the first failing run the pull test needs.
        service.generateCoordSceneConf(new java.util.Date(System.currentTimeMillis() - 3600000L));
        new TestCoordTask().execute(kd.bos.context.RequestContext.get(), new HashMap<>());
        DynamicObject first = service.queryVerifBillByChgRecordId(BIZ_OBJECT, records[0].getLong("id")).get(records[0].getLong("id")).get(0);
        DynamicObject second = service.queryVerifBillByChgRecordId(BIZ_OBJECT, records[1].getLong("id")).get(records[1].getLong("id")).get(0);
        // Both bills are marked failed (5) before the retry.
        service.markVerifBillFail(new DynamicObject[]{first, second});
        // E002 has no version on the day of its change any more
        DynamicObject employee = new HRBaseServiceHelper("hrpi_employee").loadOne(relations[1].getLong("employee.id"));
        employee.set("bsed", new java.util.Date(1800000000000L));
        new HRBaseServiceHelper("hrpi_employee").saveOne(employee);

        // Retry builds each bill again from its change record: E001's comes back at 0, while
        // E002's fails with status code 20 and the same out-of-range message the pull gives.
        Map<String, Object> result = service.retryPullAndGenerate(BIZ_OBJECT, ids(first, second));
        assertEquals(true, result.get("success"));
        DynamicObject[] stored = service.queryVerifBillsByIds("test_coordverifbill", ids(first, second));
        Map<Long, DynamicObject> byId = new HashMap<>();
        Arrays.stream(stored).forEach(bill -> byId.put(bill.getLong("id"), bill));
        assertEquals("0", byId.get(first.getLong("id")).getString("dealresult"));
        assertEquals("5", byId.get(second.getLong("id")).getString("dealresult"));
        assertEquals("20", byId.get(second.getLong("id")).getString("statuscode"));
        assertEquals("effect date out of range", byId.get(second.getLong("id")).getString("failmsg"));
    }
}
