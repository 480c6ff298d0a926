/*
 * Rebuilds data entities from the nested maps the writer produces. For a type, getPropertyMaps
 * builds one PropertyMap per property, choosing a multi-language, simple-value or collection
 * mapping. readObject creates an instance and lets each mapping copy and convert its value from
 * the map. It then restores the DataEntityState from the "_entityState_" entry, bracketing all of
 * this in beginInit and endInit when the instance supports that. Collection mappings call back
 * into readObject for each row, so nested entries are rebuilt recursively, and simple values pass
 * through a converter chosen once per property by its Java type.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

class CustomDataEntitySerializerReader {
    /**
     * Used by the fallback converter and the list converter to coerce parsed JSON values into the
     * property's Java type.
     */
    private final ObjectMapper mp = new ObjectMapper();
    /**
     * The date formats are instance fields, so each reader has its own pair; the date converter
     * picks between them by string length.
     */
    private final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat noTimeDF = new SimpleDateFormat("yyyy-MM-dd");
    protected CustomDataEntityOption option;

    /**
     * A null option is replaced by a default one, so the string converter can always call
     * option.getCustomDataEntityBinder().
     */
    public CustomDataEntitySerializerReader(CustomDataEntityOption option) {
        if (option == null) {
            this.option = new CustomDataEntityOption();
        } else {
            this.option = option;
        }
    }

    /**
     * 读取实体类型对应的数据包。
     *
     * @param dt 指定实体类型
     * @param mapObj json读取输出的{@code Map<String, Object>}对象
     * @return 返回反序列化后的实体对象
     */
    public Object readObject(IDataEntityType dt, Map<String, Object> mapObj) {

        // Property maps are built here for the root type only; collection rows build their own for
        // the item type.
        List<PropertyMap> propMaps = getPropertyMaps(dt);
        return readObject(dt, mapObj, propMaps);
    }

    /**
     * 读取实体类型对应的数据包，并应用property map
     *
     * @param currentDataEntityType 反序列化的基类
     * @param values 将json写入时输出的values map
     * @param propMaps 属性映射
     * @return 返回反序列化后的实体对象
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object readObject(IDataEntityType currentDataEntityType, Map<String, Object> values,
        List<PropertyMap> propMaps) {
        // Values and state are both applied between beginInit and endInit, so the instance is
        // still initializing while every property and the state are set.
        Object obj = currentDataEntityType.createInstance();
        if (obj instanceof ISupportInitialize) {
            ((ISupportInitialize)obj).beginInit();
        }

        // Properties missing from the map, or present as null, are skipped by each mapping and
        // keep whatever createInstance gave them.
        for (PropertyMap property : propMaps) {
            property.mapValue(obj, values);
        }
        if (obj instanceof DataEntityBase) {
            // The writer adds this key only for DataEntityBase entities; a map without it leaves
            // the new instance's state as created.
            Map<String, Object> state = (Map<String, Object>)values.get("_entityState_");
            if (state != null) {
                DataEntityBase dataEntityBase = (DataEntityBase)obj;
                setState(dataEntityBase.getDataEntityState(), state);
            }
        }

        if (obj instanceof ISupportInitialize) {
            ((ISupportInitialize)obj).endInit();
        }
        return obj;
    }

    /**
     * 读取实体对象对应的信息，填充到实体对象。
     *
     * @param state 实体状态
     * @param doc json写入时输出的信息
     */
    @SuppressWarnings("unchecked")
    private void setState(DataEntityState state, Map<String, Object> doc) {
        if (doc == null) {
            return;
        }

        // String.valueOf turns a missing key into "null", which parses as false, so an absent flag
        // marks the entity as not coming from the database.
        boolean isFromDb =
            Boolean.parseBoolean(String.valueOf(doc.get(CustomDataEntitySerializer.STATE_PROPERTY_ISFROMDB)));
        state.setFromDatabase(isFromDb);

        // The writer writes this key only when the flag is true; when it is absent the state's
        // removed-items flag is left as it was.
        Object value = doc.get(CustomDataEntitySerializer.STATE_PROPERTY_REMOVEDITEMS);
        if (value != null) {
            state.setRemovedItems(Boolean.parseBoolean(value.toString()));
        }

        Object instanceId = doc.get(CustomDataEntitySerializer.STATE_PROPERTY_INSTANCEID);
        if (instanceId != null) {
            // Parsed through its string form, so an Integer, a Long or a numeric string all become
            // a long.
            state.setInstanceId(Long.parseLong(String.valueOf(instanceId)));
        }

        Map<String, Object> pkSnapshots =
            (Map<String, Object>)doc.get(CustomDataEntitySerializer.STATE_PROPERTY_PKSNAPSHOT);
        if (pkSnapshots != null) {
            state.setPkSnapshotSet(fromPkSnapshotSet(pkSnapshots));
        }

        // The JSON parser gives small numbers as Integer and larger ones as Long, so each element
        // is widened to long. For example, a flag word of 5 arrives as Integer 5 and is stored as
        // 5L.
        List<Object> bizChangedList = (List<Object>)doc.get(CustomDataEntitySerializer.STATE_PROPERTY_BIZCHANGED);
        if (bizChangedList != null) {
            long[] bizChangeds = new long[bizChangedList.size()];
            for (int i = 0; i < bizChangedList.size(); i++) {
                Object v = bizChangedList.get(i);
                if (v instanceof Integer) {
                    bizChangeds[i] = (Integer)bizChangedList.get(i);
                } else {
                    bizChangeds[i] = (Long)bizChangedList.get(i);
                }

            }
            state.setBizChangeFlags(bizChangeds);
        }

        // Same widening as the business-change flags, applied here to the dirty-property flags.
        List<Object> dirtyList = (List<Object>)doc.get(CustomDataEntitySerializer.STATE_PROPERTY_DIRTYPROPERTIES);
        if (dirtyList != null) {
            long[] dirtyProps = new long[dirtyList.size()];
            for (int i = 0; i < dirtyList.size(); i++) {
                Object v = dirtyList.get(i);
                if (v instanceof Integer) {
                    dirtyProps[i] = (Integer)dirtyList.get(i);
                } else {
                    dirtyProps[i] = (Long)dirtyList.get(i);
                }
            }
            state.setDirtyFlags(dirtyProps);

        }

        // Each key keeps its own EntryInfo; fromEntryInfo reads the paging fields of each value
        // map.
        Map<String, Map<String, Object>> mapEntryInfos =
            (Map<String, Map<String, Object>>)doc.get(CustomDataEntitySerializer.STATE_PROPERTY_ENTRYINFOS);
        if (mapEntryInfos != null) {
            Map<String, EntryInfo> entryInfos = new HashMap<>(mapEntryInfos.size());
            for (Map.Entry<String, Map<String, Object>> mapEntry : mapEntryInfos.entrySet()) {
                entryInfos.put(mapEntry.getKey(), fromEntryInfo(mapEntry.getValue()));
            }
            state.setEntryInfos(entryInfos);
        }
    }

    private PkSnapshotSet fromPkSnapshotSet(Map<String, Object> doc) {
        // An empty map gives null, and setState still passes that null to setPkSnapshotSet.
        if (doc == null || doc.isEmpty()) {
            return null;
        }

        PkSnapshotSet set = new PkSnapshotSet();
        set.Snapshots = new ArrayList<>(doc.size());
        for (Map.Entry<String, Object> table : doc.entrySet()) {
            PkSnapshot snap = new PkSnapshot();
            snap.TableName = table.getKey();
            // Each table maps to the array the writer built: element 0 holds the Oids, and element
            // 1, present only when the writer had Opids, holds the Opids.
            List<?> pkArray = (List<?>)table.getValue();
            List<?> oids = (List<?>)pkArray.get(0);
            if (oids != null) {
                snap.Oids = new Object[oids.size()];
                for (int i = 0; i < snap.Oids.length; i++) {
                    Object v = oids.get(i);
                    // Integer ids are widened to long, so 100 read as Integer becomes 100L; Long,
                    // String and other parsed values are kept as they are.
                    if (v instanceof Integer) {
                        snap.Oids[i] = (long)((Integer)v);
                    } else {
                        snap.Oids[i] = v;
                    }
                }
            }
            // A one-element array means the writer had no Opids, which leaves snap.Opids unset.
            if (pkArray.size() > 1) {
                List<?> opIds = (List<?>)pkArray.get(1);
                snap.Opids = new Object[opIds.size()];
                for (int i = 0; i < snap.Opids.length; i++) {
                    Object v = opIds.get(i);
                    if (v instanceof Integer) {
                        snap.Opids[i] = (long)((Integer)v);
                    } else {
                        snap.Opids[i] = v;
                    }
                }
            }
            set.Snapshots.add(snap);
        }
        return set;
    }

    private EntryInfo fromEntryInfo(Map<String, Object> doc) {
        EntryInfo info = new EntryInfo();
        // Each field is optional and a missing key leaves the EntryInfo default. A present value
        // must be an Integer, which is what the JSON parser gives for numbers in int range.
        Integer rowCount = (Integer)doc.get("rowCount");
        if (rowCount != null) {
            info.setRowCount(rowCount);
        }
        Integer startRowIndex = (Integer)doc.get("startRowIndex");
        if (startRowIndex != null) {
            info.setStartRowIndex(startRowIndex);
        }
        Integer pageSize = (Integer)doc.get("pageSize");
        if (pageSize != null) {
            info.setPageSize(pageSize);
        }

        return info;
    }

    /**
     * 获取实体类型对应的属性映射
     *
     * @param dt 实体类型
     * @return
     */
    protected List<PropertyMap> getPropertyMaps(IDataEntityType dt) {
        List<PropertyMap> propMaps = new ArrayList<>();
        // The instanceof order matters. A property that is both a locale and a simple property
        // gets the multi-language mapping, and a property of none of the three kinds is never
        // read.
        for (IDataEntityProperty property : dt.getProperties()) {
            if (property instanceof ILocaleProperty) {
                PropertyMap prop =
                    new MultiLangLocalePropertyMap(property.getName(), (ILocaleProperty)property);
                propMaps.add(prop);
            } else if (property instanceof ISimpleProperty) {
                PropertyMap prop =
                    new SimplePropertyMap(property.getName(), property, option);
                propMaps.add(prop);
            } else if (property instanceof ICollectionProperty) {
                PropertyMap prop =
                    new CollectionPropertyMap(property.getName(), (ICollectionProperty)property);
                propMaps.add(prop);
            }
        }
        return propMaps;
    }

    /**
     * One mapping per property: mapValue reads its own key from the values map and writes the
     * result into obj.
     */
    protected interface PropertyMap {
        void mapValue(Object obj, Map<String, Object> values);
    }

    /**
     * 基于字段名的属性映射。比如写入的时候名称为propName1，读取的时候为propName1，则这种映射即可使用。
     *
     */
    protected class SimplePropertyMap implements PropertyMap {

        private final String name;
        private final IDataEntityProperty prop;
        private final IConverter converter;
        private final CustomDataEntityOption option;

        /**
         * 构造函数。
         *
         * @param name 属性名
         * @param property 属性类型
         * @param option 序列化选项
         */
        public SimplePropertyMap(String name, IDataEntityProperty property, CustomDataEntityOption option) {
            this.name = name;
            this.prop = property;
            this.option = option;
            // The converter is chosen once from the declared property type and reused for every
            // value read through this mapping.
            this.converter = getConverter(prop.getPropertyType());

        }

        /**
         * 根据Property的javaType选择对应的转换类
         *
         * @param typeCls
         * @return
         */
        private IConverter getConverter(Class<?> typeCls) {
            IConverter converter;
            // Lookup is by exact class. long/Long, String, Date, int/Integer, BigDecimal,
            // primitive boolean, List and ILocaleString each get a dedicated converter and any
            // enum gets its own. Everything else, including the Boolean wrapper, goes through
            // Jackson's convertValue to the declared type.
            if (typeCls != long.class && typeCls != Long.class) {
                if (typeCls == String.class) {
                    converter = getStringConverter();
                } else if (typeCls == Date.class) {
                    converter = getDateConverter();

                } else if (typeCls == int.class || typeCls == Integer.class) {
                    converter = getIntConverter();

                } else if (typeCls == BigDecimal.class) {
                    converter = getBigDecimalConverter();
                } else if (typeCls == boolean.class) {
                    converter = getBooleanConverter();
                } else if (typeCls == List.class) {
                    converter = getListConverter();
                } else if (typeCls == ILocaleString.class) {
                    converter = getLocaleStringConverter();
                } else if (Enum.class.isAssignableFrom(typeCls)) {
                    converter = getEnumConverter(typeCls);
                } else {
                    converter = value -> {
                        return mp.convertValue(value, typeCls);
                    };
                }

            } else {
                converter = getLongConverter();
            }
            return converter;
        }

        private IConverter getEnumConverter(Class<?> typeCls) {
            return value -> {
                // The value must be the constant's name as a string, so "A" becomes the constant A
                // of typeCls.
                return Enum.valueOf((Class<Enum>)typeCls, (String)value);
            };
        }

        private IConverter getLocaleStringConverter() {
            return value -> {
                // A map of locale key to text is copied entry by entry into a new LocaleString;
                // any other value passes through unchanged.
                if (value instanceof Map) {
                    Map<String, String> mapval = (Map<String, String>)value;
                    LocaleString val = new LocaleString();
                    for (Map.Entry<String, String> o : mapval.entrySet()) {
                        val.setItem(o.getKey(), o.getValue());
                    }
                    value = val;
                }
                return value;
            };
        }

        private IConverter getDateConverter() {
            return value -> {
                // Accepts the epoch milliseconds the writer produces, a string of at most 10
                // characters parsed as yyyy-MM-dd, a longer string parsed as yyyy-MM-dd HH:mm:ss,
                // or an action map.
                if (value instanceof Long) {
                    value = new Date((Long)value);
                } else if (value instanceof String) {
                    String s = (String)value;
                    try {
                        if (s.length() <= 10) {
                            value = noTimeDF.parse(s);
                        } else {
                            value = DF.parse(s);
                        }
                    } catch (ParseException e) {
                        // A string matching neither format is reported with the property name and
                        // the raw text, keeping the ParseException as the cause.
                        throw new IllegalArgumentException(String.format(
                            ResManager.loadKDString("属性%1$s日期格式不正确：%2$s", "DataEntitySerializerReader_0", "bos-dataentity", new Object[0]),
                            prop.getName(), value), e);
                    }
                } else if (value instanceof Map) {
                    Map<String, Object> dateMap = (Map<String, Object>)value;
                    // A map whose action is "setnull" yields null, which mapValue then writes to
                    // the property; any other map is returned unchanged.
                    if (HRStringUtils.equals("setnull", (String)dateMap.get("action"))) {
                        return null;
                    }
                }
                return value;
            };
        }

        private IConverter getStringConverter() {
            return value -> {
                if (value instanceof Map) {
                    Map<String, String> vmap = (Map<String, String>)value;
                    // A "setnull" action map clears the property and skips the privacy check
                    // entirely.
                    if (HRStringUtils.equals("setnull", vmap.get("action"))) {
                        return null;
                    }
                }

                // The binder decides from the property, value and option whether the value is
                // private and, if so, decrypts it. This mirrors the encryption in the writer's
                // writeSimpleValue for string-typed properties.
                if (option.getCustomDataEntityBinder().isPrivacyProp(prop, value, option)) {
                    value = option.getCustomDataEntityBinder().decryptData(prop, value, option);
                }

                return value;
            };
        }

        private IConverter getLongConverter() {
            return value -> {
                // An Integer is widened to Long, so 42 becomes 42L; a Long or any other class is
                // returned as is.
                if (value.getClass() == Integer.class) {
                    value = ((Integer)value).longValue();
                }
                return value;
            };
        }

        private IConverter getBigDecimalConverter() {
            return value -> {
                if (value.getClass() == String.class) {
                    // Undoes the writer's BigDecimal-to-string step, with an empty string meaning
                    // no value. Doubles go through toString, so 0.1 becomes exactly 0.1 rather
                    // than the binary double's full expansion.
                    value = HRStringUtils.isEmpty((String)value) ? null : new BigDecimal((String)value);
                } else if (value.getClass() == Integer.class) {
                    value = new BigDecimal((Integer)value);
                } else if (value.getClass() == Long.class) {
                    value = new BigDecimal((Long)value);
                } else if (value.getClass() == Double.class) {
                    value = new BigDecimal(value.toString());
                }
                return value;
            };
        }

        private IConverter getIntConverter() {
            return value -> {
                // Pass-through: the parsed value is set as is.
                return value;
            };
        }

        private IConverter getBooleanConverter() {
            return value -> {
                return value;
            };
        }

        private IConverter getListConverter() {
            return value -> {
                // A parsed JSON array is already a List and is kept; anything else is coerced by
                // Jackson.
                if (!List.class.isAssignableFrom(value.getClass())) {
                    value = mp.convertValue(value, List.class);
                }
                return value;
            };
        }

        @Override
        public void mapValue(Object obj, Map<String, Object> values) {
            Object value = values.get(name);

            // A missing key or JSON null leaves the property untouched, so converters never
            // receive null.
            if (value == null) {
                return;
            }

            value = converter.convert(value);
            // The converted value may itself be null when a "setnull" action map was read, which
            // clears the property.
            prop.setValueFast(obj, value);
        }

    }

    @FunctionalInterface
    private interface IConverter {

        /**
         * Maps one parsed JSON value to the value to store, and may return null.
         */
        Object convert(Object value);
    }

    /**
     * 基于字段名的属性映射，用于可集合属性。比如写入的时候名称为propName1，读取的时候为propName1，则这种映射即可使用。
     *
     */
    protected class CollectionPropertyMap implements PropertyMap {

        private final String name;
        private final ICollectionProperty prop;

        /**
         * 构造函数。
         *
         * @param name 属性名
         * @param property 属性类型
         */
        public CollectionPropertyMap(String name, ICollectionProperty property) {
            this.name = name;
            this.prop = property;
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public void mapValue(Object obj, Map<String, Object> values) {
            // Expects a list of row maps, one per element, as produced by writeCollectionProperty.
            List<Map<String, Object>> objs = (List<Map<String, Object>>)values.get(name);

            // Only collections flagged for JSON serialization are read, matching the writer's
            // check; for any other collection the key is ignored.
            if (objs != null && prop.isJsonSerialize()) {
                // Rows are appended to the collection the new instance already holds, so existing
                // elements stay and the property itself is never replaced.
                List<Object> collection = (List<Object>)prop.getValue(obj);
                IDataEntityType dt = prop.getItemType();

                for (Map<String, Object> vs : objs) {
                    // Property maps for the row type are rebuilt for every row.
                    collection.add(
                        readObject(dt, vs, CustomDataEntitySerializerReader.this.getPropertyMaps(dt)));
                }
            }
        }
    }

    /**
     * 基于字段名的属性映射。比如写入的时候名称为propName1，读取的时候为propName1，则这种映射即可使用。
     *
     */
    protected class MultiLangLocalePropertyMap implements PropertyMap {

        private final String name;
        private final ILocaleProperty prop;
        private final IConverter converter;

        /**
         * 构造函数。
         *
         * @param name 属性名
         * @param property 属性类型
         */
        public MultiLangLocalePropertyMap(String name, ILocaleProperty property) {
            this.name = name;
            this.prop = property;
            // Identity converter: the value is used as parsed.
            this.converter = (value) -> {
                return value;
            };
        }

        @Override
        public void mapValue(Object obj, Map<String, Object> values) {
            Object value = values.get(name);

            if (value == null) {
                return;
            }

            value = converter.convert(value);
            // A map is taken as the full set of locale texts and set through the generic property
            // setter; any other value, such as a plain string, goes through setGlangValue.
            if (value instanceof Map) {
                ((IDataEntityProperty)prop).setValue(obj, value);
            } else {
                prop.setGlangValue(obj, value);
            }

        }

    }

}
