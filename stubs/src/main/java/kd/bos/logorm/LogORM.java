/* Stand-in for the host's log ORM: log entities are kept in the in-memory store like any entity. */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> logs) {
        MemoryStore.save(logs.toArray(new DynamicObject[0]));
    }

    /** At most limit rows (all when limit <= 0) after skipping offset rows, in the order stored. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit, int offset) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters);
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (int i = Math.max(offset, 0); i < rows.size() && (limit <= 0 || page.size() < limit); i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
