/* Stand-in for the host's date field. */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    public DateProp() {
        this(null);
    }

    public DateProp(String name) {
        super(name);
    }
}
