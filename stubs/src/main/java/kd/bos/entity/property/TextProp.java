/* Stand-in for the host's TextProp: text field (a VarcharProp), default empty. */
package kd.bos.entity.property;

public class TextProp extends VarcharProp {
    public TextProp() {
        this(null);
    }

    public TextProp(String name) {
        super(name, String.class, "");
    }
}
