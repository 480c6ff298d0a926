/*
 * Stand-in for the host's list data provider: keeps the list's entity, fields, filters and order,
 * and reads a page of rows from the in-memory store, publishing rows and counts in its query result.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<ListField> listFields = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final QueryResult queryResult = new QueryResult();

    /** Reads the page start..start+limit of the rows matching the filters, in the list's order. */
    public DynamicObjectCollection getData(int start, int limit) {
        QueryBuilder builder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false);
        DynamicObjectCollection all = QueryServiceHelper.query(entityType.getName(), builder.getSelectFields(),
                qFilters.toArray(new QFilter[0]), builder.getOrderBys());
        DynamicObjectCollection page = new DynamicObjectCollection(builder.getReturnEntityType(), null);
        for (int i = start; i < all.size() && i < start + limit; i++) {
            page.add(all.get(i));
        }
        queryResult.setDataCount(all.size());
        queryResult.setBillDataCount(all.size());
        queryResult.setCollection(page);
        return page;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
