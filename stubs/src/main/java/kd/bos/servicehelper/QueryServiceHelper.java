/* Stand-in for the host's query helper: flat rows of a select list over the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> columns = MemoryStore.columns(selectFields);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String[] column : columns) {
            Class<?> javaType = MemoryStore.typeOf(entityName, column[0]);
            type.addProperty(new DynamicSimpleProperty(column[1], javaType, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] values : MemoryStore.query(entityName, columns, filters, orderBys, top)) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.set(i, values[i]);
            }
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * algoKey is ignored here.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> columns = MemoryStore.columns(selectFields);
        List<Field> fields = new ArrayList<>();
        for (String[] column : columns) {
            checkPath(entityName, column[0]);
            fields.add(new Field(column[1], DataType.of(MemoryStore.typeOf(entityName, column[0]))));
        }
        return new ListDataSet(new RowMeta(fields.toArray(new Field[0])),
                MemoryStore.query(entityName, columns, filters, orderBys, top));
    }

    /** The host's ORM refuses a select path the entity does not have; the cause names it. */
    private static void checkPath(String entityName, String path) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        for (String segment : path.split("\\.")) {
            DynamicProperty property = type == null ? null : type.getProperty(segment);
            if (property == null) {
                throw new KDException(new NoSuchPropertyException(entityName, path), path);
            }
            type = property instanceof DynamicComplexProperty ? ((DynamicComplexProperty) property).getComplexType()
                    : property instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) property).getItemType() : null;
        }
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.load(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.query(entityName, MemoryStore.columns("id"), filters, null, 1).isEmpty();
    }
}
