/*
 * Records, per entity alias, the physical tables that must be joined, and gives each table an
 * alias T0, T1 and so on. The numbers come from one counter shared across all entity aliases, so
 * they follow the order in which tables are first registered.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;

/**
 * 复杂对象 KSQL 解析器：登记 FROM 中每个实体别名下要关联的物理表（主表、多语表、分表、分录表），
 * 并为每张表分配 SQL 别名（T0、T1 ...）
 */
public class KSqlParser {
    /**
     * 实体类型缓存，过滤条件翻译时共用
     */
    final MainEntityTypeUtil entityTypeUtil;
    /**
     * 实体别名 -> (物理表 -> 表别名)
     */
    private final Map<String, Map<String, String>> tableAliasMap = new LinkedHashMap<>(16);
    /**
     * Advances only when a new table is registered. Registering (a, t1) twice and then (b, t1)
     * gives T0 and T1, because each entity alias has its own table map.
     */
    private int tableAliasIdx = 0;

    public KSqlParser(MainEntityTypeUtil entityTypeUtil) {
        this.entityTypeUtil = entityTypeUtil;
    }

    /**
     * 登记实体别名下必须关联的物理表，已登记的表保持原别名
     *
     * @param entityAlias 实体别名
     * @param tableName   物理表
     */
    public void addUnIgnoreTable(String entityAlias, String tableName) {
        tableAliasMap.computeIfAbsent(entityAlias, alias -> new HashMap<>(4))
                .computeIfAbsent(tableName, table -> "T" + tableAliasIdx++);
    }

    public Map<String, Map<String, String>> getTableAliasMap() {
        return tableAliasMap;
    }
}
