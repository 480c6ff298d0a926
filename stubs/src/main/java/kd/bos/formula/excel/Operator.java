/* Stand-in for the host formula engine's binary operator: its name as written, its precedence, and its evaluation on two values (numbers as BigDecimal, dates and texts compared, and/or on booleans). */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.Objects;

public class Operator {
    private final String name;
    private final int precedence;

    Operator(String name, int precedence) {
        this.name = name;
        this.precedence = precedence;
    }

    public String getName() {
        return name;
    }

    int getPrecedence() {
        return precedence;
    }

    Object apply(Object left, Object right) {
        switch (name) {
            case "and":
                return toBoolean(left) && toBoolean(right);
            case "or":
                return toBoolean(left) || toBoolean(right);
            case "+":
                return toDecimal(left).add(toDecimal(right));
            case "-":
                return toDecimal(left).subtract(toDecimal(right));
            case "*":
                return toDecimal(left).multiply(toDecimal(right));
            case "/":
                return toDecimal(left).divide(toDecimal(right), MathContext.DECIMAL64);
            case "=":
                return compare(left, right) == 0;
            case "!=":
            case "<>":
                return compare(left, right) != 0;
            case ">":
                return compare(left, right) > 0;
            case ">=":
                return compare(left, right) >= 0;
            case "<":
                return compare(left, right) < 0;
            default:
                return compare(left, right) <= 0;
        }
    }

    private static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == right ? 0 : (left == null ? -1 : 1);
        }
        if (left instanceof Number && right instanceof Number) {
            return toDecimal(left).compareTo(toDecimal(right));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Objects.equals(String.valueOf(left), String.valueOf(right)) ? 0 : 1;
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(String.valueOf(value));
    }

    private static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }
}
