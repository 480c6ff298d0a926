/*
 * Stand-in for the HR extension's mirror metadata helper. As in the metadata store stand-in, a
 * field's or entry's id is its key: an id resolves to itself when the entity has such a field or
 * entry, else to null.
 */
package kd.bos.ext.hr.metadata.plugin.mirror;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.hr.metadata.form.control.mirror.MirrorField;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataUtil {
    public static EntityMetadata getEntityMetadataByNumber(String entityNumber) {
        return (EntityMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
    }

    public static String resolveFieldKeyById(String fieldId, EntityMetadata entityMetadata) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityMetadata.getKey());
        return fieldId != null && type.getAllFields().containsKey(fieldId) ? fieldId : null;
    }

    public static String resolveEntryKeyById(String entryId, EntityMetadata entityMetadata) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityMetadata.getKey());
        return entryId != null && !entryId.equals(type.getName()) && type.getAllEntities().containsKey(entryId)
                ? entryId : null;
    }

    /** Mirror field key to source field key, for each mirrored field whose two ids both resolve. */
    public static Map<String, String> resolveMirKey2SrcKeyMap(List<MirrorField> mirrorFields,
            EntityMetadata mirEntityMetadata, EntityMetadata srcEntityMetadata) {
        Map<String, String> map = new LinkedHashMap<>();
        for (MirrorField field : mirrorFields) {
            String mirKey = resolveFieldKeyById(field.getMirFieldId(), mirEntityMetadata);
            String srcKey = resolveFieldKeyById(field.getSrcFieldId(), srcEntityMetadata);
            if (mirKey != null && srcKey != null) {
                map.put(mirKey, srcKey);
            }
        }
        return map;
    }

    /** Keeps the pairs whose mirror key is a field of the mirror entity or entry and whose source key is a field of the source header. */
    public static Map<String, String> filterKeysByEntityType(Map<String, String> mirKey2SrcKey,
            EntityType mirEntityType, MainEntityType srcEntityType) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : mirKey2SrcKey.entrySet()) {
            if (mirEntityType.getProperty(entry.getKey()) != null
                    && srcEntityType.getProperty(entry.getValue()) != null) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }
}
