/* Stand-in for the host's TextProp: text field, default empty. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        this(null);
    }

    public TextProp(String name) {
        super(name, String.class, "");
    }
}
