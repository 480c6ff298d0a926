/*
 * Tests the formula helper, which compiles formula scripts and runs them over the data rows of a
 * parameter object. The first test runs a bonus script over three rows while requesting only two
 * keys, one of which has no row. It then checks the rounded results and an after-calculation sum
 * that adds a row's original value. The second test checks that a script that fails to build is
 * refused with the formula's name in the message.
 */
package kd.sdk.hr.hbp.business.helper.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.common.exception.HRException;

class FormulaServiceHelperTest {
    /**
     * Reads base for the row, pays 12.5% when base is strictly above 5000 and 10% otherwise, and
     * sets level A or B by the same test; a base of exactly 5000 therefore gets 10% and B.
     */
    private static final String BONUS = "BigDecimal base = getFieldValueAsBigDecimal(\"base\", sectionKey, \"bonus\");\n"
            + "BigDecimal bonus = null;\n"
            + "if (gt(base, new BigDecimal(\"5000\"))) { bonus = multiply(base, new BigDecimal(\"0.125\")); }\n"
            + "else { bonus = multiply(base, new BigDecimal(\"0.1\")); }\n"
            + "addResultValue(\"bonus\", bonus, sectionKey);\n"
            + "addResultValue(\"level\", gt(base, new BigDecimal(\"5000\")) ? \"A\" : \"B\", sectionKey);";

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void calculatesEachRequestedDataRow() throws Exception {
        CalAllParamVO paramVO = new CalAllParamVO();
        // Id, display name and script source of the single formula.
        paramVO.setFormulaList(Collections.singletonList(new FormulaVO(1L, "Bonus", BONUS)));
        paramVO.getParamMap().put("e1", row(4000));
        paramVO.getParamMap().put("e2", row(8000));
        paramVO.getParamMap().put("e3", row(9000));
        // Only e2 has an original value for total, so e1's sum has nothing to add.
        paramVO.getOriginalParamMap().put("e2", Collections.singletonMap("total", new BigDecimal("100")));
        // bonus is kept to one decimal place and rounded down, so results read like 400.0.
        paramVO.setCalItemMap(Collections.singletonMap("bonus", new CalItemVO("bonus", 1, RoundingMode.DOWN)));
        // total is summed after calculation, from bonus; the meaning of addItem's null and true
        // arguments is not exercised here.
        AddSumVO total = new AddSumVO("total", AddSumTypeEnum.AFTER_CAL_SUM);
        total.addItem("bonus", null, true);
        paramVO.setAddSumMap(Collections.singletonMap("total", total));

        // Only the requested keys are calculated: e3 has a row but is not requested, and e9 is
        // requested but has no row.
        Map<String, CalResultDetailVO> results = FormulaServiceHelper.calc(paramVO, Arrays.asList("e1", "e2", "e9"));

        // The result keys follow the requested order, minus e9.
        assertEquals(Arrays.asList("e1", "e2"), Arrays.asList(results.keySet().toArray()));
        // 4000 is not above 5000, so 4000 × 0.1 = 400, kept at one decimal as 400.0.
        assertEquals(new BigDecimal("400.0"), results.get("e1").getResultMap().get("bonus"));
        assertEquals("B", results.get("e1").getResultMap().get("level"));
        // 8000 is above 5000, so 8000 × 0.125 = 1000, shown as 1000.0.
        assertEquals(new BigDecimal("1000.0"), results.get("e2").getResultMap().get("bonus"));
        assertEquals("A", results.get("e2").getResultMap().get("level"));
        // compareTo ignores scale, so 400 equals 400.0.
        assertEquals(0, new BigDecimal("400").compareTo(results.get("e1").getAddSumValueMap().get("total")));
        // e2's total is its bonus of 1000 plus its original total of 100, giving 1100.
        assertEquals(0, new BigDecimal("1100").compareTo(results.get("e2").getAddSumValueMap().get("total")));
    }

    @Test
    void refusesAFormulaThatDoesNotCompile() {
        CalAllParamVO paramVO = new CalAllParamVO();
        // undefinedItem is declared nowhere in the script, so building the formula fails.
        paramVO.setFormulaList(Collections.singletonList(new FormulaVO(2L, "Broken", "addResultValue(\"x\", undefinedItem, sectionKey);")));
        paramVO.getParamMap().put("e1", row(1));
        // A null key list is accepted here; the failure comes from building the formula.
        HRException refused = assertThrows(HRException.class, () -> FormulaServiceHelper.calc(paramVO, null));
        // The fixed message prefix quotes the formula's name, Broken.
        assertTrue(refused.getMessage().startsWith("计算公式“Broken”生成失败，错误信息为："), refused.getMessage());
    }

    /**
     * A data row whose only field is base.
     */
    private static Map<String, Object> row(int base) {
        Map<String, Object> row = new HashMap<>();
        row.put("base", base);
        return row;
    }
}
