/*
 * Builds single-condition query filters: an equality test of a property against a value, or a
 * membership test against a collection.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;

import kd.bos.orm.query.QFilter;

/**
 * QFilter构建工具
 */
public class HRQFilterHelper {

    public static QFilter buildEql(String property, Object value) {
        return new QFilter(property, "=", value);
    }

    public static QFilter buildIn(String property, Collection<?> values) {
        return new QFilter(property, "in", values);
    }
}
