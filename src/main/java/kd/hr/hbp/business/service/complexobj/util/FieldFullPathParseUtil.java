/*
 * Decides which entity a field alias belongs to from its first segment. The map is keyed by
 * related-entity alias, with entity numbers as values. The result is then used to tell whether a
 * field reaches through a complex property such as basedata into one of that property's
 * attributes.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.MainEntityType;

/**
 * 字段全路径解析：路径首段为关联实体别名时，字段属于该关联实体，否则属于主实体
 */
public class FieldFullPathParseUtil {

    /**
     * 字段所属关联实体的别名，主实体字段返回 null；例如 rel.dept.name 返回 rel
     */
    public static String getFieldEntityAlias(Map<String, String> relEntityMap, String fieldAlias) {
        String firstField = fieldAlias.split("\\.")[0];
        return relEntityMap.containsKey(firstField) ? firstField : null;
    }

    /**
     * 字段所属关联实体的编码，主实体字段返回 null
     */
    public static String getFieldEntityNumber(Map<String, String> relEntityMap, String fieldAlias) {
        String entityAlias = getFieldEntityAlias(relEntityMap, fieldAlias);
        return entityAlias == null ? null : relEntityMap.get(entityAlias);
    }

    /**
     * 字段是否经由基础资料取其下层属性（非 id），例如 dept.name 或 rel.dept.org.name；dept.id 不算
     */
    public static boolean fieldIsMultiBdProp(String fieldAlias, Map<String, String> relEntityMap, String mainEntityNumber,
                                             MainEntityTypeUtil mainEntityTypeUtil) {
        String entityNumber = getFieldEntityNumber(relEntityMap, fieldAlias);
        String path = fieldAlias;
        if (entityNumber == null) {
            entityNumber = mainEntityNumber;
        } else {
            // Drops the alias prefix so rel.dept.name is checked as dept.name in the related
            // entity.
            path = fieldAlias.substring(fieldAlias.indexOf('.') + 1);
        }
        String[] split = path.split("\\.");
        // A single segment, or a direct id reference, does not go through referenced data: name
        // and dept.id give false, while dept.name continues. The id comparison is case-sensitive.
        if (split.length < 2 || (split.length == 2 && "id".equals(split[1]))) {
            return false;
        }
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        // Only the first segment's type is checked, so any complex property qualifies, not just
        // basedata. A property the entity lacks fails the instanceof check and gives false.
        return entityType.getProperty(split[0]) instanceof DynamicComplexProperty;
    }
}
