/*
 * Part of the AlgoX stand-in: a row filter from an expression such as
 * ((a = p0) and b in p1) or c is null or d like "x%", where names found in the parameter map are
 * values and other names are columns.
 */
package kd.bos.algox;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.RowMeta;

class ExprFilter {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(\"(?:\\\\.|[^\"\\\\])*\"|'(?:[^'])*'|[A-Za-z_][A-Za-z0-9_.]*|-?\\d+(?:\\.\\d+)?|==|!=|<>|>=|<=|[()=<>,])");

    private final List<String> tokens = new ArrayList<>();
    private final Map<String, Object> params;
    private final RowMeta rowMeta;
    private final Predicate<Object[]> predicate;
    private int position;

    ExprFilter(String expression, Map<String, Object> params, RowMeta rowMeta) {
        this.params = params;
        this.rowMeta = rowMeta;
        Matcher matcher = TOKEN.matcher(expression);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (expression.substring(end).trim().length() > 0) {
            throw new kd.bos.algo.AlgoException("bad filter expression: " + expression, null);
        }
        this.predicate = or();
    }

    boolean test(Object[] row) {
        return predicate.test(row);
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            position++;
            return true;
        }
        return false;
    }

    private Predicate<Object[]> or() {
        Predicate<Object[]> result = and();
        while (accept("or")) {
            result = result.or(and());
        }
        return result;
    }

    private Predicate<Object[]> and() {
        Predicate<Object[]> result = unary();
        while (accept("and")) {
            result = result.and(unary());
        }
        return result;
    }

    private Predicate<Object[]> unary() {
        if (accept("not")) {
            return unary().negate();
        }
        if (accept("(")) {
            Predicate<Object[]> inner = or();
            accept(")");
            return inner;
        }
        return comparison();
    }

    private Predicate<Object[]> comparison() {
        Function<Object[], Object> left = operand();
        if (accept("is")) {
            boolean not = accept("not");
            accept("null");
            return row -> (left.apply(row) == null) != not;
        }
        boolean not = accept("not");
        if (accept("in")) {
            Function<Object[], Object> right = operand();
            return row -> contains(right.apply(row), left.apply(row)) != not;
        }
        if (accept("like")) {
            Function<Object[], Object> right = operand();
            return row -> {
                Object value = left.apply(row);
                return value != null && like(value.toString(), String.valueOf(right.apply(row))) != not;
            };
        }
        String op = tokens.get(position++);
        Function<Object[], Object> right = operand();
        return row -> {
            Object a = left.apply(row);
            Object b = right.apply(row);
            if (a == null || b == null) {
                return false;
            }
            int compare = DataSetX.compareValues(a, b);
            switch (op) {
                case "=":
                case "==":
                    return DataSetX.normalize(a).equals(DataSetX.normalize(b)) || compare == 0;
                case "!=":
                case "<>":
                    return compare != 0;
                case ">":
                    return compare > 0;
                case ">=":
                    return compare >= 0;
                case "<":
                    return compare < 0;
                default:
                    return compare <= 0;
            }
        };
    }

    private Function<Object[], Object> operand() {
        String token = tokens.get(position++);
        if (token.startsWith("\"") || token.startsWith("'")) {
            String text = token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
            return row -> text;
        }
        if (Character.isDigit(token.charAt(0)) || token.startsWith("-")) {
            java.math.BigDecimal number = new java.math.BigDecimal(token);
            return row -> number;
        }
        if (params != null && params.containsKey(token)) {
            Object value = params.get(token);
            return row -> value;
        }
        if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
            Boolean value = Boolean.valueOf(token);
            return row -> value;
        }
        int index = rowMeta.getFieldIndex(token);
        return row -> row[index];
    }

    private static boolean contains(Object values, Object value) {
        if (value == null || values == null) {
            return false;
        }
        List<Object> list = new ArrayList<>();
        if (values instanceof Collection) {
            list.addAll((Collection<?>) values);
        } else if (values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                list.add(Array.get(values, i));
            }
        } else {
            list.add(values);
        }
        for (Object item : list) {
            if (item != null && DataSetX.compareValues(value, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }
}
