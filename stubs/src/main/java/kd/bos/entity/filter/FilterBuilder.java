/*
 * Stand-in for the host's filter builder: turns a filter condition on an entity into one QFilter,
 * the rows joined with "and"; a row with several values and the "=" operator becomes "in".
 */
package kd.bos.entity.filter;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (entityType.getProperty(row.getFieldName().split("\\.")[0]) == null) {
                throw new KDBizException(entityType.getName() + " has no field " + row.getFieldName());
            }
            List<Object> values = row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
            QFilter rowFilter = values.size() > 1 && "=".equals(row.getCompareType())
                    ? new QFilter(row.getFieldName(), "in", values)
                    : new QFilter(row.getFieldName(), row.getCompareType(), values.isEmpty() ? null : values.get(0));
            qFilter = qFilter == null ? rowFilter : qFilter.and(rowFilter);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
