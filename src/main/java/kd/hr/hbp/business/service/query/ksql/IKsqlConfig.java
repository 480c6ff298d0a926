/*
 * Supplies per-entity query configuration: entity info, database route, property maps, table
 * aliases and generated SQL text. It also collects table names that must not be ignored; the
 * default methods return null unless an implementation overrides them.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public interface IKsqlConfig {

    QueryEntityInfo getQueryEntityInfo(String entityNum);

    DBRoute getDBRoute(String entityNum);

    Map<String, Object> getPropMap(String entityNum);

    Map<String, Object> getPKPropMap(String entityNum);

    Map<String, String> getWhiteSQLFilter(String entityNum);

    /**
     * CustomConditionFilterBuilder reads this map as entity alias, then table name, then table
     * alias.
     */
    Map<String, Map<String, String>> getTableAliasMap(String entityNum);

    String getSqlStr(int startRow, int rowCount);

    String getSqlStr();

    String getSqlStr(int startRow, int rowCount, String entityNum);

    String getSqlStr(String entityNum);

    String getPKSqlStr(int startRow, int rowCount, String entityNum);

    String getPKSqlStr(String entityNum);

    String getSqlCount(String entityNum);

    /**
     * CustomConditionFilterBuilder calls this once for each table a filter property needs, repeats
     * included.
     */
    void addUnIgnoreTable(String tableName);

    default Set<String> getUnIgnoreTable() {
        return null;
    };

    String getOnlyMainPKSqlStr(String entityNum);

    String getOnlyMainPKSqlStr(String entityNum, int startRow, int rowCount, String orderBy);

    default Map<String, List<QFilter>> getJoinOnRelationMap() {
        return null;
    };

    default String getCustomSelectedFields() {
        return null;
    };

    void clearJoinConfig();
}
