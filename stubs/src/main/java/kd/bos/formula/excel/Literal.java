/* Stand-in for the host formula engine's constant node: a number, a string, true/false or null, rendered as written (a string as its text inside single quotes). */
package kd.bos.formula.excel;

public class Literal extends Expr {
    private final Object value;
    private final String text;

    public Literal(Object value, String text) {
        this.value = value;
        this.text = text;
    }

    @Override
    public Object execute(MapExecuteContext context) {
        return value;
    }

    @Override
    public String toString() {
        return value instanceof String ? "'" + value + "'" : text;
    }
}
