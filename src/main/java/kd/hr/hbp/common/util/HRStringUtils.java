package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具。
 */
public class HRStringUtils {
    public static boolean isEmpty(String text) {
        return StringUtils.isEmpty(text);
    }

    public static boolean isNotEmpty(String text) {
        return StringUtils.isNotEmpty(text);
    }

    public static boolean isNotBlank(String text) {
        return StringUtils.isNotBlank(text);
    }

    public static boolean equals(String left, String right) {
        return StringUtils.equals(left, right);
    }
}
