/* Stand-in for the host's query builder factory: a list provider's entity, columns and order as a query. */
package kd.bos.mvc.list;

import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;

public class QueryBuilderFactory {
    public static QueryBuilder createQueryBuilder(ListDataProvider provider, int start, int limit, boolean isSelectAll) {
        QueryBuilder builder = new QueryBuilder();
        builder.setEntityType(provider.getEntityType());
        builder.setSelectFields(provider.getListFields().stream().map(ListField::getFieldName)
                .collect(Collectors.joining(",")));
        builder.setOrderBys(provider.getOrderByExpr());
        builder.setFilters(provider.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
        builder.setLimit(limit);
        return builder;
    }
}
