/*
 * Builds, from a query entity's metadata, the lists of fields a KSQL query must read from each
 * physical entity: one list for the edit (main) entity and one per joined entity. The constructor
 * loads the query entity type, the edit entity's name, table and type, and the set of every entity
 * name in the query. The getQuery* accessors return caller-set override lists when they are
 * non-empty and otherwise fall back to the metadata's join entities, join relations and select
 * fields. The two select-field getters rebuild their results on each call: they merge the selected
 * fields, the fields used in join conditions, and condition fields stored in split tables. Each of
 * these becomes a QueryField through parseProp, which picks the table to read: main,
 * multi-language, table group or a referenced basedata entity.
 */
package kd.hr.hbp.business.service.query.ksql;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.query.util.QueryJoinExprUtil;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hr.hbp.common.util.QueryKSqlUtil;

/**
 * All state is mutable: the alias counter and the two select-field results are plain fields,
 * changed by incAliasIdx and by the lazy getters.
 */
public class QueryEntityInfo {
    private String                     queryEntityNum;
    private QueryEntityType            queryEntityType;
    private String                     editEntityNum;
    private String                     editEntityTable;
    private MainEntityType             editEntityType;
    private EntitySelectField          editEntitySelectField;
    private List<EntitySelectField>    joinEntitySelectField;
    /**
     * Filled only in the constructor from metadata, not from the joinEntitys override; parseProp
     * checks it to decide whether a basedata field points at an entity that takes part in this
     * query.
     */
    private Set<String>                allEntityNames;

    public Set<String> getAllEntityNames() {
        return allEntityNames;
    }

    /**
     * Counter behind incAliasIdx; starts at 0.
     */
    private int aliasIdx = 0;

    /**
     * Optional overrides for the metadata lists; when null or empty, the matching getQuery* method
     * reads queryEntityType instead.
     */
    private List<JoinEntity> joinEntitys;
    private List<QuerySourceJoinRelation> joinRelations;
    private List<QuerySelectField> selectFields;

    /**
     * Post-increment, so it returns the value before the increment: the first call gives 0, the
     * second 1, and so on.
     */
    public int incAliasIdx() {
        return aliasIdx++;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    /**
     * Returns the override list itself when it has elements; otherwise a new ArrayList built from
     * the metadata, or null when queryEntityType is null.
     */
    public List<JoinEntity> getQueryJoinEntitys() {
        return CollectionUtils.isNotEmpty(joinEntitys) ? joinEntitys : (queryEntityType != null ? new ArrayList<>(queryEntityType.getJoinEntitys()) : null);
    }

    public void setJoinEntitys(List<JoinEntity> joinEntitys) {
        this.joinEntitys = joinEntitys;
    }

    public List<QuerySourceJoinRelation> getQueryJoinRelations() {
        // Same fallback as getQueryJoinEntitys; getJoinConditionMap and both init methods iterate
        // this result without a null check.
        return CollectionUtils.isNotEmpty(joinRelations) ? joinRelations : (queryEntityType != null ? new ArrayList<>(queryEntityType.getJoinRelations()) : null);
    }

    public List<QuerySourceJoinRelation> getJoinRelations() {
        return joinRelations;
    }

    public void setJoinRelations(List<QuerySourceJoinRelation> joinRelations) {
        this.joinRelations = joinRelations;
    }

    public List<QuerySelectField> getQuerySelectFields() {
        return CollectionUtils.isNotEmpty(selectFields) ? selectFields : (queryEntityType != null ? new ArrayList<>(queryEntityType.getSelectFields()) : null);
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<QuerySelectField> selectFields) {
        this.selectFields = selectFields;
    }

    public QueryEntityInfo(String queryEntityNum) {
        this.queryEntityNum = queryEntityNum;
        // The cast throws ClassCastException if the number does not resolve to a query entity; the
        // later lines depend on this type for the edit entity name, so it must be loaded first.
        this.queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(queryEntityNum);
        this.editEntityNum = this.queryEntityType.getEditEntityName();
        this.editEntityTable = HREntityHelper.getTableName(editEntityNum);
        this.editEntityType = EntityMetadataCache.getDataEntityType(editEntityNum);
        this.allEntityNames = new HashSet<>(16);
        allEntityNames.add(this.queryEntityType.getEditEntityName());
        // Only join entities declared in metadata are added here, never ones from a later
        // setJoinEntitys call.
        allEntityNames.addAll(this.queryEntityType.getJoinEntitys().stream().map(JoinEntity::getEntityName).collect(Collectors.toSet()));
    }

    /**
     * Collects the expressions on either side of every join condition that are fields belonging to
     * the given alias. For example, with a condition T1.id = T2.org and alias T2, the result is
     * {"T2.org"} when QueryEntityUtil resolves that item to T2.
     */
    public Set<String> getJoinConditionMap(String entityAlias) {
        Set<String> joinConditionSet = new HashSet<>(16);

        for(QuerySourceJoinRelation joinRelation : this.getQueryJoinRelations()) {
            List<QSConditionRow> condition = joinRelation.getCondition();

            for(QSConditionRow qsConditionRow : condition) {
                String leftItem = qsConditionRow.getLeftItem().toString();
                this.recordJoinField(leftItem, entityAlias, joinConditionSet);
                String rightItem = qsConditionRow.getRightItem().toString();
                this.recordJoinField(rightItem, entityAlias, joinConditionSet);
            }
        }

        return joinConditionSet;
    }

    /**
     * Items that QueryJoinExprUtil does not report as fields are skipped; the others are added
     * only when their resolved entity alias equals the requested one exactly.
     */
    private void recordJoinField(String exprStr, String queryEntityAlias, Set<String> joinConditionSet) {
        boolean leftItemIsField = QueryJoinExprUtil.itemIsField(queryEntityType, exprStr);
        if(leftItemIsField) {
            String entityAlias = QueryEntityUtil.getFieldEntityAlias(exprStr, queryEntityType);
            if(queryEntityAlias.equals(entityAlias)) {
                joinConditionSet.add(exprStr);
            }
        }
    }

    /**
     * Stores the edit entity's fields in three passes: selected aliases, then join-only fields,
     * then condition fields kept in split tables. The entity alias is set to the entity number, so
     * join conditions must refer to the edit entity by that number.
     */
    private void initEditEntitySelectField() {
        List<QuerySelectField> selectFields = this.getQuerySelectFields();
        Set<String> selectFieldAlias = selectFields.stream().map(QuerySelectField::getAlias).collect(Collectors.toSet());
        EntitySelectField entitySelectField = new EntitySelectField();

        entitySelectField.setEntityNum(editEntityNum);
        entitySelectField.setEntityAlias(editEntityNum);
        entitySelectField.setTable(this.editEntityTable);

        Set<String> joinFieldSet = this.getJoinConditionMap(editEntityNum);
        for(String queryFieldAlias: selectFieldAlias) {
            // Removing the selected alias from the join set stops the second pass from adding the
            // same field again.
            joinFieldSet.remove(queryFieldAlias);
            // Every selected alias, including those of joined entities, is resolved against the
            // edit entity; parseProp returns null for aliases it cannot resolve, and that null is
            // passed to addQueryField as is.
            QueryField queryField = parseProp(this.getEditEntityType(), queryFieldAlias, queryFieldAlias);
            entitySelectField.addQueryField(queryField);
        }

        for(String joinField : joinFieldSet) {
            QueryField queryField = parseProp(this.getEditEntityType(), joinField, joinField);
            entitySelectField.addQueryField(queryField);
        }

        // Only left-hand condition items are resolved against the edit entity here. A field with a
        // table group is added even if an earlier pass already added it.
        List<QuerySourceJoinRelation> joinRelations = this.getQueryJoinRelations();
        for(QuerySourceJoinRelation joinRelation : joinRelations) {
            List<QSConditionRow> condition = joinRelation.getCondition();

            for(QSConditionRow qsConditionRow : condition) {
                String queryFieldAlias = qsConditionRow.getLeftItem().toString();
                DynamicProperty property = this.getEditEntityType().getProperty(queryFieldAlias);
                if(property != null && HRStringUtils.isNotEmpty(property.getTableGroup())) {
                    // 包含在拆分表存在字段, 需要更新拆分字段列表
                    QueryField queryField = parseProp(this.getEditEntityType(), queryFieldAlias, queryFieldAlias);
                    entitySelectField.addQueryField(queryField);
                }
            }
        }
        this.setEditEntitySelectField(entitySelectField);
    }

    /**
     * Builds one EntitySelectField per join entity, following the same three passes as the edit
     * entity but limited to aliases that carry the join alias prefix.
     */
    private void initJoinEntitySelectField() {
        List<QuerySelectField> selectFields = this.getQuerySelectFields();
        Set<String> selectFieldAlias = selectFields.stream().map(QuerySelectField::getAlias).collect(Collectors.toSet());

        List<EntitySelectField> joinEntitySelectField = Lists.newArrayListWithCapacity(16);

        List<JoinEntity> joinEntitys = this.getQueryJoinEntitys();
        // Relations are keyed by their related entity number; Collectors.toMap throws
        // IllegalStateException if two relations share one.
        Map<String, QuerySourceJoinRelation> joinRelationMap =
            this.getQueryJoinRelations().stream().collect(Collectors.toMap(QuerySourceJoinRelation::getRelEntityNumber, Function.identity()));
        for(JoinEntity joinEntity: joinEntitys) {
            String entityName = joinEntity.getEntityName();
            EntitySelectField entitySelectField = new EntitySelectField();
            entitySelectField.setEntityNum(entityName);
            entitySelectField.setTable(HREntityHelper.getTableName(entityName));
            // 加入的关联实体类型对象
            MainEntityType joinEntityType = EntityMetadataCache.getDataEntityType(entityName);
            String joinEntityAlias = joinEntity.getAlias();
            entitySelectField.setEntityAlias(joinEntityAlias);
            // 和已选取字段列表列表的会有重叠的字段, 与关联条件的存在重叠的字段
            // 由于alias存在特殊的格式, 例如T3_Customer.name, 此种对应Customer.name加入关联时以别名加入, 已选字段存在的此字段是被多次引用的字段
            // 这里需要去掉表别名及分割., 获取父real_field
            String joinFieldPrex = joinEntityAlias + ".";
            // Join-condition fields of this alias; selected ones are removed below so that only
            // fields used purely for joining are left for the second pass.
            Set<String> joinFieldSet = this.getJoinConditionMap(joinEntityAlias);
            for(String fieldAlias : selectFieldAlias) {
                if(!fieldAlias.startsWith(joinFieldPrex)) {
                    continue;
                }
                joinFieldSet.remove(fieldAlias);
                // With alias T3_Customer, the prefix is "T3_Customer.", so "T3_Customer.name"
                // yields realField "name", which is then looked up on the joined entity's own
                // type.
                String realField = fieldAlias.replaceFirst(joinFieldPrex, "");
                QueryField queryField = parseProp(joinEntityType, fieldAlias, realField);
                entitySelectField.addQueryField(queryField);
            }

            for(String joinField : joinFieldSet) {
                // Join-only fields are stripped of the same prefix, so they resolve on the joined
                // entity just as selected fields do.
                String realField = joinField.replaceFirst(joinFieldPrex, "");
                QueryField queryField = parseProp(joinEntityType, joinField, realField);
                entitySelectField.addQueryField(queryField);
            }

            // Looked up by join alias, so every join entity's alias must match the related entity
            // number of some relation; if none does, get returns null and the next line throws.
            QuerySourceJoinRelation querySourceJoinRelation = joinRelationMap.get(joinEntityAlias);
            List<QSConditionRow> condition = querySourceJoinRelation.getCondition();
            for(QSConditionRow qsConditionRow : condition) {
                // 右边是关联实体字段, 包含子集的前缀
                String queryFieldAlias = qsConditionRow.getRightItem().toString();
                //获取父real_field
                String realField = queryFieldAlias.replaceFirst(joinFieldPrex, "");
                DynamicProperty property = joinEntityType.getProperty(realField);
                if(property != null && HRStringUtils.isNotEmpty(property.getTableGroup())) {
                    // 包含在拆分表存在字段, 需要更新拆分字段列表
                    QueryField queryField = parseProp(joinEntityType, queryFieldAlias, realField);
                    entitySelectField.addQueryField(queryField);
                }
            }
            joinEntitySelectField.add(entitySelectField);
        }

        this.setJoinEntitySelectField(joinEntitySelectField);
    }

    /**
     * First tries the whole originField as a property, then only its first dot segment. For
     * "org.name", if no property has that full name, "org" is used. The QueryField starts out
     * pointing at the entity's own table and primary-key column.
     */
    private QueryField parseProp(DynamicObjectType dynamicObjectType, String fieldAlias, String originField) {
        String[] fieldAliasArr = originField.split("\\.");
        DynamicProperty property = dynamicObjectType.getProperty(originField);
        if(property == null) {
            property = dynamicObjectType.getProperty(fieldAliasArr[0]);
        }
        if(property == null || property instanceof EntryProp) {
            return null;
        }
        String mainTable = dynamicObjectType.getAlias();
        String mainTablePk = dynamicObjectType.getPrimaryKey().getAlias();
        // The converted alias is built from the entity name with an empty prefix, so it does not
        // depend on the join alias that the caller passes in fieldAlias.
        String convertFieldAlias = QueryKSqlUtil.convertFieldAlias(dynamicObjectType.getName(), "", originField);
        QueryField queryField = new QueryField(fieldAlias, originField, convertFieldAlias, property.getAlias());
        queryField.setTable(mainTable);
        queryField.setPkDbField(mainTablePk);
        setMulOrGroupProp(property, queryField, mainTable);
        // 如果关联类型是basedataProp
        if(property instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp)property).getBaseEntityId();
            if(property instanceof QueryProp){
                String queryEntityNumber = ((QueryProp)property).getBaseEntityId();
                QueryEntityType subQuery = (QueryEntityType)EntityMetadataCache.getDataEntityType(queryEntityNumber);
                baseEntityId = subQuery.getEntityName();
            }
            // 查询对象中存在的关联类型数据实体, 且有字段描述的转为主附拆分表字段信息
            if(allEntityNames.contains(baseEntityId) && fieldAliasArr.length > 1) {
                MainEntityType bdEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                mainTable = bdEntityType.getAlias();
                mainTablePk = bdEntityType.getPrimaryKey().getAlias();
                if(Objects.nonNull(queryField)){
                    queryField.setMultiLanguage(false);
                    queryField.setSplitField(false);
                    queryField.setTable(mainTable);
                    queryField.setPkDbField(mainTablePk);
                }

                // The path minus its first segment is resolved on the basedata type: "org.name"
                // becomes "name". If that property is missing, the whole field is dropped by
                // returning null.
                DynamicProperty bdProp = bdEntityType.getProperty(originField.replaceFirst(fieldAliasArr[0] + ".", ""));
                if(bdProp == null || bdProp instanceof EntryProp) return null;
                setMulOrGroupProp(bdProp, queryField, mainTable);
            }
        }
        return queryField;
    }

    /**
     * Switches the field to a side table: a multi-language text property on table t_org is read
     * from t_org_L, and a property with table group "a" is read from t_org_a and marked as a split
     * field. Other properties keep the table given by the caller, and a null field is left alone.
     */
    private void setMulOrGroupProp(DynamicProperty property, QueryField queryField, String mainTable) {
        if(Objects.isNull(queryField)){
            return;
        }
        if (property instanceof EntryProp) {
            queryField = null;
        } else if (property instanceof MuliLangTextProp) {
            queryField.setMultiLanguage(true);
            queryField.setTable(mainTable + "_L");
        } else {
            String tableGroup = property.getTableGroup();
            if (HRStringUtils.isNotEmpty(tableGroup)) {
                queryField.setSplitField(true);
                queryField.setTable(mainTable + "_" + tableGroup);
            }
        }
    }


    public String getQueryEntityNum() {
        return queryEntityNum;
    }

    public void setQueryEntityNum(String queryEntityNum) {
        this.queryEntityNum = queryEntityNum;
    }

    public QueryEntityType getQueryEntityType() {
        return queryEntityType;
    }

    public void setQueryEntityType(QueryEntityType queryEntityType) {
        this.queryEntityType = queryEntityType;
    }

    public String getEditEntityNum() {
        return editEntityNum;
    }

    public void setEditEntityNum(String editEntityNum) {
        this.editEntityNum = editEntityNum;
    }

    public String getEditEntityTable() {
        return editEntityTable;
    }

    public void setEditEntityTable(String editEntityTable) {
        this.editEntityTable = editEntityTable;
    }

    public MainEntityType getEditEntityType() {
        return editEntityType;
    }

    public void setEditEntityType(MainEntityType editEntityType) {
        this.editEntityType = editEntityType;
    }

    /**
     * Rebuilds on every call, so any value passed to setEditEntitySelectField is replaced here,
     * and the result reflects the override lists as they stand at call time.
     */
    public EntitySelectField getEditEntitySelectField() {
        this.initEditEntitySelectField();
        return editEntitySelectField;
    }

    public void setEditEntitySelectField(EntitySelectField editEntitySelectField) {
        this.editEntitySelectField = editEntitySelectField;
    }

    public List<EntitySelectField> getJoinEntitySelectField() {
        // Also rebuilds the list each time, overwriting whatever setJoinEntitySelectField stored
        // before.
        this.initJoinEntitySelectField();
        return joinEntitySelectField;
    }

    public void setJoinEntitySelectField(List<EntitySelectField> joinEntitySelectField) {
        this.joinEntitySelectField = joinEntitySelectField;
    }
}
