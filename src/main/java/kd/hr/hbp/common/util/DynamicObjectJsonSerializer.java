/*
 * Converts a DynamicObject to a JSON string. toMap walks the properties of the object's entity
 * type in order. It recurses into each entry row, writes a referenced object as its primary key
 * and writes a locale string as its text. The resulting map is then serialized with fastjson,
 * which writes dates in its default date format.
 */
package kd.hr.hbp.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 动态对象转JSON（用于日志）：属性名到值，引用写为其主键，分录写为行列表
 */
public class DynamicObjectJsonSerializer {

    public static String convertDynamicObjectToJson(DynamicObject dynamicObject) {
        // A null object gives null rather than the text "null".
        return dynamicObject == null ? null : JSON.toJSONString(toMap(dynamicObject), SerializerFeature.WriteDateUseDateFormat);
    }

    private static Map<String, Object> toMap(DynamicObject dynamicObject) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            Object value = dynamicObject.get(property);
            // Each entry row goes through toMap recursively, so nested entries become nested lists
            // of maps.
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toMap(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                // Only the primary key of a referenced object is written, so its other properties
                // do not appear.
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof ILocaleString) {
                value = value.toString();
            }
            // The map keys follow the property order of the entity type.
            map.put(property.getName(), value);
        }
        return map;
    }
}
