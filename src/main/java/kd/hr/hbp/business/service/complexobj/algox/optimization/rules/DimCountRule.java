/*
 * Decides whether the AlgoX optimization applies to an entity by adding up the stored per-column
 * dimension counts for the columns its filters touch, then comparing that total with the context's
 * threshold. All lookups happen in the constructor. initDimCount keeps the params whose filters
 * are not empty. getQFilterDimCount then resolves each entity's table and filter columns through
 * getFilterFieldNames and getAliasName, and queries the counts once for all tables. execute and
 * executeWithParam only read the resulting map and veto set, so their answers are fixed at
 * construction.
 */
package kd.hr.hbp.business.service.complexobj.algox.optimization.rules;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.algox.optimization.Rule;
import kd.hr.hbp.business.service.complexobj.algox.utils.FilterUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

public class DimCountRule implements Rule<String> {

    private static final Log LOGGER = LogFactory.getLog(DimCountRule.class);

    /**
     * 含以下比较符的过滤条件不参与维度计数：<>、!=、not in、not exists、not ilike、not like、is not null
     */
    private static final Set<String> NOT_HIT_FILTER_CP_SET = ImmutableSetUtil.of("not in", "!=", "<>", "not exists",
            "not ilike", "not like",  "is not null");

    private final HRComplexObjContext context;

    /**
     * Shared by all instances; each construction runs at most one query through it, selecting
     * tablename, fieldname and dimcount.
     */
    private static final HRBaseServiceHelper DIM_COUNT_HELPER = new HRBaseServiceHelper("hrptmc_dimcount");

    /**
     * Maps entity alias to the summed count; aliases with empty filters or no stored rows have no
     * entry.
     */
    private final Map<String, Integer> entityAliasToDimCount;

    /**
     * Holds entity aliases. getFilterFieldNames marks an entity by its metadata name during
     * construction, and getQFilterDimCount replaces that name with the param's alias. The field
     * initializer runs before the constructor body, so the set exists when initDimCount runs.
     */
    private final Set<String> unableHitEntityNumber = Sets.newHashSetWithExpectedSize(16);

    public DimCountRule(HRComplexObjContext context, List<AlgoXFilterRuleParam> params) {
        this.context = context;
        this.entityAliasToDimCount = initDimCount(params);
        LOGGER.info("DimCountRule_entityAliasToDimCount_{}", entityAliasToDimCount);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public boolean execute() {
        // Returns true at the first entity whose sum exceeds the threshold; unlike
        // executeWithParam it does not consult unableHitEntityNumber.
        Set<Map.Entry<String, Integer>> entrySet = entityAliasToDimCount.entrySet();
        for (Map.Entry<String, Integer> entityAliasToDimCountEntry : entrySet) {
            Integer dimCount = entityAliasToDimCountEntry.getValue();
            // The comparison is strict: with a threshold of 10, a sum of 10 does not hit and 11
            // does.
            if (dimCount != null && dimCount > context.getAlgoXOptimizedDimCount()) {
                LOGGER.debug("DimCountRule_Hit_entityAlias={},dimCount={}", entityAliasToDimCountEntry.getKey(), dimCount);
                return Boolean.TRUE;
            }
            LOGGER.debug("DimCountRule_not_Hit_entityAlias={},dimCount={}", entityAliasToDimCountEntry.getKey(), dimCount);
        }
        return Boolean.FALSE;
    }


    @Override
    @ExcludeFromJacocoGeneratedReport
    public boolean executeWithParam(String entityAlias) {
        // This check comes first, so a marked entity never hits, even when its sum is above the
        // threshold.
        if (unableHitEntityNumber.contains(entityAlias)) {
            LOGGER.info("DimCountRule_not_Hit_cause_qFilter_query_EMPTY_entityAlias_{}", entityAlias);
            return Boolean.FALSE;
        }
        // The count is null when the entity had empty filters or no matching rows, and null counts
        // as no hit.
        Integer dimCount = entityAliasToDimCount.get(entityAlias);
        if (dimCount != null && dimCount > context.getAlgoXOptimizedDimCount()) {
            LOGGER.info("DimCountRule_Hit_entityAlias={},count={}", entityAlias, dimCount);
            return Boolean.TRUE;
        }
        LOGGER.info("DimCountRule_not_Hit_entityAlias={},dimCount={}", entityAlias, dimCount);
        return Boolean.FALSE;
    }

    private Map<String, Integer> getQFilterDimCount(List<AlgoXFilterRuleParam> params) {
        // If two params resolve to the same table, the later alias overwrites the earlier one and
        // receives all of that table's counts.
        Map<String, String> tableNameToAliasMap = Maps.newHashMapWithExpectedSize(params.size());
        Map<String, Set<String>> tableNameToFieldNameMap = Maps.newHashMapWithExpectedSize(params.size());
        Set<String> dbFieldNames = Sets.newHashSetWithExpectedSize(params.size());
        for (AlgoXFilterRuleParam param : params) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(param.getEntityNumber());
            String tableName = dataEntityType.getAlias();
            tableNameToAliasMap.put(tableName, param.getEntityAlias());
            List<QFilter> qFilters = param.getqFilterList();
            // 当前实体过滤条件涉及的数据库字段名
            Set<String> tableFieldNames = getFilterFieldNames(dataEntityType, qFilters);
            if (unableHitEntityNumber.remove(dataEntityType.getName())) {
                unableHitEntityNumber.add(param.getEntityAlias());
            }

            // 汇总所有字段名用于查询
            dbFieldNames.addAll(tableFieldNames);
            // 按表名归集字段名
            tableNameToFieldNameMap.putIfAbsent(tableName, tableFieldNames);
            // On the first visit, putIfAbsent stores the set itself and this merge adds it to
            // itself with no change; a later param for the same table adds its columns to the
            // stored set.
            tableNameToFieldNameMap.computeIfPresent(tableName, (k, v) -> {
                v.addAll(tableFieldNames);
                return v;
            });
        }

        // Field names are pooled across tables, so a returned row may belong to a column filtered
        // on another table; the per-table check below drops those rows.
        QFilter tableNameQFilter = new QFilter("tablename", "in", tableNameToAliasMap.keySet());
        tableNameQFilter.and("fieldname", "in", dbFieldNames);

        String selectFields = "tablename,fieldname,dimcount";
        DynamicObject[] dimCounts = DIM_COUNT_HELPER.queryOriginalArray(selectFields, new QFilter[]{tableNameQFilter});
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(dimCounts.length);
        for (DynamicObject dimCount : dimCounts) {
            String tableName = dimCount.getString("tablename");
            String fieldName = dimCount.getString("fieldname");
            Set<String> fieldNames = tableNameToFieldNameMap.get(tableName);
            // Example: if T's set is {a, b} and the rows are (T,a,3), (T,b,5) and (T,c,7), T's
            // alias gets 3 + 5 = 8.
            if (fieldNames.contains(fieldName)) {
                String entityAlias = tableNameToAliasMap.get(tableName);
                // Seeding 0 lets computeIfPresent add the first row, and every later matching row
                // is added on top.
                countMap.putIfAbsent(entityAlias, 0);
                countMap.computeIfPresent(entityAlias, (k, v) -> {
                    v = v + dimCount.getInt("dimcount");
                    return v;
                });
            }
        }

        return countMap;
    }

    @ExcludeFromJacocoGeneratedReport
    private Set<String> getFilterFieldNames(MainEntityType dataEntityType, List<QFilter> qFilters) {
        Set<String> tableFieldNames = Sets.newHashSetWithExpectedSize(16);
        boolean notHit = Boolean.FALSE;
        // At the first filter with an empty value or a comparator in NOT_HIT_FILTER_CP_SET, the
        // entity is marked and the scan stops; the columns gathered so far are still returned.
        for (QFilter qFilter : qFilters) {
            // notHit is set by the nested loop, so a veto found in a child filter also ends the
            // outer scan.
            if (notHit) {
                break;
            }
            if (qFilter.getValue() instanceof QEmptyValue || NOT_HIT_FILTER_CP_SET.contains(qFilter.getCP())) {
                unableHitEntityNumber.add(dataEntityType.getName());
                break;
            }
            String propertyAlias = getAliasName(dataEntityType, qFilter.getProperty());
            if (HRStringUtils.isNotEmpty(propertyAlias)) {
                tableFieldNames.add(propertyAlias);
            }

            // Child filters go through the same veto check and add their columns too.
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter childFilter = nest.getFilter();
                if (childFilter.getValue() instanceof QEmptyValue || NOT_HIT_FILTER_CP_SET.contains(childFilter.getCP())) {
                    unableHitEntityNumber.add(dataEntityType.getName());
                    notHit = Boolean.TRUE;
                    break;
                }
                String nestPropertyAlias = getAliasName(dataEntityType, nest.getFilter().getProperty());
                if (HRStringUtils.isNotEmpty(nestPropertyAlias)) {
                    tableFieldNames.add(nestPropertyAlias);
                }
            }
        }
        return tableFieldNames;
    }


    private Map<String, Integer> initDimCount(List<AlgoXFilterRuleParam> params) {
        List<AlgoXFilterRuleParam> queryParams = Lists.newArrayListWithExpectedSize(params.size());
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(params.size());
        for (AlgoXFilterRuleParam param : params) {
            List<QFilter> qFilterList = param.getqFilterList();
            // Params with empty filter lists are left out, so they never hit.
            if (!FilterUtils.checkQFilterIsEmpty(qFilterList)) {
                queryParams.add(param);
            }
        }
        // When every list is empty, no query runs and the map stays empty.
        if (!queryParams.isEmpty()) {
            // 过滤器不为空才去查询维度计数
            Map<String, Integer> qFilterDimCount = getQFilterDimCount(queryParams);
            countMap.putAll(qFilterDimCount);
        }
        // 过滤器为空的则不优化
        return countMap;
    }

    /**
     * 获取属性对应的数据库字段名，支持基础资料属性和分录属性
     */
    @ExcludeFromJacocoGeneratedReport
    private String getAliasName(MainEntityType dataEntityType, String propertyName) {
        if (HRStringUtils.isEmpty(propertyName)) {
            return null;
        }
        // A name found directly on the main entity wins, even if it contains a dot.
        DynamicProperty property = dataEntityType.getProperty(propertyName);
        if (property != null) {
            return property.getAlias();
        }
        String[] splitArray = propertyName.split("\\.");
        property = dataEntityType.getProperty(splitArray[0]);
        // For a base data reference such as "ref.name", the reference property's own column alias
        // is returned, whatever follows the dot.
        if (property instanceof BasedataProp) {
            return property.getAlias();
        }
        // For an entry, the second segment is resolved on the entry's entity type; any further
        // segments are ignored, and an unresolved name gives null, which callers skip.
        if (property instanceof EntryProp) {
            if (splitArray.length > 1) {
                EntityType entityType = dataEntityType.getAllEntities().get(splitArray[0]);
                property = entityType.getProperty(splitArray[1]);
                if (property != null) {
                    return property.getAlias();
                }
            }
        }
        return null;
    }

}
