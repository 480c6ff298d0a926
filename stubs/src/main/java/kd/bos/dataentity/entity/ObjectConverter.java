/* Stand-in for the host's value converter: a value turned into the given type, or its default when empty and allowed. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean useDefault) {
        if (value == null || "".equals(value)) {
            if (!useDefault || !type.isPrimitive() && type != Boolean.class && type != Long.class && type != Integer.class) {
                return null;
            }
            return type == Boolean.class || type == boolean.class ? Boolean.FALSE
                    : type == Long.class || type == long.class ? (Object) 0L : (Object) 0;
        }
        if (type.isInstance(value) || type == Object.class) {
            return value;
        }
        String text = value.toString();
        if (type == Boolean.class || type == boolean.class) {
            return "1".equals(text) || Boolean.parseBoolean(text);
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text);
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == String.class) {
            return text;
        }
        if (type == Date.class && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value;
    }
}
