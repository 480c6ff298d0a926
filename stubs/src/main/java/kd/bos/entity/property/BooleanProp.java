/* Stand-in for the host's BooleanProp: check-box field, default false. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        this(null);
    }

    public BooleanProp(String name) {
        super(name, Boolean.class, false);
    }
}
