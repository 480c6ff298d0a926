/*
 * Rewrites an order-by string so that sorting on a nested base-data field goes through an explicit
 * join. Each comma-separated term whose field QueryFieldUtil marks as a nested base-data property
 * is resolved to its host entity and base-data property. A join to the base-data entity is then
 * reused or created under a prefixed alias, and the term is rewritten to use that alias. The new
 * joins, join conditions and select fields build up in three lists and are merged into the
 * QueryEntityInfo at the end of trans. relEntityMap gains every new alias, so later terms and
 * later lookups can resolve it.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjRouteUtil;
import kd.hr.hbp.business.service.complexobj.util.DBConfigUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;
import kd.hr.hbp.business.service.query.model.QueryJoinConditionRowItem;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

public class OrderByTransHelper {

    private static final Log LOG = LogFactory.getLog(OrderByTransHelper.class);

    /**
     * 关联基础资料的别名，统一前缀
     */
    public static final String ORDERBYRANS_PREX = "OrderBDAlias_";

    /**
     * The query description that is read for joins and aliases and then extended with the new
     * joins.
     */
    private QueryEntityInfo queryEntityInfo;
    private MainEntityTypeUtil mainEntityTypeUtil;

    /**
     * Maps a join alias to its entity number. It starts from the query's joins and grows as
     * base-data joins are added.
     */
    private final Map<String, String> relEntityMap;

    private final DBConfigUtil dbConfigUtil;

    /**
     * 需要补充的实体关联
     */
    private final List<JoinEntity> appendJoinEntitys;

    /**
     * 需要补充的实体关联条件
     */
    private final List<QuerySourceJoinRelation> appendJoinRelations;

    /**
     * 需要补充的查询字段
     */
    private final List<QuerySelectField> appendSelectFields;

    public OrderByTransHelper(QueryEntityInfo queryEntityInfo, MainEntityTypeUtil mainEntityTypeUtil) {
        this.queryEntityInfo = queryEntityInfo;
        this.mainEntityTypeUtil = mainEntityTypeUtil;
        // Collectors.toMap throws on duplicate aliases, so each existing join needs a distinct
        // alias.
        relEntityMap = this.queryEntityInfo.getQueryJoinEntitys().stream().collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));
        dbConfigUtil = new DBConfigUtil();
        appendJoinEntitys = new ArrayList<>(10);
        appendJoinRelations = new ArrayList<>(10);
        appendSelectFields = new ArrayList<>(10);
    }

    /**
     * 排序动态关联基础资料转换
     *
     * @param orderByStr
     */
    public String trans(String orderByStr) {
        // Null, empty or whitespace-only input is returned unchanged, and no joins are added.
        if (StringUtils.isBlank(orderByStr)){
            return orderByStr;
        }
        // 转换后的排序串
        StringBuilder orderByBuilder = new StringBuilder();
        // Each term is split on single spaces: the first token is the field and the second, if it
        // is the only other token, is the sort direction. Other token counts drop everything after
        // the field.
        String[] orderByArr = orderByStr.split(",");
        for (int i = 0; i < orderByArr.length; i++) {
            // 排序字段与排序状态
            String[] orderByArrSub = orderByArr[i].trim().split(" ");
            // Only the field part is rewritten; the direction and the term order stay as they
            // were.
            String fieldAlias = orderByArrSub[0];
            // 查询内容是否开启了动态关联基础资料
            boolean propIsBdFilter = QueryFieldUtil.isNestBDProp(fieldAlias, relEntityMap, this.queryEntityInfo.getEditEntityNum(), mainEntityTypeUtil);
            // Fields that are not nested base-data properties pass through unchanged.
            if (propIsBdFilter) {
                fieldAlias = transOrderFieldAlias(fieldAlias);
            }
            orderByBuilder.append(fieldAlias);

            if (orderByArrSub.length==2){
                orderByBuilder.append(" ");
                orderByBuilder.append(orderByArrSub[1]);
            }

            if (i < orderByArr.length - 1) {
                orderByBuilder.append(",");
            }
        }
        LOG.info("HRQUERY_KSQL_bdOrderTransJoin_apend joinEntitys: {}", SerializationUtils.toJsonString(appendJoinEntitys));
        LOG.info("HRQUERY_KSQL_bdOrderTransJoin_apend joinRelations: {}", SerializationUtils.toJsonString(appendJoinRelations));
        LOG.info("HRQUERY_KSQL_bdOrderTransJoin_apend ori_orderByStr: {}, orderByStr:{}", orderByStr, orderByBuilder.toString());

        // 组合joinEntity、joinRelation、selectField
        QueryEntityInfoHelper.appendJoinEntitys(this.queryEntityInfo, this.appendJoinEntitys, this.appendJoinRelations, this.appendSelectFields);
        // The merge runs before returning, so the query info already holds every join the
        // rewritten aliases refer to.
        return orderByBuilder.toString();
    }

    private String transOrderFieldAlias(String fieldAlias) {
        String tempFieldAlias = fieldAlias;
        String[] split = tempFieldAlias.split("\\.");
        // A first segment that is a known join alias selects that joined entity, and the alias is
        // stripped from the path. Otherwise the path is relative to the main edit entity. E.g.
        // "emp.dept.name" with emp mapped gives entity emp, field "dept.name".
        String relEntityNumber = this.relEntityMap.get(split[0]);
        String curEntityNumber;
        String curEntityAlias;
        if (relEntityNumber == null) {
            curEntityNumber = queryEntityInfo.getEditEntityNum();
            curEntityAlias = "";
        } else {
            curEntityNumber = relEntityNumber;
            curEntityAlias = split[0];
            tempFieldAlias = tempFieldAlias.replaceFirst(curEntityAlias + "\\.", "");
        }
        return orderFieldTransToJoinEntity(curEntityNumber, curEntityAlias, tempFieldAlias, fieldAlias);
    }

    /**
     * 排序字段转换整理join实体
     *
     * @param entityNumber 当前实体编号
     * @param entityAlias  当前实体别名
     * @param fieldName    字段名
     * @param oriFieldAlias 该字段的原始别名
     */
    private String orderFieldTransToJoinEntity(String entityNumber, String entityAlias, String fieldName, String oriFieldAlias) {
        // Returns the original alias whenever no join is needed: a single-segment path, a first
        // segment that is not a complex property (including an unknown name, where getProperty
        // yields no instance), or a path that only reads "x.id", which the host row already holds.
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        String[] fieldNameArr = fieldName.split("\\.");
        if (fieldNameArr.length == 1) {
            return oriFieldAlias;
        }
        DynamicProperty property = entityType.getProperty(fieldNameArr[0]);
        if (!(property instanceof DynamicComplexProperty)) {
            return oriFieldAlias;
        }

        if (fieldNameArr.length == 2 && fieldNameArr[1].equals("id")) {
            return oriFieldAlias;
        }

        MainEntityType firstEntityType = (MainEntityType) ((DynamicComplexProperty) property).getComplexType();

        // For a query property, the complex type is replaced by the main entity of the query
        // entity it points to, so the join targets that entity's table and key.
        if (property instanceof QueryProp){
            String queryEntityNumber = ((QueryProp) property).getBaseEntityId();
            QueryEntityType subQuery = (QueryEntityType) mainEntityTypeUtil.getMainEntityType(queryEntityNumber);
            firstEntityType = mainEntityTypeUtil.getMainEntityType(subQuery.getEntityName());
        }

        String pkName = firstEntityType.getPrimaryKey().getName();
        String bdEntityNumber = firstEntityType.getName();

        // 基础资料与当前实体在一个库中，才转join
        boolean inOneLDB = ComplexObjRouteUtil.inOneLDB(entityNumber, bdEntityNumber, mainEntityTypeUtil, dbConfigUtil);
        // If the two entities are not in the same logical database, the term is left as it was and
        // no join is made.
        if (!inOneLDB) {
            return oriFieldAlias;
        }

        // join关联，关联关系是一个query中的 当前实体的 指定基础资料属性 等于 层级基础资料编号对应的属性+'.'+基础资料实体的主键
        String joinBdAlias = this.findExistsRelEntityAlias(entityNumber, property.getName(), pkName, bdEntityNumber);
        // 未找到已有的关联，则补充joinEntity
        if (HRStringUtils.isEmpty(joinBdAlias)) {
            // 新插入join基础资料
            joinBdAlias = ORDERBYRANS_PREX + queryEntityInfo.incAliasIdx();
            // Builds the join keys from the property's id and the base data's primary key. E.g.
            // for property dept with no host alias, pk "id" and alias OrderBDAlias_3, the left
            // side is "dept.id" and the right side is "OrderBDAlias_3.id".
            String leftJoinPropAlias = HRStringUtils.isEmpty(entityAlias) ? property.getName() + ".id" : entityAlias + '.' + property.getName() + ".id";
            String rightJoinPropAlias = joinBdAlias + '.' + pkName;
            // The new alias is registered at once, so later terms on the same property find this
            // join and do not add a second one.
            relEntityMap.put(joinBdAlias, bdEntityNumber);

            QueryJoinConditionRowItem rowItem = QueryJoinConditionRowItem.getInstance(entityNumber, entityAlias, leftJoinPropAlias, bdEntityNumber, joinBdAlias, rightJoinPropAlias);
            String baseDataPrex;
            if (HRStringUtils.isEmpty(entityAlias)) {
                baseDataPrex = fieldNameArr[0];
            } else {
                baseDataPrex = entityAlias + '.' + fieldNameArr[0];
            }
            rowItem.setBaseDataPrex(baseDataPrex);
            rowItem.setHostEntity(entityNumber);
            // The relation and join entity come from the same row item, so they share the alias
            // and keys.
            appendJoinRelations.add(rowItem.genJoinRelation());
            appendJoinEntitys.add(rowItem.genJoinEntity());

            // 待添加关联的基础资料id
            QuerySelectField leftQuerySelectField = new QuerySelectField();
            // Both join keys are added as select fields alongside the relation.
            leftQuerySelectField.setAlias(rightJoinPropAlias);
            appendSelectFields.add(leftQuerySelectField);
            QuerySelectField querySelectField = new QuerySelectField();
            querySelectField.setAlias(leftJoinPropAlias);
            appendSelectFields.add(querySelectField);
        }

        // The first segment is swapped for the join alias, e.g. "dept.name" becomes
        // "OrderBDAlias_3.name". The host alias, if any, is not carried over, and the field is
        // also added to the select list.
        fieldName = fieldName.replaceFirst(fieldNameArr[0]+"\\.", joinBdAlias+".");
        oriFieldAlias = fieldName;
        // 添加排序字段
        QuerySelectField filterField = new QuerySelectField();
        filterField.setAlias(fieldName);
        appendSelectFields.add(filterField);
        return oriFieldAlias;
    }

    /**
     * Joins added by this helper are searched first, then those already in the query, so a join is
     * reused before the original ones.
     */
    private String findExistsRelEntityAlias(String entityNumber, String propName, String pkName, String bdEntityNumber) {
        String appendRelEntityAlias = this.getSameJoinRelEntityAlias(appendJoinRelations, entityNumber, propName, pkName, bdEntityNumber);
        if (HRStringUtils.isEmpty(appendRelEntityAlias)) {
            appendRelEntityAlias = this.getSameJoinRelEntityAlias(queryEntityInfo.getQueryJoinRelations(), entityNumber, propName, pkName, bdEntityNumber);
        }
        return appendRelEntityAlias;
    }

    private String getSameJoinRelEntityAlias(List<QuerySourceJoinRelation> joinRelationList, String entityNumber, String propName, String pkName, String bdEntityNumber) {
        return joinRelationList.stream().filter(rel -> {
            // The relation's entity number is looked up as an alias; an unknown one is taken to
            // mean the main edit entity.
            String leftEntityNumber = relEntityMap.get(rel.getEntityNumber());
            if (leftEntityNumber == null) {
                leftEntityNumber = queryEntityInfo.getEditEntityNum();
            }
            // 关联关系在同一实体信息间
            boolean existsRelation = entityNumber.equals(leftEntityNumber) && bdEntityNumber.equals(relEntityMap.get(rel.getRelEntityNumber()));
            if (!existsRelation) {
                return false;
            }
            // 只含有一个等于条件
            boolean onlyEqCondition = rel.getCondition().size() == 1;
            if (!onlyEqCondition) {
                return false;
            }

            // A relation matches only when it joins the same host to the same base-data entity
            // with one condition whose right item ends in ".pk" and whose left item ends in
            // "prop.id". Its rel entity number is then returned, which is used as the join alias.
            QSConditionRow qsConditionRow = rel.getCondition().get(0);

            // 右侧为基础资料主键，左侧为当前属性的id
            return qsConditionRow.getRightItem().toString().endsWith(('.' + pkName)) && qsConditionRow.getLeftItem().toString().endsWith((propName + ".id"));
        }).map(QuerySourceJoinRelation::getRelEntityNumber).findFirst().orElse(null);
    }

    public QueryEntityInfo getQueryEntityInfo() {
        return queryEntityInfo;
    }

    public void setQueryEntityInfo(QueryEntityInfo queryEntityInfo) {
        this.queryEntityInfo = queryEntityInfo;
    }

    public MainEntityTypeUtil getMainEntityTypeUtil() {
        return mainEntityTypeUtil;
    }

    public void setMainEntityTypeUtil(MainEntityTypeUtil mainEntityTypeUtil) {
        this.mainEntityTypeUtil = mainEntityTypeUtil;
    }

    /**
     * These getters return the helper's own lists, so they show whatever trans has added so far.
     */
    public List<JoinEntity> getAppendJoinEntitys() {
        return appendJoinEntitys;
    }

    public List<QuerySourceJoinRelation> getAppendJoinRelations() {
        return appendJoinRelations;
    }

    public List<QuerySelectField> getAppendSelectFields() {
        return appendSelectFields;
    }
}
