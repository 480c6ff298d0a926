/* Stand-in for the host's DateTimeProp: date-time field, default null. */
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        this(null);
    }

    public DateTimeProp(String name) {
        super(name, Date.class, null);
    }
}
