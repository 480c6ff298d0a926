/* Stand-in for the host's cached data reader: reads base data by id from the in-memory store. */
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.MemoryStore;

public class BusinessDataReader {
    /** Replaces each base-data reference of the rows that holds only an id (or whose id property alone is set) by the stored object. */
    public static void loadRefence(DynamicObject[] rows, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof kd.bos.entity.property.BasedataProp)) {
                continue;
            }
            String baseEntity = ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId();
            for (DynamicObject row : rows) {
                Object value = row.get(property.getName());
                Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : row.get(property.getName() + "_id");
                if (id != null) {
                    DynamicObject stored = MemoryStore.load(baseEntity, id);
                    if (stored != null) {
                        row.set(property.getName(), stored);
                    }
                }
            }
        }
    }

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
