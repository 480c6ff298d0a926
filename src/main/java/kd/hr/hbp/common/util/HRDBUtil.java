/*
 * Thin static wrappers over the platform DB class. Each method runs its SQL on the given route and
 * binds params to the placeholders in order. executeBatch adds a short-circuit for an empty
 * parameter list.
 */
package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * HR 数据库访问工具：按路由执行 SQL，参数按占位符顺序绑定。
 */
public class HRDBUtil {

    /**
     * Delegates to DB.exitsTable under the same spelling.
     */
    public static boolean exitsTable(DBRoute dbRoute, String tableName) {
        return DB.exitsTable(dbRoute, tableName);
    }

    /**
     * 执行查询并由 handler 读取结果集
     */
    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> handler) {
        // The handler reads the result set, and its return value is passed back to the caller.
        return DB.query(dbRoute, sql, params, handler);
    }

    /**
     * 执行查询，结果为数据集
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        // algoKey is passed through to DB.queryDataSet unchanged.
        return DB.queryDataSet(algoKey, dbRoute, sql, params);
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        return DB.execute(dbRoute, sql, params);
    }

    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        // A null or empty list returns an empty count array without calling the database.
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return DB.executeBatch(dbRoute, sql, paramsList);
    }
}
