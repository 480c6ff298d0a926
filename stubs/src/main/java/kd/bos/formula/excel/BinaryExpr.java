/* Stand-in for the host formula engine's binary expression (left operator right). */
package kd.bos.formula.excel;

import java.util.Arrays;
import java.util.List;

public class BinaryExpr extends Expr {
    private final Operator operator;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(Operator operator, Expr left, Expr right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Operator getOperator() {
        return operator;
    }

    public Expr getLeft() {
        return left;
    }

    public Expr getRight() {
        return right;
    }

    @Override
    public Object execute(MapExecuteContext context) {
        return operator.apply(left.execute(context), right.execute(context));
    }

    @Override
    protected List<Expr> children() {
        return Arrays.asList(left, right);
    }

    @Override
    public String toString() {
        return left + " " + operator.getName() + " " + right;
    }
}
