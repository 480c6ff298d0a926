/* Stand-in for the host's formula engine entry: parses a formula and lists the variables it reads. */
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.excel.CompoundId;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;

public class FormulaEngine {

    public static Expr parseFormula(String formula) {
        return ExprParser.parse(formula);
    }

    public static String[] extractVariables(String formula) {
        Set<String> variables = new LinkedHashSet<>();
        ExprParser.parse(formula).accept(expr -> {
            if (expr instanceof CompoundId) {
                variables.add(((CompoundId) expr).getName());
            }
        });
        return variables.toArray(new String[0]);
    }
}
