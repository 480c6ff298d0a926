/*
 * Static argument checks that throw KDBizException when a condition fails. Every other check
 * delegates to isTrue.
 */
package kd.hr.hbp.common.util;

import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 参数断言：条件不成立时抛出业务异常，消息可带 String.format 参数。
 */
public class HRAssert {
    public static void isTrue(boolean expression, String message, Object... args) {
        if (!expression) {
            // The message is formatted only when arguments are passed, so a message containing %
            // with no arguments is used as written and cannot fail formatting.
            throw new KDBizException(args == null || args.length == 0 ? message : String.format(Locale.ROOT, message, args));
        }
    }

    public static void isFalse(boolean expression, String message, Object... args) {
        isTrue(!expression, message, args);
    }

    public static void notNull(Object object, String message) {
        // No arguments are passed on, so the message is never treated as a format string.
        isTrue(object != null, message);
    }

    public static void notBlank(String text, String message) {
        isTrue(HRStringUtils.isNotBlank(text), message);
    }

    public static void notEmpty(Map<?, ?> map, String message) {
        // A null map and an empty map both fail this check.
        isTrue(map != null && !map.isEmpty(), message);
    }
}
