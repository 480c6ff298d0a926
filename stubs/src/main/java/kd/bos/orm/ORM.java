/* Stand-in for the host's ORM entry point, over the in-memory store. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** Copies the rows of a data set into plain objects with one property per column. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        for (Field field : dataSet.getRowMeta().getFields()) {
            type.addProperty(new DynamicSimpleProperty(field.getName(), field.getDataType().getJavaType(), null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < dataSet.getRowMeta().getFieldCount(); i++) {
                obj.set(i, row.get(i));
            }
            result.add(obj);
        }
        return result;
    }

    /** The row meta of the selected properties of an entity, one column each, typed as a query returns them. */
    public kd.bos.algo.RowMeta createRowMeta(String entityName, String selectFields) {
        java.util.List<Field> fields = new java.util.ArrayList<>();
        for (String[] column : MemoryStore.columns(selectFields)) {
            fields.add(new Field(column[1], kd.bos.algo.DataType.of(MemoryStore.typeOf(entityName, column[0]))));
        }
        return new kd.bos.algo.RowMeta(fields.toArray(new Field[0]));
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
