/*
 * Static helpers that scan each selected field of a query entity and group the tables of
 * multi-language or split fields by the owning entity alias. Both public methods share
 * collectTables and differ only in the flag they test.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * 查询实体涉及的特殊表：按实体别名（编辑实体编码或关联实体别名）收集取数字段所在的多语言表与分表
 */
public class QueryKSqlTableParse {

    private QueryKSqlTableParse() {
    }

    public static Map<String, Set<String>> getMLTables(QueryEntityInfo queryEntityInfo) {
        return collectTables(queryEntityInfo, QueryField::isMultiLanguage);
    }

    public static Map<String, Set<String>> getSplitTables(QueryEntityInfo queryEntityInfo) {
        return collectTables(queryEntityInfo, QueryField::isSplitField);
    }

    private static Map<String, Set<String>> collectTables(QueryEntityInfo queryEntityInfo, Predicate<QueryField> kind) {
        Map<String, Set<String>> tableMap = new HashMap<>(16);
        List<EntitySelectField> selectFields = new ArrayList<>(queryEntityInfo.getJoinEntitySelectField());
        // The edit entity is added last, which does not change the result because the outer map is
        // a HashMap.
        selectFields.add(queryEntityInfo.getEditEntitySelectField());
        for (EntitySelectField selectField : selectFields) {
            if (selectField == null || selectField.getQueryFields() == null) {
                continue;
            }
            for (QueryField queryField : selectField.getQueryFields()) {
                if (kind.test(queryField)) {
                    // An entity with no matching field gets no key, so looking it up returns null.
                    // Each set keeps first-seen order and drops repeats; for example, two fields
                    // on t_a_L under alias d give {d=[t_a_L]}.
                    tableMap.computeIfAbsent(selectField.getEntityAlias(), key -> new LinkedHashSet<>())
                        .add(queryField.getTable());
                }
            }
        }
        return tableMap;
    }
}
