/*
 * Stand-in for the host's SQL builder: SQL text with its parameters, IN lists as placeholders.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "field IN (?,...)" for the values. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" IN (")
                .append(String.join(",", Collections.nCopies(values.length, "?"))).append(')');
        params.addAll(Arrays.asList(values));
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
