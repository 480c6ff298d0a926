/*
 * Stand-in for the hdtc/hrcc app's IConfigItemService: the key fields that identify a base data
 * entity's rows in a config transfer are its "number" field when it has one, else its id.
 */
package kd.bos.example.apps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ConfigItemService {
    public Map<String, String> getEntityKeyFields(Set<String> entityNumbers) {
        Map<String, String> keyFields = new LinkedHashMap<>();
        for (String number : entityNumbers) {
            if (EntityMetadataCache.isDefined(number)) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(number);
                keyFields.put(number, type.getProperty("number") != null ? "number" : "id");
            }
        }
        return keyFields;
    }
}
