/*
 * Handles language placeholders in a SQL string in two steps. getSQLParams makes one language
 * parameter per placeholder, and localTransPlaceholder turns each placeholder into ?. Both scan
 * the same text, so the parameter count matches the number of question marks.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;

/**
 * KSQL 多语言占位符：语句中的每个 #{flocalid} 对应一个当前语言参数，按出现顺序替换为 ?
 */
public class KsqlMultiLangUtil {

    private static final String LOCAL_ID_PLACEHOLDER = "#{flocalid}";

    private KsqlMultiLangUtil() {
    }

    public static Object[] getSQLParams(String sql) {
        List<Object> params = new ArrayList<>();
        // The name of the current request's language enum, read once per call.
        String langId = RequestContext.get().getLang().name();
        int index = sql.indexOf(LOCAL_ID_PLACEHOLDER);
        while (index >= 0) {
            params.add(langId);
            // The search resumes after each match, so placeholders are counted without overlap;
            // two placeholders give a two-element array and none gives an empty one.
            index = sql.indexOf(LOCAL_ID_PLACEHOLDER, index + LOCAL_ID_PLACEHOLDER.length());
        }
        return params.toArray();
    }

    public static String localTransPlaceholder(String sql) {
        return sql.replace(LOCAL_ID_PLACEHOLDER, "?");
    }
}
