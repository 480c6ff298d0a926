/* Stand-in for the host's business-data helper: new, load and cached load over the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.load(entityName, pk);
    }

    /**
     * selectProperties is ignored here, so the whole stored object comes back, where the host's
     * helper loads only the listed fields.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return MemoryStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.load(type.getName(), pk);
    }

    /**
     * selectProperties is ignored here as well; with no order given, the first match the store
     * yields is returned.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objs = MemoryStore.load(entityName, filters, null, 0, 1);
        return objs.isEmpty() ? null : objs.get(0);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = MemoryStore.load(type.getName(), pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is ignored, so whole objects come back whatever fields are listed.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.load(entityName, filters, orderBy, 0, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return MemoryStore.load(entityName, filters, orderBy, pageIndex * pageSize, pageSize).toArray(new DynamicObject[0]);
    }

    /**
     * Every call reads the store afresh and selectProperties is ignored, unlike the host's helper,
     * which serves repeat calls from its cache and loads only the listed fields.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : MemoryStore.load(entityName, filters, null, 0, -1)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /** Replaces the references that hold only an id with the stored objects, in the objects, their entries and multi-select rows. */
    public static void loadRefence(DynamicObject[] objs, DynamicObjectType type) {
        // The type argument is ignored here: each object's own type decides which references are
        // loaded, and the same holds for the entry rows in the recursive call.
        for (DynamicObject obj : objs) {
            for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
                if (property instanceof DynamicCollectionProperty) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(property);
                    loadRefence(rows.toArray(new DynamicObject[0]), ((DynamicCollectionProperty) property).getItemType());
                } else if (property instanceof BasedataProp) {
                    BasedataProp ref = (BasedataProp) property;
                    Object id = ref.getRefIdProp().getValue(obj);
                    DynamicObject value = obj.getDynamicObject(ref);
                    if (value == null || !value.isFromDatabase()) {
                        obj.set(ref, MemoryStore.load(ref.getBaseEntityId(), id));
                        ref.getRefIdProp().setValueFast(obj, id);
                    }
                }
            }
        }
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : MemoryStore.load(entityName, filters, orderBy, 0, -1)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }
}
