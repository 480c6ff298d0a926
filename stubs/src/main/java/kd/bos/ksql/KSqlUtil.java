/*
 * Stand-in for the host's KSQL optimizer: the host rewrites KSQL into the database's dialect; the
 * stand-in's database reads the KSQL the module writes, so it only checks that the text is whole
 * (quotes and brackets closed) and trims it.
 */
package kd.bos.ksql;

import kd.bos.ksql.exception.SqlTranslateException;

public class KSqlUtil {
    public static String optimize(String sql) throws SqlTranslateException {
        int depth = 0;
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth < 0) {
                break;
            }
        }
        if (quoted || depth != 0) {
            throw new SqlTranslateException("unbalanced KSQL: " + sql);
        }
        return sql.trim();
    }
}
