/*
 * Tests FunctionSubPageService, which turns expressions written with bracketed display names into
 * a stored form of "$number$" tokens and back, and runs stored expressions through a named
 * execution service class. parseFunctionExpr reports problems by appending to the StringBuilder it
 * is given and returning null. The tests clear that builder between failing cases so each message
 * can be compared alone. setUp saves two test_dept records, and their ids appear in the expected
 * expression strings.
 */
package kd.hr.hbp.business.service.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class FunctionSubPageServiceTest {
    /**
     * JSON mapping each bracketed display name to the field number that parseFunctionExpr
     * substitutes, so "[工龄]" becomes "$workyears$".
     */
    private static final String FIELDS = "{\"[部门.名称]\": \"dept.name\", \"[工龄]\": \"workyears\", \"[性别]\": \"gender\", "
            + "\"[员工.姓名]\": \"emp.name\"}";
    private final FunctionSubPageService service = new FunctionSubPageService();
    /**
     * Ends up holding the id of the last department saved, Sales, which is the name the
     * expressions look up.
     */
    private Object deptId;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        HRBaseServiceHelper depts = new HRBaseServiceHelper("test_dept");
        for (String name : new String[] {"Finance", "Sales"}) {
            DynamicObject dept = depts.generateEmptyDynamicObject();
            // The number is the first three letters uppercased: "Finance" gives "FIN" and "Sales"
            // gives "SAL".
            dept.set("number", name.substring(0, 3).toUpperCase());
            dept.set("name", name);
            depts.saveOne(dept);
            deptId = dept.getPkValue();
        }
    }

    @Test
    void convertsExpressionsBetweenDisplayAndStoredForm() {
        StringBuilder errors = new StringBuilder();
        // With no function call, isUseFunc is false and refFieldNums holds only the one field
        // used.
        Map<String, Object> plain = service.parseFunctionExpr(errors, "[工龄] * 2 + 1", FIELDS);
        assertEquals("$workyears$ * 2 + 1", plain.get("runExpr"));
        assertEquals(new HashSet<>(Arrays.asList("workyears")), plain.get("refFieldNums"));
        assertEquals(false, plain.get("isUseFunc"));

        Map<String, String> baseData = new HashMap<>();
        // These two maps mark which tokens are base data (with the entity to search by name) and
        // which are enums (with their entity). Names are turned into ids only for tokens listed
        // here.
        baseData.put("$dept.name$", "test_dept");
        baseData.put("$emp.name$", "test_dept");
        Map<String, String> enums = new HashMap<>();
        enums.put("$gender$", "test_bizemp");
        Map<String, Object> parsed = service.parseFunctionExpr(errors,
                "[部门.名称] = \"Sales\" and [性别] = \"女\" and getSelfUserId([员工.姓名]) != \"\"", FIELDS, baseData, enums);
        assertEquals("", errors.toString());
        // In the run form each base-data name token becomes its ".id" counterpart and "Sales"
        // becomes the stored id. The enum text becomes its value "2", and the empty "" literal is
        // written as ''.
        assertEquals("$dept.id$ = " + deptId + " and $gender$ = \"2\" and getSelfUserId($emp.id$) != ''", parsed.get("runExpr"));
        // The view form keeps the ".name" tokens but still carries the id and the enum value.
        assertEquals("$dept.name$ = " + deptId + " and $gender$ = \"2\" and getSelfUserId($emp.name$) != ''", parsed.get("viewExpr"));
        // Referenced fields include both the ".name" tokens written and the ".id" tokens they were
        // turned into.
        assertEquals(new HashSet<>(Arrays.asList("dept.name", "gender", "emp.name", "dept.id", "emp.id")), parsed.get("refFieldNums"));
        assertEquals(true, parsed.get("isUseFunc"));

        List<Map<String, Object>> fields = Arrays.asList(field("部门.名称", "dept.name", "test_dept", null),
                field("性别", "gender", null, "test_bizemp"), field("工龄", "workyears", null, null));
        // replaceFieldName reverses the conversion using the field list. It turns the id back into
        // "Sales" and "2" back into the enum's display text, and wraps each field number in its
        // bracketed name; workyears, neither base data nor enum, only gets renamed.
        assertEquals("[部门.名称] = \"Sales\" and [性别] = \"女\" and [工龄] > 3",
                service.replaceFieldName("$dept.name$ = " + deptId + " and $gender$ = \"2\" and $workyears$ > 3", fields));

        assertNull(service.parseFunctionExpr(errors, "[工龄] + [薪资] + [奖金]", FIELDS));
        // Every unknown name is collected into one message, in the order it appears.
        assertEquals("表达式中出现了未定义的字段名或符号：薪资,奖金", errors.toString());
        errors.setLength(0);
        // Two operands with no operator between them fail the parse as a whole.
        assertNull(service.parseFunctionExpr(errors, "[工龄] 2 + 1", FIELDS));
        assertEquals("表达式解析失败，请检查表达式语法。", errors.toString());
        errors.setLength(0);
        assertNull(service.parseFunctionExpr(errors, "[部门.名称] = \"Legal\"", FIELDS, baseData, enums));
        // No saved department is named Legal, so the name lookup fails and the message starts with
        // that name.
        assertTrue(errors.toString().startsWith("系统中不存在名称为Legal的"), errors.toString());
    }

    @Test
    void testRunsAnExpression() {
        StringBuilder errors = new StringBuilder();
        String serviceClass = ReportFunctionExecuteService.class.getName();
        Map<String, Object> params = new HashMap<>();
        // Parameter keys are the bare field numbers, without the $ markers used in the expression.
        params.put("workyears", 4);
        params.put("dept.id", deptId);
        params.put("aδb", new BigDecimal("2.5"));
        // 4 * 2 + 1 = 9.
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) service.preExecuteExpr("$workyears$ * 2 + 1", params, errors, serviceClass)));
        assertEquals(Boolean.TRUE, service.preExecuteExpr("$dept.id$ = " + deptId + " and $workyears$ > 3", params, errors, serviceClass));
        // A key with a non-ASCII letter still resolves: MAX(2.5, 1) + 4 = 6.5.
        assertEquals(0, new BigDecimal("6.5").compareTo((BigDecimal) service.preExecuteExpr("MAX($aδb$, 1) + $workyears$", params, errors, serviceClass)));
        assertEquals("", errors.toString());

        // salary has no parameter, so execution fails and returns null with the same syntax
        // message as a parse failure.
        assertNull(service.preExecuteExpr("$salary$ * 2", params, errors, serviceClass));
        assertEquals("表达式解析失败，请检查表达式语法。", errors.toString());
        errors.setLength(0);
        // An unknown service class name also yields null with that same message.
        assertNull(service.preExecuteExpr("$workyears$ * 2", params, errors, "kd.hr.NoSuchService"));
        assertEquals("表达式解析失败，请检查表达式语法。", errors.toString());
    }

    @Test
    void showsTheEmployeeNumberOfAStoredEmployeeId() {
        HRBaseServiceHelper employees = new HRBaseServiceHelper("hrpi_employee");
        DynamicObject employee = employees.generateEmptyDynamicObject();
        employee.set("empnumber", "E007");
        employees.saveOne(employee);

        List<Map<String, Object>> fields = Arrays.asList(field("员工.工号", "emp.empnumber", "hrpi_employee", null));
        // A base-data field numbered emp.empnumber shows the employee number stored under the
        // given id, so the id becomes "E007".
        assertEquals("[员工.工号] = \"E007\"", service.replaceFieldName("$emp.empnumber$ = " + employee.getPkValue(), fields));
    }

    /**
     * Builds one field description as replaceFieldName reads it; a null entity number means the
     * field is not base data or not an enum.
     */
    private static Map<String, Object> field(String name, String number, String baseDataNum, String enumEntityNum) {
        Map<String, Object> field = new HashMap<>();
        field.put("fieldName", name);
        field.put("fieldNumber", number);
        field.put("baseDataNum", baseDataNum);
        field.put("enumEntityNum", enumEntityNum);
        return field;
    }
}
