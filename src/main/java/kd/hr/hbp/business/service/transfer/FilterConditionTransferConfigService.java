/*
 * Carries base-data references inside serialized filter conditions over to a target environment.
 * specialFieldPackaging reads the filter JSON stored in one named field of each row. It collects
 * the base-data ids that each filter row points to, fetches their identifying field values, and
 * stores them as that field bean's customValue, keyed by filter row id. validationConversionData
 * later reads that customValue back, groups the values per base-data entity, and resolves them to
 * ids in the target environment. It then either rewrites each filter row's ids in the JSON or
 * records an error for the row. Both paths find the JSON field by name and resolve filter fields
 * to base-data entities through the same helpers, sharing one MainEntityTypeUtil per call.
 */
package kd.hr.hbp.business.service.transfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 过滤条件转换服务
 */
public class FilterConditionTransferConfigService {

    private static final Log LOGGER = LogFactory.getLog(FilterConditionTransferConfigService.class);
    /**
     * Passed on to SpecialFieldTransferConfigUtil, both to load base-data field values and to
     * report row errors.
     */
    private final ITransferConfPostMicroService transferConfService;

    public FilterConditionTransferConfigService(ITransferConfPostMicroService transferConfService) {
        this.transferConfService = transferConfService;
    }

    /**
     * 填充rowDataBeanList中FieldBean的customValue属性
     *
     * @param filterEntityNumber 过滤条件中使用的单据
     * @param jsonField Json字段
     * @param rowDataBoList rowDataBeanList
     */
    public void specialFieldPackaging(String filterEntityNumber, String jsonField,
                                      List<RowDataBean> rowDataBoList) {
        // Without the filter entity, no filter field can be resolved to a base-data entity, so no
        // row's customValue is touched.
        if (HRStringUtils.isEmpty(filterEntityNumber)) {
            return;
        }

        // One instance is created per public call and handed to every helper that resolves entity
        // metadata.
        final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        // K - bd_operationtype$name,V - 基础资料标识
        Map<String, String> baseDataEntityMap = Maps.newHashMapWithExpectedSize(16);
        // K - 基础资料标识,V - 基础资料id
        Map<String, List<Object>> baseDataIdMap = Maps.newHashMapWithExpectedSize(16);
        // First pass over the rows: fills baseDataEntityMap (filter field name to base entity) and
        // baseDataIdMap (base entity to all ids used by any row). The distinct entity values
        // become the set passed to getBaseDataKeyValueMap.
        fillBaseDataEntityMapAndBaseDataIdMap(filterEntityNumber, jsonField, baseDataEntityMap,
                baseDataIdMap, rowDataBoList, mainEntityTypeUtil);
        // K - 基础资料标识|id,V - 基础资料编码|名称...,V - 基础资料字段值...
        Map<String, Map<String, Object>> baseDataKeyValueMap =
                SpecialFieldTransferConfigUtil.getBaseDataKeyValueMap(new HashSet<>(baseDataEntityMap.values()), baseDataIdMap,
                        transferConfService);

        // Second pass over the same rows. It uses the "entity|id" keyed lookup to attach
        // per-filter-row value lists as customValue. It must run after the lookup above is built.
        setRuleCustomValue(jsonField, baseDataEntityMap, baseDataKeyValueMap, rowDataBoList);
    }

    /**
     * 2.rowDataBeanList转换方案校验。
     *
     * @param entityNumber 实体标识
     * @param filterEntityNumber 过滤条件中使用的单据
     * @param jsonField 字段标识
     * @param rowDataBeanList 单条数据的FieldBean对象集合
     * @param errorMsg 错误提示
     */
    public void validationConversionData(String entityNumber, String filterEntityNumber,
                                         String jsonField,
                                         List<RowDataBean> rowDataBeanList, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        // Flow: aggregate the customValue data into per-entity field value sets, query those
        // values into a per-entity "joined values to id" map, then rewrite or reject each row in
        // validateJson.
        final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        // K - 基础资料标识, V - Map[K - 基础资料编码|名称...,V - 基础资料字段值...]
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap =
                getBaseDataKeyFieldValMap(filterEntityNumber, jsonField, rowDataBeanList, mainEntityTypeUtil);
        // Passed into queryDataResultMap and not read again in this class.
        Map<String, Map<String, String>> baseDataIdToNameMap = Maps.newHashMapWithExpectedSize(16);
        // K - 基础资料标识, V - Map[K - 基础资料编码|名称..., V - 基础资料ID]
        Map<String, Map<String, String>> queryDataResultMap = SpecialFieldTransferConfigUtil
                .queryDataResultMap(baseDataKeyFieldValMap, baseDataIdToNameMap, mainEntityTypeUtil);

        // validateJson edits rowDataBeanList in place: successful rows get new JSON in fieldValue,
        // failed rows get an error in errorMsg.
        validateJson(entityNumber, filterEntityNumber, jsonField, rowDataBeanList,
                queryDataResultMap, errorMsg, mainEntityTypeUtil);
    }

    /**
     * 填充过滤字段与基础资料标识的对应关系，以及基础资料标识与基础资料id的对应关系
     *
     * @param filterEntityNumber 过滤条件中使用的单据
     * @param jsonField JSON字段
     * @param baseDataEntityMap K - bd_operationtype$name,V - 基础资料标识
     * @param baseDataIdMap K - 基础资料标识,V - 基础资料id
     * @param rowDataBoList rowDataBeanList
     */
    private void fillBaseDataEntityMapAndBaseDataIdMap(String filterEntityNumber, String jsonField,
                                                       Map<String, String> baseDataEntityMap,
                                                       Map<String, List<Object>> baseDataIdMap, List<RowDataBean> rowDataBoList,
                                                       MainEntityTypeUtil mainEntityTypeUtil) {
        // Rows without the JSON field, or with an empty value, are skipped, so they contribute no
        // entity or id.
        for (RowDataBean rowDataBean : rowDataBoList) {
            FieldBean ruleFieldBean = getRuleFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (ruleFieldBean == null) {
                continue;
            }

            String ruleJsonStr = (String)ruleFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(ruleJsonStr)) {
                continue;
            }

            // Only filter rows that carry baseDataIds are considered; rows with plain values are
            // left out of every map.
            FilterCondition filterCondition = (FilterCondition)SerializationUtils
                    .fromJsonString(ruleJsonStr, FilterCondition.class);
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            for (SimpleFilterRow filterRow : filterRowList) {
                List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
                if (baseDataIds == null || baseDataIds.isEmpty()) {
                    continue;
                }

                String fieldName = filterRow.getFieldName();
                String baseEntityId =
                        parseFieldNameGetBaseEntityId(filterEntityNumber, filterRow.getFieldName(),
                                mainEntityTypeUtil);
                // Keyed by field name, so two filter rows on the same field share one entry. The
                // same field name always resolves to the same entity, so the last write leaves the
                // value unchanged.
                baseDataEntityMap.put(fieldName, baseEntityId);

                MainEntityType entityIdType = mainEntityTypeUtil.getMainEntityType(baseEntityId);
                // The primary key's Java type decides how the ids are stored. A String key keeps
                // them as strings; any other type is treated as long.
                String pkType =
                        entityIdType.getPrimaryKey().getPropertyType() == String.class ? "string" : "long";

                // Null values and values whose text is empty are dropped before conversion.
                List<Object> ids = baseDataIds.stream().map(FilterValue::getValue)
                        .filter(val -> val != null && HRStringUtils.isNotEmpty(val.toString()))
                        .collect(Collectors.toList());
                // The values are cast to String and parsed, e.g. "1001" becomes 1001L, so a
                // numeric key entity expects its ids as strings in the JSON.
                if (HRStringUtils.equals(pkType, "long")) {
                    ids = ids.stream().map(dimId -> Long.parseLong((String)dimId)).collect(Collectors.toList());
                }
                // 同一基础资料可能出现在多个过滤行中，id需合并
                baseDataIdMap.computeIfAbsent(baseEntityId, entityKey -> Lists.newArrayListWithCapacity(16))
                        .addAll(ids);
            }
        }
    }

    /**
     * 字段customValue数据设置
     *
     * @param jsonField JSON字段
     * @param baseDataEntityMap bd_operationtype$name,值 -> 基础资料标识
     * @param baseDataKeyValueMap K - 基础资料标识|id,
     *            V - 基础资料编码|名称...,V - 基础资料字段值...
     * @param rowDataBoList rowDataBoList
     */
    private void setRuleCustomValue(String jsonField, Map<String, String> baseDataEntityMap,
                                    Map<String, Map<String, Object>> baseDataKeyValueMap, List<RowDataBean> rowDataBoList) {
        for (RowDataBean rowDataBean : rowDataBoList) {
            FieldBean ruleFieldBean = getRuleFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (ruleFieldBean == null) {
                continue;
            }

            String ruleJsonStr = (String)ruleFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(ruleJsonStr)) {
                continue;
            }

            // Built fresh for every row, so each row's customValue holds only its own filter rows.
            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap = Maps.newHashMapWithExpectedSize(16);
            FilterCondition filterCondition = (FilterCondition)SerializationUtils
                    .fromJsonString(ruleJsonStr, FilterCondition.class);
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            for (SimpleFilterRow filterRow : filterRowList) {
                List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
                if (baseDataIds == null || baseDataIds.isEmpty()) {
                    continue;
                }
                // Relies on the first pass having mapped this field name to its base entity.
                String baseDataEntityId = baseDataEntityMap.get(filterRow.getFieldName());
                List<Map<String, Object>> baseDataKeyValues = Lists.newArrayListWithCapacity(baseDataIds.size());

                for (FilterValue baseDataId : baseDataIds) {
                    Object id = baseDataId.getValue();
                    // Matches the "base entity|id" key format of baseDataKeyValueMap, e.g.
                    // "bd_x|1001". The id is used exactly as read from the JSON.
                    String key = baseDataEntityId + "|" + id;
                    Map<String, Object> valueMap = baseDataKeyValueMap.get(key);
                    if (valueMap != null) {
                        // Each row receives its own copy of the shared value map, so later edits
                        // through one row cannot affect another. Ids without a lookup entry keep
                        // their position as an empty map.
                        baseDataKeyValues.add(HRObjectUtils.clone(valueMap));
                    } else {
                        baseDataKeyValues.add(new HashMap<>(16));
                    }
                }

                // Every filter row with ids gets an entry, even when none of its ids were found.
                // In that case the list holds only empty maps.
                baseDataKeyValuesMap.put(filterRow.getId(), baseDataKeyValues);

            }

            // 添加customValue，格式FilterRow.id:基础资料字段值集合
            ruleFieldBean.setCustomValue(baseDataKeyValuesMap);
        }
    }

    /**
     * 获取基础资料标识, keyValueMap集合
     *
     * @param filterEntityNumber 过滤条件中使用的单据
     * @param jsonField JSON字段
     * @param rowDataBeanList rowDataBeanList
     * @return K - 基础资料标识, V - Map[K - 基础资料编码|名称..., V- 基础资料字段值集合...]
     */
    private Map<String, Map<String, Set<Object>>> getBaseDataKeyFieldValMap(String filterEntityNumber,
                                                                            String jsonField, List<RowDataBean> rowDataBeanList, MainEntityTypeUtil mainEntityTypeUtil) {
        // Result shape: base entity to field key to the set of all values seen, e.g. {"bd_x":
        // {"number": {"01","02"}}} when two rows reference numbers 01 and 02.
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = Maps.newHashMapWithExpectedSize(16);
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean ruleFieldBean = getRuleFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (ruleFieldBean == null) {
                continue;
            }

            String ruleJsonStr = (String)ruleFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(ruleJsonStr)) {
                continue;
            }

            // K - FilterRow.id,V - [K - 基础资料编码|名称...,V - 基础资料字段值..]
            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap =
                    getKeyFieldValMap(ruleFieldBean.getCustomValue());

            FilterCondition filterCondition = (FilterCondition)SerializationUtils
                    .fromJsonString(ruleJsonStr, FilterCondition.class);
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            for (SimpleFilterRow filterRow : filterRowList) {
                List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
                if (baseDataIds == null || baseDataIds.isEmpty()) {
                    continue;
                }
                String baseEntityId =
                        parseFieldNameGetBaseEntityId(filterEntityNumber, filterRow.getFieldName(),
                                mainEntityTypeUtil);

                // 按字段汇总基础资料字段值
                Map<String, Set<Object>> keyFieldValMap = baseDataKeyFieldValMap
                        .getOrDefault(baseEntityId, new LinkedHashMap<>(16));
                // The lists come from customValue, looked up by the same filter row id that
                // setRuleCustomValue used as the key.
                List<Map<String, Object>> baseDataKeyValues = baseDataKeyValuesMap.get(filterRow.getId());
                for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
                    baseDataKeyValue.forEach((key, val) -> {
                        // getOrDefault plus putIfAbsent adds the set to the map only on first use.
                        // Later values go into the same set instance, which removes duplicates.
                        Set<Object> values = keyFieldValMap.getOrDefault(key, new HashSet<>(16));
                        values.add(val);
                        keyFieldValMap.putIfAbsent(key, values);
                    });
                }
                // The inner map is stored only the first time an entity appears. Later filter rows
                // keep filling the instance that is already stored.
                baseDataKeyFieldValMap.putIfAbsent(baseEntityId, keyFieldValMap);
            }
        }

        return baseDataKeyFieldValMap;
    }

    /**
     * Rewrites each row's filter JSON so that base-data ids point to target records found by key
     * values, or collects errors for the row.
     */
    private void validateJson(String entityNumber, String filterEntityNumber, String jsonField, List<RowDataBean> rowDataBeanList,
                              Map<String, Map<String, String>> queryDataResultMap,
                              Map<Object, List<TransferFieldErrPromptBo>> errorMsg, MainEntityTypeUtil mainEntityTypeUtil) {
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean ruleFieldBean = getRuleFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (ruleFieldBean == null) {
                continue;
            }

            String ruleJsonStr = (String)ruleFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(ruleJsonStr)) {
                continue;
            }

            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap =
                    getKeyFieldValMap(ruleFieldBean.getCustomValue());

            FilterCondition filterCondition = (FilterCondition)SerializationUtils
                    .fromJsonString(ruleJsonStr, FilterCondition.class);
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            StringBuilder errorMsgBuilder = new StringBuilder();
            for (SimpleFilterRow filterRow : filterRowList) {
                List<FilterValue> baseDataIds = filterRow.getBaseDataIds();
                if (baseDataIds == null || baseDataIds.isEmpty()) {
                    continue;
                }

                String baseEntityId =
                        parseFieldNameGetBaseEntityId(filterEntityNumber, filterRow.getFieldName(),
                                mainEntityTypeUtil);
                // An entity with no query results gets an empty map, so every one of its values
                // turns into an error.
                Map<String, String> keyValToIdMap = queryDataResultMap.getOrDefault(baseEntityId, new HashMap<>(10));

                List<Map<String, Object>> baseDataKeyValues = baseDataKeyValuesMap.get(filterRow.getId());
                List<String> transferIds = Lists.newArrayListWithCapacity(10);
                // The index i is shared between baseDataKeyValues and baseDataIds, so the error is
                // reported against the FilterValue at the same position.
                for (int i = 0; i < baseDataKeyValues.size(); i++) {
                    Map<String, Object> baseDataKeyValue = baseDataKeyValues.get(i);
                    List<String> values = baseDataKeyValue.values().stream().map(Objects::toString)
                            .collect(Collectors.toList());
                    // The lookup key is the map's values joined with "|" in iteration order, e.g.
                    // {number:"01", name:"A"} gives "01|A".
                    String key = String.join("|", values);
                    // An id without a source record has an empty map and resolves to nothing.
                    String id = baseDataKeyValue.isEmpty() ? null : keyValToIdMap.get(key);
                    if (HRStringUtils.isEmpty(id)) {
                        // 目标环境不存在当前基础资料数据，记录错误信息
                        Optional<String> numberOp = SpecialFieldTransferConfigUtil.findNumberValue(baseDataKeyValue);
                        SpecialFieldTransferConfigUtil.buildCustomErrorMsg(baseEntityId, numberOp.orElse(""),
                                baseDataIds.get(i).getId(), errorMsgBuilder, mainEntityTypeUtil);
                    } else {
                        transferIds.add(id);
                    }
                }

                // 存在错误信息，则不进行后续操作
                if (errorMsgBuilder.length() > 0) {
                    // errorMsgBuilder lives for the whole row, so after the first failing filter
                    // row every later filter row is also left unrewritten.
                    continue;
                }
                // Reached only when every value of this filter row resolved, so transferIds lines
                // up one-to-one with the original values.
                List<FilterValue> transferBaseDataIds = getFilterValues(filterRow, transferIds);

                filterRow.setBaseDataIds(transferBaseDataIds);
            }

            // A row is all-or-nothing: with any error the JSON is left unchanged and only the
            // error is recorded.
            if (errorMsgBuilder.length() > 0) {
                addErrorMsg(entityNumber, rowDataBean, ruleFieldBean, errorMsgBuilder, errorMsg);
            } else {
                // The filter rows changed through setBaseDataIds are part of filterCondition, so
                // serializing it carries the new ids.
                ruleFieldBean.setFieldValue(SerializationUtils.toJsonString(filterCondition));
            }
        }

    }

    /**
     * Builds the replacement values by position: each new FilterValue keeps the original entry's
     * id at index i and takes the target id at index i as its value.
     */
    private List<FilterValue> getFilterValues(SimpleFilterRow filterRow, List<String> transferIds) {
        List<FilterValue> originalBaseDataIds = filterRow.getBaseDataIds();

        List<FilterValue> transferBaseDataIds = Lists.newArrayListWithCapacity(transferIds.size());
        for (int i = 0; i < transferIds.size(); i++) {
            FilterValue filterValue = new FilterValue();
            filterValue.setId(originalBaseDataIds.get(i).getId());
            filterValue.setValue(transferIds.get(i));
            transferBaseDataIds.add(filterValue);
        }
        return transferBaseDataIds;
    }

    private void addErrorMsg(String entityNumber, RowDataBean rowDataBean, FieldBean fieldBean, StringBuilder errorMsgBuilder,
                             Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        // Drops the builder's last character and wraps the rest in square brackets before storing
        // it on the field bean.
        fieldBean.setCustomErrorMsg("[" + errorMsgBuilder.substring(0, errorMsgBuilder.length() - 1) + "]");
        SpecialFieldTransferConfigUtil
                .addErrorMsg(entityNumber, rowDataBean, fieldBean, errorMsg, transferConfService);
    }

    /**
     * Returns the first field bean whose name equals jsonField, or null when the row has none.
     */
    private FieldBean getRuleFieldBean(String jsonField, List<FieldBean> fieldBeanList) {
        return fieldBeanList.stream()
                .filter(fieldBean -> HRStringUtils.equals(jsonField, fieldBean.getFieldName())).findFirst()
                .orElse(null);
    }

    /**
     * customValue格式验证
     *
     * @param keyFieldMapObj keyFieldMapObj
     */
    private Map<String, List<Map<String, Object>>> getKeyFieldValMap(Object keyFieldMapObj) {
        // Any customValue that is not a Map, including null, is treated as an empty mapping.
        if (keyFieldMapObj instanceof Map) {
            return (Map<String, List<Map<String, Object>>>)keyFieldMapObj;
        }
        return new HashMap<>(16);
    }

    /**
     * 解析fieldName,获取基础资料标识
     *
     */
    private String parseFieldNameGetBaseEntityId(String filterEntityNumber, String fieldName,
                                                 MainEntityTypeUtil mainEntityTypeUtil) {
        // Field names with a dot refer to a property reached through another entity; plain names
        // are read directly as a BasedataProp of the filter entity.
        MainEntityType filterEntityType = mainEntityTypeUtil.getMainEntityType(filterEntityNumber);
        List<String> joinEntityNumbers = Lists.newArrayListWithCapacity(10);
        if (fieldName.contains(".")) {
            // 子单据字段
            MainEntityType mainEntityType = filterEntityType;

            // 获取连接单据标识Entity
            if (filterEntityType instanceof QueryEntityType) {
                // For a query entity, dotted names are resolved against its main entity unless
                // their first segment names one of its join entities.
                mainEntityType = ((QueryEntityType)filterEntityType).getMainEntityType();
                joinEntityNumbers = ((QueryEntityType)filterEntityType).getAllJoinEntityType().stream()
                        .map(DynamicObjectType::getName).collect(Collectors.toList());
            }

            // 获取子单据标识
            String[] fieldNameSp = fieldName.split("\\.");
            // A join-entity prefix is removed and the rest is resolved on that entity, e.g.
            // "join1.org.name" becomes "org.name" on join1.
            if (joinEntityNumbers.contains(fieldNameSp[0])) {
                MainEntityType subEntityType =
                        mainEntityTypeUtil.getMainEntityType(fieldNameSp[0]);
                return getBaseEntityId(subEntityType, fieldName.substring(fieldName.indexOf(".") + 1),
                        mainEntityTypeUtil);
            } else {
                return getBaseEntityId(mainEntityType, fieldName, mainEntityTypeUtil);
            }
        } else {
            // The cast assumes every plain field name used with baseDataIds is a single base-data
            // property.
            BasedataProp baseDataProp = (BasedataProp)filterEntityType.getProperty(fieldName);
            return baseDataProp.getBaseEntityId();
        }
    }

    /**
     * Walks a dotted path through base-data properties and returns the base entity of the last
     * property before the final segment.
     */
    private String getBaseEntityId(MainEntityType entityType, String fieldName,
                                   MainEntityTypeUtil mainEntityTypeUtil) {
        // Only the first segment is looked up on the current entity. Its base entity, from either
        // a single or a multi base-data property, feeds the next step.
        String[] fieldNameSp = fieldName.split("\\.");
        DynamicProperty property = entityType.getProperty(fieldNameSp[0]);
        String baseDataId = null;
        if (property instanceof BasedataProp) {
            baseDataId = ((BasedataProp)property).getBaseEntityId();
        } else if (property instanceof MulBasedataProp) {
            baseDataId = ((MulBasedataProp)property).getBaseEntityId();
        }

        // With two segments such as "org.name", the base entity of "org" is the answer, since the
        // last segment is a field on that entity.
        if (fieldNameSp.length <= 2) {
            return baseDataId;
        }
        // Longer paths recurse into the referenced entity with the first segment removed. For
        // example, "org.parent.name" continues as "parent.name" on org's base entity.
        MainEntityType subEntityType = mainEntityTypeUtil.getMainEntityType(baseDataId);
        return getBaseEntityId(subEntityType, fieldName.substring(fieldName.indexOf(".") + 1),
                mainEntityTypeUtil);
    }
}
