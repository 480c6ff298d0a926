/*
 * Text checks and operator helpers for formula compilation. isNumber and isString classify literal
 * text. getOperatorEnum resolves an operator node, and compareOperatorPriority uses its priority
 * to decide which of two operators is applied first.
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.regex.Pattern;

import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;

/**
 * 公式编译用的文本与运算符工具
 */
public class FormulaUtils {

    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * 是否数字文本，如 3、-2、3.5
     */
    public static boolean isNumber(String text) {
        // The text is trimmed before matching, so " 3.5 " counts as a number. "3.", ".5" and "+3"
        // do not, because a fraction needs digits on both sides of the dot and only a leading
        // minus is allowed.
        return text != null && NUMBER_PATTERN.matcher(text.trim()).matches();
    }

    /**
     * 是否带引号的字符串文本，如 "abc"、'2020-01-01'
     */
    public static boolean isString(String text) {
        // At least two characters are needed, so a lone quote is rejected. The closing quote must
        // equal the opening one, so "abc' fails.
        if (text == null || text.length() < 2) {
            return false;
        }
        char first = text.charAt(0);
        return (first == '"' || first == '\'') && text.charAt(text.length() - 1) == first;
    }

    /**
     * 按节点文本取运算符
     */
    public static OperatorEnum getOperatorEnum(OperatorExpression operatorExpression) {
        return OperatorEnum.getByAlias(operatorExpression.getNode().getNodeText());
    }

    /**
     * 比较两个运算符的优先级：栈中的减去新来的，大于等于 0 时栈中的先算
     */
    public static int compareOperatorPriority(OperatorExpression stackOperator, OperatorExpression operator) {
        // For example, a stacked * (5) against a new + (4) gives 1, so * is applied first. An
        // unknown alias makes getOperatorEnum return null, and this line then throws
        // NullPointerException.
        return getOperatorEnum(stackOperator).getPriority() - getOperatorEnum(operator).getPriority();
    }
}
