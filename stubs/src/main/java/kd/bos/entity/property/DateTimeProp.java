/* Stand-in for the host's DateTimeProp: date-time field, default null. */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;

public class DateTimeProp extends FieldProp implements IFieldHandle {
    /** 1: the value is shown in the user's time zone; the stand-in's entity JSON sets none (0). */
    private int timeZoneTransType;

    public int getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public DateTimeProp() {
        this(null);
    }

    public DateTimeProp(String name) {
        super(name, Date.class, null);
    }

    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return new DateTimeColumnDesc(listField.getKey(), "yyyy-MM-dd HH:mm:ss");
    }
}
