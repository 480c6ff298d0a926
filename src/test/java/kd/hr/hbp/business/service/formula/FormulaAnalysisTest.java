/*
 * Generates and runs a calculation class from two hand-written formula bodies that embed code
 * compiled by ExpressionParseHelper. FormulaAnalysis.getFormulaExecuteInstance turns the bodies
 * into a FormulaParse; the test then loads it with sections, section parameters, proportions,
 * rounding per item, a data grade table, two running sums and their starting values. It calls
 * calculate and then calAddSumValueAfterAllCal, in that order, and checks section results, totals,
 * the exit flag and the sums.
 */
package kd.hr.hbp.business.service.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.formula.cal.FormulaAnalysis;
import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.CalExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExitExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.NumExpression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.helper.ExpressionParseHelper;

class FormulaAnalysisTest {
    private final CalItem a = Nodes.calItem("a", DataTypeEnum.NUM);
    private final CalItem b = Nodes.calItem("b", DataTypeEnum.NUM);
    private final CalItem res = Nodes.calItem("res", DataTypeEnum.NUM);
    private final CalItem rate = Nodes.calItem("rate", DataTypeEnum.NUM);

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void generatesAndRunsACalculationClassWithSectionsGradesExitAndSums() throws Exception {
        // Formula 1, per section of res: res = (a + 2) * b, then the sections are summed.
        Nodes n = new Nodes();
        String resCode = compile(new FormulaInfo(), new AssExpression(n.node("RES"), res), n.op("="), n.op("("),
                n.item(a), n.op("+"), n.integer(2), n.op(")"), n.op("*"), n.item(b));
        // Formula 1 loops over the sections of res, reads a and b for each through sectionKey,
        // runs the compiled assignment and stores the section result; sumItemResultValue then
        // totals the sections into res, 510.00 + 1010.00 = 1520.00.
        String formula1 = "BigDecimal a = null; BigDecimal b = null; BigDecimal res = null;\n"
                + "java.util.List sections = getItemSectionList(\"res\");\n"
                + "for (int i = 0; i < sections.size(); i++) {\n"
                + "    setCurrentSectionKey((String) sections.get(i));\n"
                + "    a = getFieldValueAsBigDecimal(\"a\", sectionKey, \"res\");\n"
                + "    b = getFieldValueAsBigDecimal(\"b\", sectionKey, \"res\");\n"
                + "    " + resCode + ";\n"
                + "    addResultValue(\"res\", res, sectionKey);\n"
                + "}\n"
                + "sumItemResultValue(\"res\");";

        // Formula 2: rate = grade g1's "rate" for res; IF rate > 0.15 THEN EXIT.
        FormulaInfo rateFormula = new FormulaInfo();
        rateFormula.setResultItem(new ResultItem("2", "RATE", "rate"));
        n = new Nodes();
        DataGradeItem grade = new DataGradeItem("7", "G1", "g1", Collections.singletonList(new ParamItem("amount", DataTypeEnum.NUM)));
        DataGradeExpression lookup = new DataGradeExpression(n.node("G1"), grade,
                new DataGradeResultExpression(n.node("RATE"), new ReturnItem("rate", "decimal")), Collections.singletonList(n.item(res)));
        String rateCode = compile(rateFormula, new AssExpression(n.node("RATE"), rate), n.op("="), lookup);
        n = new Nodes();
        String exitCondition = compile(rateFormula, n.item(rate), n.op(">"), new NumExpression(n.node("0.15")));
        String exitCode = new ExpressionParseHelper(rateFormula, new ExitExpression(n.node("EXIT")), null).compile().getCode();
        // The do-while(false) runs its body once as a single block, with the exit check placed
        // between the rate assignment and the -1 fallback.
        String formula2 = "BigDecimal res = getFieldValueAsBigDecimal(\"res\", sectionKey, \"rate\"); BigDecimal rate = null;\n"
                + "do {\n"
                + "    " + rateCode + ";\n"
                + "    if (" + exitCondition + ") { " + exitCode + "; }\n"
                + "    addResultValue(\"rate\", new BigDecimal(\"-1\"), sectionKey);\n"
                + "} while (false);";

        FormulaParse parse = FormulaAnalysis.getFormulaExecuteInstance("Test1",
                Arrays.asList(new FormulaVO(1L, "F1", formula1), new FormulaVO(2L, "F2", formula2)), null);

        parse.setSection(true);
        parse.setItemSectionMap(map("res", Arrays.asList("s1", "s2")));
        // Section values mix BigDecimal, Integer and String; getFieldValueAsBigDecimal has to read
        // each as a number for the expected 510.00 and 1010.00.
        parse.setSectionParamMap(map("s1", map("a", new BigDecimal("100"), "b", 10), "s2", map("a", 200, "b", "20")));
        parse.setProportionMap(map("res", map("s1", new BigDecimal("0.5"), "s2", new BigDecimal("0.25"))));
        // Both items round to two places HALF_UP, which gives the .00 scale of the section results
        // and 0.20 from the grade value "0.2".
        parse.setUniqueCodeCalItemMap(map("res", new CalItemVO("res", 2, RoundingMode.HALF_UP), "rate", new CalItemVO("rate", 2, RoundingMode.HALF_UP)));
        DataGradeVO grades = new DataGradeVO("g1");
        // Each grade holds one range for the single amount parameter, as lower and upper
        // BigDecimal with null as an open end: up to 1000 returns rate 0.1, from 1000 upward 0.2.
        grades.addGrade(new Object[] {new BigDecimal[] {null, new BigDecimal("1000")}}, map("rate", "0.1"));
        grades.addGrade(new Object[] {new BigDecimal[] {new BigDecimal("1000"), null}}, map("rate", "0.2"));
        parse.setDataGradeMap(map("g1", grades));
        AddSumVO live = new AddSumVO("live", AddSumTypeEnum.ITEM_UPDATE_SUM);
        // The live sum's expected total of 20 is rate 0.20 times the factor 100.
        live.addItem("rate", new BigDecimal("100"), true);
        AddSumVO after = new AddSumVO("after", AddSumTypeEnum.AFTER_CAL_SUM);
        // The after sum's expected total adds res at face value and subtracts rate times 10, so
        // here the false flag marks a subtracted item and a null factor counts as one; scale 1
        // HALF_UP gives the single decimal of 2518.0.
        after.addItem("res", null, true);
        after.addItem("rate", new BigDecimal("10"), false);
        after.setScale(1, RoundingMode.HALF_UP);
        parse.setAddSumMap(map("live", live, "after", after));
        // The original parameter keyed by the sum's name "after" is the starting value 1000 that
        // the after sum builds on.
        parse.setOriginalParams(map("after", new BigDecimal("1000")));

        parse.calculate();
        // calAddSumValueAfterAllCal runs after calculate, so the after sum sees the final res and
        // rate.
        parse.calAddSumValueAfterAllCal();

        // s1: (100 + 2) * 10 * 0.5 = 510.00; s2: (200 + 2) * 20 * 0.25 = 1010.00
        assertEquals(map("s1", new BigDecimal("510.00"), "s2", new BigDecimal("1010.00")), parse.getItemSectionResultMap().get("res"));
        assertEquals(new BigDecimal("1520.00"), parse.getResultMap().get("res"));
        // 1520 falls in the second grade; 0.20 > 0.15, so EXIT keeps it and skips the -1
        assertEquals(new BigDecimal("0.20"), parse.getResultMap().get("rate"));
        assertTrue(parse.isExit());
        Map<String, AddSumVO> sums = parse.getAddSumMap();
        // compareTo ignores scale, so 20 passes whatever number of decimals the total carries.
        assertEquals(0, new BigDecimal("20").compareTo(sums.get("live").getTotalValue()));
        // 1000 before the run, plus 1520.00 - 0.20 * 10 = 1518.0 in it
        assertEquals(new BigDecimal("2518.0"), sums.get("after").getTotalValue());
    }

    /**
     * Compiles the tokens with no condition node into the given formula and returns only the
     * generated code.
     */
    private static String compile(FormulaInfo formula, Expression... tokens) {
        return new ExpressionParseHelper(formula, new CalExpression(null, Arrays.asList(tokens)), null).compile().getCode();
    }

    /**
     * Builds a LinkedHashMap from alternating keys and values, keeping insertion order; an odd
     * count throws ArrayIndexOutOfBoundsException on the last key, and every key and value is cast
     * without a check.
     */
    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> map(Object... keyValues) {
        Map<K, V> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }
}
