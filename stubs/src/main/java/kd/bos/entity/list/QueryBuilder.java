/*
 * Stand-in for the host's QueryBuilder: the entity, select fields and order of a list query.
 */
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * QueryBuilder
 */
public class QueryBuilder {
    private MainEntityType entityType;
    private String selectFields;
    private String orderBys;
    private kd.bos.orm.query.QFilter[] filters;
    private int limit;

    public kd.bos.orm.query.QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(kd.bos.orm.query.QFilter[] filters) {
        this.filters = filters;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** The rows come back with the list's entity type; a query entity's also holds the selected fields of its joins. */
    public DynamicObjectType getReturnEntityType() {
        if (entityType instanceof kd.bos.entity.QueryEntityType && selectFields != null) {
            for (JoinEntity joinEntity : ((kd.bos.entity.QueryEntityType) entityType).getJoinEntitys()) {
                for (String field : selectFields.split(",")) {
                    if (field.trim().startsWith(joinEntity.getAlias() + ".") && entityType.getProperty(field.trim()) == null) {
                        entityType.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(
                                field.trim(), Object.class, null));
                    }
                }
            }
        }
        return entityType;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}
