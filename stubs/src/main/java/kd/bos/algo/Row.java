/* Stand-in for the host's data-set row: values read by column index or name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);

    Object get(String field);

    default String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    default String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    default Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    default Long getLong(int index) {
        Object value = get(index);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    default Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    default Integer getInteger(int index) {
        Object value = get(index);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    default Boolean getBoolean(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equals(value.toString());
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }

    default BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
