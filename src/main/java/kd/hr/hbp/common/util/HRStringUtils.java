/*
 * Wraps Apache Commons Lang string checks, which treat null as empty and compare null-safely, and
 * adds a blankness test that accepts any object.
 */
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

    public static boolean equalsIgnoreCase(String left, String right) {
        return StringUtils.equalsIgnoreCase(left, right);
    }

    /**
     * 为空：null、空白字符串、空集合
     */
    public static boolean isBlank(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return StringUtils.isBlank((CharSequence) value);
        }
        // A collection counts as blank only when it has no elements; its contents are not
        // inspected.
        if (value instanceof java.util.Collection) {
            return ((java.util.Collection<?>) value).isEmpty();
        }
        // Other values are judged by their text, so an object whose toString is empty or only
        // whitespace counts as blank.
        return StringUtils.isBlank(value.toString());
    }
}
