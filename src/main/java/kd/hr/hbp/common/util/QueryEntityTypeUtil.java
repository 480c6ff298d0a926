/*
 * Extends a list row's dynamic type so rows can hold extra values: each join entity named in the
 * select list gets its alias.id key registered, and any missing field becomes an Object-typed
 * simple property.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;

/**
 * 查询实体的返回类型调整：把关联实体主键与自定义查询字段注册到列表行的类型上，使行能保存这些值
 */
public class QueryEntityTypeUtil {

    private final QueryEntityType queryEntityType;

    private final String selectFields;

    public QueryEntityTypeUtil(QueryEntityType queryEntityType, String selectFields) {
        this.queryEntityType = queryEntityType;
        this.selectFields = selectFields;
    }

    /**
     * 查询字段中用到的关联实体，其主键 "别名.id" 注册到返回类型上
     */
    public void tryRegisterJoinPk(DynamicObjectType returnType) {
        // Spaces are removed and the list is wrapped in commas so that only whole entries match.
        // For example, "name, d.number" becomes ",name,d.number,", and alias d matches ",d.".
        String fields = "," + (selectFields == null ? "" : selectFields.replace(" ", "")) + ",";
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            if (fields.contains("," + joinEntity.getAlias() + ".")) {
                registerProperty(returnType, joinEntity.getAlias() + ".id");
            }
        }
    }

    /**
     * 返回类型上没有的字段注册为简单属性
     */
    public void registerProperty(DynamicObjectType returnType, String field) {
        String name = field.trim();
        // Existing properties are left alone, so registering the same field twice adds it only
        // once.
        if (returnType.getProperty(name) == null) {
            returnType.addProperty(new DynamicSimpleProperty(name, Object.class, null));
        }
    }
}
