/*
 * Rewrites each filter leaf whose property passes through a base-data reference field, such as
 * "org.name", so that it filters on a column of an added left join to that base-data entity
 * instead. apply checks the property, transQFilter strips a leading join alias and picks the host
 * entity, and qFilterTransToJoinEntity adds or reuses a join and then rewrites the property in
 * place. The joins, relations and select fields it creates accumulate in three lists across every
 * call on one instance. relEntityMap grows with each new alias, so later filters reuse earlier
 * joins. The lists should be read only after all filters have been processed.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjRouteUtil;
import kd.hr.hbp.business.service.complexobj.util.DBConfigUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;
import kd.hr.hbp.business.service.query.model.QueryJoinConditionRowItem;
import kd.hr.hbp.common.util.HRStringUtils;

public class BDFilterTransJoinFunction implements Function<QFilter, QFilter> {

    /**
     * Prefix of generated join aliases; a number from queryEntityInfo.incAliasIdx is appended,
     * giving for example "QFBDJoinAlias_3".
     */
    public final static String BDFILTERTRANS_PREX = "QFBDJoinAlias_";

    /**
     * 查询实体信息
     */
    private final QueryEntityInfo queryEntityInfo;

    /**
     * 别名-主实体映射关系 （Key为别名）
     */
    private final Map<String, String> relEntityMap;

    /**
     * 新增的关联表
     */
    private final List<JoinEntity> appendJoinEntitys;

    /**
     * 新增的关联关系
     */
    private final List<QuerySourceJoinRelation> appendJoinRelations;

    /**
     * 新增的select field字段
     */
    private final List<QuerySelectField> appendSelectFields;

    /**
     * 主实体工具类
     */
    private final MainEntityTypeUtil mainEntityTypeUtil;

    /**
     * 数据源工具类
     */
    private final DBConfigUtil dbConfigUtil;

    public BDFilterTransJoinFunction(QueryEntityInfo queryEntityInfo, MainEntityTypeUtil mainEntityTypeUtil){
        this.queryEntityInfo = queryEntityInfo;
        this.mainEntityTypeUtil = mainEntityTypeUtil;
        // Collectors.toMap throws IllegalStateException if two existing join entities share an
        // alias. This map is added to later as new join aliases are generated.
        this.relEntityMap = this.queryEntityInfo.getQueryJoinEntitys().stream().collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));
        this.dbConfigUtil = new DBConfigUtil();
        this.appendJoinEntitys = new ArrayList<>(10);
        this.appendJoinRelations = new ArrayList<>(10);
        this.appendSelectFields = new ArrayList<>(10);
    }

    /**
     * [table.]prop格式
     * @param qFilter 查询filter条件
     * @return 修改过的qFilter
     */
    @Override
    public QFilter apply(QFilter qFilter) {
        String fieldAlias = qFilter.getProperty();
        // Only properties that QueryFieldUtil judges to be nested base-data references are
        // changed; all other leaves are returned as they are.
        boolean propIsBdFilter = QueryFieldUtil.isNestBDProp(fieldAlias, relEntityMap, queryEntityInfo.getEditEntityNum(), mainEntityTypeUtil);
        if (!propIsBdFilter){
            return qFilter;
        }
        return transQFilter(qFilter, fieldAlias);
    }

    /**
     * 转换qfilter
     * @param qFilter qfilter
     * @param fieldAlias field别名
     * @return 新的qfilter
     */
    private QFilter transQFilter(QFilter qFilter, String fieldAlias){

        // The first segment is checked against the known join aliases. If "a" is an alias, then
        // "a.org.name" makes that joined entity the host and becomes "org.name". If there is no
        // match, the host is the edit entity, the alias is empty, and the name is kept whole.
        String[] split = fieldAlias.split("\\.");
        String relEntityNumber = relEntityMap.get(split[0]);
        String curEntityNumber;
        String curEntityAlias;
        if (relEntityNumber == null){
            // 主实体
            curEntityNumber = queryEntityInfo.getEditEntityNum();
            curEntityAlias = "";
        }else{
            // 关联实体
            curEntityNumber = relEntityNumber;
            curEntityAlias = split[0];
            fieldAlias = fieldAlias.replaceFirst(curEntityAlias+"\\.", "");
        }
        qFilter = qFilterTransToJoinEntity(curEntityNumber, curEntityAlias, fieldAlias, qFilter);
        return qFilter;
    }


    /**
     * 封装关联实体
     */
    private QFilter qFilterTransToJoinEntity(String entityNumber, String entityAlias, String fieldName, QFilter qFilter){

        MainEntityType entityType = this.mainEntityTypeUtil.getMainEntityType(entityNumber);
        // A single-segment name has no nested field, so there is nothing to join.
        String[] fieldNameArr = fieldName.split("\\.");
        if (fieldNameArr.length == 1){
            return qFilter;
        }
        DynamicProperty property = entityType.getProperty(fieldNameArr[0]);
        // Only complex reference properties point to another entity that can be joined.
        if (!(property instanceof DynamicComplexProperty)){
            return qFilter;
        }

        // "prop.id" is already the foreign key column on the host, so it needs no join.
        if (fieldNameArr.length == 2 && fieldNameArr[1].equals("id")){
            return qFilter;
        }

        // 查询类型的属性取其查询对应的主实体
        MainEntityType firstEntityType = (MainEntityType) ((DynamicComplexProperty) property).getComplexType();
        if (property instanceof QueryProp) {
            String queryEntityNumber = ((QueryProp) property).getBaseEntityId();
            QueryEntityType subQuery = (QueryEntityType) this.mainEntityTypeUtil.getMainEntityType(queryEntityNumber);
            firstEntityType = this.mainEntityTypeUtil.getMainEntityType(subQuery.getEntityName());
        }

        String pkName = firstEntityType.getPrimaryKey().getName();
        String bdEntityNumber = firstEntityType.getName();
        // A join is made only when ComplexObjRouteUtil places both entities in one logical
        // database; otherwise the filter is left unchanged.
        boolean inOneLDB = ComplexObjRouteUtil.inOneLDB(entityNumber, bdEntityNumber, this.mainEntityTypeUtil, this.dbConfigUtil);
        if (!inOneLDB){
            // 不在相同的数据源，不处理
            return qFilter;
        }
        // An existing join from this host property to the same key is reused, so filters on
        // "org.x" and "org.y" share one join.
        String joinBdAlias = findExistsRelEntityAlias(entityNumber, property.getName(), pkName, bdEntityNumber);
        if (HRStringUtils.isEmpty(joinBdAlias)){
            joinBdAlias = BDFILTERTRANS_PREX + this.queryEntityInfo.incAliasIdx();
            // joinProperty
            String leftJoinPropAlias = HRStringUtils.isEmpty(entityAlias) ? property.getName()+".id" : entityAlias+'.'+property.getName()+".id";
            String rightJoinPropAlias = joinBdAlias + '.' + pkName;
            // 记录BD别名实体
            relEntityMap.put(joinBdAlias, bdEntityNumber);
            QueryJoinConditionRowItem rowItem = QueryJoinConditionRowItem.getInstance(entityNumber, entityAlias,
                    leftJoinPropAlias, bdEntityNumber, joinBdAlias, rightJoinPropAlias
            );
            String baseDataPrex;
            if (HRStringUtils.isEmpty(entityAlias)) {
                baseDataPrex = fieldNameArr[0];
            }else{
                baseDataPrex = entityAlias +'.'+ fieldNameArr[0];
            }
            rowItem.setBaseDataPrex(baseDataPrex);
            rowItem.setHostEntity(entityNumber);
            appendJoinRelations.add(rowItem.genJoinRelation());
            appendJoinEntitys.add(rowItem.genJoinEntity());

            // Both sides of the join condition are added as select fields: first the joined key,
            // then the host foreign key.
            QuerySelectField leftQuerySelectField = new QuerySelectField();
            leftQuerySelectField.setAlias(rightJoinPropAlias);
            appendSelectFields.add(leftQuerySelectField);

            QuerySelectField querySelectField = new QuerySelectField();
            querySelectField.setAlias(leftJoinPropAlias);
            appendSelectFields.add(querySelectField);
        }

        // The reference segment is swapped for the join alias, so "org.name" becomes
        // "QFBDJoinAlias_3.name". __setProperty changes the QFilter that was passed in rather than
        // building a new one.
        fieldName = fieldName.replaceFirst(fieldNameArr[0]+"\\.", joinBdAlias + ".");
        qFilter.__setProperty(fieldName);

        // The rewritten field is selected even when a join is reused, so the same alias can be
        // added more than once.
        QuerySelectField filterField = new QuerySelectField();
        filterField.setAlias(fieldName);
        appendSelectFields.add(filterField);

        return qFilter;
    }

    /**
     * 查找是否已存在关联
     * @param entityNumber 实体编码
     * @param propName 字段编码
     * @param pkName 主键名称
     * @param bdEntityNumber 关联的实体号码
     * @return 关联已存在, 返回别名；关联不存在，返回Null
     */
    private String findExistsRelEntityAlias(String entityNumber, String propName, String pkName, String bdEntityNumber){
        // Joins added by this instance are searched before the query's original relations.
        String appendRelEntityAlias = getSameJoinRelEntityAlias(this.appendJoinRelations, entityNumber, propName, pkName, bdEntityNumber);
        if (HRStringUtils.isEmpty(appendRelEntityAlias)){
            appendRelEntityAlias = getSameJoinRelEntityAlias(this.queryEntityInfo.getQueryJoinRelations(), entityNumber, propName, pkName, bdEntityNumber);
        }
        return appendRelEntityAlias;
    }

    /**
     * 查找已存在的
     * @param joinRelationList 关联关系
     * @param entityNumber 实体编码
     * @param propName 字段编码
     * @param pkName 主键名称
     * @param bdEntityNumber 关联的实体号码
     * @return 关联已存在, 返回别名；关联不存在，返回Null
     */
    private String getSameJoinRelEntityAlias(List<QuerySourceJoinRelation> joinRelationList, String entityNumber, String propName, String pkName, String bdEntityNumber){
        // A relation matches when all of the following hold. Its left alias resolves to the host
        // entity, with an unmapped alias counting as the edit entity. Its right alias resolves to
        // bdEntityNumber. It has exactly one condition, whose text ends with "." plus the key on
        // the right and is the property name plus ".id", alone or after a ".", on the left. The
        // right alias of the first match is returned, or null if none matches.
        return joinRelationList.stream().filter(rel -> {
            String leftEntityNumber = this.relEntityMap.get(rel.getEntityNumber());
            if (leftEntityNumber == null){
                leftEntityNumber = this.queryEntityInfo.getEditEntityNum();
            }
            // The right side must be found in relEntityMap, so a relation whose right alias is not
            // registered never matches.
            boolean existsRelation = entityNumber.equals(leftEntityNumber) && bdEntityNumber.equals(this.relEntityMap.get(rel.getRelEntityNumber()));
            if (!existsRelation){
                return false;
            }
            boolean onlyEqCondition = rel.getCondition().size() == 1;
            if (!onlyEqCondition){
                return false;
            }
            QSConditionRow qsConditionRow = (QSConditionRow) rel.getCondition().get(0);
            String leftItem = qsConditionRow.getLeftItem().toString();
            return qsConditionRow.getRightItem().toString().endsWith('.'+ pkName)
                    && (leftItem.equals(propName + ".id") || leftItem.endsWith('.' + propName + ".id"));
        }).map(QuerySourceJoinRelation::getRelEntityNumber).findFirst().orElse(null);
    }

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
