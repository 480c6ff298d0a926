/* Stand-in for the host's OpenAPI data-entity serializer: objects to maps of property name to value. */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtil {
    /** Each object becomes a map by property name; references become maps, entries lists of maps. */
    public static List<Map<String, Object>> serializeToListMap(DynamicObject[] objects) {
        List<Map<String, Object>> list = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
                Object value = object.get(property.getName());
                if (value instanceof DynamicObject) {
                    value = serializeToListMap(new DynamicObject[] {(DynamicObject) value}).get(0);
                } else if (value instanceof DynamicObjectCollection) {
                    value = serializeToListMap(((DynamicObjectCollection) value).toArray(new DynamicObject[0]));
                }
                map.put(property.getName(), value);
            }
            list.add(map);
        }
        return list;
    }
}
