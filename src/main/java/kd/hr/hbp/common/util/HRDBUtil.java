package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * SQL 工具：在指定路由上执行 SQL 与查询。
 */
public class HRDBUtil {

    public static boolean exitsTable(DBRoute dbRoute, String tableName) {
        return DB.exitsTable(dbRoute, tableName);
    }

    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(dbRoute, sql, params, handler);
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        return DB.execute(dbRoute, sql, params);
    }

    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return DB.executeBatch(dbRoute, sql, paramsList);
    }
}
