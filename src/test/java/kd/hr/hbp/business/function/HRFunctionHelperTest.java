/*
 * Runs the formula helper end to end against stored function definitions. setUp saves three
 * function types, links two of them to apps through rows in the scope table, and saves functions
 * whose Java-like bodies call arithmetic helpers. The tests run expressions that mix these custom
 * functions with platform functions such as SUM and MAX, and they list the functions and groups an
 * app may use. A scope type "1" group reaches every app, a scope type "2" group reaches only the
 * apps in its scope rows, and a function with status "A" is left out of the listing.
 */
package kd.hr.hbp.business.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HRFunctionHelperTest {
    /**
     * Function types saved fresh before each test: general has scope type "1" and scoped has "2".
     */
    private DynamicObject general;
    private DynamicObject scoped;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        general = type("T1", "General", "1");
        scoped = type("T2", "Payroll", "2");
        DynamicObject other = type("T3", "Other app", "2");
        // Empties the scope table so earlier rows cannot widen app access; fpkid values 1 to 3 are
        // reused on every run.
        DB.update(new DBRoute("hr"), "delete from t_hrcs_fttypeappscope", new Object[0]);
        DB.update(new DBRoute("hr"), "insert into t_hrcs_fttypeappscope (fpkid, fid, fbasedataid) values (?, ?, ?)",
                new Object[] {1L, scoped.getPkValue(), "hsas"});
        // The third type is scoped to "hlcm" only, so its function stays out of both the hbp and
        // the hrpi lists.
        DB.update(new DBRoute("hr"), "insert into t_hrcs_fttypeappscope (fpkid, fid, fbasedataid) values (?, ?, ?)",
                new Object[] {2L, other.getPkValue(), "hlcm"});
        // A sub-app record whose master id is "hbp"; its primary key, not its number, goes into
        // the scope row below, and that row is the only link between the scoped group and "hbp".
        HRBaseServiceHelper apps = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObject subApp = apps.generateEmptyDynamicObject();
        subApp.set("number", "hsas_ext");
        subApp.set("masterid", "hbp");
        apps.saveOne(subApp);
        DB.update(new DBRoute("hr"), "insert into t_hrcs_fttypeappscope (fpkid, fid, fbasedataid) values (?, ?, ?)",
                new Object[] {3L, scoped.getPkValue(), String.valueOf(subApp.getPkValue())});

        // Parameters come as name/type pairs; with plus and multiply, addTax(1000, 0.1) is 1000 +
        // 100 = 1100.
        function(general, "F01", "addTax", "AddTax", "C",
                "public BigDecimal addTax(BigDecimal amount, BigDecimal rate) { return plus(amount, multiply(amount, rate)); }",
                "amount", "NUM", "rate", "NUM");
        function(general, "F02", "daysBetween", "DaysBetween", "C",
                "public Integer daysBetween(Date start, Date end) { return Integer.valueOf((int) ((end.getTime() - start.getTime()) / 86400000L)); }",
                "start", "DATE", "end", "DATE");
        // bonusOf pays 20 percent of a base above 5000 and zero otherwise.
        function(scoped, "F03", "bonusOf", "BonusOf", "C",
                "public BigDecimal bonusOf(BigDecimal base) { return gt(base, new BigDecimal(\"5000\")) ? multiply(base, new BigDecimal(\"0.2\")) : BigDecimal.ZERO; }",
                "base", "NUM");
        // Status "A", where the other functions use "C"; draftFunc must not appear in the hbp
        // list.
        function(scoped, "F04", "draftFunc", "DraftFunc", "A", "public String draftFunc() { return \"x\"; }");
        function(other, "F05", "otherFunc", "OtherFunc", "C", "public String otherFunc() { return \"y\"; }");
    }

    @Test
    void executesExpressionsWithCustomAndPlatformFunctions() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("salary", new BigDecimal("1000"));
        // The dotted name is passed as a single variable, and the Long 8000 reaches the BigDecimal
        // parameter.
        params.put("emp.base", 8000L);
        // addTax gives 1100 and SUM(1, 2) gives 3, so the result is 1103; compareTo ignores
        // BigDecimal scale.
        assertEquals(0, new BigDecimal("1103").compareTo((BigDecimal) HRFunctionHelper.executeFunction(
                "addTax(salary, 0.1) + SUM(1, 2)", params)));
        // bonusOf(8000) = 1600 and bonusOf(100) = 0, so MAX gives 1600.
        assertEquals(0, new BigDecimal("1600").compareTo((BigDecimal) HRFunctionHelper.executeFunction(
                "MAX(bonusOf(emp.base), bonusOf(100))", params)));
        // Comparison results combine with a lowercase and, and a single = tests equality.
        assertEquals(Boolean.TRUE, HRFunctionHelper.executeFunction("bonusOf(emp.base) > 1000 and salary = 1000", params));
        params.put("hired", java.sql.Date.valueOf("2024-01-01"));
        params.put("left", java.sql.Date.valueOf("2024-03-01"));
        // From 2024-01-01 to 2024-03-01 is 31 + 29 days in the leap year, so 60, returned as a
        // boxed Integer.
        assertEquals(60, HRFunctionHelper.executeFunction("daysBetween(hired, left)", params));
        // The same expression again runs from the cached function names.
        assertEquals(60, HRFunctionHelper.executeFunction("daysBetween(hired, left)", params));

        // An empty expression is refused with KDBizException, and its message is checked word for
        // word.
        KDBizException empty = assertThrows(KDBizException.class, () -> HRFunctionHelper.executeFunction("", params));
        assertEquals("fcExecuteCode isEmpty", empty.getMessage());
    }

    @Test
    void customFunctionsKeepIntegersInRangeAndSortNullDatesFirst() throws Exception {
        // sumInt and diffInt go through the Integer forms of plus and subtract, whose range checks
        // the next assertions reach.
        function(general, "F06", "sumInt", "SumInt", "C", "public Integer sumInt(Integer a, Integer b) { return plus(a, b); }",
                "a", "INT", "b", "INT");
        function(general, "F07", "diffInt", "DiffInt", "C", "public Integer diffInt(Integer a, Integer b) { return subtract(a, b); }",
                "a", "INT", "b", "INT");
        function(general, "F08", "isBefore", "IsBefore", "C",
                "public Boolean isBefore(Object a, Object b) { return Boolean.valueOf(lt((Date) a, (Date) b)); }",
                "a", "OBJECT", "b", "OBJECT");
        Map<String, Object> params = new HashMap<>();
        params.put("low", Integer.MIN_VALUE);
        params.put("high", Integer.MAX_VALUE);
        params.put("none", null);
        params.put("day", java.sql.Date.valueOf("2024-01-01"));

        // Integer.MIN_VALUE + (-1) would wrap around to the maximum; the helper throws instead,
        // and its message names the int minimum.
        Exception sum = assertThrows(Exception.class, () -> HRFunctionHelper.executeFunction("sumInt(low, -1)", params));
        assertEquals("两个整数相加的结果数据过小，小于整数的最小值(-2147483648)。", sum.getMessage());
        // MAX_VALUE - (-1) is one past the int maximum and is refused in the same way.
        Exception diff = assertThrows(Exception.class, () -> HRFunctionHelper.executeFunction("diffInt(high, -1)", params));
        assertEquals("两个整数相减的结果数据过大，超出了整数的最大值(2147483647)。", diff.getMessage());
        // lt with a null first date and a real second date returns true, so null sorts before any
        // date.
        assertEquals(Boolean.TRUE, HRFunctionHelper.executeFunction("isBefore(none, day)", params));
    }

    @Test
    void listsTheFunctionsAnAppMayUse() {
        // The listing keeps save order: addTax, daysBetween, then bonusOf.
        List<String> keys = Arrays.stream(HRFunctionHelper.getFunctionArrByAppNumber("hbp"))
                .map(func -> func.getString("funkey")).collect(Collectors.toList());
        assertEquals(Arrays.asList("addTax", "daysBetween", "bonusOf"), keys);
        // hrpi has no scope row, so it sees only the functions of the scope type "1" group.
        assertEquals(Arrays.asList("addTax", "daysBetween"), Arrays.stream(HRFunctionHelper.getFunctionArrByAppNumber("hrpi"))
                .map(func -> func.getString("funkey")).collect(Collectors.toList()));

        // One FunctionItem per type, whose id equals the type number, with that type's functions
        // as children.
        List<FunctionItem> groups = HRFunctionHelper.getFuncItemList("hbp").get();
        Map<String, FunctionItem> byGroup = groups.stream().collect(Collectors.toMap(FunctionItem::getId, group -> group));
        assertEquals("General", byGroup.get("T1").getName());
        // General holds addTax and daysBetween; T2's first child is bonusOf because draftFunc has
        // status "A".
        assertEquals(2, byGroup.get("T1").getChildren().size());
        FunctionItem bonus = byGroup.get("T2").getChildren().get(0);
        // The full name is the key followed by its parameter names in parentheses.
        assertEquals("bonusOf(base)", bonus.getFuncFullName());
        assertTrue(bonus.getFuncDescription().contains("bonusOf(base)"), bonus.getFuncDescription());

        List<TreeNodeItem> items = HRFunctionHelper.getFuncTreeItemList("hbp").get();
        // The count of 5 equals the two visible groups plus their three functions.
        assertEquals(5, items.size());
        String bonusId = String.valueOf(bonus.getId());
        // getFunctionItem finds a function by id among the groups' children; an unknown id gives
        // an empty Optional.
        assertEquals("bonusOf", HRFunctionHelper.getFunctionItem(groups, bonusId).get().getFunkey());
        assertFalse(HRFunctionHelper.getFunctionItem(groups, "404").isPresent());
        // An empty or null app number gives an empty Optional instead of a list.
        assertFalse(HRFunctionHelper.getFuncItemList("").isPresent());
        assertFalse(HRFunctionHelper.getFuncTreeItemList(null).isPresent());
    }

    /**
     * Saves an enabled function type; scope type "1" or "2" decides whether app scope rows
     * restrict it.
     */
    private static DynamicObject type(String number, String name, String scopeType) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_functiontype");
        DynamicObject type = helper.generateEmptyDynamicObject();
        type.set("number", number);
        type.set("name", name);
        type.set("enable", "1");
        type.set("rgfscopetype", scopeType);
        helper.saveOne(type);
        return type;
    }

    /**
     * Saves an enabled function under the group with NUM as its declared data type, whatever the
     * body returns; params alternate name and data type, so the count must be even or the loop
     * reads past the end.
     */
    private static void function(DynamicObject group, String number, String funkey, String define, String status,
            String funcexp, String... params) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_function");
        DynamicObject func = helper.generateEmptyDynamicObject();
        func.set("number", number);
        func.set("name", funkey);
        func.set("funkey", funkey);
        func.set("define", define);
        func.set("group", group);
        func.set("funcdatatype", "NUM");
        func.set("funcexp", funcexp);
        func.set("example", funkey + "(...)");
        func.set("enable", "1");
        func.set("status", status);
        for (int i = 0; i < params.length; i += 2) {
            DynamicObject row = func.getDynamicObjectCollection("params").addNew();
            row.set("paramname", params[i]);
            row.set("paramdatatype", params[i + 1]);
        }
        helper.saveOne(func);
    }
}
