/*
 * Turns a DynamicObject into JSON and back through CustomDataEntitySerializer, optionally applying
 * a blacklist of privacy properties that is read from the hrpi service or passed in. After
 * parsing, references that are still empty are filled in one of two ways. When a change record is
 * given, the matching row is looked up in its paramentry rows and then its entryentity rows, and
 * that row's stored JSON is parsed recursively. When no change record is given, each missing
 * reference is loaded from the database. Recursion depth is tracked by an AtomicInteger that
 * starts at 1 and is bounded by a per-tenant system property. The load-reference path and the
 * WithoutLoadReference path are parallel chains (parse, postProcess, getFromChgRecord) that never
 * call into each other.
 */
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.metadata.prop.MulQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * <h3>自定义动态对象序列化/反序列化工具类</h3>
 * <p>1.支持嵌套序列化/反序列化</p>
 * <p>2.支持传入加密属性黑名单列表</p>
 */
@SdkPublic(scriptName = "人事事务变动序列化器")
public class CustomDynamicObjectJsonSerializer {

    /**
     * Parse and convert failures are logged here with their input before the exception is
     * rethrown; queryOne failures are logged without the exception.
     */
    private static final Log LOG = LogFactory.getLog(CustomDynamicObjectJsonSerializer.class);
    /**
     * 变动记录分录标识
     */
    private final static String KEY_PARAM_ENTRY = "paramentry";
    /**
     * 表头属性标识
     */
    private final static String PARAM_DATA_ID = "paramdataid";
    /**
     * Header (paramentry) rows are matched on PARAM_DATA_ID together with this entity number; the
     * parsed JSON is taken from PARAM_DATA_AFTER_TAG.
     */
    private final static String PARAM_CHG_ENTITY_NUM = "paramchgentity.number";
    private final static String PARAM_DATA_AFTER_TAG = "paramdataafter_tag";
    /**
     * 子表属性标识
     */
    private final static String ENTRY_ENTITY = "entryentity";
    /**
     * Fallback lookup on entryentity rows uses the same id-plus-entity-number match, with the JSON
     * held in DATA_AFTER_TAG.
     */
    private final static String DATA_ID = "dataid";
    private final static String DATA_AFTER_TAG = "dataafter_tag";
    private final static String CHG_ENTITY_NUM = "chgentity.number";

    /**
     * Only static methods are used, so instances are never created.
     */
    private CustomDynamicObjectJsonSerializer() {
    }

    /**
     * 序列化一个 json 数据，使用默认参数
     *
     * @param dataEntity {@link DynamicObject} 数据实例
     * @return {@link String} json 数据
     */
    public static String convertDynamicObjectToJson(DynamicObject dataEntity) {
        // 获取隐私字段黑名单
        String privacyPropJson = (String) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIDevParamConfigService", "queryChgRecordFieldBlackList");
        // The blacklist is fetched from the hrpi service on every call; an empty result leaves the
        // option without a privacy map.
        return convertDynamicObjectToJson(dataEntity, privacyPropJson);
    }

    /**
     * 序列化一个 json 数据，拼接自定义的加密属性黑名单参数
     *
     * @param dataEntity       {@link DynamicObject} 数据实例
     * @param privacyPropJson  序列化对象的加密字段黑名单列表[格式为:{"实体1":"属性1,属性1","实体2",:"属性1,属性2,属性"}]
     * @return {@link String} json 数据
     */
    public static String convertDynamicObjectToJson(DynamicObject dataEntity, String privacyPropJson) {
        try {
            // Each call builds a new option, so a blacklist from one call never carries into the
            // next.
            CustomDataEntityOption option = new CustomDataEntityOption();
            // 加密属性
            if (HRStringUtils.isNotEmpty(privacyPropJson)) {
                // The blacklist JSON maps entity names to comma-separated property names, for
                // example {"e1":"a,b"}; isPrivacyProp in ICustomDataEntityBinder reads it in this
                // form.
                option.setPrivacyPropMap(SerializationUtils.fromJsonString(privacyPropJson, Map.class));
            }
            return CustomDataEntitySerializer.serializerToString(dataEntity, option);
        } catch (Exception exception) {
            // The same exception is rethrown after logging, so callers still see the failure.
            LOG.error("Got exception when convert: " + dataEntity, exception);
            throw exception;
        }
    }

    /**
     * 反序列化一个 json 数据，使用默认参数
     *
     * @param chgRecord 当前变动记录
     * @param data      要反序列化的元数据
     * @param formId    当前元数据标识
     * @return {@link DynamicObject} 反序列化后的数据实例
     */
    public static DynamicObject parseDynamicObjectJson(DynamicObject chgRecord, String data, String formId) {
        // 在反序列化前创建递归计数器，并添加到参数中。默认为1代表的是调用自身。
        AtomicInteger countUp = new AtomicInteger(1);
        // A counter of 1 marks the root object. Every level of references gets a counter one
        // higher, so with the default limit of 10 the objects at depths 1 through 10 have their
        // references expanded, and objects at depth 11 are parsed but not expanded further.
        return parseDynamicObjectJson(chgRecord, data, formId, countUp);
    }

    /**
     * 反序列化一个 json 数据，传入需要序列化的数据标识
     * 注意：数据反序列化后会自动填充相应的关联对象数据
     *
     * @param chgRecord 当前变动记录
     * @param data      要反序列化的元数据
     * @param formId    当前元数据标识
     * @param countUp   当前的嵌套过程中的递归次数。
     * @return {@link DynamicObject} 反序列化后的数据实例
     */
    private static DynamicObject parseDynamicObjectJson(DynamicObject chgRecord, String data, String formId, AtomicInteger countUp) {
        // Null or empty JSON returns null. A matching change row with no stored JSON therefore
        // sets the reference to null.
        if (null == data || HRStringUtils.isEmpty(data)) {
            return null;
        }
        try {
            CustomDataEntityOption option = new CustomDataEntityOption();
            // 获取隐私字段黑名单
            String privacyPropJson = (String) HRMServiceHelper.invokeHRMPService("hrpi",
                    "IHRPIDevParamConfigService", "queryChgRecordFieldBlackList");
            if (HRStringUtils.isNotEmpty(privacyPropJson)) {
                option.setPrivacyPropMap(SerializationUtils.fromJsonString(privacyPropJson, Map.class));
            }

            // 在数据内存中构建对应元数据
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);

            // 反序列化元数据
            DynamicObject dataEntity =
                    (DynamicObject) CustomDataEntitySerializer.deSerializerFromString(data, entityType, option);

            // 批量填充元数据的关联对象
            BusinessDataServiceHelper.loadRefence(new DynamicObject[]{dataEntity}, entityType);

            // 解析嵌套类型，默认嵌套的递归次数为10。
            // 可通过key：{租户号}_hpfs_chgrecord_json_depth 配置嵌套层级
            if (countUp.get() <= Integer.parseInt(System.getProperty(RequestContext.get().getTenantCode() + "_hpfs_chgrecord_json_depth", "10"))) {
                // postProcess changes dataEntity in place; the return value is the same object.
                postProcess(chgRecord, dataEntity, countUp);
            }

            return dataEntity;
        } catch (Exception exception) {
            // When chgRecord is null the log shows 0 as its id.
            LOG.error("Got exception when parse DynamicObject with chgRecordId: "
                    + Optional.ofNullable(chgRecord).map(DataEntityBase::getPkValue).orElse(0L) + ", data: "
                    + data + ", formId: " + formId, exception);
            throw exception;
        }
    }

    /**
     * 通过属性反射机制，从变动记录中查找相应的属性值，补充到当前序列化的元数据中
     *
     * @param chgRecord  当前变动记录
     * @param dataEntity 当前反序列化元数据实体
     */
    private static void postProcess(DynamicObject chgRecord, DynamicObject dataEntity, AtomicInteger countUp) {
        // 筛选获取出当前元数据实体中所有字段为复杂类型的字段
        List<IComplexProperty> complexPropertyList = dataEntity.getDynamicObjectType().getProperties().getComplexProperties(false);
        // Only the entity's own complex and collection properties are walked here; entry rows are
        // reached by the recursion further down.
        List<ICollectionProperty> collectionPropertyList = dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(false);

        // 递归次数+1
        AtomicInteger newCountUp = new AtomicInteger(countUp.intValue() + 1);

        // 复杂类型会有自己对应的实体类型，需要特殊处理
        for (IComplexProperty complexProperty : complexPropertyList) {
            // Every complex property is treated as a BasedataProp, and this cast requires it.
            // entityNum can be replaced below for query fields.
            String entityNum = ((BasedataProp) complexProperty).getBaseEntityId();
            Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>>
                    mapTemps = complexProperty.getDataEntityWalkerItems(Lists.newArrayList(dataEntity));
            for (Map.Entry<Tuple<IComplexProperty, IDataEntityType>, List<Object>> tempEntry : mapTemps.entrySet()) {
                if (null != tempEntry.getValue() && !tempEntry.getValue().isEmpty()) {
                    // 表示通过反序列化已经拿到了数据。
                    continue;
                }
                // The raw reference id is read through the property's ref-id property. Only Long
                // ids are followed; any other type is just logged.
                Object dataValue = ((BasedataProp) complexProperty).getRefIdProp().getValue(dataEntity);
                if (dataValue instanceof Long) {
                    long dataId = (Long) dataValue;
                    // An id of 0 means nothing was selected, so there is nothing to look up.
                    if (0 == dataId) {
                        // 未选择基础资料始终为0.
                        continue;
                    }

                    // 当前字段为查询字段
                    if (complexProperty instanceof QueryProp) {
                        // For a query field the base entity id names a query entity. Its entity
                        // name is used instead, and the change-row lookup matches on that name.
                        entityNum = ((QueryEntityType) EntityMetadataCache.getDataEntityType(entityNum)).getEntityName();
                    }

                    // 递归从变动记录中查询数据
                    DynamicObject newBaseData = getFromChgRecord(chgRecord, entityNum, dataId, newCountUp);
                    complexProperty.setValue(dataEntity, newBaseData);
                } else {
                    LOG.info("Ignore dataId: {} for non-long with property: {}, current entityNum: {}, root entityNum: {}.",
                            dataValue,
                            complexProperty.getName(),
                            entityNum,
                            dataEntity.getDataEntityType().getName());
                }
            }
        }

        // 子表、多选基础资料，也需另行处理
        for (ICollectionProperty collectionProperty : collectionPropertyList) {
            // Only entry collections and multi-select basedata are processed; empty or missing
            // collections are skipped first.
            DynamicObjectCollection items = (DynamicObjectCollection) collectionProperty.getValue(dataEntity);
            if (null == items || items.isEmpty()) {
                // 此集合属性中没有数据。
                continue;
            }

            // 多选基础资料，或子表需要进行进一步处理
            if (!(collectionProperty instanceof MulBasedataProp) && !(collectionProperty instanceof EntryProp)) {
                continue;
            }

            for (DynamicObject item : items) {
                // 子表的处理，
                if (!(collectionProperty instanceof MulBasedataProp)) {
                    // Entry rows belong to the same object, so they recurse with the caller's
                    // counter rather than newCountUp, and no depth check is made for them.
                    postProcess(chgRecord, item, countUp);
                    continue;
                }

                // 多选基础资料的后续处理
                Long dataId = (Long) item.get("fbasedataid_id");
                Object data = item.get("fbasedataid");
                // The row is skipped when it has no id, when the id is 0, or when the object was
                // already loaded.
                if (null == dataId || 0 == dataId || !Objects.isNull(data)) {
                    // dataId为0:未选择基础资料始终为0. 数据不为空，data值被加载
                    continue;
                }

                String entityNum = ((MulBasedataProp) collectionProperty).getBaseEntityId();
                if (collectionProperty instanceof MulQueryProp) {
                    entityNum = ((QueryEntityType) EntityMetadataCache.getDataEntityType(entityNum)).getEntityName();
                }
                // 递归从变动记录中查询数据
                DynamicObject newBaseData = getFromChgRecord(chgRecord, entityNum, dataId, newCountUp);
                // The looked-up object, or null if none was found, is written back into the row.
                item.set("fbasedataid", newBaseData);
            }
        }
    }

    /**
     * 从变动记录中查询某条关联对象，并做拓展补充
     *
     * @param chgRecord 变动记录
     * @param entityNum 关联对象实体标识
     * @param dataId    数据实例id
     * @param countUp   深度值：调用此函数前，应当都已自增。
     * @return {@link DynamicObject} 对象实例
     */
    private static DynamicObject getFromChgRecord(DynamicObject chgRecord, String entityNum, long dataId, AtomicInteger countUp) {
        // 先从变动头部查找是否存在
        return chgRecord.getDynamicObjectCollection(KEY_PARAM_ENTRY)
                .stream()
                .filter(param -> dataId == param.getLong(PARAM_DATA_ID)
                        && HRStringUtils.equals(entityNum, param.getString(PARAM_CHG_ENTITY_NUM)))
                .findAny()
                .map(it -> {
                    // Header rows are searched first, and only a row whose id and entity number
                    // both match counts. If several rows match, findAny may return any one of
                    // them.
                    String entityNumber = it.getString(PARAM_CHG_ENTITY_NUM);
                    // The row's JSON is parsed with the counter that was already incremented,
                    // which expands its own references in turn. If no header row matches,
                    // entryentity rows are tried, and null is returned if neither has a match.
                    return parseDynamicObjectJson(chgRecord, it.getString(PARAM_DATA_AFTER_TAG), entityNumber, countUp);
                })
                .orElseGet(() -> {
                    // 如果不存在，再从子表查询
                    return chgRecord.getDynamicObjectCollection(ENTRY_ENTITY)
                            .stream()
                            .filter(result -> dataId == result.getLong(DATA_ID)
                                    && HRStringUtils.equals(entityNum, result.getString(CHG_ENTITY_NUM)))
                            .findAny()
                            .map(it -> parseDynamicObjectJson(chgRecord, it.getString(DATA_AFTER_TAG),
                                    it.getString(CHG_ENTITY_NUM), countUp))
                            .orElse(null);
                });
    }

    /**
     * 反序列化一个 json 数据，传入需要序列化的数据标识
     * 注意：数据不会自动填充相应的关联对象数据
     * 此方法已标记为废弃，请使用
     * {@link CustomDynamicObjectJsonSerializer#parseDynamicObjectJsonWithoutLoadReference(DynamicObject, String, String, String)}
     *
     * @param chgRecord 当前变动记录
     * @param data      要反序列化的元数据
     * @param formId    当前元数据标识
     * @return {@link DynamicObject} 反序列化后的数据实例
     */
    @Deprecated
    public static DynamicObject parseDynamicObjectJsonWithoutLoadReference(DynamicObject chgRecord, String data, String formId) {
        // The blacklist is fetched once here and passed down, so the recursion below does not call
        // the service again.
        String privacyPropJson = (String) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIDevParamConfigService", "queryChgRecordFieldBlackList");
        return parseDynamicObjectJsonWithoutLoadReference(chgRecord, data, formId, privacyPropJson);
    }


    /**
     * 反序列化一个 json 数据，传入需要序列化的数据标识
     * 注意：数据不会自动填充相应的关联对象数据，其关联对象需通过变动记录中的其他数据查询补偿。
     *
     * @param chgRecord       当前变动记录
     * @param data            要反序列化的元数据
     * @param formId          当前元数据标识
     * @param privacyPropJson 序列化对象的加密字段黑名单列表[格式为:{"实体1":"属性1,属性1","实体2",:"属性1,属性2,属性"}]
     * @return {@link DynamicObject} 反序列化后的数据实例
     */
    public static DynamicObject parseDynamicObjectJsonWithoutLoadReference(DynamicObject chgRecord, String data,
                                                                           String formId, String privacyPropJson) {
        // 在反序列化前创建递归计数器，并添加到参数中。默认为1代表的是调用自身。
        AtomicInteger countUp = new AtomicInteger(1);
        // Starts at depth 1, as in parseDynamicObjectJson; the same depth rules apply.
        return parseDynamicObjectJsonWithoutLoadReference(chgRecord, data, formId, privacyPropJson, countUp);
    }

    /**
     * 反序列化一个 json 数据，传入需要序列化的数据标识
     * 注意：数据不会自动填充相应的关联对象数据，其关联对象需通过变动记录中的其他数据查询补偿。
     *
     * @param chgRecord       当前变动记录
     * @param data            要反序列化的元数据
     * @param formId          当前元数据标识
     * @param privacyPropJson 序列化对象的加密字段黑名单列表[格式为:{"实体1":"属性1,属性1","实体2",:"属性1,属性2,属性"}]
     * @param countUp         当前的嵌套过程中的递归次数。
     * @return {@link DynamicObject} 反序列化后的数据实例
     */
    private static DynamicObject parseDynamicObjectJsonWithoutLoadReference(DynamicObject chgRecord, String data, String formId,
                                                                            String privacyPropJson, AtomicInteger countUp) {
        // Null or empty JSON returns null, which ends the recursion for a change row that has no
        // stored data.
        if (null == data || HRStringUtils.isEmpty(data)) {
            return null;
        }
        try {
            // The passed blacklist is applied at every nesting level because it is handed down
            // through each recursive call.
            CustomDataEntityOption option = new CustomDataEntityOption();
            // 加密属性黑名单
            if (HRStringUtils.isNotEmpty(privacyPropJson)) {
                option.setPrivacyPropMap(SerializationUtils.fromJsonString(privacyPropJson, Map.class));
            }

            // 在数据内存中构建对应元数据
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);

            // 反序列化元数据
            DynamicObject dataEntity = (DynamicObject) CustomDataEntitySerializer.deSerializerFromString(data, entityType, option);

            // 解析嵌套类型，默认嵌套的递归次数为10。
            // 可通过key：{租户号}_hpfs_chgrecord_json_depth 配置嵌套层级
            if (countUp.get() <= Integer.parseInt(System.getProperty(RequestContext.get().getTenantCode() + "_hpfs_chgrecord_json_depth", "10"))) {
                // Changes dataEntity in place and passes the blacklist on for nested parses.
                postProcessWithoutLoadReference(chgRecord, dataEntity, privacyPropJson, countUp);
            }

            return dataEntity;
        } catch (Exception exception) {
            // A null chgRecord is logged with id 0.
            LOG.error("Got exception when parse DynamicObject with chgRecordId: "
                    + Optional.ofNullable(chgRecord).map(DataEntityBase::getPkValue).orElse(0L) + ", data: "
                    + data + ", formId: " + formId, exception);
            throw exception;
        }
    }

    /**
     * 通过属性反射机制，从变动记录中查找相应的属性值，补充到当前序列化的元数据中
     *
     * @param chgRecord  当前变动记录
     * @param dataEntity 当前反序列化元数据实体
     */
    private static void postProcessWithoutLoadReference(DynamicObject chgRecord, DynamicObject dataEntity,
                                                        String privacyPropJson, AtomicInteger countUp) {
        // 筛选获取出当前元数据实体中所有字段为复杂类型的字段
        List<IComplexProperty> complexPropertyList =
                dataEntity.getDynamicObjectType().getProperties().getComplexProperties(false);
        // The walk matches postProcess; only how references are resolved differs.
        List<ICollectionProperty> collectionPropertyList =
                dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(false);

        // 递归次数+1
        AtomicInteger newCountUp = new AtomicInteger(countUp.intValue() + 1);

        // 复杂类型会有自己对应的实体类型，需要特殊处理
        for (IComplexProperty complexProperty : complexPropertyList) {
            // The cast requires every complex property to be a BasedataProp.
            String entityNum = ((BasedataProp) complexProperty).getBaseEntityId();
            Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>>
                    mapTemps = complexProperty.getDataEntityWalkerItems(Lists.newArrayList(dataEntity));
            for (Map.Entry<Tuple<IComplexProperty, IDataEntityType>, List<Object>> tempEntry : mapTemps.entrySet()) {
                // Because loadRefence is not called on this path, a non-empty walker list can only
                // come from data that was already in the JSON.
                if (null != tempEntry.getValue() && !tempEntry.getValue().isEmpty()) {
                    // 表示通过反序列化已经拿到了数据。
                    continue;
                }
                // Only Long ids are followed; any other type is logged and left as it is.
                Object dataValue = ((BasedataProp) complexProperty).getRefIdProp().getValue(dataEntity);
                if (dataValue instanceof Long) {
                    long dataId = (Long) dataValue;
                    // 0 means nothing was selected.
                    if (0 == dataId) {
                        // 未选择基础资料始终为0.
                        continue;
                    }

                    // 当前字段为查询字段
                    if (complexProperty instanceof QueryProp) {
                        // Query fields are looked up under the entity name of their query entity
                        // type.
                        entityNum = ((QueryEntityType) EntityMetadataCache.getDataEntityType(entityNum)).getEntityName();
                    }

                    // 递归从变动记录中查询数据
                    DynamicObject newBaseData = getFromChgRecordWithoutLoadReference(chgRecord,
                            entityNum, dataId, privacyPropJson, newCountUp);
                    // The property is set to null when no change row matches.
                    complexProperty.setValue(dataEntity, newBaseData);
                } else {
                    LOG.info("Ignore dataId: {} for non-long with property: {}, current entityNum: {}, root entityNum: {}.",
                            dataValue,
                            complexProperty.getName(),
                            entityNum,
                            dataEntity.getDataEntityType().getName());
                }
            }
        }

        // 子表、多选基础资料，也需另行处理
        for (ICollectionProperty collectionProperty : collectionPropertyList) {
            // Collections that are missing or empty need no work.
            DynamicObjectCollection items = (DynamicObjectCollection) collectionProperty.getValue(dataEntity);
            if (null == items || items.isEmpty()) {
                // 此集合属性中没有数据。
                continue;
            }

            // 多选基础资料，或子表需要进行进一步处理
            if (!(collectionProperty instanceof MulBasedataProp) && !(collectionProperty instanceof EntryProp)) {
                continue;
            }

            for (DynamicObject item : items) {
                // 子表的处理
                if (!(collectionProperty instanceof MulBasedataProp)) {
                    // Entry rows stay at the caller's depth and are processed without a depth
                    // check.
                    postProcessWithoutLoadReference(chgRecord, item, privacyPropJson, countUp);
                    continue;
                }

                // 多选基础资料的后续处理
                Long dataId = (Long) item.get("fbasedataid_id");
                Object data = item.get("fbasedataid");
                // The row is skipped when its id is missing or 0, or when its object is already
                // set.
                if (null == dataId || 0 == dataId || !Objects.isNull(data)) {
                    // dataId为0:未选择基础资料始终为0. 数据不为空，data值被加载
                    continue;
                }

                // The base entity id of the multi-select property is used, replaced by the query
                // entity's name for query fields.
                String entityNum = ((MulBasedataProp) collectionProperty).getBaseEntityId();
                if (collectionProperty instanceof MulQueryProp) {
                    entityNum = ((QueryEntityType) EntityMetadataCache.getDataEntityType(entityNum)).getEntityName();
                }

                // 递归从变动记录中查询数据
                DynamicObject newBaseData = getFromChgRecordWithoutLoadReference(chgRecord,
                        entityNum, dataId, privacyPropJson, newCountUp);
                // The resolved object, or null, is stored in the row.
                item.set("fbasedataid", newBaseData);
            }
        }
    }

    /**
     * 从变动记录中查询某条关联对象，并做拓展补充
     *
     * @param chgRecord 变动记录
     * @param entityNum 关联对象实体标识
     * @param dataId    数据实例id
     * @param countUp   深度值：调用此函数前，应当都已自增。
     * @return {@link DynamicObject} 对象实例
     */
    private static DynamicObject getFromChgRecordWithoutLoadReference(DynamicObject chgRecord, String entityNum,
                                                                      long dataId, String privacyPropJson, AtomicInteger countUp) {
        // 先从变动头部查找是否存在
        return chgRecord.getDynamicObjectCollection(KEY_PARAM_ENTRY)
                .stream()
                .filter(param -> dataId == param.getLong(PARAM_DATA_ID)
                        && HRStringUtils.equals(entityNum, param.getString(PARAM_CHG_ENTITY_NUM)))
                .findAny()
                .map(it -> {
                    // Header rows are searched first, matching both id and entity number; any one
                    // of several matches may be used.
                    String entityNumber = it.getString(PARAM_CHG_ENTITY_NUM);
                    // The matched JSON is parsed with the incremented counter and the same
                    // blacklist. If no header row matches, entryentity rows are tried, and the
                    // result is null if neither matches.
                    return parseDynamicObjectJsonWithoutLoadReference(chgRecord, it.getString(PARAM_DATA_AFTER_TAG),
                            entityNumber, privacyPropJson, countUp);
                })
                .orElseGet(() -> {
                    // 如果不存在，再从子表查询
                    return chgRecord.getDynamicObjectCollection(ENTRY_ENTITY)
                            .stream()
                            .filter(result -> dataId == result.getLong(DATA_ID)
                                    && HRStringUtils.equals(entityNum, result.getString(CHG_ENTITY_NUM)))
                            .findAny()
                            .map(it -> parseDynamicObjectJsonWithoutLoadReference(chgRecord, it.getString(DATA_AFTER_TAG),
                                    it.getString(CHG_ENTITY_NUM), privacyPropJson, countUp))
                            .orElse(null);
                });
    }

    /**
     * 反序列化一个 json 数据，传入需要序列化的数据标识
     * 注意：数据反序列化后会自动填充相应的关联对象数据
     *
     * @param data   要反序列化的元数据
     * @param formId 当前元数据标识
     * @return {@link DynamicObject} 反序列化后的数据实例
     */
    public static DynamicObject parseDynamicObjectJson(String data, String formId) {
        // Null or empty JSON returns null.
        if (null == data || HRStringUtils.isEmpty(data)) {
            return null;
        }
        try {
            // No privacy blacklist is set on this path.
            CustomDataEntityOption option = new CustomDataEntityOption();

            // 在数据内存中构建对应元数据
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);

            // 反序列化元数据
            DynamicObject dataEntity =
                    (DynamicObject) CustomDataEntitySerializer.deSerializerFromString(data, entityType, option);

            // 批量填充元数据的关联对象
            BusinessDataServiceHelper.loadRefence(new DynamicObject[]{dataEntity}, entityType);

            // 补充仍未加载的关联对象
            postProcessWithoutChgRecord(dataEntity);

            return dataEntity;
        } catch (Exception exception) {
            LOG.error("Got exception when parse DynamicObject with data: "
                    + data + ", formId: " + formId, exception);
            throw exception;
        }
    }

    /**
     * Walks the same way as postProcess but resolves each missing reference with queryOne.
     * Recursion only goes down into entry rows, so its depth is bounded by how deeply entries are
     * nested in the entity.
     */
    private static void postProcessWithoutChgRecord(DynamicObject dataEntity) {
        // 筛选获取出当前元数据实体中所有字段为复杂类型的字段
        List<IComplexProperty> complexPropertyList =
                dataEntity.getDynamicObjectType().getProperties().getComplexProperties(false);
        List<ICollectionProperty> collectionPropertyList =
                dataEntity.getDynamicObjectType().getProperties().getCollectionProperties(false);

        // 复杂类型会有自己对应的实体类型，需要特殊处理
        for (IComplexProperty complexProperty : complexPropertyList) {
            // The cast requires every complex property to be a BasedataProp.
            String entityNum = ((BasedataProp) complexProperty).getBaseEntityId();
            Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>>
                    mapTemps = complexProperty.getDataEntityWalkerItems(Lists.newArrayList(dataEntity));
            for (Map.Entry<Tuple<IComplexProperty, IDataEntityType>, List<Object>> tempEntry : mapTemps.entrySet()) {
                // References already filled by loadRefence or by the JSON are skipped.
                if (null != tempEntry.getValue() && !tempEntry.getValue().isEmpty()) {
                    // 表示通过反序列化已经拿到了数据。
                    continue;
                }
                Object dataValue = ((BasedataProp) complexProperty).getRefIdProp().getValue(dataEntity);
                // Only Long ids are looked up; other types are logged.
                if (dataValue instanceof Long) {
                    long dataId = (Long) dataValue;
                    // 0 means nothing was selected.
                    if (0 == dataId) {
                        // 未选择基础资料始终为0.
                        continue;
                    }

                    // 当前字段为查询字段
                    if (complexProperty instanceof QueryProp) {
                        // Query fields are loaded by the entity name of their query entity type.
                        entityNum = ((QueryEntityType) EntityMetadataCache.getDataEntityType(entityNum)).getEntityName();
                    }

                    // 从数据库查询关联对象
                    DynamicObject newBaseData = queryOne(dataId, entityNum);
                    // If queryOne failed, null is stored.
                    complexProperty.setValue(dataEntity, newBaseData);
                } else {
                    LOG.info("Ignore dataId: {} for non-long with property: {}, current entityNum: {}, root entityNum: {}.",
                            dataValue,
                            complexProperty.getName(),
                            entityNum,
                            dataEntity.getDataEntityType().getName());
                }
            }
        }

        // 子表、多选基础资料，也需另行处理
        for (ICollectionProperty collectionProperty : collectionPropertyList) {
            DynamicObjectCollection items = (DynamicObjectCollection) collectionProperty.getValue(dataEntity);
            // Collections that are missing or empty are skipped.
            if (null == items || items.isEmpty()) {
                // 此集合属性中没有数据。
                continue;
            }

            // 多选基础资料，或子表需要进行进一步处理
            if (!(collectionProperty instanceof MulBasedataProp) && !(collectionProperty instanceof EntryProp)) {
                continue;
            }

            for (DynamicObject item : items) {
                // 子表的处理，
                if (!(collectionProperty instanceof MulBasedataProp)) {
                    // Entry rows are processed the same way, recursing into each row.
                    postProcessWithoutChgRecord(item);
                    continue;
                }

                // 多选基础资料的后续处理
                Long dataId = (Long) item.get("fbasedataid_id");
                Object itemData = item.get("fbasedataid");
                // The row is skipped when its id is missing or 0, or when its object is already
                // loaded.
                if (null == dataId || 0 == dataId || !Objects.isNull(itemData)) {
                    // dataId为0:未选择基础资料始终为0. 数据不为空，data值被加载
                    continue;
                }

                String entityNum = ((MulBasedataProp) collectionProperty).getBaseEntityId();
                if (collectionProperty instanceof MulQueryProp) {
                    entityNum = ((QueryEntityType) EntityMetadataCache.getDataEntityType(entityNum)).getEntityName();
                }
                // 从数据库查询关联对象
                DynamicObject newBaseData = queryOne(dataId, entityNum);
                // The object loaded from the database, or null, is stored in the row.
                item.set("fbasedataid", newBaseData);
            }
        }
    }

    /**
     * 按主键查询单条数据，查询出错时返回 null
     *
     * @param pk        id
     * @param entityNum 实体标识
     * @return DynamicObject
     */
    private static DynamicObject queryOne(Object pk, String entityNum) {
        // Any RuntimeException from the load is logged with the entity and key and turned into a
        // null result, so one failed reference does not stop the walk.
        DynamicObject newBaseData = null;
        try {
            newBaseData = BusinessDataServiceHelper.loadSingle(pk, entityNum);
        } catch (RuntimeException e) {
            LOG.error("Error occurs when query {}[{}]", entityNum, pk);
        }
        return newBaseData;
    }

}
