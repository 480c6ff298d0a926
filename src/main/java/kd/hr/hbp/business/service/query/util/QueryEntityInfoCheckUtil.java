/*
 * Validates a composite query definition before it runs: first its join relations, then its
 * selected fields, then its order-by fields. Each check throws a KDBizException with a localized
 * message at the first problem. The field checks share one rule: a field whose first path segment
 * is a join-entity alias is not checked, and any other field must match a property of the query
 * entity type, either as its full alias or by its first segment.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 组合查询实体校验工具类
 */
public class QueryEntityInfoCheckUtil {
    private static final Log LOG = LogFactory.getLog(QueryEntityInfoCheckUtil.class);

    /**
     * Checks run in this order and stop at the first exception, so later problems go unreported
     * until earlier ones are gone.
     */
    public static void checkQueryEntityInfo(QueryEntityInfo queryEntityInfo, MainEntityTypeUtil entityTypeUtil, String orderBys){
        checkJoinRelation(queryEntityInfo, entityTypeUtil);
        checkQueryField(queryEntityInfo);
        checkOrderBys(queryEntityInfo, orderBys);
    }

    private static void checkOrderBys(QueryEntityInfo queryEntityInfo, String orderByStr) {
        // A null or empty order string needs no check.
        if (orderByStr == null || orderByStr.isEmpty()){
            return;
        }
        List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
        List<String> aliasList = joinEntitys.stream().map(JoinEntity::getAlias).collect(Collectors.toList());
        // Items are split on commas, then on spaces, and only the first token is checked; for
        // example "name asc,number desc" checks "name" and "number".
        String[] orderByArr = orderByStr.split(",");
        for (int i = 0; i < orderByArr.length; i++) {
            String[] orderByArrSub = orderByArr[i].trim().split(" ");
            String fieldAlias = orderByArrSub[0];
            checkProp(queryEntityInfo, fieldAlias, aliasList);
        }
    }

    /**
     * 验证查询字段是否存在
     */
    private static void checkQueryField(QueryEntityInfo queryEntityInfo) {
        List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
        List<String> aliasList = joinEntitys.stream().map(JoinEntity::getAlias).collect(Collectors.toList());
        List<QuerySelectField> querySelectFields = queryEntityInfo.getQuerySelectFields();
        for (QuerySelectField querySelectField : querySelectFields) {
            String fieldAlias = querySelectField.getAlias();
            checkProp(queryEntityInfo, fieldAlias, aliasList);
        }
    }

    /**
     * For example, "org.name" passes if "org" is a join alias, or if either "org.name" or "org" is
     * a property of the query entity type.
     */
    private static void checkProp(QueryEntityInfo queryEntityInfo, String fieldAlias, List<String> aliasList) {
        String[] split = fieldAlias.split("\\.");
        String firstField = split[0];
        if (aliasList.contains(firstField)) {
            // 以关联实体别名开头的字段不校验
            return;
        }
        DynamicProperty property = queryEntityInfo.getQueryEntityType().getProperty(fieldAlias);
        DynamicProperty firstProp = queryEntityInfo.getQueryEntityType().getProperty(firstField);
        if (property == null && firstProp == null) {
            // Reports the full alias, not just the first segment.
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("实体属性不存在：%s。", "QueryEntityInfoCheckUtil_5", "hrmp-hbp-business", new Object[0]),fieldAlias));
        }
    }

    /**
     * 验证关联关系
     */
    private static void checkJoinRelation(QueryEntityInfo queryEntityInfo, MainEntityTypeUtil entityTypeUtil) {
        List<QuerySourceJoinRelation> queryJoinRelations = queryEntityInfo.getQueryJoinRelations();
        List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
        // Join checks run only when relations exist; a query with no relations passes.
        if (CollectionUtils.isNotEmpty(queryJoinRelations)) {
            // Relations with no join entities to resolve against are rejected.
            if (CollectionUtils.isEmpty(joinEntitys)){
                LOG.error("HRQUERY_KSQL_checkQueryEntityInfo queryJoinRelations: {}", SerializationUtils.toJsonString(queryJoinRelations));
                throw new KDBizException(ResManager.loadKDString("关联关系错误。","QueryEntityInfoCheckUtil_1", "hrmp-hbp-business", new Object[0]));
            }
            List<String> aliasList = joinEntitys.stream().map(JoinEntity::getAlias).collect(Collectors.toList());
            // Duplicate aliases are rejected here, which also keeps the toMap call below from
            // throwing IllegalStateException on a repeated key.
            if (hasDuplicates(aliasList)){
                LOG.error("HRQUERY_KSQL_checkQueryEntityInfo entityAlias repeat: {}", aliasList);
                throw new KDBizException(ResManager.loadKDString("关联实体别名重复。","QueryEntityInfoCheckUtil_2", "hrmp-hbp-business", new Object[0]));
            }
            Map<String, String> entityAliasNumberMap = joinEntitys.stream().collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));
            for (QuerySourceJoinRelation joinRelation : queryJoinRelations) {
                // The value read here is treated as a join-entity alias and mapped to its entity
                // name through the alias map.
                String relEntityAlias = joinRelation.getRelEntityNumber();
                String relEntityNumber = entityAliasNumberMap.get(relEntityAlias);
                if(relEntityNumber == null){
                    throw new KDBizException(String.format(Locale.ROOT,ResManager.loadKDString("关联关系错误：%s。" ,"QueryEntityInfoCheckUtil_3", "hrmp-hbp-business", new Object[0]), relEntityAlias));
                }
                try {
                    // The entity type is loaded only to prove it exists; a KDBizException from the
                    // load is replaced by one that names the entity.
                    entityTypeUtil.getMainEntityType(relEntityNumber);
                } catch (KDBizException kdBizException) {
                    throw new KDBizException(String.format(Locale.ROOT,ResManager.loadKDString("实体不存在：%s。","QueryEntityInfoCheckUtil_4","hrmp-hbp-business", new Object[0]), relEntityNumber));
                }
            }
        }
    }

    private static boolean hasDuplicates(List<?> list) {
        // Counts distinct elements against the size: [a, b, a] gives 2 against 3, so it returns
        // true.
        return list.stream().distinct().count() != list.size();
    }
}
