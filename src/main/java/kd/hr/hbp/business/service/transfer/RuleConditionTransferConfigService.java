/*
 * Converts the rule-condition JSON held in one named field of each row between base-data IDs and
 * key field values, in two phases. specialFieldPackaging parses every row's conditions and
 * collects the referenced IDs per base-data entity. It asks SpecialFieldTransferConfigUtil and the
 * transfer service for their key values, then stores them on the field bean as a custom value.
 * validationConversionData reads that custom value back and looks up matching IDs. It then
 * rewrites each condition's param, value, objectId and display texts, and either saves the
 * rewritten JSON or records an error for the row. The conversion phase therefore depends on the
 * custom-value layout built by the packaging phase: a "baseDataKeyValuesMap" keyed by condition
 * index, and an "itemNumberMap". The isDynamicPermScheme flag adds a parallel mapping between rule
 * parameter IDs and hrcs_dynaruleitem numbers.
 */
package kd.hr.hbp.business.service.transfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class RuleConditionTransferConfigService {
    private static final Log LOGGER  = LogFactory.getLog(RuleConditionTransferConfigService.class);

    /**
     * Passed through to SpecialFieldTransferConfigUtil, both for the key-value lookup in the
     * packaging phase and for recording errors in the conversion phase.
     */
    private final ITransferConfPostMicroService transferConfService;
    /**
     * When true, every condition's param is handled as a numeric hrcs_dynaruleitem id, so a
     * non-numeric param makes Long.parseLong throw in the packaging phase.
     */
    private final boolean isDynamicPermScheme;
    /**
     * Shared by all methods to resolve entity metadata, both to derive base-data numbers from
     * params and to read a base-data entity's primary key type.
     */
    private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    /**
     * Delegates nothing to the other constructor; it just leaves the dynamic permission scheme
     * handling switched off.
     */
    public RuleConditionTransferConfigService(ITransferConfPostMicroService transferConfService) {
        this.transferConfService = transferConfService;
        this.isDynamicPermScheme = false;
    }

    public RuleConditionTransferConfigService(ITransferConfPostMicroService transferConfService, boolean isDynamicPermScheme) {
        this.transferConfService = transferConfService;
        this.isDynamicPermScheme = isDynamicPermScheme;
    }

    /**
     * The three steps must run in this order: collect IDs per entity, query their key values, then
     * attach per-condition lists to each row. Rows without the field or with empty JSON are
     * skipped and get no custom value.
     */
    public void specialFieldPackaging(String jsonField, List<RowDataBean> rowDataBoList) {
        Map<String, String> baseDataEntityMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, List<Object>> baseDataIdMap = Maps.newHashMapWithExpectedSize(16);
        List<Long> ruleParamIds = Lists.newArrayListWithCapacity(10);
        // Fills all three collections in place; baseDataEntityMap maps each condition param to the
        // entity its IDs belong to.
        fillBaseDataEntityMapAndBaseDataIdMap(jsonField, baseDataEntityMap, baseDataIdMap, ruleParamIds, rowDataBoList);
        Map<String, Map<String, Object>> baseDataKeyValueMap = this.getBaseDataKeyValueMap(baseDataEntityMap, baseDataIdMap, ruleParamIds);
        setRuleCustomValue(jsonField, baseDataEntityMap, baseDataKeyValueMap, rowDataBoList);
    }

    /**
     * The result maps row keys, as chosen by SpecialFieldTransferConfigUtil.addErrorMsg, to error
     * prompts. Rows with no error get their condition field value replaced in place, so callers
     * read the converted JSON from rowDataBeanList rather than from the return value.
     */
    public Map<Object, List<TransferFieldErrPromptBo>> validationConversionData(String entityNumber,
                                                                                String jsonField,
                                                                                RowDataBean entityRowDataBean,
                                                                                List<RowDataBean> rowDataBeanList) {
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = getBaseDataKeyFieldValMap(jsonField, rowDataBeanList);
        // Handed empty to queryDataResultMap and read later for display names of the matched IDs.
        Map<String, Map<String, String>> baseDataIdToNameMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, String>> queryDataResultMap = SpecialFieldTransferConfigUtil.queryDataResultMap(baseDataKeyFieldValMap,
                baseDataIdToNameMap, mainEntityTypeUtil);
        // Struct numbers of matched admin orgs, keyed by ID; replaceBaseDataId uses them for
        // haos_adminorghrf7 conditions.
        Map<String, String> adminOrgStructNumberMap = SpecialFieldTransferConfigUtil.queryAdminOrgStructNumber(queryDataResultMap);
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);
        validateJson(entityNumber, jsonField, entityRowDataBean, rowDataBeanList, queryDataResultMap,
                adminOrgStructNumberMap, baseDataIdToNameMap, errorMsg);
        return errorMsg;
    }

    // 获取目标表示和按照基础数据分组
    private void fillBaseDataEntityMapAndBaseDataIdMap(String jsonField,
                                                       Map<String, String> baseDataEntityMap,
                                                       Map<String, List<Object>> baseDataIdMap,
                                                       List<Long> ruleParamIds,
                                                       List<RowDataBean> rowDataBoList) {
        for (RowDataBean rowDataBean : rowDataBoList) {
            FieldBean conditionFieldBean = getConditionFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (conditionFieldBean == null) {
                continue;
            }
            String conditionJson = (String) conditionFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(conditionJson)) {
                continue;
            }
            // The same JSON is parsed again by each later phase, so every phase walks the
            // condition list in the same order.
            RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
            for (ConditionInfo conditionInfo : ruleConditionInfo.getConditionList()) {
                String param = conditionInfo.getParam();
                String baseDataNumber = getBaseDataNumber(conditionInfo, mainEntityTypeUtil);
                // One entry is added per condition, so a parameter used twice appears twice; the
                // later "in" query and map insert tolerate the duplicates.
                if (isDynamicPermScheme) {
                    ruleParamIds.add(Long.parseLong(param));
                }
                // 条件本身是目标
                if (conditionInfo.isTarget()) {
                    // Only the part after the last underscore is kept as the ID, for example
                    // "x_y_42" gives 42. getOrDefault plus putIfAbsent appends to an existing list
                    // in place, or stores the new list the first time.
                    int index = param.lastIndexOf("_");
                    String targetId = param.substring(index + 1);
                    List<Object> ids = baseDataIdMap.getOrDefault("brm_target", new ArrayList<>(10));
                    ids.add(Long.parseLong(targetId));
                    baseDataIdMap.putIfAbsent("brm_target", ids);
                    baseDataEntityMap.put(param, "brm_target");
                }
                // A null or empty number comes from a value type other than 2 or 3, or from a
                // param type that is not base data; such conditions carry no IDs to convert.
                if (HRStringUtils.isEmpty(baseDataNumber)) {
                    continue;
                }
                // This overwrites the brm_target mapping from the target branch with the derived
                // number. For value type 3 that number is also brm_target, so the mapping stays
                // the same.
                baseDataEntityMap.put(param, baseDataNumber);
                // 和目标进行比较
                boolean isTarget = "3".equals(conditionInfo.getValueType());
                // getBaseDataNumber returns brm_target for value type 3, so this branch always
                // files the value's trailing ID under brm_target.
                if (isTarget) {
                    String value = conditionInfo.getValue();
                    if (HRStringUtils.isNotEmpty(value)) {
                        int index = value.lastIndexOf("_");
                        String targetId = value.substring(index + 1);
                        List<Object> ids = baseDataIdMap.getOrDefault(baseDataNumber, new ArrayList<>(10));
                        ids.add(Long.parseLong(targetId));
                        baseDataIdMap.putIfAbsent(baseDataNumber, ids);
                    }
                } else {
                    List<Object> ids = new ArrayList<>(10);
                    // For haos_adminorghrf7 the IDs live in objectId, because value may hold
                    // struct numbers for some operators. For other entities they live in value.
                    // Both are comma lists, for example "1,2".
                    if (HRStringUtils.equals(baseDataNumber, "haos_adminorghrf7")) {
                        String objectId = conditionInfo.getObjectId();
                        if (HRStringUtils.isNotEmpty(objectId)) {
                            ids = Arrays.stream(objectId.split(",")).collect(Collectors.toList());
                        }
                    } else {
                        String value = conditionInfo.getValue();
                        if (HRStringUtils.isNotEmpty(value)) {
                            ids = Arrays.stream(value.split(",")).collect(Collectors.toList());
                        }
                    }
                    MainEntityType entityIdType = mainEntityTypeUtil.getMainEntityType(baseDataNumber);
                    // The split strings are converted to Long only when the entity's primary key
                    // is not a String, so "1,2" becomes [1L, 2L] for long keys. A non-numeric part
                    // throws NumberFormatException.
                    String pkType = entityIdType.getPrimaryKey().getPropertyType() == String.class ? "string" : "long";
                    if (HRStringUtils.equals(pkType, "long")) {
                        ids = ids.stream().map(dimId -> Long.parseLong((String) dimId)).collect(Collectors.toList());
                    }
                    // The IDs from all rows are merged per entity without removing duplicates, so
                    // the lookup runs once per entity.
                    List<Object> allIds = baseDataIdMap.getOrDefault(baseDataNumber, new ArrayList<>(10));
                    allIds.addAll(ids);
                    baseDataIdMap.putIfAbsent(baseDataNumber, allIds);
                }
            }
        }
    }

    // 动态权限方案规则ID转编号
    private Map<String, Map<String, Object>> getBaseDataKeyValueMap(Map<String, String> baseDataEntityMap,
                                                                    Map<String, List<Object>> baseDataIdMap,
                                                                    List<Long> ruleParamIds) {
        // The returned map is read later with keys of the form "entity|id", for example
        // "brm_target|42".
        Map<String, Map<String, Object>> baseDataKeyValueMap = SpecialFieldTransferConfigUtil.getBaseDataKeyValueMap(new HashSet<>(baseDataEntityMap.values()),
                baseDataIdMap, transferConfService);
        if (!ruleParamIds.isEmpty()) {
            HRBaseServiceHelper ruleParamItemHelper = new HRBaseServiceHelper("hrcs_dynaruleitem");
            // Only id and number are needed, because the conversion phase matches rule parameter
            // items by number.
            DynamicObjectCollection ruleParamItemCol = ruleParamItemHelper.queryOriginalCollection("id, number", new QFilter[]{new QFilter("id", "in", ruleParamIds)});
            Map<Object, DynamicObject> idDyMap = ruleParamItemCol.stream().collect(Collectors.toMap(dy -> dy.get("id"), Function.identity()));
            // Loops over the requested IDs rather than the query result. Keys use the Long's
            // string form, so they match the raw param strings used in setRuleCustomValue, for
            // example "hrcs_dynaruleitem|1001".
            for (Object itemId : ruleParamIds) {
                DynamicObject dynamicObject = idDyMap.get(itemId);
                String key = "hrcs_dynaruleitem" + "|" + itemId;
                Map<String, Object> dimValueMap = new LinkedHashMap<>(16);
                dimValueMap.put("number", dynamicObject == null ? null : dynamicObject.get("number"));
                baseDataKeyValueMap.put(key, dimValueMap);
            }
        }
        return baseDataKeyValueMap;
    }

    /**
     * Builds, for each row, a list of cloned key-value maps per condition index plus a
     * param-to-item-number map, and stores both as the field's custom value. Cloning gives each
     * condition its own map, so shared entries from the lookup map are never aliased.
     */
    private void setRuleCustomValue(String jsonField, Map<String, String> baseDataEntityMap, Map<String, Map<String, Object>> baseDataKeyValueMap, List<RowDataBean> rowDataBoList) {
        for (RowDataBean rowDataBean : rowDataBoList) {
            FieldBean conditionFieldBean = getConditionFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (conditionFieldBean == null) {
                continue;
            }
            String conditionJson = (String) conditionFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(conditionJson)) {
                continue;
            }
            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, String> itemNumberMap = Maps.newHashMapWithExpectedSize(16);
            RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
            for (ConditionInfo conditionInfo : ruleConditionInfo.getConditionList()) {
                String param = conditionInfo.getParam();
                String baseDataNumber = getBaseDataNumber(conditionInfo, mainEntityTypeUtil);
                // 动态权限方案中的规则参数为hrcs_dynaruleitem
                if (isDynamicPermScheme) {
                    // Depends on getBaseDataKeyValueMap having added an entry for every param
                    // collected in the packaging loop.
                    Map<String, Object> keyValMap = baseDataKeyValueMap.get("hrcs_dynaruleitem" + "|" + param);
                    String itemNumber = (String) keyValMap.get("number");
                    itemNumberMap.put(param, itemNumber);
                }
                // This is the entity recorded for this param during collection; it becomes the key
                // prefix for fixed-value IDs.
                String baseDataEntityId = baseDataEntityMap.get(param);
                List<Map<String, Object>> baseDataKeyValues = Lists.newArrayListWithCapacity(10);
                // param 是目标
                if (conditionInfo.isTarget()) {
                    baseDataNumber = "brm_target";
                    String targetParam = conditionInfo.getParam();
                    if (HRStringUtils.isNotEmpty(targetParam)) {
                        int index = targetParam.lastIndexOf("_");
                        String targetId = targetParam.substring(index + 1);
                        String key = baseDataNumber + "|" + targetId;
                        Map<String, Object> valueMap = baseDataKeyValueMap.get(key);
                        if (valueMap != null) {
                            baseDataKeyValues.add(HRObjectUtils.clone(valueMap));
                        }
                    }
                }
                // For a target param this never skips, because baseDataNumber was just set to
                // brm_target.
                if (HRStringUtils.isEmpty(baseDataNumber)) {
                    continue;
                }
                boolean isTarget = "3".equals(conditionInfo.getValueType());
                if (isTarget) {
                    String value = conditionInfo.getValue();
                    if (HRStringUtils.isNotEmpty(value)) {
                        int index = value.lastIndexOf("_");
                        String targetId = value.substring(index + 1);
                        String key = baseDataNumber + "|" + targetId;
                        Map<String, Object> valueMap = baseDataKeyValueMap.get(key);
                        if (valueMap != null) {
                            baseDataKeyValues.add(HRObjectUtils.clone(valueMap));
                        }
                    }
                } else if (!conditionInfo.isTarget()) {
                    List<String> ids = new ArrayList<>(10);
                    if (HRStringUtils.equals(baseDataNumber, "haos_adminorghrf7")) {
                        String objectId = conditionInfo.getObjectId();
                        if (HRStringUtils.isNotEmpty(objectId)) {
                            ids = Arrays.stream(objectId.split(",")).collect(Collectors.toList());
                        }
                    } else {
                        String value = conditionInfo.getValue();
                        if (HRStringUtils.isNotEmpty(value)) {
                            ids = Arrays.stream(value.split(",")).collect(Collectors.toList());
                        }
                    }
                    // An ID with no lookup entry is only logged. The list then holds fewer entries
                    // than the comma list has IDs.
                    for (String id : ids) {
                        String key = baseDataEntityId + "|" + id;
                        Map<String, Object> valueMap = baseDataKeyValueMap.get(key);
                        if (valueMap != null) {
                            baseDataKeyValues.add(HRObjectUtils.clone(valueMap));
                        } else {
                            LOGGER.debug("RuleConditionTransferConfigService setRuleCustomValue baseDataKeyValueMap get null, key: {}", key);
                        }
                    }
                }
                // The list is stored even when it is empty, so every processed condition index has
                // an entry in the conversion phase.
                baseDataKeyValuesMap.put(String.valueOf(conditionInfo.getIndex()), baseDataKeyValues);
            }
            // This layout, with keys "baseDataKeyValuesMap" and "itemNumberMap", is what
            // getBaseDataKeyFieldValMap and validateJson read back.
            Map<String, Object> cutomValueMap = Maps.newHashMapWithExpectedSize(2);
            cutomValueMap.put("baseDataKeyValuesMap", baseDataKeyValuesMap);
            cutomValueMap.put("itemNumberMap", itemNumberMap);
            conditionFieldBean.setCustomValue(cutomValueMap);
        }
    }

    /**
     * Merges every condition's key-value maps into entity, then key field, then the set of values
     * across all rows. For example, {number:A} and {number:B} on one entity become entity →
     * {number: {A, B}}. queryDataResultMap uses this to batch its lookups.
     */
    private Map<String, Map<String, Set<Object>>> getBaseDataKeyFieldValMap(String jsonField, List<RowDataBean> rowDataBeanList) {
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = Maps.newHashMapWithExpectedSize(16);
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean conditionFieldBean = getConditionFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (conditionFieldBean == null) {
                continue;
            }
            // 条件字段
            String conditionJson = (String) conditionFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(conditionJson)) {
                continue;
            }
            // A custom value that is not a Map, including null, yields an empty map here.
            Map<String, Object> cutomValueMap = getCustomValue(conditionFieldBean.getCustomValue());
            Map<String, String> itemNumberMap = (Map<String, String>) cutomValueMap.get("itemNumberMap");
            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap = (Map<String, List<Map<String, Object>>>) cutomValueMap.get("baseDataKeyValuesMap");
            LOGGER.debug("RuleConditionTransferConfigService getBaseDataKeyFieldValMap baseDataKeyValuesMap: {}", baseDataKeyValuesMap);
            RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
            for (ConditionInfo conditionInfo : ruleConditionInfo.getConditionList()) {
                String param = conditionInfo.getParam();
                String baseDataNumber = getBaseDataNumber(conditionInfo, mainEntityTypeUtil);
                // Collects the item numbers of all rule parameters, so the conversion phase can
                // map them back to IDs by number.
                if (isDynamicPermScheme) {
                    Map<String, Set<Object>> ruleItemValMap = baseDataKeyFieldValMap.getOrDefault("hrcs_dynaruleitem", new LinkedHashMap<>(16));
                    Set<Object> numberVals = ruleItemValMap.getOrDefault("number", new HashSet<>(16));
                    numberVals.add(itemNumberMap.get(param));
                    ruleItemValMap.putIfAbsent("number", numberVals);
                    baseDataKeyFieldValMap.putIfAbsent("hrcs_dynaruleitem", ruleItemValMap);
                }
                // param 是目标
                if (conditionInfo.isTarget()) {
                    baseDataNumber = "brm_target";
                }
                if (HRStringUtils.isEmpty(baseDataNumber)) {
                    continue;
                }
                // LinkedHashMap keeps the key fields in first-seen order.
                Map<String, Set<Object>> keyFieldValMap = baseDataKeyFieldValMap.getOrDefault(baseDataNumber, new LinkedHashMap<>(16));
                List<Map<String, Object>> baseDataKeyValues = baseDataKeyValuesMap.get(String.valueOf(conditionInfo.getIndex()));
                LOGGER.debug("RuleConditionTransferConfigService getBaseDataKeyFieldValMap baseDataKeyValues: {}", baseDataKeyValues);
                for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
                    // Entries are skipped when null; only non-null key-value maps feed the query.
                    if (baseDataKeyValue == null) {
                        LOGGER.debug("RuleConditionTransferConfigService getBaseDataKeyFieldValMap is null, rowDataBeanId: {}, baseDataNumber: {}, value: {}",
                                rowDataBean.getRowPkId(), conditionInfo.getBaseDataNumber(), conditionInfo.getValue());
                        continue;
                    }
                    baseDataKeyValue.forEach((key, val) -> {
                        Set<Object> values = keyFieldValMap.getOrDefault(key, new HashSet<>(16));
                        values.add(val);
                        keyFieldValMap.putIfAbsent(key, values);
                    });
                }
                baseDataKeyFieldValMap.putIfAbsent(baseDataNumber, keyFieldValMap);
            }
        }
        return baseDataKeyFieldValMap;
    }

    /**
     * Works one row at a time. All condition errors in a row go into one builder. Once it is
     * non-empty, replaceBaseDataId returns early for every later condition in that row, so the row
     * is either fully rewritten or only reported.
     */
    private void validateJson(String entityNumber,
                              String jsonField,
                              RowDataBean entityRowDataBean,
                              List<RowDataBean> rowDataBeanList,
                              Map<String, Map<String, String>> queryDataResultMap,
                              Map<String, String> adminOrgStructNumberMap,
                              Map<String, Map<String, String>> baseDataIdToNameMap,
                              Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean conditionFieldBean = getConditionFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (conditionFieldBean == null) {
                continue;
            }
            // 条件字段
            String conditionJson = (String) conditionFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(conditionJson)) {
                continue;
            }
            Map<String, Object> cutomValueMap = getCustomValue(conditionFieldBean.getCustomValue());
            Map<String, String> itemNumberMap = (Map<String, String>) cutomValueMap.get("itemNumberMap");
            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap = (Map<String, List<Map<String, Object>>>) cutomValueMap.get("baseDataKeyValuesMap");
            RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleConditionInfo.class);
            // 同一个字段多个ID转换异常提示，都拼接到一起
            StringBuilder errorMsgBuilder = new StringBuilder();
            for (ConditionInfo conditionInfo : ruleConditionInfo.getConditionList()) {
                String param = conditionInfo.getParam();
                String baseDataNumber = getBaseDataNumber(conditionInfo, mainEntityTypeUtil);
                if (isDynamicPermScheme) {
                    // queryDataResultMap maps an item number to its ID here. A number with no
                    // match produces an error, and the condition is left unconverted.
                    Map<String, String> ruleItemValueMap = queryDataResultMap.getOrDefault("hrcs_dynaruleitem", new HashMap<>(16));
                    String itemNumber = itemNumberMap.get(param);
                    String ruleItemId = ruleItemValueMap.get(itemNumber);
                    if (ruleItemId == null) {
                        SpecialFieldTransferConfigUtil.buildCustomErrorMsg("hrcs_dynaruleitem", itemNumber, param, errorMsgBuilder, mainEntityTypeUtil);
                        continue;
                    }
                    // The param is replaced with the matched ID before the target check, so
                    // isTarget reads the new param.
                    conditionInfo.setParam(ruleItemId);
                }
                // param 是目标
                if (conditionInfo.isTarget()) {
                    baseDataNumber = "brm_target";
                }
                if (HRStringUtils.isEmpty(baseDataNumber)) {
                    continue;
                }
                // The map goes from the key values, joined with "|", to the matched ID for this
                // entity; a missing entity gives an empty map, so every lookup fails.
                Map<String, String> keyValToIdMap = queryDataResultMap.getOrDefault(baseDataNumber, new HashMap<>(16));
                replaceBaseDataId(conditionInfo, baseDataKeyValuesMap, keyValToIdMap, baseDataNumber, adminOrgStructNumberMap, baseDataIdToNameMap, errorMsgBuilder);
            }
            // 有异常提示
            if (errorMsgBuilder.length() > 0) {
                addErrorMsg(entityNumber, entityRowDataBean, rowDataBean, conditionFieldBean, errorMsgBuilder, errorMsg);
            } else {
                // 校验通过，用转换后的条件更新条件字段
                conditionFieldBean.setFieldValue(SerializationUtils.toJsonString(ruleConditionInfo));
            }
        }
    }

    // 基础数据转换为ID
    private void replaceBaseDataId(ConditionInfo conditionInfo,
                                   Map<String, List<Map<String, Object>>> baseDataKeyValuesMap,
                                   Map<String, String> keyValToIdMap,
                                   String baseDataNumber,
                                   Map<String, String> adminOrgStructNumberMap,
                                   Map<String, Map<String, String>> baseDataIdToNameMap,
                                   StringBuilder errorMsgBuilder) {
        Map<String, String> idToNameMap = baseDataIdToNameMap.get(baseDataNumber);
        List<Map<String, Object>> baseDataKeyValues = baseDataKeyValuesMap.get(String.valueOf(conditionInfo.getIndex()));
        List<String> transferIds = Lists.newArrayListWithCapacity(10);
        List<String> transferNames = Lists.newArrayListWithCapacity(10);
        // 校验基础数据是否有对应ID再转换
        validateBaseDataId(baseDataNumber, conditionInfo, keyValToIdMap, idToNameMap, baseDataKeyValues, transferIds, transferNames, errorMsgBuilder);
        if (errorMsgBuilder.length() > 0) {
            return;
        }
        String idStr = "";
        boolean isTarget = "3".equals(conditionInfo.getValueType());
        // param是目标
        if (conditionInfo.isTarget()) {
            if (!transferIds.isEmpty()) {
                // Target IDs are rebuilt with the current tenant and account as prefix. For tenant
                // t, account a and ID 42 this gives "t_a_42", matching the trailing-segment
                // parsing used when IDs are collected.
                idStr = RequestContext.get().getTenantId() + "_" + RequestContext.get().getAccountId() + "_" + transferIds.get(0);
            }
            conditionInfo.setParam(idStr);
            conditionInfo.setDisplayParam(transferNames.isEmpty() ? "" : transferNames.get(0));
        }
        // 条件和目标比较
        if (isTarget) {
            // 如果param和value都是目标的情况下, 第一个ID为param
            int idIndex = transferIds.size() > 1 && conditionInfo.isTarget() ? 1 : 0;
            if (!transferIds.isEmpty()) {
                idStr = RequestContext.get().getTenantId() + "_" + RequestContext.get().getAccountId() + "_" + transferIds.get(idIndex);
            }
            conditionInfo.setValue(idStr);
            conditionInfo.setDisplayValue(transferNames.isEmpty() ? "" : transferNames.get(idIndex));
        }
        // 条件和固定值比较
        if (!isTarget && !conditionInfo.isTarget()) {
            // A fixed value becomes a comma list of matched IDs, with the names joined the same
            // way for display.
            idStr = String.join(",", transferIds);
            String nameStr = String.join(",", transferNames);
            if (HRStringUtils.equals(baseDataNumber, "haos_adminorghrf7")) {
                conditionInfo.setObjectId(idStr);
                // Struct numbers are looked up per matched ID, in the same order; an ID with no
                // struct number contributes "null".
                String structNumber = transferIds.stream().map(adminOrgStructNumberMap::get).collect(Collectors.joining(","));
                conditionInfo.setObjectNumber(structNumber);
                // operator is_or_is_sub, not_is_or_is_sub
                if (HRStringUtils.equals(conditionInfo.getOperators(), RuleOperatorEnum.IS_OR_IS_SUB.getValue()) ||
                        HRStringUtils.equals(conditionInfo.getOperators(), RuleOperatorEnum.NOT_IS_OR_IS_SUB.getValue())) {
                    conditionInfo.setValue(structNumber);
                } else {
                    conditionInfo.setValue(idStr);
                }
            } else {
                conditionInfo.setValue(idStr);
            }
            conditionInfo.setDisplayValue(nameStr);
        }
    }

    // 校验基础数据是否有对应ID
    private void validateBaseDataId(String baseDataNumber,
                                    ConditionInfo conditionInfo,
                                    Map<String, String> keyValToIdMap,
                                    Map<String, String> idToNameMap,
                                    List<Map<String, Object>> baseDataKeyValues,
                                    List<String> transferIds,
                                    List<String> transferNames,
                                    StringBuilder errorMsgBuilder) {
        boolean isTarget = "3".equals(conditionInfo.getValueType());
        // 规则条件中可能存在多个ID，如param和value都是比较目标, param为目标, value为字段的情况也会存在多个ID
        List<String> currentTargetIds = Arrays.stream(conditionInfo.getParam().split(",")).collect(Collectors.toList());
        List<String> currentConditionIds = conditionInfo.getValue() == null ? new ArrayList<String>()
                : Arrays.stream(conditionInfo.getValue().split(",")).collect(Collectors.toList());
        for (int i = 0; i < baseDataKeyValues.size(); i++) {
            Map<String,Object> baseDataKeyValue = baseDataKeyValues.get(i);
            if (baseDataKeyValue == null) {
                // 忽略为null的数据
                continue;
            }
            List<String> values = baseDataKeyValue.values().stream().map(Objects::toString).collect(Collectors.toList());
            String key = String.join("|", values);
            String id = keyValToIdMap.get(key);
            if (HRStringUtils.isEmpty(id)) {
                // With a target param, a miss at index 0 reports the param's trailing ID and moves
                // on. A miss at a later index on a target value reports the value's trailing ID
                // and stops the loop. Any other miss falls through to the generic error below.
                if (conditionInfo.isTarget()) {
                    // currentTargetIds 和 currentConditionIds 的顺序和 baseDataKeyValues 的顺序是一致的
                    if (i == 0) {
                        Optional<String> numberOp = SpecialFieldTransferConfigUtil.findNumberValue(baseDataKeyValue);
                        // 异常提示只取"_"分割后的最后一段ID
                        String targetId = getTargetId(currentTargetIds.get(0));
                        SpecialFieldTransferConfigUtil.buildCustomErrorMsg(baseDataNumber, numberOp.orElse(""), targetId, errorMsgBuilder, mainEntityTypeUtil);
                        continue;
                    } else {
                        if (isTarget) {
                            Optional<String> numberOp = SpecialFieldTransferConfigUtil.findNumberValue(baseDataKeyValue);
                            String targetId = getTargetId(currentConditionIds.get(0));
                            SpecialFieldTransferConfigUtil.buildCustomErrorMsg(baseDataNumber, numberOp.orElse(""), targetId, errorMsgBuilder, mainEntityTypeUtil);
                            break;
                        }
                    }
                }
                // The generic error takes the i-th ID from value's comma list, trimmed to the
                // trailing segment when the value is a target.
                String errorId = currentConditionIds.get(i);
                if (isTarget) {
                    errorId = getTargetId(errorId);
                }
                Optional<String> numberOp = SpecialFieldTransferConfigUtil.findNumberValue(baseDataKeyValue);
                SpecialFieldTransferConfigUtil.buildCustomErrorMsg(baseDataNumber, numberOp.orElse(""), errorId, errorMsgBuilder, mainEntityTypeUtil);
            } else {
                // IDs and names are appended in step, so the same index refers to the same base
                // data in replaceBaseDataId.
                transferIds.add(id);
                transferNames.add(idToNameMap.get(id));
            }
        }
    }

    /**
     * Returns the part after the last underscore, for example "x_y_42" gives "42". An empty string
     * or one without an underscore comes back unchanged.
     */
    private String getTargetId(String targetId) {
        if (HRStringUtils.isEmpty(targetId) || !targetId.contains("_")) {
            return targetId;
        }
        return targetId.substring(targetId.lastIndexOf("_") + 1);
    }

    /**
     * Chooses the entity in this order: value type 3 gives brm_target; a value type other than 2,
     * or a param type other than dynamic object or base data, gives null; an explicit
     * baseDataNumber wins; otherwise the dotted param is parsed. A derived, non-empty result is
     * cached on the condition, so later phases take the explicit branch.
     */
    private String getBaseDataNumber(ConditionInfo conditionInfo, MainEntityTypeUtil mainEntityTypeUtil) {
        boolean isDynamicObject = ParamTypeEnum.DYNAMICOBJECT.getValue().equals(conditionInfo.getParamType());
        boolean isBasedata = ParamTypeEnum.BASEDATA.getValue().equals(conditionInfo.getParamType());
        // 2是固定值
        boolean isValue = "2".equals(conditionInfo.getValueType());
        // 3是目标
        boolean isTarget = "3".equals(conditionInfo.getValueType());
        if (isTarget) {
            return "brm_target";
        }
        if (!isValue) {
            return null;
        }
        String entityNumber = conditionInfo.getParam();
        if (!isDynamicObject && !isBasedata) {
            return null;
        }
        if (HRStringUtils.isNotEmpty(conditionInfo.getBaseDataNumber())) {
            return conditionInfo.getBaseDataNumber();
        }
        String[] entitys = entityNumber.split("\\.");
        // 四段式：第二段为实体编号，第三段为基础数据字段编号
        if (entitys.length == 4) {
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entitys[1]);
            IDataEntityProperty property = mainEntityType.getAllFields().get(entitys[2]);
            if (property instanceof BasedataProp) {
                entityNumber = ((BasedataProp) property).getBaseEntityId();
            } else if (property instanceof MulBasedataProp) {
                entityNumber = ((MulBasedataProp) property).getBaseEntityId();
            }
        } else if (entitys.length == 3) {
            // 三段式：取第二段实体编号
            entityNumber = entitys[1];
        } else {
            // 其他格式取第一段
            entityNumber = entitys[0];
        }
        if (HRStringUtils.isNotEmpty(entityNumber)) {
            conditionInfo.setBaseDataNumber(entityNumber);
        }
        return entityNumber;
    }

    /**
     * Returns the first field whose name matches, or null when the row lacks the field; every
     * caller skips such rows.
     */
    private FieldBean getConditionFieldBean(String jsonField, List<FieldBean> fieldBeanList) {
        return fieldBeanList.stream()
                .filter(fieldBean -> HRStringUtils.equals(jsonField, fieldBean.getFieldName()))
                .findFirst()
                .orElse(null);
    }

    private void addErrorMsg(String entityNumber, RowDataBean entityRowDataBean,
                             RowDataBean curRowDataBean, FieldBean fieldBean,
                             StringBuilder errorMsgBuilder, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        // The caller only calls this with a non-empty builder, so length minus one is never
        // negative. The builder's last character is dropped before the text is wrapped in
        // brackets.
        fieldBean.setCustomErrorMsg("[" + errorMsgBuilder.substring(0, errorMsgBuilder.length() - 1) + "]");
        SpecialFieldTransferConfigUtil.addErrorMsg(entityNumber, entityRowDataBean, curRowDataBean, fieldBean, errorMsg, transferConfService);
    }

    /**
     * Any non-Map value, including null, gives an empty map. The packaging phase is the only place
     * that stores a real map.
     */
    private Map<String, Object> getCustomValue(Object customValue) {
        if (customValue instanceof Map) {
            return (Map<String, Object>) customValue;
        }
        return new HashMap<>(16);
    }
}
