/* Stand-in for the host's delete helper over the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(IDataEntityType type, Object[] pks) {
        return MemoryStore.delete(type.getName(), Arrays.asList(pks));
    }

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (Object[] row : MemoryStore.query(entityName, MemoryStore.columns("id"), filters, null, -1)) {
            pks.add(row[0]);
        }
        return MemoryStore.delete(entityName, pks);
    }
}
