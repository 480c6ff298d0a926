package kd.hr.hbp.common.util;

/**
 * 基础工具。
 */
public class HRBaseUtils {
    /**
     * 以分隔符连接各段，跳过空段。
     */
    public static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (HRStringUtils.isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
