/*
 * Builds KSQL statements for a query entity from cached QueryEntityInfo objects. getTableAliasMap
 * numbers each table T0, T1 and so on. selectList and pkSelect turn query fields into aliased
 * columns, and fromSql hands the info and this config to QueryKSqlFromParser. Each method that
 * takes an entity number goes through getQueryEntityInfo, so the no-argument SQL methods reuse the
 * last entity touched. unIgnoreTable and joinOnRelationMap build up across calls until
 * clearJoinConfig, while entity infos and alias maps stay cached for the object's life.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.entity.list.JoinEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HREntityHelper;

/**
 * KSQL 取数配置：查询实体的语义信息、各实体数据表的别名、取数字段与 SQL 语句（select + from 解析）
 */
public class KsqlConfig implements IKsqlConfig {

    /**
     * The only route name, used for every entity whatever entityNum is passed.
     */
    private static final String DB_ROUTE = "hr";

    /**
     * Maps a query entity number to its info, created on first request.
     */
    private Map<String, QueryEntityInfo> queryEntityInfoMap = new HashMap<>(4);

    /**
     * Maps a query entity number to the alias map that getTableAliasMap builds once and then
     * reuses.
     */
    private Map<String, Map<String, Map<String, String>>> tableAliasMaps = new HashMap<>(4);

    /**
     * 过滤条件用到、必须连接的多语言表
     */
    private final Set<String> unIgnoreTable = new LinkedHashSet<>(8);

    /**
     * getJoinOnRelationMap returns this live map; callers fill it and only clearJoinConfig empties
     * it.
     */
    private final Map<String, List<QFilter>> joinOnRelationMap = new HashMap<>(8);

    /**
     * 最近一次取语义信息的查询实体，供不带实体编码的 SQL 方法使用
     */
    private String currentEntityNum;

    /**
     * Null unless setCustomSelectedFields is called.
     */
    private String customSelectedFields;

    @Override
    public QueryEntityInfo getQueryEntityInfo(String entityNum) {
        // Set even when the info is already cached, and also by internal calls from
        // getTableAliasMap and the SQL builders.
        currentEntityNum = entityNum;
        // The first request builds the info from the entity number; later calls return that same
        // instance.
        return queryEntityInfoMap.computeIfAbsent(entityNum, QueryEntityInfo::new);
    }

    /**
     * 语义信息与表别名以 bean 属性公开：浅拷贝（BeanUtils.copyProperties）得到的配置与原配置共用它们
     */
    public Map<String, QueryEntityInfo> getQueryEntityInfoMap() {
        return queryEntityInfoMap;
    }

    public void setQueryEntityInfoMap(Map<String, QueryEntityInfo> queryEntityInfoMap) {
        this.queryEntityInfoMap = queryEntityInfoMap;
    }

    public Map<String, Map<String, Map<String, String>>> getTableAliasMaps() {
        return tableAliasMaps;
    }

    public void setTableAliasMaps(Map<String, Map<String, Map<String, String>>> tableAliasMaps) {
        this.tableAliasMaps = tableAliasMaps;
    }

    @Override
    public DBRoute getDBRoute(String entityNum) {
        return DBRoute.of(DB_ROUTE);
    }

    /**
     * 取数字段 -> 结果行上的字段名（同名）
     */
    @Override
    public Map<String, Object> getPropMap(String entityNum) {
        Map<String, Object> propMap = new LinkedHashMap<>(16);
        // Fields come from join entities first and then from the edit entity; a repeated alias
        // keeps its first position.
        for (QueryField queryField : allQueryFields(getQueryEntityInfo(entityNum))) {
            propMap.put(queryField.getAlias(), queryField.getAlias());
        }
        return propMap;
    }

    @Override
    public Map<String, Object> getPKPropMap(String entityNum) {
        Map<String, Object> pkPropMap = new LinkedHashMap<>(2);
        // The single key matches the "id" column that pkSelect writes.
        pkPropMap.put("id", "id");
        return pkPropMap;
    }

    /**
     * 没有白名单 SQL 条件
     */
    @Override
    public Map<String, String> getWhiteSQLFilter(String entityNum) {
        return null;
    }

    /**
     * 实体别名（编辑实体编码或关联实体别名） -> 数据表 -> SQL 别名；主表、分表与多语言表依次编号
     */
    @Override
    public Map<String, Map<String, String>> getTableAliasMap(String entityNum) {
        // 编辑实体编码取其查询实体的映射
        String queryEntityNum = queryEntityInfoMap.values().stream()
            .filter(info -> !queryEntityInfoMap.containsKey(entityNum) && entityNum.equals(info.getEditEntityNum()))
            .map(QueryEntityInfo::getQueryEntityNum).findFirst().orElse(entityNum);
        // A number that is itself a cached query entity is used as is, an edit entity number of a
        // cached info maps to that info's query entity, and any other number falls back to itself.
        // For example, edit table t_a with a split field on t_a_x and one join j on t_b gives
        // {edit: {t_a: T0, t_a_L: T1, t_a_x: T2}, j: {t_b: T3, t_b_L: T4}}.
        return tableAliasMaps.computeIfAbsent(queryEntityNum, num -> {
            QueryEntityInfo info = getQueryEntityInfo(num);
            Map<String, Map<String, String>> aliasMap = new LinkedHashMap<>(8);
            // A one-element array lets the lambdas in addTables advance a single counter shared by
            // all entities, so every alias is unique within the query.
            int[] idx = {0};
            addTables(aliasMap, info.getEditEntityNum(), info.getEditEntityTable(), info.getEditEntitySelectField(), idx);
            // Join entities are numbered after the edit entity, in the order getQueryJoinEntitys
            // returns them.
            for (JoinEntity joinEntity : info.getQueryJoinEntitys()) {
                // Null when nothing is selected from this join, and then only its main table and
                // _L table get aliases.
                EntitySelectField selectField = info.getJoinEntitySelectField().stream()
                    .filter(field -> joinEntity.getAlias().equals(field.getEntityAlias())).findFirst().orElse(null);
                addTables(aliasMap, joinEntity.getAlias(), HREntityHelper.getTableName(joinEntity.getEntityName()),
                    selectField, idx);
            }
            // 查询实体编码也指向编辑实体的表
            aliasMap.putIfAbsent(num, aliasMap.get(info.getEditEntityNum()));
            return aliasMap;
        });
    }

    private static void addTables(Map<String, Map<String, String>> aliasMap, String entityAlias, String mainTable,
        EntitySelectField selectField, int[] idx) {
        // Reuses an existing entry, so an alias seen twice adds tables to one map without
        // renumbering the ones already there.
        Map<String, String> tableAlias = aliasMap.computeIfAbsent(entityAlias, key -> new LinkedHashMap<>(4));
        // The main table and then its _L table always take the next numbers, whether or not any
        // field uses them.
        tableAlias.computeIfAbsent(mainTable, table -> "T" + idx[0]++);
        tableAlias.computeIfAbsent(mainTable + "_L", table -> "T" + idx[0]++);
        if (selectField != null && selectField.getQueryFields() != null) {
            // The prefix test also matches mainTable_L, which computeIfAbsent leaves with its
            // number; only other mainTable_ tables, such as split tables, get new aliases.
            for (QueryField queryField : selectField.getQueryFields()) {
                // 只记本实体的表（主表、多语言表与分表）；指向查询中另一实体表的基础资料字段不在此实体下连接
                if (queryField.getTable().startsWith(mainTable + "_")) {
                    tableAlias.computeIfAbsent(queryField.getTable(), table -> "T" + idx[0]++);
                }
            }
        }
    }

    @Override
    public String getSqlStr(int startRow, int rowCount) {
        // Targets the entity recorded by the latest getQueryEntityInfo call, including calls other
        // methods make internally.
        return getSqlStr(startRow, rowCount, currentEntityNum);
    }

    @Override
    public String getSqlStr() {
        return getSqlStr(currentEntityNum);
    }

    @Override
    public String getSqlStr(int startRow, int rowCount, String entityNum) {
        // Concatenation runs left to right, so selectList registers multi-language tables in
        // unIgnoreTable before fromSql reads them. For example, rowCount 20 and startRow 40 start
        // the statement with "SELECT TOP 20,40 T0.<key> "id", ...".
        return "SELECT TOP " + rowCount + "," + startRow + selectList(entityNum) + fromSql(entityNum);
    }

    @Override
    public String getSqlStr(String entityNum) {
        // Same order as the paged form: the select list is built first, so the from clause joins
        // the language tables it needs.
        return "SELECT" + selectList(entityNum) + fromSql(entityNum);
    }

    @Override
    public String getPKSqlStr(int startRow, int rowCount, String entityNum) {
        // Only the key is selected, so nothing is registered here and the from clause uses
        // whatever unIgnoreTable already holds.
        return "SELECT TOP " + rowCount + "," + startRow + pkSelect(entityNum) + fromSql(entityNum);
    }

    @Override
    public String getPKSqlStr(String entityNum) {
        return "SELECT" + pkSelect(entityNum) + fromSql(entityNum);
    }

    @Override
    public String getSqlCount(String entityNum) {
        // Like the key-only forms, the count joins only the tables already in unIgnoreTable.
        return "SELECT COUNT(1)" + fromSql(entityNum);
    }

    @Override
    public void addUnIgnoreTable(String tableName) {
        // Ignores duplicates and keeps insertion order.
        unIgnoreTable.add(tableName);
    }

    @Override
    public Set<String> getUnIgnoreTable() {
        // Live set, and the same set is passed to each from clause built here.
        return unIgnoreTable;
    }

    @Override
    public String getOnlyMainPKSqlStr(String entityNum) {
        // 列名 id$；重复的主键由调用方去掉
        return "SELECT" + pkSelect(entityNum).replace("\"id\"", "\"id$\"") + fromSql(entityNum);
    }

    @Override
    public String getOnlyMainPKSqlStr(String entityNum, int startRow, int rowCount, String orderBy) {
        // DISTINCT drops repeated primary keys within the page.
        String sql = "SELECT DISTINCT TOP " + rowCount + "," + startRow + pkSelect(entityNum) + fromSql(entityNum);
        // A null or blank orderBy leaves the statement without ORDER BY.
        return orderBy == null || orderBy.trim().isEmpty() ? sql : sql + " ORDER BY " + orderBy;
    }

    @Override
    public Map<String, List<QFilter>> getJoinOnRelationMap() {
        // Live map, returned as is.
        return joinOnRelationMap;
    }

    @Override
    public String getCustomSelectedFields() {
        return customSelectedFields;
    }

    public void setCustomSelectedFields(String customSelectedFields) {
        this.customSelectedFields = customSelectedFields;
    }

    @Override
    public void clearJoinConfig() {
        // Resets only the join state; cached infos, alias maps, currentEntityNum and custom fields
        // remain.
        unIgnoreTable.clear();
        joinOnRelationMap.clear();
    }

    private String fromSql(String entityNum) {
        QueryEntityInfo info = getQueryEntityInfo(entityNum);
        // Passes this config itself and the accumulated unIgnoreTable set; getQueryEntityInfo also
        // records entityNum as current.
        return new QueryKSqlFromParser(info, this).getTableFromSql(false, false, unIgnoreTable);
    }

    /**
     * 主实体主键，列名 id
     */
    private String pkSelect(String entityNum) {
        QueryEntityInfo info = getQueryEntityInfo(entityNum);
        // Alias of the edit entity's main table, which is T0 because getTableAliasMap numbers the
        // edit entity first; this gives " T0.<key> "id"".
        String alias = getTableAliasMap(entityNum).get(info.getEditEntityNum()).get(info.getEditEntityTable());
        return " " + alias + "." + info.getEditEntityType().getPrimaryKey().getAlias() + " \"id\"";
    }

    /**
     * 取数字段：表别名.库字段，列名为字段别名中的 "." 换成 "$" 再加 "$"
     */
    private String selectList(String entityNum) {
        QueryEntityInfo info = getQueryEntityInfo(entityNum);
        Map<String, Map<String, String>> aliasMap = getTableAliasMap(entityNum);
        List<String> columns = new ArrayList<>(16);
        // The primary key is always the first column, named id, to match getPKPropMap.
        columns.add(pkSelect(entityNum).trim());
        // Copies the list so that inserting the edit entity at index 0 leaves the info's own list
        // unchanged; the edit entity's fields come first.
        List<EntitySelectField> selectFields = new ArrayList<>(info.getJoinEntitySelectField());
        selectFields.add(0, info.getEditEntitySelectField());
        for (EntitySelectField selectField : selectFields) {
            if (selectField == null || selectField.getQueryFields() == null) {
                continue;
            }
            // The identity check looks up the edit entity's fields under the edit entity number
            // and a join's fields under its alias.
            String entityAlias = selectField == info.getEditEntitySelectField() ? info.getEditEntityNum()
                : selectField.getEntityAlias();
            for (QueryField queryField : selectField.getQueryFields()) {
                if (queryField.isMultiLanguage()) {
                    // Registering the table here is what makes the from clause join it, which is
                    // why getSqlStr calls selectList before fromSql.
                    addUnIgnoreTable(queryField.getTable());
                }
                // 库字段是本实体属性的列：表不属于本实体时（基础资料字段指向查询中的另一实体）从本实体主表取
                Map<String, String> tableAlias = aliasMap.get(entityAlias);
                // For example, a field on split table t_a_x uses T2, while a field whose table is
                // missing from this entity's map uses the entity's own table alias.
                String table = tableAlias.containsKey(queryField.getTable()) ? queryField.getTable() : selectField.getTable();
                // For example, alias d.name on table alias T3 gives T3.<dbField> "d$name$".
                columns.add(tableAlias.get(table) + "." + queryField.getDbField()
                    + " \"" + queryField.getAlias().replace('.', '$') + "$\"");
            }
        }
        // The leading space separates the list from SELECT or from TOP n,m.
        return " " + String.join(", ", columns);
    }

    private static List<QueryField> allQueryFields(QueryEntityInfo info) {
        List<QueryField> queryFields = new ArrayList<>(16);
        List<EntitySelectField> selectFields = new ArrayList<>(info.getJoinEntitySelectField());
        // Appended last here, unlike in selectList, so getPropMap lists join-entity fields before
        // edit-entity fields.
        selectFields.add(info.getEditEntitySelectField());
        for (EntitySelectField selectField : selectFields) {
            if (selectField != null && selectField.getQueryFields() != null) {
                queryFields.addAll(selectField.getQueryFields());
            }
        }
        return queryFields;
    }
}
