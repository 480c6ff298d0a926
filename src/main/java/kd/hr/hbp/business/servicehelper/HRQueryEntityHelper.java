/*
 * Reads rows of a multi-entity query entity through QueryServiceHelper, either as a DataSet or as
 * a collection, and copies its release settings into a map. Both row methods page in the same way:
 * they cap the query at start + limit rows and then drop the first start rows. When paging is off,
 * they pass -1 instead of a cap and skip nothing.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询实体（多实体关联）取数：按查询实体的字段、过滤与排序取数据集，可分页。
 */
public class HRQueryEntityHelper {
    /**
     * A single shared instance; the class keeps no per-call state, so one object serves every
     * caller.
     */
    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @param isLimitCount 是否分页：是则跳过 start 行后至多返回 limit 行
     */
    public DataSet getQueryDataSet(QueryEntityType queryEntityType, String selectFields, QFilter[] filters, String orderBys,
                                   boolean isLimitCount, int start, int limit) {
        // For example, start 20 and limit 10 cap the query at 30 rows; the loop below then skips
        // 20 of them, which leaves at most rows 21 to 30.
        DataSet dataSet = QueryServiceHelper.queryDataSet("HRQueryEntityHelper.getQueryDataSet", queryEntityType.getName(),
                selectFields, filters, orderBys, isLimitCount ? start + limit : -1);
        // Uses up the first start rows so the caller's first next() returns row start + 1. The
        // loop stops early if the set holds fewer rows than that.
        for (int i = 0; isLimitCount && i < start && dataSet.hasNext(); i++) {
            dataSet.next();
        }
        return dataSet;
    }

    /**
     * 查询实体的发布信息（数据源类型、KSQL 查询方式、是否 union），没有发布信息时为空 map
     */
    public Map<String, Object> queryEntityReleaseInfo(String queryEntityNumber) {
        // Stays empty when no release record exists, so callers get an empty map rather than null.
        Map<String, Object> confMap = new HashMap<>(4);
        DynamicObject releaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName(queryEntityNumber);
        if (releaseInfo != null) {
            // Copies each property of the release record into the map under its property name.
            for (IDataEntityProperty property : releaseInfo.getDataEntityType().getProperties()) {
                confMap.put(property.getName(), releaseInfo.get(property.getName()));
            }
        }
        return confMap;
    }

    /**
     * 按查询实体取数，返回行集合
     *
     * @param isLimitCount 是否分页：是则跳过 start 行后至多返回 limit 行
     */
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, DynamicObjectType returnType, String selectFields,
                                                   QFilter[] filters, String orderBys, boolean isLimitCount, int start, int limit) {
        // Uses the same cap as getQueryDataSet: start + limit rows when paging, -1 otherwise.
        DynamicObjectCollection rows = QueryServiceHelper.query(queryEntityType.getName(), selectFields, filters, orderBys,
                isLimitCount ? start + limit : -1);
        DynamicObjectCollection result = new DynamicObjectCollection(returnType, null);
        // When paging, copying starts at index start. For example, 30 fetched rows with start 20
        // give indexes 20 to 29. If fewer than start rows come back, the result is empty.
        for (int i = isLimitCount ? start : 0; i < rows.size(); i++) {
            result.add(rows.get(i));
        }
        return result;
    }
}
