/*
 * A rule that decides whether the AlgoX optimisation applies, based on how many rows the filtered
 * entities have. At construction it reads per-table row counts from the hrptmc_dimcount store. It
 * reads only for entities that have both filters and a join relation list, and caches the results
 * by entity alias. execute and executeWithParam then only compare those cached counts with the
 * context threshold. A missing count never triggers the rule.
 */
package kd.hr.hbp.business.service.complexobj.algox.optimization.rules;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.algox.optimization.Rule;
import kd.hr.hbp.business.service.complexobj.algox.utils.FilterUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRStringUtils;

public class DataCountRule implements Rule<String> {
    private static final Log LOGGER = LogFactory.getLog(DataCountRule.class);
    private HRComplexObjContext context;

    /**
     * Shared by all instances; every rule built queries through this one helper.
     */
    private static final HRBaseServiceHelper DIM_COUNT_HELPER = new HRBaseServiceHelper("hrptmc_dimcount");

    /**
     * Filled once in the constructor and never changed; a value is null when no count row was
     * found for that entity.
     */
    private final Map<String, Integer> entityAliasToCount;

    public DataCountRule(HRComplexObjContext context, List<AlgoXFilterRuleParam> params) {
        this.context = context;
        // The database query runs here, so building the rule has a cost even if it is never
        // executed.
        this.entityAliasToCount = initCount(params);
        LOGGER.info("DataCountRule_entityAliasToCount_{}", String.valueOf(this.entityAliasToCount));
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public boolean execute() {
        Set<Map.Entry<String, Integer>> entrySet = entityAliasToCount.entrySet();
        for (Map.Entry<String, Integer> entityAliasToCountEntry : entrySet) {
            Integer count = entityAliasToCountEntry.getValue();
            // A hit needs the threshold to exceed the count. For example, threshold 10000 and
            // count 5000 hits; count 10000 or 20000 does not.
            if (count != null && context.getAlgoXOptimizedDataCount() > count) {
                LOGGER.debug("DataCountRule_Hit_entityAlias={},count={}", entityAliasToCountEntry.getKey(), count);
                return true;
            }
            LOGGER.debug("DataCountRule_not_Hit_entityAlias={},count={}", entityAliasToCountEntry.getKey(), count);
        }
        // Also reached when the map is empty, i.e. no entity had both filters and join relations.
        return false;
    }

    @Override
    public boolean executeWithParam(String entityAlias) {
        // An alias that was not queried, or has no count row, gives null and is reported as not
        // hit.
        Integer count = entityAliasToCount.get(entityAlias);
        if (count != null && context.getAlgoXOptimizedDataCount() > count) {
            LOGGER.info("DataCountRule_Hit_entityAlias={},count={}", entityAlias, count);
            return true;
        }
        LOGGER.info("DataCountRule_not_Hit_entityAlias={},count={}", entityAlias, count);
        return false;
    }

    /**
     * key:实体编码  value：维度记录数
     */
    private Map<String, Integer> getDataCount(Collection<String> entityNumbers) {
        // Maps each table alias to its primary-key column alias, and also back to the entity
        // number, because the count rows are keyed by table, not entity.
        Map<String, String> tableToIdMap = Maps.newHashMapWithExpectedSize(entityNumbers.size());
        Map<String, String> tableAliasToNumberMap = Maps.newHashMapWithExpectedSize(entityNumbers.size());
        for (String entityNumber: entityNumbers) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            tableAliasToNumberMap.put(dataEntityType.getAlias(), entityNumber);
            if (HRStringUtils.isNotEmpty(primaryKey.getAlias())) {
                tableToIdMap.put(dataEntityType.getAlias(), primaryKey.getAlias());
            } else {
                // A table without a primary-key alias is left out of the query, so its entity gets
                // no count.
                LOGGER.warn("DataCountRule_table_{}_primary_key_is_empty", dataEntityType.getAlias());
            }
        }
        QFilter tableNameQFilter = new QFilter("tablename", "in", tableToIdMap.keySet());
        // The fieldname condition matches any key column of any listed table, so rows pairing one
        // table with another table's key column can come back; the equality check below discards
        // them.
        tableNameQFilter.and("fieldname", "in", Sets.newHashSet(tableToIdMap.values()));
        String selectFields = "tablename,fieldname,dimcount";
        DynamicObject[] countDys = DIM_COUNT_HELPER.queryOriginalArray(selectFields, new QFilter[]{tableNameQFilter});
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(countDys.length);
        for (DynamicObject countDy: countDys) {
            String tableName = countDy.getString("tablename");
            String idAlias = tableToIdMap.get(tableName);
            String dbIdAlias = countDy.getString("fieldname");
            if (idAlias.equals(dbIdAlias)) {
                // 只取该表主键字段对应的记录数
                int count = countDy.getInt("dimcount");
                String entityNumber = tableAliasToNumberMap.get(tableName);
                // If two count rows survive for the same table, the later one overwrites the
                // earlier.
                countMap.put(entityNumber, count);
            }
        }
        return countMap;
    }

    /**
     * 实体存在过滤条件且有关联关系时，需要查询记录数
     */
    private boolean checkNeedQueryDb(AlgoXFilterRuleParam param) {
        List<HRComplexObjJoinRelation> joinRelations = param.getJoinRelations();
        // Needs non-empty filters and a non-null relation list; sub-entity params always have a
        // non-null list, so for them only the filters decide.
        return !FilterUtils.checkQFilterIsEmpty(param.getqFilterList()) && joinRelations != null;
    }

    /**
     * 初始化入参：生成entityAlias对应记录数
     */
    private Map<String, Integer> initCount(List<AlgoXFilterRuleParam> params) {
        Map<String, String> aliasToNumberMap = Maps.newHashMapWithExpectedSize(params.size());
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(params.size());
        for (AlgoXFilterRuleParam param : params) {
            if (checkNeedQueryDb(param)) {
                // Keyed by alias, so two aliases of the same entity both get queried and share one
                // count.
                aliasToNumberMap.put(param.getEntityAlias(), param.getEntityNumber());
            }
        }
        if (!aliasToNumberMap.isEmpty()) {
            Map<String, Integer> entityNumberToCount = getDataCount(aliasToNumberMap.values());
            for (Map.Entry<String, String> entry: aliasToNumberMap.entrySet()) {
                // Entities with no matching count row get a null value here, which later reads
                // treat as not hit.
                countMap.put(entry.getKey(), entityNumberToCount.get(entry.getValue()));
            }
        }
        return countMap;
    }
}
