/*
 * Small general helpers: joining strings with a separator and encoding an object to JSON bytes.
 */
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;

/**
 * 基础工具。
 */
public class HRBaseUtils {
    /**
     * 以分隔符连接各段，跳过空段。
     */
    public static String join(String separator, String... parts) {
        // Example: join(",", "a", "", null, "b") gives "a,b"; when every part is empty the result
        // is "".
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (HRStringUtils.isEmpty(part)) {
                continue;
            }
            // A separator is added only between kept parts, never before the first one.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * 将对象序列化为JSON字节（UTF-8）。
     */
    public static byte[] encode(Object object) {
        // fastjson encodes to UTF-8 bytes by default.
        return JSON.toJSONBytes(object);
    }
}
