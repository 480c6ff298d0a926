/*
 * Stand-in for the host's metadata store: every entity defined for EntityMetadataCache has a
 * metadata id, given on first request and kept; an undefined number has none.
 */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ID;

public class MetadataDao {
    private static final Map<String, String> IDS = new ConcurrentHashMap<>();

    public static String getIdByNumber(String number, MetaCategory category) {
        if (number == null || !EntityMetadataCache.isDefined(number)) {
            return null;
        }
        return IDS.computeIfAbsent(number, key -> String.valueOf(ID.genLongId()));
    }
}
