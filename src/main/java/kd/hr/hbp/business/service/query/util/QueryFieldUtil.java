/*
 * Resolves which entity a dotted field path belongs to within a query entity. getFieldEntityAlias
 * maps a path to a join alias or to the edit entity alias. isNestBDProp finds the entity that owns
 * the path, looks up its first segment in that entity's metadata, and tells whether the field
 * reads through a complex property beyond its id.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.hr.hbp.business.service.complexobj.util.FieldFullPathParseUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.ksql.QueryEntityInfo;

public class QueryFieldUtil {

    public static String getFieldEntityAlias(String fullPropertyName, QueryEntityInfo queryEntityInfo) {
       String[] nameKeys = fullPropertyName.split("\\.");
       String subEntityAlias = fullPropertyName;
       // split returns an empty array for a string made only of dots, and then the whole string is
       // compared as the alias.
       if (nameKeys.length > 0) {
           subEntityAlias = nameKeys[0];
       }
       Set<String> relEntityAlias = queryEntityInfo.getQueryJoinEntitys().stream().map(JoinEntity::getAlias).collect(Collectors.toSet());
       String entityAlias = queryEntityInfo.getQueryEntityType().getEditEntityAliasName();
       // Example: for "e1.name" with a join alias "e1" the result is "e1". For "number" the edit
       // entity alias is returned.
       if (relEntityAlias.contains(subEntityAlias)) {
           entityAlias = subEntityAlias;
       }
       return entityAlias;
    }

    /**
     * 是否为嵌套取值的基础资料字段（仅取id时不算）
     * @param fieldAlias
     * @return
     */
    public static boolean isNestBDProp(String fieldAlias, Map<String, String> relEntityMap, String mainEntityNumber, MainEntityTypeUtil mainEntityTypeUtil) {
        String[] split = fieldAlias.split("\\.");
        // The first path segment is looked up as a join alias in relEntityMap; a miss means the
        // field belongs to the main entity.
        String relEntityNumber = relEntityMap.get(split[0]);
        String curEntityNumber;
        // 主实体中的字段
        if (relEntityNumber == null) {
            curEntityNumber = mainEntityNumber;
        } else {
            // 关联实体中的字段
            curEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, fieldAlias);
            String[] fieldAliasArr = fieldAlias.split("\\.");
            String curEntityAlias = fieldAliasArr[0];
            // The alias prefix is stripped so the rest of the path can be resolved against the
            // joined entity's own properties, e.g. "e1.org.name" becomes "org.name".
            fieldAlias = fieldAlias .replaceFirst(curEntityAlias + "\\.", "");
        }
        // 字段所在实体
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(curEntityNumber);
        String[] fieldAliasArr = fieldAlias.split("\\.");
        DynamicProperty property = entityType.getProperty(fieldAliasArr[0]);
        // Only a DynamicComplexProperty as the first segment counts. A simple field, or a property
        // that is not found (null fails instanceof), returns false.
        if (!(property instanceof DynamicComplexProperty)) {
            return false;
        }
        // bd
        if (fieldAliasArr.length == 2 && fieldAliasArr[1].equals("id")) {
            return false;
        }
        return true;
    }

}
