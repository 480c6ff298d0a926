/* Stand-in for the host formula engine's parser: numbers, strings ("..." or '...'), true/false/null, plain and dotted names, + - * /, = != <> > >= < <=, and/or, parentheses, {lists} and function calls. */
package kd.bos.formula.excel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.exception.KDBizException;

public class ExprParser {
    private static final String[] OPERATORS = {"!=", "<>", ">=", "<=", "+", "-", "*", "/", "=", ">", "<"};

    private final String text;
    private int pos;

    private ExprParser(String text) {
        this.text = text;
    }

    public static Expr parse(String text) {
        ExprParser parser = new ExprParser(text);
        Expr expr = parser.parseBinary(1);
        parser.skipSpaces();
        if (parser.pos < text.length()) {
            throw parser.error();
        }
        return expr;
    }

    private Expr parseBinary(int minPrecedence) {
        Expr left = parsePrimary();
        while (true) {
            int start = pos;
            Operator operator = readOperator();
            if (operator == null || operator.getPrecedence() < minPrecedence) {
                pos = start;
                return left;
            }
            left = new BinaryExpr(operator, left, parseBinary(operator.getPrecedence() + 1));
        }
    }

    private Operator readOperator() {
        skipSpaces();
        for (String op : OPERATORS) {
            if (text.startsWith(op, pos)) {
                pos += op.length();
                int precedence = "+-".contains(op) ? 4 : ("*/".contains(op) ? 5 : 3);
                return new Operator(op, precedence);
            }
        }
        int start = pos;
        String word = readName().toLowerCase(Locale.ROOT);
        if ("and".equals(word) || "or".equals(word)) {
            return new Operator(word, "or".equals(word) ? 1 : 2);
        }
        pos = start;
        return null;
    }

    private Expr parsePrimary() {
        skipSpaces();
        if (pos >= text.length()) {
            throw error();
        }
        char chr = text.charAt(pos);
        if (chr == '(') {
            pos++;
            Expr inner = parseBinary(1);
            expect(')');
            return new Paren(inner);
        }
        if (chr == '{') {
            pos++;
            return new ExprList(parseArguments('}'));
        }
        if (chr == '"' || chr == '\'') {
            int end = text.indexOf(chr, pos + 1);
            if (end < 0) {
                throw error();
            }
            String raw = text.substring(pos, end + 1);
            pos = end + 1;
            return new Literal(raw.substring(1, raw.length() - 1), raw);
        }
        if (Character.isDigit(chr) || (chr == '-' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))) {
            int start = pos++;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            String raw = text.substring(start, pos);
            return new Literal(new BigDecimal(raw), raw);
        }
        if (chr == '-') {
            pos++;
            return new BinaryExpr(new Operator("-", 4), new Literal(BigDecimal.ZERO, "0"), parsePrimary());
        }
        String name = readName();
        if (name.isEmpty()) {
            throw error();
        }
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            return new FunCall(name, parseArguments(')').toArray(new Expr[0]));
        }
        switch (name.toLowerCase(Locale.ROOT)) {
            case "true":
            case "false":
                return new Literal(Boolean.valueOf(name.toLowerCase(Locale.ROOT)), name);
            case "null":
                return new Literal(null, name);
            default:
                return new CompoundId(name);
        }
    }

    private List<Expr> parseArguments(char close) {
        List<Expr> args = new ArrayList<>();
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == close) {
            pos++;
            return args;
        }
        while (true) {
            args.add(parseBinary(1));
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == ',') {
                pos++;
                continue;
            }
            expect(close);
            return args;
        }
    }

    private String readName() {
        skipSpaces();
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
                || (text.charAt(pos) == '.' && pos > start))) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private void expect(char chr) {
        skipSpaces();
        if (pos >= text.length() || text.charAt(pos) != chr) {
            throw error();
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private KDBizException error() {
        return new KDBizException("syntax error at " + pos + ": " + text);
    }
}
