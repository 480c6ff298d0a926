/*
 * Builds a page filter for one entity from the partition's start and limit. It reads the entity's
 * primary keys under the entity's own filters, keeps the page's slice and returns one QFilter that
 * limits the primary key to those ids. The main entity uses the main filter list, while a related
 * entity uses its relation's where filters.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.paging.Partition;

/**
 * 分页优化：分区给出读取范围的实体，先按其过滤条件读出该页的主键，再以主键 in 条件读取
 */
public class AlgoXPagingOptimizeParser implements Serializable {

    private static final long serialVersionUID = 5183950263620931174L;

    private final HRComplexObjContext context;
    private final AlgoXParser algoxParser;
    private final Partition partition;

    public AlgoXPagingOptimizeParser(HRComplexObjContext context, AlgoXParser algoxParser, Partition partition) {
        this.context = context;
        this.algoxParser = algoxParser;
        this.partition = partition;
    }

    /**
     * 实体的分页过滤条件；实体不在分区内时为空
     *
     * @param entityKey 主实体编码或关联实体别名
     */
    public List<QFilter> getEntityPagingFilterList(String entityKey) {
        int start = partition.getEntityStart(entityKey);
        int limit = partition.getEntityLimit(entityKey);
        // A negative start or a limit of zero or less means no paging for this entity, and the
        // empty list adds no condition.
        if (start < 0 || limit <= 0) {
            return Collections.emptyList();
        }
        boolean isMain = context.getEntityNumber().equals(entityKey);
        // Any key other than the main entity number is treated as a relation alias and mapped to
        // its entity number.
        String entityNumber = isMain ? entityKey : algoxParser.getRelEntityNumber(entityKey);
        String pkName = algoxParser.getEntityTypeByAlias(entityKey).getPrimaryKey().getName();
        List<QFilter> filters = new ArrayList<>(isMain ? algoxParser.getMainEntityFilterList()
                : algoxParser.getRelWhereQFilterList(entityKey));
        // All matching keys are read ordered by primary key and sliced in memory, so start 20 with
        // limit 10 keeps keys 21 to 30. A start past the end gives an empty in list.
        Set<Object> pageIds = QueryServiceHelper.query(entityNumber, pkName, filters.toArray(new QFilter[0]), pkName)
                .stream().skip(start).limit(limit).map(row -> row.get(pkName)).collect(Collectors.toSet());
        List<QFilter> result = new ArrayList<>(1);
        result.add(new QFilter(pkName, "in", pageIds));
        return result;
    }
}
