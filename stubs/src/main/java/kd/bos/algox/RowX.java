/* Stand-in for the host's AlgoX row: values by column index. */
package kd.bos.algox;

import java.util.Arrays;
import java.util.Date;

public class RowX {
    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    RowX(Object[] values) {
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return values[index] == null ? null : values[index].toString();
    }

    public Date getDate(int index) {
        return (Date) values[index];
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
