/* Stand-in for the host's date field. */
package kd.bos.entity.property;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;

public class DateProp extends DateTimeProp {
    public DateProp() {
        this(null);
    }

    public DateProp(String name) {
        super(name);
    }

    @Override
    public AbstractColumnDesc getListColumnDesc(ListField listField) {
        return new DateTimeColumnDesc(listField.getKey(), "yyyy-MM-dd");
    }
}
