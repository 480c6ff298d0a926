package kd.hr.hbp.business.service.complexobj.util;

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
}
