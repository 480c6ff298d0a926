/* Stand-in for the host formula engine's visitor over an expression tree (each node, parent first). */
package kd.bos.formula.excel;

public interface ExprVisitor {

    void visit(Expr expr);
}
