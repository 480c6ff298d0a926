/*
 * Checks that ExpressionParseHelper turns a token list of formula expressions into Java source
 * text and a result data type. Each compile wraps the given tokens in a CalExpression with an
 * optional condition node such as IF, and compiles them into the test's FormulaInfo, whose
 * original keys the first test also reads back. The first test covers arithmetic mapped to helper
 * calls, a boolean condition and a function call with a typed parameter; the second covers a type
 * mismatch and a malformed condition, both reported with row and column.
 */
package kd.hr.hbp.business.service.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.BooleanExpression;
import kd.hr.hbp.business.service.formula.entity.expression.CalExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.FunExpression;
import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ResultExpression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.helper.ExpressionParseHelper;

class ExpressionParseHelperTest {
    private final CalItem a = Nodes.calItem("a", DataTypeEnum.NUM);
    private final CalItem b = Nodes.calItem("b", DataTypeEnum.NUM);
    private final CalItem res = Nodes.calItem("res", DataTypeEnum.NUM);
    private final CalItem flag = Nodes.calItem("flag", DataTypeEnum.BOOLEAN);
    private final CalItem name = Nodes.calItem("name", DataTypeEnum.TEXT);
    private FormulaInfo formula;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        // formula is replaced before each test so the original keys read at index 1 come only from
        // that test's compiles.
        formula = new FormulaInfo();
    }

    @Test
    void compilesAssignmentConditionAndFunctionCallIntoJavaCode() {
        // res = (a + 2) * b
        Nodes n = new Nodes();
        ResultExpression assignment = compile(null, new AssExpression(n.node("RES"), res), n.op("="), n.op("("),
                n.item(a), n.op("+"), n.integer(2), n.op(")"), n.op("*"), n.item(b));
        // Operators become helper calls, + to plus and * to multiply, the integer literal 2 is
        // wrapped into a BigDecimal so it can join numeric arithmetic, and the parentheses survive
        // as an extra pair around plus.
        assertEquals("res=multiply((plus(a,new BigDecimal(String.valueOf(Integer.valueOf(\"2\"))))),b)", assignment.getCode());
        assertEquals(DataTypeEnum.NUM, assignment.getDataType());
        assertEquals(ExpressionNodeTypeEnum.ITEM, formula.getOriginalKeys().get(1).getKeyType());
        assertEquals("a", formula.getOriginalKeys().get(1).getUniqueKey());

        // IF a > 100 AND flag == true THEN
        n = new Nodes();
        OriginalNode ifNode = n.node("IF");
        ResultExpression condition = compile(ifNode, n.item(a), n.op(">"), n.integer(100), n.op("AND"), n.item(flag),
                n.op("=="), new BooleanExpression(n.node("true")));
        // In a condition, > becomes gt with both sides converted through BigDecimal, AND becomes
        // &&, and == becomes isEqual.
        assertEquals("gt(new BigDecimal(String.valueOf(a)),new BigDecimal(String.valueOf(Integer.valueOf(\"100\"))))"
                + "&&isEqual(flag,Boolean.valueOf(\"true\"))", condition.getCode());
        assertEquals(DataTypeEnum.BOOLEAN, condition.getDataType());

        // res = ROUND(a, 2) with a function whose second parameter is an integer
        n = new Nodes();
        // The second parameter of ROUND is declared INT, so the literal 2 is expected as
        // Integer.valueOf rather than widened to BigDecimal, and the call uses the Java method
        // name "rounding".
        FunctionItem round = new FunctionItem("FC", "9", "0", "ROUND", "ROUND", "BigDecimal", "", "rounding", "",
                Arrays.asList(new ParamItem("value", DataTypeEnum.NUM), new ParamItem("scale", DataTypeEnum.INT)));
        OriginalNode resNode = n.node("RES");
        OriginalNode assign = n.node("=");
        FunExpression call = new FunExpression(n.node("ROUND"), round, Arrays.asList(n.item(a), n.integer(2)));
        ResultExpression rounded = compile(null, new AssExpression(resNode, res),
                new OperatorExpression(assign), call);
        assertEquals("res=rounding(a,Integer.valueOf(\"2\"))", rounded.getCode());
    }

    @Test
    void refusesMismatchedTypesWithRowAndColumn() {
        // res = name + 1: text on the left of "+", which stands at column 12
        Nodes n = new Nodes();
        KDBizException mismatch = assertThrows(KDBizException.class, () -> compile(null,
                new AssExpression(n.node("RES"), res), n.op("="), n.item(name), n.op("+"), n.integer(1)));
        assertEquals("第1行，第12列，运算符“+”左边表达式返回值的数据类型是文本，而加、乘、除等运算符左右两边表达式返回值的数据类型必须是数值；"
                + "减法运算符左右两边表达式返回值的数据类型必须是数值或者日期。", mismatch.getMessage());

        // IF a b THEN: two operands without an operator are reported at the keyword
        Nodes m = new Nodes();
        OriginalNode ifNode = m.node("IF");
        // The IF node goes to both CalExpression and the helper; it is the node whose keyword and
        // position the expected message gives.
        KDBizException malformed = assertThrows(KDBizException.class, () -> compile(ifNode, m.item(a), m.integer(1)));
        assertEquals("第1行，第1列，关键字[IF]后面的表达式维护不正确。", malformed.getMessage());
    }

    /**
     * Compiles into the test's shared formula, so every call within one test adds to the same
     * FormulaInfo.
     */
    private ResultExpression compile(OriginalNode conditionNode, Expression... tokens) {
        CalExpression expression = new CalExpression(conditionNode, Arrays.asList(tokens));
        return new ExpressionParseHelper(formula, expression, conditionNode).compile();
    }
}
