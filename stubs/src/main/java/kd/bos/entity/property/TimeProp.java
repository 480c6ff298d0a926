/* Stand-in for the host's time field: seconds of the day, shown as HH:mm:ss. */
package kd.bos.entity.property;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;

public class TimeProp extends IntegerProp {
    public TimeProp(String name) {
        super(name);
    }

    public Object getBasePropDisplayValue(DynamicObject dataEntity) {
        Object value = dataEntity.get(this);
        if (value == null) {
            return null;
        }
        int seconds = ((Number) value).intValue();
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
