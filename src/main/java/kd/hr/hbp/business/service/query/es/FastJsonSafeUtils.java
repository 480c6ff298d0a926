/*
 * Produces independent copies of fastjson JSONObject trees, and of List and Map values, before
 * they are stored in a target JSONObject, so later edits to the source never reach the target.
 * JSONObjects are copied by serialising them to a string and parsing it back. Lists and Maps are
 * walked recursively by deepCopyList and deepCopyMap, which hand each nested JSONObject back to
 * createSafeJSONObject. The class keeps no state between calls.
 */
package kd.hr.hbp.business.service.query.es;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FastJson安全工具类
 * 提供JSONObject的深拷贝与安全放值方法
 */
public class FastJsonSafeUtils {
    
    /**
     * 将对象转换为JSON字符串
     * 禁用循环引用检测，输出null值，日期格式化
     * 
     * @param object 要转换的对象
     * @return JSON字符串
     */
    public static String toJsonStringSafe(Object object) {
        // Circular reference detection is off, so shared sub-objects are written out in full
        // instead of as $ref markers, and the reparsed copy contains no references.
        // WriteMapNullValue keeps null-valued keys, so the copy has the same key set. Dates are
        // written as formatted strings.
        return JSON.toJSONString(object, 
                SerializerFeature.DisableCircularReferenceDetect,  // 禁用循环引用检测
                SerializerFeature.WriteMapNullValue,               // 写入null值
                SerializerFeature.WriteDateUseDateFormat);         // 日期格式化
    }
    
    /**
     * 安全地创建新的JSONObject
     * 
     * @param original 原始JSONObject
     * @return 安全的新JSONObject（深拷贝）
     */
    public static JSONObject createSafeJSONObject(JSONObject original) {
        // A null source yields an empty object rather than null, so callers can always put into
        // the result.
        if (original == null) {
            return new JSONObject();
        }
        
        // 序列化后再解析，得到深拷贝
        String jsonString = toJsonStringSafe(original);
        // Because the copy is rebuilt from text, nested values come back as fastjson types such as
        // JSONObject and JSONArray, and formatted dates come back as strings, rather than as their
        // original classes.
        return JSON.parseObject(jsonString);
    }
    
    /**
     * 安全地向JSONObject中放置值
     * 如果值是JSONObject、List或Map，会放置其深拷贝
     * 
     * @param target 目标JSONObject
     * @param key 键
     * @param value 值
     */
    public static void putSafe(JSONObject target, String key, Object value) {
        // JSONObject is tested before Map because JSONObject implements Map; reversing the order
        // would copy it into a plain HashMap instead. All other values, including null and mutable
        // beans, are stored as given, so they are shared with the caller.
        if (value instanceof JSONObject) {
            // 对于嵌套的JSONObject，创建安全副本
            JSONObject copiedValue = createSafeJSONObject((JSONObject) value);
            target.put(key, copiedValue);
        } else if (value instanceof List) {
            // 对于List，进行深拷贝
            target.put(key, deepCopyList((java.util.List<?>) value));
        } else if (value instanceof Map) {
            // 对于Map，进行深拷贝
            target.put(key, deepCopyMap((Map<?, ?>) value));
        } else {
            // 其他类型直接放置
            target.put(key, value);
        }
    }
    
    /**
     * 深拷贝List
     * 
     * @param original 原始List
     * @return 深拷贝的新List
     */
    private static java.util.List<Object> deepCopyList(java.util.List<?> original) {
        if (original == null) {
            return null;
        }
        
        // Element order is kept, and null items fall through to the last branch and are added as
        // null.
        java.util.List<Object> copiedList = new java.util.ArrayList<>();
        for (Object item : original) {
            if (item instanceof JSONObject) {
                copiedList.add(createSafeJSONObject((JSONObject) item));
            } else if (item instanceof java.util.List) {
                copiedList.add(deepCopyList((java.util.List<?>) item));
            } else if (item instanceof Map) {
                copiedList.add(deepCopyMap((Map<?, ?>) item));
            } else {
                // 其他类型直接添加
                copiedList.add(item);
            }
        }
        return copiedList;
    }
    
    /**
     * 深拷贝Map，键转换为字符串
     * 
     * @param original 原始Map
     * @return 深拷贝的新Map
     */
    private static Map<String, Object> deepCopyMap(Map<?, ?> original) {
        if (original == null) {
            return null;
        }
        
        Map<String, Object> copiedMap = new java.util.HashMap<>();
        for (Map.Entry<?, ?> entry : original.entrySet()) {
            // Keys are turned into strings, so an Integer key 1 becomes "1". Two distinct keys
            // with the same toString collapse into one entry, and the later one in iteration order
            // wins.
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            
            if (value instanceof JSONObject) {
                copiedMap.put(key, createSafeJSONObject((JSONObject) value));
            } else if (value instanceof java.util.List) {
                copiedMap.put(key, deepCopyList((java.util.List<?>) value));
            } else if (value instanceof Map) {
                copiedMap.put(key, deepCopyMap((Map<?, ?>) value));
            } else {
                // 其他类型直接添加
                copiedMap.put(key, value);
            }
        }
        return copiedMap;
    }
}
