/*
 * Stand-in for the host's KSQL utility: the KSQL here is run as it is on H2, so optimizing keeps it.
 */
package kd.bos.ksql;

import kd.bos.ksql.exception.SqlTranslateException;

public class KSqlUtil {
    public static String optimize(String sql) throws SqlTranslateException {
        if (sql == null) {
            throw new SqlTranslateException("sql is null");
        }
        return sql;
    }
}
