/* Stand-in for the host's DecimalProp: decimal field, default 0. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        this(null);
    }

    public DecimalProp(String name) {
        super(name, BigDecimal.class, BigDecimal.ZERO);
    }
}
