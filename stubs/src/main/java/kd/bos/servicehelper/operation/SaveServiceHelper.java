/* Stand-in for the host's save helper: stores the objects in memory, assigning ids; returns the saved objects. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return MemoryStore.save(dataEntities);
    }
}
