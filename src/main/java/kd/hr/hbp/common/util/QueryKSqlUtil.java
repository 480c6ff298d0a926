package kd.hr.hbp.common.util;

/**
 * KSQL 语句拼装工具类
 */
public class QueryKSqlUtil {

    private QueryKSqlUtil() {
    }

    /**
     * 字段路径转为 KSQL 中可用的列别名：前缀加上以 "_" 连接的路径段，如前缀 "" 与路径 "d.name" 得 "d_name"。
     *
     * @param entityName 字段所属实体（列别名在该实体的子查询内唯一）
     * @param prefix     别名前缀
     * @param fieldAlias 字段路径
     * @return 列别名
     */
    public static String convertFieldAlias(String entityName, String prefix, String fieldAlias) {
        return prefix + fieldAlias.replace('.', '_');
    }
}
