/*
 * Serves list data only for quick searches and turns their fuzzy "ftlike" filters into exact "="
 * or "in" filters. getData checks for a quick search, rewrites the filter list, and stores it back
 * with setQFilters. It then reads the entity's datasource type to pick a path: the inherited
 * query, or a direct query through HRQueryEntityHelper over the list's field names. Every path
 * writes its rows and counts into the shared query result, so callers that read that result see
 * the same outcome as the returned collection.
 */
package kd.hr.hbp.business.service.query;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.ksql.util.StringUtil;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 用于HRMP快速搜索查询的查询方式刷选
 * <p>
 *     1、没有快速搜索条件时，不查询数据，直接返回空结果
 *     2、将快速搜索的模糊匹配转为精确匹配（=或in）
 *     <p>3、数据源类型不为ALGO时，切换为SQL查询</p>
 * </p>
 */
public class HRQueryExactMatchListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The filter list is read once and then changed in place by ftlikeTransEq, so the later
        // direct query and setQFilters both use the rewritten filters.
        List<QFilter> qFilterList = getQFilters();
        QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit,false);
        if (containQuickSearch(qFilterList)) {
            // The rewritten list must be stored back before any branch runs, because the inherited
            // getData builds its query from the provider's filters and not from this local list.
            ftlikeTransEq(qFilterList);
            setQFilters(qFilterList);
            QueryEntityType  entityType = (QueryEntityType) thisQueryBuilder.getEntityType();
            HRQueryEntityHelper queryEntityHelper = HRQueryEntityHelper.getInstance();
            Map<String, Object> confMap = queryEntityHelper.queryEntityReleaseInfo(entityType.getName());
            //根据实体的发布状态，判断是否走数据库SQL查询返回dyoCollection
            String datasourcetype = (String) confMap.get("datasourcetype");
            // An empty or "ALGO" datasource type keeps the inherited query path. It still uses the
            // exact-match filters, because they were already set above.
            if (HRStringUtils.isEmpty(datasourcetype) || "ALGO".equals(datasourcetype)) {
                return super.getData(start, limit);
            }

            DynamicObjectCollection dyoColl = queryEntityHelper.getQueryDyoColl(entityType, thisQueryBuilder.getReturnEntityType(), 
                    getListSelectFields(), qFilterList.toArray(new QFilter[0]), thisQueryBuilder.getOrderBys(), true, start, limit);
            // Both counts are the number of matching rows across all pages, so paging shows every page.
            int total = queryEntityHelper.getQueryDyoColl(entityType, thisQueryBuilder.getReturnEntityType(),
                    getListSelectFields(), qFilterList.toArray(new QFilter[0]), null, false, 0, 0).size();
            getQueryResult().setDataCount(total);
            getQueryResult().setBillDataCount(total);
            getQueryResult().setCollection(dyoColl);
            return dyoColl;
        } else {
            // Without a quick search, no query runs. An empty collection of the return entity type
            // is published with zero counts, so the list shows nothing until the user searches.
            DynamicObjectCollection emptyDyoColl = new DynamicObjectCollection(thisQueryBuilder.getReturnEntityType(), null);
            getQueryResult().setDataCount(0);
            getQueryResult().setBillDataCount(0);
            getQueryResult().setCollection(emptyDyoColl);
            return emptyDyoColl;
        }
    }

    private String getListSelectFields() {
        // 列表关联的字段是需要进行数据库查询的
        List<ListField> listFields = getListFields();
        // Joins the list field names with commas, for example fields "name" and "number" give
        // "name,number". This becomes the select string of the direct query.
        return listFields.stream().map(ListField::getFieldName).collect(Collectors.joining(","));
    }

    private String getListSelectFields(QueryBuilder queryBuilder) {
        Set<String> selectFieldSet = new HashSet<>(16);
        selectFieldSet.addAll(Arrays.asList(queryBuilder.getSelectFields().split(",")));

        String orderByStr = queryBuilder.getOrderBys();
        if (!StringUtil.isEmpty(orderByStr)) {
            String[] tempStrs = orderByStr.trim().split(",");
            for (String temp : tempStrs) {
                selectFieldSet.add((temp.trim().split(" "))[0].toLowerCase());
            }
        }
        return Joiner.on(',').join(selectFieldSet);
    }

    /**
     * 将like转成in或者=进行精查查询
     * @param qFilterList
     */
    private void ftlikeTransEq(List<QFilter> qFilterList) {
        // Collects search values per property, so that several quick-search filters on the same
        // property add up to one value list.
        Map<String, List<String>> keyMatchMap = Maps.newHashMapWithExpectedSize(16);
        Iterator<QFilter> iterator = qFilterList.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            if (!isQuickSearch(qFilter)) {
                continue;
            }
            String[] properties = qFilter.getProperties();
            // Keeps the text after the first "#" and removes every "%". For example "x#%abc%"
            // becomes "abc". isQuickSearch has already checked that a "#" is present, so index 1
            // exists.
            String value = (qFilter.getValue().toString().split("#", 2))[1].replaceAll("%", "");

            /* 将搜索内容根据退格符(ASCII码8)划分为多个值去作为or子句进行搜索 */
            String[] split = value.split("\b");
            for (String property : properties) {
                List<String> qfValues = keyMatchMap.get(property);
                if (qfValues == null) {
                    qfValues = Lists.newArrayListWithExpectedSize(10);
                }
                qfValues.addAll(Arrays.asList(split));
                keyMatchMap.put(property, qfValues);
            }
            // The fuzzy filter is removed here, and its values come back only through the single
            // combined filter appended at the end.
            iterator.remove();
        }
        QFilter qFilter = null;
        for (Map.Entry<String, List<String>> entry : keyMatchMap.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            QFilter tempQFilter;
            // One value gives an equality filter, and several give "in". For properties name and
            // number with values a and b, the result is "name in (a,b) OR number in (a,b)". The
            // order of the OR branches follows HashMap iteration and is not fixed.
            if (value.size() == 1) {
                tempQFilter = new QFilter(key,"=", value.get(0));
            } else {
                tempQFilter = new QFilter(key,"in", value);
            }
            if (qFilter == null) {
                qFilter = tempQFilter;
            } else {
                // QFilter.or joins onto the first filter itself, so that first object grows into
                // the whole OR chain that is appended below.
                qFilter.or(tempQFilter);
            }
        }
        qFilterList.add(qFilter);
    }

    private boolean isQuickSearch(QFilter qFilter) {
        if (qFilter == null) {
            return false;
        }
        // A quick-search filter is one whose compare operator is "ftlike" and whose value text
        // contains "#". A null filter is never treated as one.
        return "ftlike".equals(qFilter.getCP()) && qFilter.getValue().toString().contains("#");
    }

    private boolean containQuickSearch(List<QFilter> qFilterList) {
        for (QFilter qFilter : qFilterList) {
            if (isQuickSearch(qFilter)) {
                return true;
            }
        }
        return false;
    }

}
