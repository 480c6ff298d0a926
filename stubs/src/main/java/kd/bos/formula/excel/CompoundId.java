/* Stand-in for the host formula engine's variable node: a plain or dotted name read from the context's variables. */
package kd.bos.formula.excel;

public class CompoundId extends Expr {
    private final String name;

    public CompoundId(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object execute(MapExecuteContext context) {
        return context.getVariable(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
