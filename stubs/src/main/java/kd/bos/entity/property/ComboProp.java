/* Stand-in for the host's ComboProp: drop-down field holding its value as text, with its items (value and name). */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        this(null);
    }

    public ComboProp(String name) {
        super(name, String.class, "");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
