/*
 * Resolves a dotted field path to the DynamicProperty it names, using EntityMetadataCache.
 * convertFullFieldName walks the path. The other two methods only pick the starting entity before
 * delegating to it: either a related entity chosen by its alias prefix, or an entity number given
 * as the first segment. A missing segment, or a non-final segment that is not basedata, yields
 * null.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * 按字段全路径解析实体属性：路径逐段经过基础资料进入被引用实体，最后一段为属性
 */
public class EntityPropParseUtil {

    /**
     * 在实体中解析字段全路径
     *
     * @param entityNumber 实体标识
     * @param fullPath     字段路径，如 dept.name
     * @return 属性，解析不到时为null
     */
    public DynamicProperty convertFullFieldName(String entityNumber, String fullPath) {
        if (entityNumber == null || fullPath == null || !EntityMetadataCache.isDefined(entityNumber)) {
            return null;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String[] segments = fullPath.split("\\.");
        // Example: for dept.name where dept is basedata, the walk resolves dept, switches to the
        // referenced entity and returns its name property. If dept were a plain field, the walk
        // stops with null.
        for (int index = 0; index < segments.length; index++) {
            DynamicProperty property = entityType.getProperty(segments[index]);
            if (property == null) {
                return null;
            }
            if (index == segments.length - 1) {
                return property;
            }
            if (!(property instanceof BasedataProp)) {
                return null;
            }
            entityType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
        }
        // Reached only when the split yields no segments, as for a path made only of dots.
        return null;
    }

    /**
     * 解析复杂对象字段：以关联实体别名开头的路径在该关联实体中解析，其余在主实体中解析
     *
     * @param mainEntityNumber 主实体标识
     * @param relEntityMap     关联实体标识 -> 关联实体别名
     * @param fullPath         字段全路径
     */
    public DynamicProperty getDynamicProperty(String mainEntityNumber, Map<String, String> relEntityMap, String fullPath) {
        String firstSegment = fullPath.split("\\.")[0];
        for (Map.Entry<String, String> relEntity : relEntityMap.entrySet()) {
            // The path must contain a dot, so a bare alias such as d is looked up as a main-entity
            // field. Map keys here are entity numbers and values are aliases.
            if (firstSegment.equals(relEntity.getValue()) && fullPath.contains(".")) {
                return convertFullFieldName(relEntity.getKey(), fullPath.substring(fullPath.indexOf('.') + 1));
            }
        }
        return convertFullFieldName(mainEntityNumber, fullPath);
    }

    /**
     * 解析虚实体字段路径：第一段为实体标识，其后为该实体中的字段路径
     *
     * @param fieldPath 如 hrpi_person.gender
     */
    public DynamicProperty getVirtDynamicProperty(String fieldPath) {
        // Only the first dot splits, so hrpi_person.dept.name resolves dept.name inside
        // hrpi_person through the basedata walk.
        int dot = fieldPath.indexOf('.');
        if (dot < 0) {
            return null;
        }
        return convertFullFieldName(fieldPath.substring(0, dot), fieldPath.substring(dot + 1));
    }
}
