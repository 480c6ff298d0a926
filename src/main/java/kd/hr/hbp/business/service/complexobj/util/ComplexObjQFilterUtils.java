/*
 * Predicates over a QFilter and its nests. The field-to-field and null checks recurse through
 * every nest level, while the or check looks only at direct nests. The date-split check can also
 * rewrite the filter's property in place.
 */
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * 复杂对象查询的过滤条件检查
 */
public class ComplexObjQFilterUtils {

    /**
     * 字段之间比较的过滤值带有的标识，后接另一字段的别名
     */
    private static final String FIELD_EQUALS_TAG = "KEY_FILTER_FIELD_EQUALS_TAG_";

    /**
     * 过滤条件（或其嵌套条件）是否为字段与字段的比较
     */
    public static boolean fieldEqualsQFilterCheck(QFilter filter) {
        // A value such as KEY_FILTER_FIELD_EQUALS_TAG_d.id marks a comparison with field d.id.
        // Only String values are tested.
        if (filter.getValue() instanceof String && ((String) filter.getValue()).startsWith(FIELD_EQUALS_TAG)) {
            return true;
        }
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            if (fieldEqualsQFilterCheck(nest.getFilter())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 过滤条件的直接嵌套条件中是否有 or 连接
     */
    public static boolean isOrNestQFilterCheck(QFilter filter) {
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            // Nests of nests are not visited, so an or inside an and-nest is not reported.
            if (!nest.isAnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 过滤条件（或其嵌套条件）是否为空值查询：is null，或值为空值标识
     */
    public static boolean isNullQFilterCheck(QFilter filter) {
        // Matches either form of emptiness test: the is null operator, or any operator whose value
        // is a QEmptyValue.
        if ("is null".equalsIgnoreCase(filter.getCP()) || filter.getValue() instanceof QEmptyValue) {
            return true;
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if (isNullQFilterCheck(nest.getFilter())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 日期拆分字段（字段!类型）的过滤条件：值为日期时按原字段比较，属性改为原字段，返回 false；
     * 其它值是拆分值，不能在实体读取时比较，返回 true
     */
    public static boolean dataSpiltQFilterCheckAndChangeProperty(QFilter filter) {
        String property = filter.getProperty();
        if (property == null || !property.contains("!")) {
            return false;
        }
        // Example: birthday!year = 2020 stays split and returns true, while birthday!year >= a
        // Date becomes birthday >= that Date and returns false. A property without "!" is left
        // untouched.
        if (filter.getValue() instanceof java.util.Date) {
            filter.__setProperty(property.split("!")[0]);
            return false;
        }
        return true;
    }
}
