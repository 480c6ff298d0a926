/* Stand-in for the host's IntegerProp: integer field, default 0. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        this(null);
    }

    public IntegerProp(String name) {
        super(name, Integer.class, 0);
    }
}
