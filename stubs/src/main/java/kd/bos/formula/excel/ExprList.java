/* Stand-in for the host formula engine's list node ({a,b,...}): evaluates to an array of its items' values. */
package kd.bos.formula.excel;

import java.util.List;
import java.util.stream.Collectors;

public class ExprList extends Expr {
    public List<Expr> list;

    public ExprList(List<Expr> list) {
        this.list = list;
    }

    @Override
    public Object execute(MapExecuteContext context) {
        return list.stream().map(expr -> expr.execute(context)).toArray();
    }

    @Override
    protected List<Expr> children() {
        return list;
    }

    @Override
    public String toString() {
        return list.stream().map(String::valueOf).collect(Collectors.joining(",", "{", "}"));
    }
}
