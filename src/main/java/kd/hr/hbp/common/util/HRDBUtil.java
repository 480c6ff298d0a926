package kd.hr.hbp.common.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * 数据库访问工具。
 */
public class HRDBUtil {
    /**
     * 带参数查询
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(route, sql, params, handler);
    }
}
