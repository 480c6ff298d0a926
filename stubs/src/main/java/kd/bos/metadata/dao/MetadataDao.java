/*
 * Stand-in for the host's MetadataDao. The designer metadata of a form is its entity definition
 * in EntityMetadataCache; the metadata id of a form is its number.
 */
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;

public class MetadataDao {

    private MetadataDao() {
    }

    /** The metadata id of a defined form, "" when none has that number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.isDefined(number) ? number : "";
    }

    /** The entity metadata of a form; a query entity's root entity is a QueryEntity. */
    public static Object readMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        return new EntityMetadata(type instanceof QueryEntityType ? new QueryEntity(id) : null);
    }
}
