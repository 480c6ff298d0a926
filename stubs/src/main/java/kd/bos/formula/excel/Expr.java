/* Stand-in for the host formula engine's expression node: evaluates against an execute context, walks its children for a visitor, and renders itself back as formula text. */
package kd.bos.formula.excel;

import java.util.Collections;
import java.util.List;

public abstract class Expr {

    public abstract Object execute(MapExecuteContext context);

    protected List<Expr> children() {
        return Collections.emptyList();
    }

    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
        for (Expr child : children()) {
            child.accept(visitor);
        }
    }
}
