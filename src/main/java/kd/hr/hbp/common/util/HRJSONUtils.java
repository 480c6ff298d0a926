package kd.hr.hbp.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * JSON工具。
 */
public class HRJSONUtils {
    /**
     * 将JSON对象（JSON字符串、Map或普通对象）转换为Map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertJSONObjectToMap(Object jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        if (jsonObject instanceof Map) {
            return (Map<String, Object>) jsonObject;
        }
        if (jsonObject instanceof String) {
            return JSON.parseObject((String) jsonObject);
        }
        return (Map<String, Object>) JSON.toJSON(jsonObject);
    }
}
