/* Stand-in for the host's ComboProp: drop-down field holding its value as text. */
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
    public ComboProp() {
        this(null);
    }

    public ComboProp(String name) {
        super(name, String.class, "");
    }
}
