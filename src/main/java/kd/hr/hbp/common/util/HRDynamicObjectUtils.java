package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 动态对象工具。
 */
public class HRDynamicObjectUtils {
    /**
     * 按实体类型的属性将动态对象序列化为Map：引用取其id，分录与多选取各行的Map，多语言取当前语言文本
     */
    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objs, DynamicObjectType type) {
        List<Map<String, Object>> results = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty property : type.getProperties()) {
                map.put(property.getName(), toPlain(obj.get(property.getName())));
            }
            results.add(map);
        }
        return results;
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isEmpty() ? new ArrayList<>()
                    : serializeToMap(rows.toArray(new DynamicObject[0]), rows.get(0).getDynamicObjectType());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }
}
