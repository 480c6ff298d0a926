/*
 * Helpers for building and running QFilter lists in the AlgoX flow. One method treats a list as
 * empty when every entry is null or a 1=1 placeholder. Another folds a new in-filter into an
 * existing in-filter on the same property by intersecting their values. The third queries an
 * entity and collects the distinct non-null values of each selected field. The merge method
 * changes and returns the list it receives, so callers should keep using the returned reference.
 */
package kd.hr.hbp.business.service.complexobj.algox.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;

/**
 * 算法X过滤条件工具
 */
public class FilterUtils {

    private FilterUtils() {
    }

    /**
     * 过滤条件列表是否为空（null、无元素，或只有恒成立条件 1=1）
     */
    public static boolean checkQFilterIsEmpty(List<QFilter> qFilterList) {
        if (qFilterList == null || qFilterList.isEmpty()) {
            return true;
        }
        // A filter counts as a placeholder only when its property is "1" and it has no nests, so a
        // 1=1 that carries and/or children is still a real condition.
        return qFilterList.stream().allMatch(filter -> filter == null
                || ("1".equals(filter.getProperty()) && filter.getNests(false).isEmpty()));
    }

    /**
     * 加入过滤条件：同一属性的 in 条件取交集合并，其它直接追加；返回同一列表（传入 null 时返回新列表）
     */
    public static List<QFilter> addFilterAndMerge(List<QFilter> qFilterList, QFilter qFilter) {
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(4);
        }
        // Only plain in-filters without nests are merged. Nested in-filters and every other
        // operator are appended, so two "=" filters on one field both stay in the list.
        if ("in".equalsIgnoreCase(qFilter.getCP()) && qFilter.getNests(false).isEmpty()) {
            for (int i = 0; i < qFilterList.size(); i++) {
                QFilter exist = qFilterList.get(i);
                if ("in".equalsIgnoreCase(exist.getCP()) && exist.getNests(false).isEmpty()
                        && exist.getProperty().equals(qFilter.getProperty())) {
                    // Example: existing org in (1,2,3) and new org in (2,3,4) become org in (2,3).
                    // Disjoint sets give one in-filter with an empty list rather than two filters.
                    Set<Object> values = new HashSet<>(toSet(exist.getValue()));
                    values.retainAll(toSet(qFilter.getValue()));
                    qFilterList.set(i, new QFilter(exist.getProperty(), "in", values));
                    return qFilterList;
                }
            }
        }
        qFilterList.add(qFilter);
        return qFilterList;
    }

    /**
     * Turns a filter value into a set. Iterables and object arrays are flattened one level;
     * anything else, including null or a primitive array, becomes a single element.
     */
    private static Set<Object> toSet(Object value) {
        Set<Object> set = new HashSet<>();
        if (value instanceof Iterable) {
            ((Iterable<?>) value).forEach(set::add);
        } else if (value instanceof Object[]) {
            for (Object obj : (Object[]) value) {
                set.add(obj);
            }
        } else {
            set.add(value);
        }
        return set;
    }

    /**
     * 按过滤条件读取实体，返回各字段（真实字段名）的不重复非空值
     */
    public static Map<String, Set<Object>> getFilterData(List<AlgoXFieldInfo> selectFieldInfo, String entityNumber, List<QFilter> qFilters) {
        // Keys keep the order of selectFieldInfo, and two fields with the same real name share one
        // set.
        Map<String, Set<Object>> result = new LinkedHashMap<>(selectFieldInfo.size());
        StringBuilder select = new StringBuilder();
        for (AlgoXFieldInfo fieldInfo : selectFieldInfo) {
            result.put(fieldInfo.getRealFieldName(), new HashSet<>());
            // Builds "realName alias,realName alias" so each column can be read back from the row
            // by its alias.
            select.append(select.length() == 0 ? "" : ",").append(fieldInfo.getRealFieldName())
                    .append(' ').append(fieldInfo.getAlgoXAlias());
        }
        // A null list runs the query with no conditions.
        QFilter[] filters = qFilters == null ? new QFilter[0] : qFilters.toArray(new QFilter[0]);
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, select.toString(), filters)) {
            for (AlgoXFieldInfo fieldInfo : selectFieldInfo) {
                // Values are read by alias and stored under the real name. Nulls are skipped, so a
                // field with no values maps to an empty set rather than a missing key.
                Object value = row.get(fieldInfo.getAlgoXAlias());
                if (value != null) {
                    result.get(fieldInfo.getRealFieldName()).add(value);
                }
            }
        }
        return result;
    }
}
