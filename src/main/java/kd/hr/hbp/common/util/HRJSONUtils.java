package kd.hr.hbp.common.util;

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
        if (object instanceof DynamicObject) {
            return ((DynamicObject) object).getLong("id");
        }
        return Long.parseLong(object.toString());
    }
}
