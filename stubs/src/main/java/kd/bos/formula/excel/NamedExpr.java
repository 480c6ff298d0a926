/* Stand-in for the host formula engine's named argument (name:=expr), evaluated as its expression. */
package kd.bos.formula.excel;

import java.util.Collections;
import java.util.List;

public class NamedExpr extends Expr {
    private final String name;
    private final Expr expr;

    public NamedExpr(String name, Expr expr) {
        this.name = name;
        this.expr = expr;
    }

    public String getName() {
        return name;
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
        return name + ":=" + expr;
    }
}
