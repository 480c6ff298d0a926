/* Stand-in for the host's ORM entry point, over the in-memory store. */
package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return MemoryStore.query(entityName, MemoryStore.columns("id"), filters, null, -1).size();
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }

    public long[] genLongIds(DynamicObjectType type, int count) {
        return ID.genLongIds(count);
    }
}
