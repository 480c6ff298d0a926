/* Stand-in for the host formula engine's parenthesised expression. */
package kd.bos.formula.excel;

import java.util.Collections;
import java.util.List;

public class Paren extends Expr {
    private final Expr expr;

    public Paren(Expr expr) {
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public Object execute(MapExecuteContext context) {
        return expr.execute(context);
    }

    @Override
    protected List<Expr> children() {
        return Collections.singletonList(expr);
    }

    @Override
    public String toString() {
        return "(" + expr + ")";
    }
}
