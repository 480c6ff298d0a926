/*
 * Tests the business-rule services against an in-memory host that is restarted on an empty store
 * before each test. The tests cover whether a base-data record is referenced, which rules load for
 * an entity and in what order, how rules drawn from the rule library validate the rows of a save,
 * and how formulas are checked against an entity's fields. Each test saves its own object types,
 * libraries and rules through HRBaseServiceHelper or HostSupport, then calls a service or runs a
 * save and compares ordered lists or messages. The employee helper builds unsaved test_bizemp
 * objects that have one education row per school.
 */
package kd.hr.hbp.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.bizrule.helper.FunctionExprHelper;
import kd.hr.hbp.business.bizrule.reposity.ValidateBizRuleService;
import kd.hr.hbp.business.bizrule.service.BizRuleServiceHepler;
import kd.hr.hbp.business.bizrule.validate.test.TimeBizruleValidatorAbstract;
import kd.hr.hbp.business.bizrule.validate.validator.BizValidateContext;
import kd.hr.hbp.business.bizrule.validate.validator.BizValidateFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class BizRuleServiceTest {

    @BeforeEach
    void setUp() {
        // HostSupport.start clears MemoryStore before starting the host, so rows saved by one test
        // never reach the next.
        HostSupport.start();
    }

    @Test
    void tellsWhetherABaseDataRecordIsReferenced() {
        // Records test_person as a type that refers to test_dept, which gives the reference check
        // below a referencing type to search.
        HRBaseServiceHelper refs = new HRBaseServiceHelper("bos_objecttyperef");
        DynamicObject ref = refs.generateEmptyDynamicObject();
        ref.set("frefobjecttypeid", "test_dept");
        ref.set("fobjecttypeid", "test_person");
        refs.saveOne(ref);
        // savePersons also saves department D01 and points the person at it, so D01 becomes the
        // referenced department.
        DynamicObject[] persons = HostSupport.savePersons(new Object[] {"P1", "Ann", 30});
        long usedDept = persons[0].getDynamicObject("dept").getLong("id");
        HRBaseServiceHelper depts = new HRBaseServiceHelper("test_dept");
        // D02 is saved, but no person points at it, which gives the unreferenced case.
        DynamicObject unused = depts.generateEmptyDynamicObject();
        unused.set("number", "D02");
        depts.saveOne(unused);

        assertTrue(BizRuleServiceHepler.isRefrenced("test_dept", usedDept));
        assertFalse(BizRuleServiceHepler.isRefrenced("test_dept", unused.getLong("id")));
        // Id 0 matches no saved record; the expected result is false, not an exception.
        assertFalse(BizRuleServiceHepler.isRefrenced("test_dept", 0L));
    }

    @Test
    void loadsTheEnabledRulesOfAnEntityInValidateOrder() {
        // Both object types are saved so that each rule below can point its entity at test_bizemp
        // or at a different entity.
        HRBaseServiceHelper types = new HRBaseServiceHelper("bos_objecttype");
        DynamicObject emp = types.generateEmptyDynamicObject();
        emp.set("number", "test_bizemp");
        types.saveOne(emp);
        DynamicObject other = types.generateEmptyDynamicObject();
        other.set("number", "test_person");
        types.saveOne(other);
        HRBaseServiceHelper rules = new HRBaseServiceHelper("hrcs_bizrule");
        // Each row is number, entity, enable flag and validate index. Of the four, only R1 and R2
        // are enabled rules of test_bizemp: R3 is disabled and R4 belongs to test_person. The
        // expected list is therefore R2 (index 1) before R1 (index 3).
        Object[][] rows = {{"R1", emp, "1", 3}, {"R2", emp, "1", 1}, {"R3", emp, "0", 2}, {"R4", other, "1", 0}};
        for (Object[] row : rows) {
            DynamicObject rule = rules.generateEmptyDynamicObject();
            rule.set("number", row[0]);
            rule.set("entity", row[1]);
            rule.set("enable", row[2]);
            rule.set("validateindex", row[3]);
            rules.saveOne(rule);
        }
        List<String> numbers = new ArrayList<>();
        // The values are read in iteration order, so the assertion checks the map's order as well
        // as its contents.
        ValidateBizRuleService.getBizRuleList("test_bizemp").values().forEach(rule -> numbers.add(rule.getString("number")));
        assertEquals(Arrays.asList("R2", "R1"), numbers);
    }

    @Test
    void businessRulesValidateTheRowsOfASave() {
        HRBaseServiceHelper types = new HRBaseServiceHelper("bos_objecttype");
        DynamicObject emp = types.generateEmptyDynamicObject();
        emp.set("number", "test_bizemp");
        types.saveOne(emp);
        // type, field or class, level, expression, message, checknull
        Object[][] libraries = {{"mustinput", "phone", "2", null, null, false},
            {"format", "phone", "2", "1\\d{10}", null, true},
            {"mustinput", "school", "2", null, null, false},
            {"mustinput", "dept", "2", null, null, false},
            {"function", null, "2", "workyears >= 0", "Work years must not be negative", false},
            {"custom", TimeBizruleValidatorAbstract.class.getName(), "1", null, null, false},
            {"format", "workyears", "2", "\\d", "not text", false}};
        // Each library row becomes one rule, R0 to R6, on test_bizemp for save and submit, with
        // validateindex equal to its row index. The expected messages for a record follow that row
        // order.
        HRBaseServiceHelper libs = new HRBaseServiceHelper("hrcs_bizrulelibrary");
        HRBaseServiceHelper rules = new HRBaseServiceHelper("hrcs_bizrule");
        for (int i = 0; i < libraries.length; i++) {
            DynamicObject lib = libs.generateEmptyDynamicObject();
            lib.set("validatetype", libraries[i][0]);
            // A custom row names a validator class in serviceclass; every other type names the
            // field it checks in field.
            lib.set("custom".equals(libraries[i][0]) ? "serviceclass" : "field", libraries[i][1]);
            lib.set("level", libraries[i][2]);
            lib.set("expression", libraries[i][3]);
            lib.set("validatemsg", libraries[i][4]);
            // Only the phone format row sets checknull to true. noPhone's empty phone draws just
            // the must-input message and no format message.
            lib.set("checknull", libraries[i][5]);
            libs.saveOne(lib);
            DynamicObject rule = rules.generateEmptyDynamicObject();
            rule.set("number", "R" + i);
            rule.set("entity", emp);
            rule.set("enable", "1");
            rule.set("applyoperation", "save,submit");
            rule.set("bizrulelibrary", lib);
            rule.set("validateindex", i);
            rules.saveOne(rule);
        }
        DynamicObject dept = new HRBaseServiceHelper("test_dept").generateEmptyDynamicObject();
        dept.set("number", "D01");
        new HRBaseServiceHelper("test_dept").saveOne(dept);
        // One day ahead of now (86,400,000 ms). This date passes the custom rule, while bad uses
        // the epoch and gets that rule's message; level 1 on the custom row makes it a Warning,
        // and level 2 on the others makes an Error.
        Date future = new Date(System.currentTimeMillis() + 86_400_000L);
        // good passes every rule: an 11-digit phone starting with 1, a department, non-negative
        // work years, a future date and a school.
        DynamicObject good = employee("13800000001", dept, 3, future, "Eastern School");
        // bad breaks the phone format, the required dept, the work-years formula and the date
        // rule, and the expected messages list them in that rule order.
        DynamicObject bad = employee("12a", null, -1, new Date(0L), "Eastern School");
        // noPhone adds a second, empty school row, and the expected message names row 2 of
        // eduentry, so the must-input school check reports each blank entry row separately.
        DynamicObject noPhone = employee("", dept, 0, future, "Eastern School", "");

        OperationResult result = OperationServiceHelper.executeOperate("save", "test_bizemp",
                new DynamicObject[] {good, bad, noPhone}, OperateOption.create());

        assertFalse(result.isSuccess());
        // A TreeMap groups the messages by primary key, and within one record it keeps the order
        // in which the validators report them.
        Map<Object, List<String>> messages = new TreeMap<>();
        for (ValidateResult validator : result.getValidateResult().getValidateErrors()) {
            for (OperateInfo info : validator.getAllErrorInfo()) {
                messages.computeIfAbsent(info.getPkValue(), k -> new ArrayList<>()).add(info.getLevel() + ":" + info.getMessage());
            }
        }
        // good has no entry in the map, so get returns null.
        assertEquals(null, messages.get(good.getPkValue()));
        assertEquals(Arrays.asList("Error:“Phone”格式不符合要求，请修改。", "Error:请填写“dept”。",
                "Error:Work years must not be negative", "Warning:日期早于当前日期, 请修正。"), messages.get(bad.getPkValue()));
        assertEquals(Arrays.asList("Error:请填写“Phone”。", "Error:请填写“eduentry”第2行：“School”。"), messages.get(noPhone.getPkValue()));
        // Only good is stored. The save drops the records that have errors but still writes the
        // valid one, so a failed result does not mean nothing was saved.
        assertEquals(1, QueryServiceHelper.query("test_bizemp", "id", null).size());
        assertTrue(QueryServiceHelper.exists("test_bizemp", good.getPkValue()));

        // A custom library with no serviceclass yields no validator, and the factory throws
        // KDBizException for it.
        DynamicObject unknown = libs.generateEmptyDynamicObject();
        unknown.set("validatetype", "custom");
        assertThrows(KDBizException.class, () -> BizValidateFactory.getBizValidate(new BizValidateContext(), unknown, 0));
    }

    @Test
    void rulesWithoutALevelCheckEveryRecordOfTheBatch() {
        // These rules set no level and apply only to save; HostSupport.save builds each object
        // from name/value pairs.
        DynamicObject emp = HostSupport.save("bos_objecttype", "number", "test_bizemp");
        // Each row gives the validate type, the property that names the target, the target itself
        // and the expression.
        Object[][] libraries = {{"format", "field", "phone", "1\\d{10}"}, {"mustinput", "field", "dept", null},
            {"custom", "serviceclass", TimeBizruleValidatorAbstract.class.getName(), null}};
        for (int i = 0; i < libraries.length; i++) {
            DynamicObject lib = HostSupport.save("hrcs_bizrulelibrary", "validatetype", libraries[i][0],
                    libraries[i][1], libraries[i][2], "expression", libraries[i][3]);
            HostSupport.save("hrcs_bizrule", "number", "R" + i, "entity", emp, "enable", "1",
                    "applyoperation", "save", "bizrulelibrary", lib, "validateindex", i);
        }
        DynamicObject dept = HostSupport.save("test_dept", "number", "D01");
        // noDate has a valid phone and dept but a null date, and no message is expected for it, so
        // the date rule does not report a null date.
        DynamicObject noDate = employee("13800000001", dept, 3, null, "Eastern School");
        // bad fails the phone format, dept and date rules. With no level set, all three are
        // expected as Error, including the date rule that was a Warning at level 1 in the test
        // above.
        DynamicObject bad = employee("12a", null, 3, new Date(0L), "Eastern School");

        OperationResult result = OperationServiceHelper.executeOperate("save", "test_bizemp",
                new DynamicObject[] {noDate, bad}, OperateOption.create());

        List<String> messages = new ArrayList<>();
        for (ValidateResult validator : result.getValidateResult().getValidateErrors()) {
            for (OperateInfo info : validator.getAllErrorInfo()) {
                // Each message is prefixed with whether it belongs to bad, so the assertion shows
                // that all three failures fall on bad and none on noDate.
                messages.add(info.getPkValue().equals(bad.getPkValue()) + ":" + info.getLevel() + ":" + info.getMessage());
            }
        }
        assertEquals(Arrays.asList("true:Error:“Phone”格式不符合要求，请修改。", "true:Error:请填写“dept”。",
                "true:Error:日期早于当前日期, 请修正。"), messages);
    }

    @Test
    void checksAFormulaAgainstTheFieldsOfAnEntity() {
        // Expressions that use workyears, school and dept.name, or only constants, are valid for
        // test_bizemp and return null.
        assertEquals(null, FunctionExprHelper.validateExpr("workyears + 1 > 2", "test_bizemp"));
        assertEquals(null, FunctionExprHelper.validateExpr("school = 'A' and dept.name = 'HR'", "test_bizemp"));
        assertEquals(null, FunctionExprHelper.validateExpr("1 + 2", "test_bizemp"));
        // salary is not one of the fields that employee sets on test_bizemp, and the parse fails
        // with a configuration message; an unknown function is reported with its name in the
        // message.
        assertEquals("表达式解析出错：“表达式参数配置有误”。", FunctionExprHelper.validateExpr("salary > 0", "test_bizemp"));
        assertEquals("表达式解析出错：“undefined function: FOO”。", FunctionExprHelper.validateExpr("FOO(workyears)", "test_bizemp"));
    }

    /**
     * Builds an unsaved test_bizemp with one eduentry row per school, in the order given; passing
     * no schools leaves the entry empty.
     */
    private static DynamicObject employee(String phone, DynamicObject dept, int workyears, Date date, String... schools) {
        DynamicObject employee = new HRBaseServiceHelper("test_bizemp").generateEmptyDynamicObject();
        employee.set("phone", phone);
        employee.set("dept", dept);
        employee.set("workyears", workyears);
        employee.set("datefield", date);
        for (String school : schools) {
            employee.getDynamicObjectCollection("eduentry").addNew().set("school", school);
        }
        return employee;
    }
}
