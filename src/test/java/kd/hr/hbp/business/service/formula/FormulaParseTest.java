/*
 * Tests FormulaParse's handling of results that are split into sections and its typed reads of
 * parameters. In the first test, item pay is split into sections s1 and s2, s2 already has a prior
 * result, and an add-sum item total combines its original parameter with weighted item results.
 * The second test reads values from per-section parameters and from plain parameters. It checks
 * that numeric arrays come back element by element and that the number 1 reads as true.
 */
package kd.hr.hbp.business.service.formula;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.HostSupport;

import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;

class FormulaParseTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
    }

    @Test
    void priorSectionResultsWinAndUseTimeSumsFollowTheParams() {
        FormulaParse parse = new FormulaParse();
        parse.setSection(true);
        // pay has two sections, and sumItemResultValue combines their results into the item
        // result.
        parse.setItemSectionMap(Collections.singletonMap("pay", Arrays.asList("s1", "s2")));
        // The prior result 7 for s2 takes the place of the 20 added for s2 below.
        parse.setSectionPriorResultMap(Collections.singletonMap("pay", Collections.singletonMap("s2", new BigDecimal("7"))));
        AddSumVO sum = new AddSumVO("total", AddSumTypeEnum.USE_SUM_UPDATE);
        // pay enters the sum with no weight, fee with weight 0.5. Per the expected 113, fee's
        // weighted value is taken away rather than added.
        sum.addItem("pay", null, true);
        sum.addItem("fee", new BigDecimal("0.5"), false);
        parse.setAddSumMap(Collections.singletonMap("total", sum));
        Map<String, Object> original = new HashMap<>();
        // The sum starts from this original parameter, an Integer rather than a BigDecimal.
        original.put("total", 100);
        parse.setOriginalParams(original);

        parse.addResultValue("pay", new BigDecimal("10"), "s1");
        parse.addResultValue("pay", new BigDecimal("20"), "s2");
        // fee's result is passed as the string "8" and still counts as the number 8 in the sum.
        parse.addResultValue("fee", "8", "s1");
        parse.sumItemResultValue("pay");

        // s2 keeps its prior 7, so pay is 10 + 7; total = 100 + 17 - 8 * 0.5
        assertEquals(new BigDecimal("17"), parse.getResultMap().get("pay"));
        // compareTo rather than equals, because BigDecimal.equals also compares scale, so 113 and
        // 113.0 would differ.
        assertEquals(0, new BigDecimal("113").compareTo(parse.getFieldValueAsBigDecimal("total", "s1", "fee")));

        // a text section result replaces the sum
        parse.addResultValue("pay", "n/a", "s1");
        // Summing again after s1 holds text makes the item result that text instead of a number.
        parse.sumItemResultValue("pay");
        assertEquals("n/a", parse.getResultMap().get("pay"));
    }

    @Test
    void sectionedAndPlainReadsKeepNumericArraysAndTheNumberOneAsTrue() {
        FormulaParse parse = new FormulaParse();
        parse.setSection(true);
        parse.setItemSectionMap(Collections.singletonMap("pay", Arrays.asList("s1", "s2")));
        Map<String, Object> s1 = new HashMap<>();
        s1.put("rates", new BigDecimal[] {new BigDecimal("0.1"), new BigDecimal("0.2")});
        s1.put("paid", 1);
        // Section parameters are keyed by section name; only s1 has any.
        parse.setSectionParamMap(Collections.singletonMap("s1", s1));
        // active appears only in the plain parameters, not in s1.
        parse.setParams(Collections.singletonMap("active", 1));

        assertArrayEquals(new Object[] {new BigDecimal("0.1"), new BigDecimal("0.2")}, parse.getFieldValueAsObjectArray("rates", "s1", "pay"));
        assertEquals(Boolean.TRUE, parse.getFieldValueAsBoolean("paid", "s1", "pay"));
        // bonus has no entry in the item-section map, yet the read still finds active in the plain
        // parameters and turns 1 into TRUE.
        assertEquals(Boolean.TRUE, parse.getFieldValueAsBoolean("active", "s1", "bonus"));
    }
}
