/*
 * Lists the formula operators, each with the text used in generated code, the text written in
 * formulas and a priority. getByAlias resolves formula text to a constant, and FormulaUtils
 * compares priorities to order evaluation. Multiply and divide (5) bind tighter than plus and
 * subtract (4), then comparisons and contains (3), and/or (2) and assignment (1); parentheses have
 * 0.
 */
package kd.hr.hbp.business.service.formula.enums;

/**
 * 公式运算符：名称、生成代码（算术与比较为 HRDefineFunction 的方法名，and/or 为 Java 运算符）、
 * 公式中的写法与优先级（数大者先算）
 */
public enum OperatorEnum {

    PLUS("PLUS", "plus", "+", 4),
    SUBTRACT("SUBTRACT", "subtract", "-", 4),
    MULTIPLY("MULTIPLY", "multiply", "*", 5),
    DIVIDE("DIVIDE", "divide", "/", 5),
    EQUAL("EQUAL", "isEqual", "==", 3),
    UNEQUAL("UNEQUAL", "unEqual", "!=", 3),
    GT("GT", "gt", ">", 3),
    LT("LT", "lt", "<", 3),
    GTOREQUAL("GTOREQUAL", "gtOrEqual", ">=", 3),
    LTOREQUAL("LTOREQUAL", "ltOrEqual", "<=", 3),
    /**
     * CONTAIN, AND and OR take their formula text from FormulaKeyEnum, so changing those keywords
     * there changes how these operators are recognised.
     */
    CONTAIN("CONTAIN", "contains", FormulaKeyEnum.LIKE.getCode(), 3),
    AND("AND", "&&", FormulaKeyEnum.AND.getCode(), 2),
    OR("OR", "||", FormulaKeyEnum.OR.getCode(), 2),
    /**
     * ASSIGNMENT and EQUAL are told apart only by the alias = versus ==, so an exact, whole-text
     * comparison matters.
     */
    ASSIGNMENT("ASSIGNMENT", "=", "=", 1),
    LPARENTHESES("LPARENTHESES", "(", "(", 0),
    RPARENTHESES("RPARENTHESES", ")", ")", 0);

    private final String name;

    private final String code;

    private final String alias;

    private final int priority;

    OperatorEnum(String name, String code, String alias, int priority) {
        this.name = name;
        this.code = code;
        this.alias = alias;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getAlias() {
        return alias;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * 按公式中的写法取运算符，关键字不分大小写；未匹配为 null
     */
    public static OperatorEnum getByAlias(String alias) {
        // Returns the first constant, in declaration order, whose alias matches. A null argument
        // returns null, because equalsIgnoreCase(null) is false.
        for (OperatorEnum operatorEnum : values()) {
            if (operatorEnum.alias.equalsIgnoreCase(alias)) {
                return operatorEnum;
            }
        }
        return null;
    }
}
