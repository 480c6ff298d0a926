/*
 * Converts loosely typed parameter values: one method reduces a value to a long, the other turns
 * JSON text, a map or a plain object into a Map through fastjson.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * JSON 及自定义参数值的转换工具。
 */
public class HRJSONUtils {

    /**
     * 把自定义参数中的值转为 long：null 为 0，DynamicObject 取其 id，其他按文本解析。
     */
    public static long getLongValOfCustomParam(Object object) {
        if (object == null) {
            return 0L;
        }
        if (object instanceof Long) {
            return (Long) object;
        }
        // A DynamicObject contributes its id field, not its text form.
        if (object instanceof DynamicObject) {
            return ((DynamicObject) object).getLong("id");
        }
        // Any other value, such as the string "42" or an Integer, is parsed from its text;
        // non-numeric text throws NumberFormatException.
        return Long.parseLong(object.toString());
    }

    /**
     * 将JSON对象（JSON字符串、Map或普通对象）转换为Map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertJSONObjectToMap(Object jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        if (jsonObject instanceof Map) {
            // A Map argument is returned as the same reference, so changes to the result reach the
            // caller's map.
            return (Map<String, Object>) jsonObject;
        }
        if (jsonObject instanceof String) {
            return JSON.parseObject((String) jsonObject);
        }
        return (Map<String, Object>) JSON.toJSON(jsonObject);
    }
}
