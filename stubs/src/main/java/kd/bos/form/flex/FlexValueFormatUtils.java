/* Stand-in for the host's flex value formatter: the flex value's name (or number) as its one display value. */
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {
    public static List<Map<String, Object>> getListDisplayValue(DynamicObject dataEntity, FlexProp flexProp, String basePropertyKey) {
        List<Map<String, Object>> values = new ArrayList<>();
        Object value = dataEntity.get(flexProp);
        if (value instanceof DynamicObject) {
            DynamicObject flex = (DynamicObject) value;
            Map<String, Object> item = new HashMap<>();
            item.put("alias", flex.containsProperty("name") ? flex.getString("name")
                    : flex.containsProperty("number") ? flex.getString("number") : String.valueOf(flex.getPkValue()));
            values.add(item);
        }
        return values;
    }
}
