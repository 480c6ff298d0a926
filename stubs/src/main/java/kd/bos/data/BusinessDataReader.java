/* Stand-in for the host's cached data reader: reads base data by id from the in-memory store. */
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.MemoryStore;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, BasedataEntityType type) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.load(type.getName(), pk);
            if (obj != null) {
                result.put(pk, obj);
            }
        }
        return result;
    }
}
