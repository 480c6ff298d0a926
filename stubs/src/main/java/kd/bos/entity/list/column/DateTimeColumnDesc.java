/* Stand-in for the host's date-time list column: the value is {formatted text, the date}. */
package kd.bos.entity.list.column;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DateTimeColumnDesc extends AbstractColumnDesc {
    private final String pattern;

    public DateTimeColumnDesc(String fieldKey, String pattern) {
        super(fieldKey);
        this.pattern = pattern;
    }

    @Override
    public Object getValue(DynamicObject row) {
        Date date = row.getDate(getFieldKey());
        return new Object[]{date == null ? null : new SimpleDateFormat(pattern).format(date), date};
    }
}
