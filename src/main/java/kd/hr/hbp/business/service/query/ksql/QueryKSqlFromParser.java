/*
 * Builds the FROM clause of a KSQL query: the edit entity's main table, then one join per join
 * relation, then multi-language tables, then split tables. getTableFromSql runs these steps in
 * that order. It passes one map through all of them, from entity alias to the set of physical
 * tables already joined, so no table is joined twice. QueryJoinExprUtil turns each relation's
 * condition into rows of two kinds: field-to-field rows become ON clauses, and field-to-value rows
 * become AND filters. A filter whose target table has no join yet is parked in splitTbJoinCondMap
 * and emitted only when genTableGroupSql joins that split table, so the relation step must run
 * first.
 */
package kd.hr.hbp.business.service.query.ksql;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.business.service.query.model.QueryJoinConditionRowDetail;
import kd.hr.hbp.business.service.query.model.QueryJoinEntityRelation;
import kd.hr.hbp.business.service.query.model.QueryJoinFieldDetail;
import kd.hr.hbp.business.service.query.util.QueryJoinExprUtil;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.enums.query.KsqlJoinHint;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description from语句解析
 */
public class QueryKSqlFromParser {

    /**
     * 实体语义信息
     */
    private final QueryEntityInfo queryEntityInfo;

    /**
     * Supplies the per-entity maps of table name to SQL alias and the set of multi-language tables
     * that may be joined.
     */
    private final KsqlConfig ksqlConfig;

    /**
     * Table name to a run of " AND ..." filter fragments. genJoinFieldFilterSql appends to it when
     * the target table has no join in the current relation, and genTableGroupSql reads it when it
     * joins that table.
     */
    private final Map<String, String> splitTbJoinCondMap;

    /**
     * appendJoinSql merges a second condition into an existing join by turning the first
     * occurrence of this prefix into the AND prefix below.
     */
    private static final String JOIN_PREX_ON = " ON ";
    private static final String JOIN_PREX_AND = " AND ";

    /**
     * Only the two collaborators are taken in; the condition map starts empty and is filled while
     * getTableFromSql runs.
     */
    public QueryKSqlFromParser(QueryEntityInfo queryEntityInfo, KsqlConfig ksqlConfig) {
        this.queryEntityInfo = queryEntityInfo;
        this.ksqlConfig = ksqlConfig;
        this.splitTbJoinCondMap = new HashMap<>(10);
    }

    public String getTableFromSql(boolean ignoreSplitTb, boolean ignoreMultiLanguageTb,
        Set<String> mustLoadTb) {
        // Created fresh on each call, so tables recorded by an earlier call never suppress joins
        // in this one.
        Map<String, Set<String>> loadRecordAliasMap = new HashMap<>();
        // Java evaluates concatenation operands left to right, so the relation joins are built
        // before the split-table step that consumes the conditions they park.
        return getMustTableFromSql(loadRecordAliasMap) + genMuliLangTableSql(loadRecordAliasMap,
            ignoreSplitTb, mustLoadTb) + genTableGroupSql(loadRecordAliasMap,
            ignoreMultiLanguageTb, mustLoadTb);
    }

    /**
     * Starts with the edit entity's main table, passed an empty join type and no condition, then
     * appends every join relation.
     */
    private String getMustTableFromSql(Map<String, Set<String>> loadRecordAliasMap) {
        StringBuilder fromSqlSb = new StringBuilder(" FROM ");
        // 获取编辑实体的主表名
        String editEntityTable = queryEntityInfo.getEditEntityTable();
        String editEntityNum = queryEntityInfo.getEditEntityNum();
        // 获取实体面向数据库表的别名, key-实体，value-表名与别名的映射
        Map<String, Map<String, String>> tableAliasMap =
            ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());
        // Both lookups assume the alias map has an entry for the edit entity and for its main
        // table; a missing entry ends in a NullPointerException.
        String editEntityTableAlias = tableAliasMap.get(editEntityNum).get(editEntityTable);
        // 编辑实体的主表加入到from语句
        fromSqlSb.append(composeSimpleFromSql(editEntityTable, "", editEntityTableAlias, ""));

        //构造必须加载的主表信息map
        Set<String> mainTbSet = new HashSet<>(5);
        mainTbSet.add(editEntityTable);
        // Recorded before any relation is processed, so later steps treat the main table as
        // present and only attach conditions to it.
        loadRecordAliasMap.put(editEntityNum, mainTbSet);
        // 拼装查询实体的数据表连接语句
        fromSqlSb.append(genJoinRelationSql(loadRecordAliasMap));
        return fromSqlSb.toString();
    }

    /**
     * Relations are emitted in the order getQueryJoinRelations returns them; the alias map is
     * fetched once by query entity number and shared by all of them.
     */
    private String genJoinRelationSql(Map<String, Set<String>> loadRecordAliasMap) {
        List<QuerySourceJoinRelation> joinRelations = queryEntityInfo.getQueryJoinRelations();
        Map<String, Map<String, String>> entityTableAlias =
            ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());
        StringBuilder joinSql = new StringBuilder(" ");
        for (QuerySourceJoinRelation joinRelation : joinRelations) {
            // 组装关联实体的相关语句
            joinSql.append(genJoinSql(joinRelation, loadRecordAliasMap, entityTableAlias));
        }
        return joinSql.toString();
    }

    /**
     * @Description 组织单个关联实体的关联sql
     */
    private String genJoinSql(QuerySourceJoinRelation joinRelation,
        Map<String, Set<String>> loadRecordAliasMap,
        Map<String, Map<String, String>> entityTableAlias) {
        // 创建别名到实体映射map, key-别名, value-实体名
        Map<String, String> relEntityMap = queryEntityInfo.getQueryJoinEntitys().stream()
            .collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));

        // 只取出跟当前关联实体相关的字段，避免不必要的关联表产生
        List<QueryField> queryFields = new ArrayList<>(0);
        // Keeps only select fields whose entity alias is one of the two entities in this relation,
        // tagging each with that alias; the relEntityMap built just above throws
        // IllegalStateException if two join entities share an alias.
        for (EntitySelectField entitySelectField : queryEntityInfo.getJoinEntitySelectField()) {
            if (!entitySelectField.getEntityAlias().equals(joinRelation.getRelEntityNumber())
                && !entitySelectField.getEntityAlias().equals(joinRelation.getEntityNumber())) {
                continue;
            }
            List<QueryField> singleQueryFieldList = entitySelectField.getQueryFields();
            // An entity with no query fields contributes nothing to the condition translation.
            if (null == singleQueryFieldList) {
                continue;
            }
            for (QueryField queryField : singleQueryFieldList) {
                queryField.setFieldEntityAlias(entitySelectField.getEntityAlias());
                queryFields.add(queryField);
            }
        }
        //可能会有隐藏字段，加上
        List<QueryField> enitEntityFields =
            queryEntityInfo.getEditEntitySelectField().getQueryFields();
        // Edit entity fields are tagged with the edit entity number and are always added,
        // whichever entities the relation links.
        for (QueryField enitEntityField : enitEntityFields) {
            enitEntityField.setFieldEntityAlias(queryEntityInfo.getEditEntityNum());
        }
        queryFields.addAll(enitEntityFields);

        // 转化关联表达式
        QueryJoinEntityRelation joinEntityRelation = QueryJoinExprUtil
            .conditionTrans(queryEntityInfo, joinRelation, relEntityMap, queryFields);
        // 记录表与其关联语句的map
        LinkedHashMap<String, String> joinSqlMap = new LinkedHashMap<>(16);
        // 主实体缓存
        Set<String> mainEntityLoadCache = loadRecordAliasMap.get(joinRelation.getEntityNumber());
        // from子句
        StringBuilder rstSql = new StringBuilder(" ");
        // Each row is one comparison of the relation's condition. Ascending join number when the
        // relation is joinable, descending otherwise; the order decides which field-to-field row
        // sets firstJoinTb.
        List<QueryJoinConditionRowDetail> joinRowList = joinEntityRelation.getJoinRowList();
        // 升序排序
        if (joinEntityRelation.isJoinAble()) {
            joinRowList.sort(Comparator.comparingInt(QueryJoinConditionRowDetail::getJoinNum));
        } else {
            // 非的情况用降序排
            joinRowList.sort(
                Comparator.comparingInt(QueryJoinConditionRowDetail::getJoinNum).reversed());

        }
        // Real table on the joined side of the first field-to-field row; filters on main-entity
        // fields are attached to its join. Stays null when the relation has no field-to-field row.
        String firstJoinTb = null;
        // 先处理主表的关联，然后再处理子表的关联
        for (QueryJoinConditionRowDetail joinConditionRowDetail : joinRowList) {
            //尝试主表分表的join
            String mainJoinSqlStr = tryJoinMainTableSpliTb(joinRelation, entityTableAlias,
                mainEntityLoadCache, joinConditionRowDetail);
            // Main-entity split-table joins go straight into the result, ahead of every joinSqlMap
            // entry, so ON clauses built later can use their aliases.
            rstSql.append(mainJoinSqlStr);
            // 处理字段与字段的情况
            firstJoinTb = genJoinFieldItemSql(loadRecordAliasMap, entityTableAlias, joinEntityRelation,
                joinSqlMap, firstJoinTb, joinConditionRowDetail);
        }
        // Filters run in a second pass because they need firstJoinTb and the joins already in
        // joinSqlMap; a filter met before its table's join would otherwise be parked instead of
        // merged.
        for (QueryJoinConditionRowDetail joinConditionRowDetail : joinRowList) {
            // 处理字段与其他类型条件
            genJoinFieldFilterSql(loadRecordAliasMap, entityTableAlias, joinSqlMap, firstJoinTb,
                joinConditionRowDetail);
        }
        // 将主实体缓存再次加入进去
        loadRecordAliasMap.put(joinRelation.getEntityNumber(), mainEntityLoadCache);
        // 拼装关联表的sql语句
        for (String value : joinSqlMap.values()) {
            // Values come out in insertion order, so a main-table join queued by
            // genJoinFieldItemSql follows the split-table join its ON clause refers to.
            rstSql.append(value);
        }
        return rstSql.toString();
    }
    /**
     * Handles rows whose right item is not a field and builds " AND alias.column op value ". The
     * fragment either extends an existing join in this relation or is parked for the split-table
     * step.
     */
    private void genJoinFieldFilterSql(Map<String, Set<String>> loadRecordAliasMap,
        Map<String, Map<String, String>> entityTableAlias,
        LinkedHashMap<String, String> joinSqlMap, String firstJoinTb,
        QueryJoinConditionRowDetail joinConditionRowDetail) {
        if (QueryJoinExprUtil
            .itemIsField(queryEntityInfo, joinConditionRowDetail.getConditionRow().getRightItem().toString())) {
            return;
        }
        // 获取左侧的字段信息
        QueryJoinFieldDetail leftField = joinConditionRowDetail.getLeftField();
        // 初始化StringBuilder
        StringBuilder conditionAndSql = new StringBuilder(JOIN_PREX_AND);
        // 尝试获取实体数据库表与其别名的映射
        Map<String, String> tableAliasMap =
            entityTableAlias.get(leftField.getFieldInfo().getFieldEntityAlias());
        Set<String> leftFieldCache = MapCacheUtil
            .getMapSetVal(loadRecordAliasMap, leftField.getFieldInfo().getFieldEntityAlias());
        // 组装语句
        String fieldTbAlias = tableAliasMap.get(leftField.getFieldRealTable());
        // The column is qualified with the alias of the left field's real table, which may be a
        // split table rather than the entity's main table.
        conditionAndSql.append(fieldTbAlias).append(".")
            .append(leftField.getFieldInfo().getDbField()).append(" ");
        String compareOp = joinConditionRowDetail.getConditionRow().getCompareOp();
        conditionAndSql.append(compareOp);
        conditionAndSql.append(" ");
        String rightItemStr = joinConditionRowDetail.getConditionRow().getRightItem().toString();
        // 暂时只处理单引号前模糊后的情况
        if ("like".equals(compareOp) || "not like".equals(compareOp)) {
            // like and not like become prefix matches: a right item ending in a quote, such as
            // 'abc', is rewritten to 'abc%'. Anything else passes through unchanged.
            if (rightItemStr.endsWith("'")) {
                rightItemStr = rightItemStr.substring(0, rightItemStr.lastIndexOf("'"));
                rightItemStr = rightItemStr + "%'";
            }
            conditionAndSql.append(rightItemStr);
        } else if ("in".equals(compareOp) || "not in".equals(compareOp)) {
            // in 及not in功能
            conditionAndSql.append("(");
            // The right item is wrapped as is, so one rendered as 1,2 becomes (1,2).
            conditionAndSql.append(rightItemStr);
            conditionAndSql.append(")");

        } else {
            // Pattern.matches tests the whole string: four digits, dash, two digits, dash, then
            // one or more digits. A match is emitted as a {ts'...'} literal; a quoted value, or
            // one with a time part, is appended unchanged.
            String dateRegex = "\\d\\d\\d\\d-\\d\\d-\\d\\d*";
            boolean matches = Pattern.matches(dateRegex, rightItemStr);
            if (matches) {
                conditionAndSql.append("{ts'").append(rightItemStr)
                    .append("'}");
            } else {
                conditionAndSql.append(rightItemStr);
            }
        }
        conditionAndSql.append(" ");
        // 表加入到缓存
        leftFieldCache.add(leftField.getFieldRealTable());
        // 更新map中的值
        loadRecordAliasMap.put(leftField.getFieldInfo().getFieldEntityAlias(), leftFieldCache);
        // 将sql语句尝试加入到已经存在的关联表查询主句
        String joinTb = leftField.getFieldRealTable();
        // A main-entity field gets no join of its own in this relation, so its filter goes onto
        // the relation's first joined table.
        if (leftField.isMainEntityField()) {
            joinTb = firstJoinTb;
        }
        String condiTionStr = conditionAndSql.toString();
        String joinSql = joinSqlMap.get(joinTb);
        // No join was built for this table in the current relation, so the fragment is appended to
        // any text already parked under the table name, for genTableGroupSql to emit after that
        // table's join.
        if ((joinSql == null)) {
            String joinCondSql = splitTbJoinCondMap.get(joinTb);
            joinCondSql = joinCondSql == null ? " " : joinCondSql;
            splitTbJoinCondMap.put(joinTb, joinCondSql + condiTionStr);
        } else {
            // Otherwise the fragment extends that join's ON clause; its leading " AND " lets it
            // chain directly.
            joinSqlMap.put(joinTb, joinSql + condiTionStr);
        }
    }

    /**
     * @Description 处理字段与字段关联的情况
     */
    private String genJoinFieldItemSql(Map<String, Set<String>> loadRecordAliasMap,
        Map<String, Map<String, String>> entityTableAlias,
        QueryJoinEntityRelation joinEntityRelation, LinkedHashMap<String, String> joinSqlMap,
        String firstJoinTb, QueryJoinConditionRowDetail joinConditionRowDetail) {
        // 如果右侧不是字段,不处理
        if (!QueryJoinExprUtil
            .itemIsField(queryEntityInfo, joinConditionRowDetail.getConditionRow().getRightItem().toString())) {
            // Rows with a constant right item are left to genJoinFieldFilterSql, and firstJoinTb
            // passes through unchanged.
            return firstJoinTb;
        }
        // 获取左侧的字段信息
        QueryJoinFieldDetail leftField = joinConditionRowDetail.getLeftField();
        // 获取右侧的字段信息
        QueryJoinFieldDetail rightField = joinConditionRowDetail.getRightField();
        // 如果主表字段在右侧那么交换
        if (!leftField.isMainEntityField() && rightField.isMainEntityField()) {
            // When only the right side belongs to the main entity, the sides swap. The joined
            // table is then the non-main one, and the clause reads main column op joined column.
            QueryJoinFieldDetail temp = rightField;
            rightField = leftField;
            leftField = temp;
        }
        // 若第一个关联表为空，那么直接赋值
        if (firstJoinTb == null) {
            // Only the first field-to-field row of a relation sets this; later rows keep the
            // earlier value.
            firstJoinTb = rightField.getFieldRealTable();
        }
        // 设置关联语句
        StringBuilder conditionSql = new StringBuilder(JOIN_PREX_ON);
        // 尝试获取实体数据库表与其别名的映射
        Map<String, String> tableAliasMap =
            entityTableAlias.get(leftField.getFieldInfo().getFieldEntityAlias());
        // 组装左字段数据表的关联
        String fieldTbAlias = tableAliasMap.get(leftField.getFieldRealTable());
        conditionSql.append(fieldTbAlias).append(".")
            .append(leftField.getFieldInfo().getDbField()).append(" ");
        // 补充其中的操作符
        conditionSql.append(joinConditionRowDetail.getConditionRow().getCompareOp());
        conditionSql.append(" ");
        // 补充其中的右边数据
        tableAliasMap = entityTableAlias.get(rightField.getFieldInfo().getFieldEntityAlias());
        // 可能存在的分表连接
        String rightJoinTb = rightField.getFieldRealTable();
        // 拼右表的关联
        fieldTbAlias = tableAliasMap.get(rightJoinTb);
        // For left alias A and right alias B the clause is now " ON A.x = B.y ".
        conditionSql.append(fieldTbAlias).append(".")
            .append(rightField.getFieldInfo().getDbField()).append(" ");
        // 组装右表的多语言关联
        if (rightField.isMulangField()) {
            // A multi-language right table is narrowed to the current locale inside the same ON
            // clause; #{flocalid} is written into the text literally.
            conditionSql.append(" AND ").append(fieldTbAlias)
                .append(".").append("FLOCALEID = ")
                .append("#{flocalid}").append(' ');
        }
        // 获取右侧实体已加载表的缓存
        Set<String> rightFieldCache = MapCacheUtil
            .getMapSetVal(loadRecordAliasMap, rightField.getFieldInfo().getFieldEntityAlias());
        // 判断右字段是否分表,若分表那么需要连主表
        String mainTbJoinSql = null;
        // 主表关联条件
        String mainTbJoinCondition = "";
        // 右表左关联主表
        if (HRStringUtils.isNotEmpty(rightField.getSplitTable())) {
            // 若主表已经存在,那么只需要补充关联条件，否则需要在关联处再次关联
            if (rightFieldCache.contains(rightField.getMainTable())) {
                // The main table is already joined for this entity, so the split table is tied to
                // it by primary key within the same clause, e.g. " AND S.pk = M.pk ".
                conditionSql.append(" AND ").append(fieldTbAlias)
                    .append(".")
                    .append(rightField.getFieldInfo().getPkDbField()).append(" = ")
                    .append(tableAliasMap.get(rightField.getMainTable()))
                    .append(".")
                    .append(rightField.getFieldInfo().getPkDbField());
            } else {
                // The main table is not joined yet, so a separate join for it is built with the
                // relation's join type and keyed on the split table's primary key. It is queued
                // after the split table so its ON clause can reference the split alias.
                mainTbJoinCondition =
                    JOIN_PREX_ON + fieldTbAlias + "." + rightField
                        .getFieldInfo().getPkDbField() + " = " + tableAliasMap
                        .get(rightField.getMainTable()) + "." + rightField
                        .getFieldInfo().getPkDbField();
                mainTbJoinSql = composeSimpleFromSql(rightField.getMainTable(),
                    joinEntityRelation.getJoinRelation().getJoinType(),
                    entityTableAlias.get(rightField.getFieldInfo().getFieldEntityAlias())
                        .get(rightField.getMainTable()), mainTbJoinCondition);
            }
        }
        // 组装数据表的关联
        String composeSimpleFromSql = composeSimpleFromSql(rightJoinTb,
            joinEntityRelation.getJoinRelation().getJoinType(),
            entityTableAlias.get(rightField.getFieldInfo().getFieldEntityAlias()).get(rightJoinTb),
            conditionSql.toString());
        // 加入到关联语句的map中
        appendJoinSql(joinSqlMap, rightJoinTb, composeSimpleFromSql, conditionSql.toString());
        // 往缓存中加入表的信息
        rightFieldCache.add(rightJoinTb);
        // 拼接上主表关联
        if (mainTbJoinSql != null) {
            // Queued after the right table so it follows it in joinSqlMap's insertion order; both
            // tables are then marked loaded.
            appendJoinSql(joinSqlMap, rightField.getMainTable(), mainTbJoinSql, mainTbJoinCondition);
            rightFieldCache.add(rightField.getMainTable());
        }
        // 更新map中的值
        loadRecordAliasMap.put(rightField.getFieldInfo().getFieldEntityAlias(), rightFieldCache);
        // Returned so the caller carries the first joined table into later rows and into the
        // filter pass.
        return firstJoinTb;
    }

    /**
     * @Description 从join语句的map中取出记录并拼加
     *   若map中存在相同的tablename的键值对，那么将其合并
     * @Param [joinSqlMap, tableName, joinSqlStr, joinConditionSql]
     **/
    private void appendJoinSql(LinkedHashMap<String, String> joinSqlMap, String tableName,
        String joinSqlStr, String joinConditionSql) {
        // If the table already has a non-blank join and the new condition is non-empty, the
        // existing text and its join type are kept. The condition's first " ON " becomes " AND ":
        // "... ON A.x = B.y " plus " ON A.z = B.w " gives "... ON A.x = B.y  AND A.z = B.w ".
        String oldJoinSql = joinSqlMap.get(tableName);
        if (HRStringUtils.isNotEmpty(oldJoinSql) && HRStringUtils.isNotEmpty(oldJoinSql.trim())
                && HRStringUtils.isNotEmpty(joinConditionSql)) {
            // 用and替代on
            oldJoinSql = oldJoinSql + joinConditionSql.replaceFirst(JOIN_PREX_ON, JOIN_PREX_AND);
        } else {
            // No usable earlier entry, so the freshly composed join is stored, replacing any blank
            // value.
            oldJoinSql = joinSqlStr;
        }
        joinSqlMap.put(tableName, oldJoinSql);
    }

    /**
     * @Description 尝试主表关联语句
     * @Param [joinRelation, entityTableAlias, mainEntityLoadCache, joinConditionRowDetail]
     **/
    private String tryJoinMainTableSpliTb(QuerySourceJoinRelation joinRelation,
        Map<String, Map<String, String>> entityTableAlias, Set<String> mainEntityLoadCache,
        QueryJoinConditionRowDetail joinConditionRowDetail) {
        // Returns an empty string unless the row has a main-entity field with a split table that
        // mainEntityLoadCache does not yet hold.
        QueryJoinFieldDetail mainJoinDetail = null;
        String joinSqlStr = "";

        // 找到主表那个字段
        if (joinConditionRowDetail.getLeftField().isMainEntityField()) {
            // The left side is checked first; the right side is consulted only when the right item
            // is itself a field.
            mainJoinDetail = joinConditionRowDetail.getLeftField();
        } // 右侧为主实体字段
        else if (QueryJoinExprUtil.itemIsField(queryEntityInfo, joinConditionRowDetail.getConditionRow().getRightItem().toString())
            && joinConditionRowDetail.getRightField().isMainEntityField()) {
            mainJoinDetail = joinConditionRowDetail.getRightField();
        }
        if (mainJoinDetail != null && HRStringUtils.isNotEmpty(mainJoinDetail.getSplitTable())) {
            // A multi-language split table is joined with the locale condition; any other split
            // table is joined on the main table's primary key on both sides, e.g. " ON M.pk = S.pk
            // ".
            String splitTable = mainJoinDetail.getSplitTable();
            // 若分表未被查询过再添加
            if (!mainEntityLoadCache.contains(splitTable)) {
                // 获取分表join主表信息
                if (mainJoinDetail.isMulangField()) {
                    // 加上多语言基础数据
                    joinSqlStr = composeMuliLangFromSql(splitTable, mainJoinDetail.getMainTable(),
                        mainJoinDetail.getMainTablePk(),
                        entityTableAlias.get(joinRelation.getEntityNumber()));
                } else {
                    joinSqlStr =
                        composeSplitTableFromSql(splitTable, mainJoinDetail.getMainTable(),
                            mainJoinDetail.getMainTablePk(), mainJoinDetail.getMainTablePk(),
                            entityTableAlias.get(joinRelation.getEntityNumber()));
                }
                // Marking it stops later rows of the same relation from joining it again;
                // genJoinSql puts this same set back into loadRecordAliasMap.
                mainEntityLoadCache.add(splitTable);
            }
        }
        return joinSqlStr;
    }

    /**
     * @Description 尝试拼加多语言数据
     * @Param [loadRecordAliasMap, ignore, mustLoadTb]
     **/
    private String genMuliLangTableSql(Map<String, Set<String>> loadRecordAliasMap,
        boolean ignore, Set<String> mustLoadTb) {
        // First filters each entity's multi-language tables down to eligible ones, then left-joins
        // those not already loaded.
        StringBuilder mulTableSql = new StringBuilder();
        // 取出涉及的多语言的基础数据表
        Map<String, Set<String>> mlTableMap = QueryKSqlTableParse.getMLTables(queryEntityInfo);
        // 获取实体名对应该实体的数据表与其别名的映射信息
        Map<String, Map<String, String>> entityTableAlias =
            ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());
        // Only tables in this set are ever joined; every other multi-language table is removed
        // below.
        Set<String> unIgnoreTable = ksqlConfig.getUnIgnoreTable();

        for (Map.Entry<String, Set<String>> entry : mlTableMap.entrySet()) {
            String entityAlias = entry.getKey();
            Set<String> multiLangTbSet = entry.getValue();
            // Assumes every entity alias returned by getMLTables has an alias map; otherwise
            // containsKey below throws.
            Map<String, String> tableAlias = entityTableAlias.get(entityAlias);
            Iterator<String> iterator = multiLangTbSet.iterator();
            while (iterator.hasNext()) {
                String mulLangTable = iterator.next();
                // The main table name is the multi-language name minus its last two characters,
                // e.g. T_ABC_L gives T_ABC; a name shorter than two characters throws.
                String mainTable =
                    mulLangTable.substring(0, mulLangTable.length() - 2);
                // 不存在的表跳过
                if (!tableAlias.containsKey(mainTable)) {
                    // Removing through the iterator edits the set held in mlTableMap, which the
                    // second loop then reads.
                    iterator.remove();
                    continue;
                }
                //如果不是必须加载的表，则过滤掉
                if (!unIgnoreTable.contains(mulLangTable)) {
                    iterator.remove();
                }
            }
        }
        // 获取所有实体涉及表的主键
        Map<String, String> tablePkMap = getTablePk(queryEntityInfo);
        for (Map.Entry<String, Set<String>> entry : mlTableMap.entrySet()) {
            String entityAlias = entry.getKey();
            Set<String> loadRecordTable = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityAlias);
            Set<String> tableSet = entry.getValue();
            for (String mulTb : tableSet) {
                // 若该多语言表已经被查询过，那么直接跳过
                if (loadRecordTable.contains(mulTb)) {
                    // Already joined, for example by a field-to-field row of a join relation, so
                    // it is not joined a second time.
                    continue;
                }
                String mainTable = mulTb.substring(0, mulTb.length() - 2);
                // getTablePk's map holds only the main tables of the edit entity and the join
                // entities, which is why the lookup uses the stripped name.
                String pkField = tablePkMap.get(mainTable);
                // 拼接多语言数据表
                mulTableSql.append(
                    composeMuliLangFromSql(mulTb, mainTable, pkField, entityTableAlias.get(entityAlias)));
                loadRecordTable.add(mulTb);
            }
            // Written back so the map holds the set just updated, whatever getMapSetVal returned.
            loadRecordAliasMap.put(entityAlias, loadRecordTable);
        }
        return mulTableSql.toString();
    }

    private String composeMuliLangFromSql(String muliLangTable, String mainTable, String pkField,
        Map<String, String> entityTableAlias) {
        // The result is a left join of the multi-language table on the main table's primary key,
        // with " ON (M.pk = L.pk AND L.FLOCALEID = #{flocalid}) ". Because the locale test sits in
        // a left join's condition rather than a filter, main rows without a translation are still
        // returned. Both tables need entries in the alias map.
        String muliLangTbAlias = entityTableAlias.get(muliLangTable);
        String mainTbAlias = entityTableAlias.get(mainTable);

        // 多语言的过滤条件通过join实现
        return new StringBuilder().append(KsqlJoinHint.LEFTJOIN.getJoin())
            .append(" ").append(muliLangTable)
            .append(" ").append(muliLangTbAlias).append(JOIN_PREX_ON)
            .append("(").append(mainTbAlias)
            .append(".").append(pkField).append(" = ").append(muliLangTbAlias)
            .append(".").append(pkField).append(JOIN_PREX_AND).append(muliLangTbAlias)
            .append(".").append("FLOCALEID = ")
            .append("#{flocalid}").append(") ")
            .toString();
    }

    private static void genIgnoreTableRecord(Map<String, Set<String>> specialTableMap,
        Set<String> mustLoadTb, Map<String, Set<String>> loadRecordAliasMap) {
        specialTableMap.forEach((entityAlias, specialTables) -> {
            if (mustLoadTb != null) {
                specialTables.removeAll(mustLoadTb);
            }
            Set<String> loadTables = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityAlias);
            loadTables.addAll(specialTables);
            loadRecordAliasMap.put(entityAlias, loadTables);
        });
    }

    private String genTableGroupSql(Map<String, Set<String>> loadRecordAliasMap,
        boolean ignore, Set<String> mustLoadTb) {
        // Left-joins each entity's split tables that are not yet loaded and whose main table has
        // an alias for that entity. Each join is followed by any conditions genJoinFieldFilterSql
        // parked for that table.
        StringBuilder splitTbSql = new StringBuilder();
        // 取出所有涉及查询的分录表
        Map<String, Set<String>> splitTableMap = QueryKSqlTableParse.getSplitTables(queryEntityInfo);

        // 获取实体名对应该实体的数据表与其别名的映射信息
        Map<String, Map<String, String>> entityTableAlias = ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());
        // 获取所有实体涉及表的主键
        Map<String, String> tablePkMap = getTablePk(queryEntityInfo);
        Iterator<Map.Entry<String, Set<String>>> iterator =
            splitTableMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<String>> entry = iterator.next();
            String entityAlias = entry.getKey();
            Set<String> loadRecordTable = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityAlias);
            Set<String> tableSet = entry.getValue();
            // Assumes every alias returned by getSplitTables has an alias map; otherwise
            // containsKey below throws.
            Map<String, String> tableAlias = entityTableAlias.get(entityAlias);
            for (String splitTb : tableSet) {
                // 如果该分表已加入查询，那么直接进行下个分表的循环
                if (loadRecordTable.contains(splitTb)) {
                    continue;
                }
                // The main table is the split name up to its last underscore, e.g. T_ABC_A gives
                // T_ABC; a name with no underscore throws StringIndexOutOfBoundsException.
                String mainTb = splitTb.substring(0, splitTb.lastIndexOf("_"));
                String pkField = tablePkMap.get(mainTb);
                // A split table whose main table has no alias for this entity is skipped and is
                // not marked loaded.
                if (tableAlias.containsKey(mainTb)) {
                    splitTbSql.append(
                        composeSplitTableFromSql(splitTb, mainTb, pkField, pkField, entityTableAlias.get(entityAlias)));
                    // Parked fragments begin with " AND ", so appended right after " ON M.pk =
                    // S.pk " they extend that join's condition; a single space is appended when
                    // none were parked.
                    String joinCondSql = splitTbJoinCondMap.get(splitTb);
                    joinCondSql = joinCondSql == null ? " " : joinCondSql;
                    splitTbSql.append(joinCondSql);
                    loadRecordTable.add(splitTb);
                }
            }
            loadRecordAliasMap.put(entityAlias, loadRecordTable);
        }
        return splitTbSql.toString();
    }

    /**
     * Maps the main table of the edit entity and of each join entity to the alias of its primary
     * key property, read from entity metadata. If two entities share a table, the later one
     * overwrites the earlier. Split and multi-language tables have no entry.
     */
    private static Map<String, String> getTablePk(QueryEntityInfo queryEntityInfo) {
        // 通过实体获取该实体面向数据库表与其主键
        Map<String, String> tablePkMap = Maps.newHashMapWithExpectedSize(16);
        // 获取主实体的实体类型
        MainEntityType entityType = EntityMetadataCache
            .getDataEntityType(queryEntityInfo.getEditEntityNum());
        // 将主表的名称加入其中
        tablePkMap.put(HREntityHelper.getTableName(queryEntityInfo.getEditEntityNum()),
            entityType.getPrimaryKey().getAlias());
        // 获取当前实体的关联实体
        List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
        for (JoinEntity joinEntity : joinEntitys) {
            // 关联实体的实体类型
            MainEntityType joinEntityType =
                EntityMetadataCache.getDataEntityType(joinEntity.getEntityName());
            // 将主表的名称加入其中
            tablePkMap.put(HREntityHelper.getTableName(joinEntity.getEntityName()),
                joinEntityType.getPrimaryKey().getAlias());
        }
        return tablePkMap;
    }

    /**
     * @Description 组装sql语句的from拼接
     *  t2.fparentbillid = t1.fid
     * @Param [splittable(分表）, mainTable(主表), pkField, fkField, entityTableAlias]
     **/
    private String composeSplitTableFromSql(String splittable, String mainTable, String pkField, String fkField,
                                            Map<String, String> entityTableAlias) {
        // Builds "<left join> S SA ON MA.pk = SA.fk " from the entity's alias map; every caller
        // passes the same column as pk and fk.
        String splitTbAlias = entityTableAlias.get(splittable);
        String mainTbAlias = entityTableAlias.get(mainTable);
        return KsqlJoinHint.LEFTJOIN.getJoin() + " " + splittable
            + " " + splitTbAlias + JOIN_PREX_ON + mainTbAlias
            + "." + pkField + " = " + splitTbAlias
            + "." + fkField + " ";
    }

    /**
     * @Description 组装from正常info
     * @Param [tableName, joinType, tableAlias, conditionSql]
     **/
    private String composeSimpleFromSql(String tableName, String joinType, String tableAlias,
        String conditionSql) {
        // The join keyword comes from KsqlJoinHint.of for the given type. The condition is
        // inserted after the alias exactly as passed, so callers must supply their own " ON ".
        String join = KsqlJoinHint.of(joinType).getJoin();
        return join + " " + tableName + " "
            + tableAlias + " " + conditionSql + " ";
    }
}
