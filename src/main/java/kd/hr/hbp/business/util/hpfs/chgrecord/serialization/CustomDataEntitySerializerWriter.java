/*
 * Turns a data entity into nested maps of plain values ready for JSON output, the inverse of the
 * reader. serializerToMap resolves the entity type, and writeObject walks its properties, asking
 * the option's binder whether to include each one. It converts simple values, recurses into
 * JSON-serializable collections and, for DataEntityBase instances, adds the entity state under
 * "_entityState_". The formats chosen here, with decimals as strings, dates as epoch milliseconds
 * and PK snapshots as arrays, are the ones the reader's converters expect.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class CustomDataEntitySerializerWriter {
    private static final Log LOG = LogFactory.getLog(CustomDataEntitySerializerWriter.class);
    private final CustomDataEntityOption serOption;

    public CustomDataEntitySerializerWriter() {
        this(null);
    }

    public CustomDataEntitySerializerWriter(CustomDataEntityOption option) {
        // A null option is replaced by a default one, so the binder lookups in writeObject always
        // have an option.
        if (option == null) {
            this.serOption = new CustomDataEntityOption();
        } else {
            this.serOption = option;
        }
    }

    /**
     * 将实体对象转换为可导出的格式。
     *
     * @param dataEntity 实体对象
     * @return 返回json写入后生成的{@code Map<String, Object>}对象，后续使用json或xml等格式工具进行写入。
     */
    public Map<String, Object> serializerToMap(Object dataEntity) {

        IDataEntityType dt;
        // A DynamicObject carries its own type; any other entity's type is looked up from its Java
        // class.
        if (dataEntity instanceof DynamicObject) {
            dt = ((DynamicObject)dataEntity).getDataEntityType();
        } else {
            dt = OrmUtils.getDataEntityType(dataEntity.getClass());
        }

        return writeObject(dataEntity, dt);

    }

    /**
     * 将实体对象转换为可导出的格式。
     *
     * @param dataEntity 实体对象
     * @param dt 实体对象类型
     * @return 返回json写入后生成的{@code Map<String, Object>}对象，后续使用json或xml等格式工具进行写入。
     */
    private Map<String, Object> writeObject(Object dataEntity, IDataEntityType dt) {
        boolean isDataEntityBase = dataEntity instanceof DataEntityBase;
        Map<String, Object> result = new HashMap<>();
        for (IDataEntityProperty property : dt.getProperties()) {
            // When the binder leaves a property out, the reader finds no key for it and leaves
            // that property at its default.
            if (!serOption.getCustomDataEntityBinder().isSerializeProperty(property, serOption)) {
                // 跳过序列化
                continue;
            }

            Object value = null;

            try {
                value = property.getValue(dataEntity);
            } catch (Exception exception) {
                LOG.error("Got exception when get property:" + property.getName(), exception);
                throw exception;
            }

            // A locale property's raw value is stored first; if the property is also simple,
            // writeSimpleValue below overwrites the same key.
            if (property instanceof ILocaleProperty) {
                result.put(property.getName(), value);
            }
            if (property instanceof ISimpleProperty) {
                writeSimpleValue(result, property, value);
            } else if (property instanceof ICollectionProperty && property.isJsonSerialize()) {
                result.put(property.getName(), writeCollectionProperty((List<?>)value,
                        ((ICollectionProperty)(property)).getItemType()));
            }
        }

        if (isDataEntityBase) {
            Object entityState = writeDataEntityState(((DataEntityBase)dataEntity).getDataEntityState());
            result.put("_entityState_", entityState);

        }

        return result;
    }

    /**
     * 写简单值，处理 bigdecimal数据。将BigDecimal转换为String去除精度丢失
     *
     * @param result
     * @param property
     * @param value
     */
    protected void writeSimpleValue(Map<String, Object> result, IDataEntityProperty property, Object value) {
        // BigDecimal becomes its string form so no precision is lost in JSON; the reader's decimal
        // converter parses it back.
        if (value instanceof BigDecimal) {
            value = String.valueOf(value);
        } else if (value instanceof Date) {
            // Dates become epoch milliseconds, which the reader's date converter turns back into a
            // Date.
            value = ((Date)value).getTime();
        }
        // The privacy check runs after the conversion, so the binder sees the string or
        // millisecond form, not the original BigDecimal or Date.
        if (serOption.getCustomDataEntityBinder().isPrivacyProp(property, value, serOption)) {
            value = serOption.getCustomDataEntityBinder().encryptData(property, value, serOption);
        }

        result.put(property.getName(), value);
    }

    /**
     * 将实体的状态写入输出信息中。
     *
     * @param state 实体状态
     * @return
     */
    private Map<String, Object> writeDataEntityState(DataEntityState state) {
        Map<String, Object> ret = new HashMap<>();
        boolean isFromDb = state.getFromDatabase();
        ret.put(CustomDataEntitySerializer.STATE_PROPERTY_ISFROMDB, isFromDb);

        // Flag arrays are stored as long arrays; after JSON they come back as lists of Integer or
        // Long, which setState widens to long again.
        ret.put(CustomDataEntitySerializer.STATE_PROPERTY_BIZCHANGED, state.getBizChangeFlags());

        ret.put(CustomDataEntitySerializer.STATE_PROPERTY_DIRTYPROPERTIES, state.getDirtyFlags());

        ret.put(CustomDataEntitySerializer.STATE_PROPERTY_INSTANCEID, state.getInstanceId());

        // Written only when true; the reader leaves the flag unset when the key is absent.
        if (state.getRemovedItems()) {
            ret.put(CustomDataEntitySerializer.STATE_PROPERTY_REMOVEDITEMS, state.getRemovedItems());
        }

        PkSnapshotSet pkSnapshots = state.getPkSnapshotSet();
        // Each table name maps to a one- or two-element array, either Oids alone or Oids then
        // Opids, and the reader relies on this position order.
        if (pkSnapshots != null && !pkSnapshots.Snapshots.isEmpty()) {
            Map<String, Object> mapPk = new HashMap<>(pkSnapshots.Snapshots.size());
            for (PkSnapshot pk : pkSnapshots.Snapshots) {
                if (pk.Opids == null) {
                    mapPk.put(pk.TableName, new Object[] {pk.Oids});
                } else {
                    mapPk.put(pk.TableName, new Object[] {pk.Oids, pk.Opids});
                }
            }
            ret.put(CustomDataEntitySerializer.STATE_PROPERTY_PKSNAPSHOT, mapPk);
        }

        Map<String, EntryInfo> entryInfos = state.getEntryInfos();
        if (entryInfos != null) {
            // EntryInfo objects are stored as they are and left to the JSON serializer; the reader
            // expects each to come back as a map with rowCount, startRowIndex and pageSize.
            ret.put(CustomDataEntitySerializer.STATE_PROPERTY_ENTRYINFOS, entryInfos);
        }
        return ret;
    }

    /**
     * 写入可多选数据类型的内容。
     *
     * @param objs 可多选数据类型对象
     * @param dt 实体类型
     * @return 返回json写入后生成的{@code List<Map<String, Object>>}对象，其中Map内保存了每一个可多选数据对象。
     */
    public List<Map<String, Object>> writeCollectionProperty(List<?> objs, IDataEntityType dt) {
        List<Map<String, Object>> collection = new ArrayList<>(10);
        for (Object dataEntity : objs) {

            // Every element is written with the collection's declared item type, not its own
            // runtime type.
            collection.add(writeObject(dataEntity, dt));
        }

        return collection;
    }

}
