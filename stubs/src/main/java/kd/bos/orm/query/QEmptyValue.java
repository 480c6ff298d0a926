/* Stand-in for the host's QEmptyValue: the value of an "is null" / "is not null" filter. */
package kd.bos.orm.query;

import java.io.Serializable;

public final class QEmptyValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    private Object readResolve() {
        return value;
    }

    @Override
    public String toString() {
        return "QEmptyValue";
    }
}
