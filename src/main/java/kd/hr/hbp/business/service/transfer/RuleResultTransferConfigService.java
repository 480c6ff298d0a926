/*
 * Converts the id-bearing values inside a rule result JSON field so they can be moved between
 * environments. specialFieldPackaging parses each row's JSON and finds the base-data entity and
 * ids behind every value-type or target result. It looks up their business keys through
 * SpecialFieldTransferConfigUtil and stores them, per result index, as the field's custom value.
 * validationConversionData goes the other way: it reads those stored key maps, queries the ids
 * they now resolve to, and rewrites each result's value and display value. It then re-serializes
 * the JSON, or records an error for the row. Both directions use getBaseDataNumber to decide which
 * results take part.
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
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 规则结果字段转配置
 */
public class RuleResultTransferConfigService {

    /**
     * Passed on to the SpecialFieldTransferConfigUtil lookup and error-reporting calls; it is
     * never called directly in this class.
     */
    private final ITransferConfPostMicroService transferConfService;

    /**
     * Created once per service instance and shared by every metadata lookup, both here and inside
     * the util calls.
     */
    private final MainEntityTypeUtil mainEntityTypeUtil;

    public RuleResultTransferConfigService(ITransferConfPostMicroService transferConfService) {
        this.mainEntityTypeUtil = new MainEntityTypeUtil();
        this.transferConfService = transferConfService;
    }

    /**
     * 规则结果字段处理,把字典项、基础资料目标对象id转成标记id
     * @param jsonField
     * @param rowDataBeanList
     */
    public void specialFieldPackaging(String jsonField, List<RowDataBean> rowDataBeanList) {

        // Maps each result param to the entity number it resolves to, so setRuleCustomValue can
        // find the entity by param without resolving it again.
        Map<String, String> baseDataEntityMap = Maps.newHashMapWithExpectedSize(16);
        // Gathers ids per entity across all rows, so each entity is queried once for the whole
        // batch rather than once per row.
        Map<String, List<Object>> baseDataIdMap = Maps.newHashMapWithExpectedSize(16);
        fillBaseDataEntityMapAndBaseDataIdMap(jsonField, baseDataEntityMap, baseDataIdMap, rowDataBeanList,
            mainEntityTypeUtil);
        // 查询各基础资料<K, V>,{additionHrOrg|770364259995718656: [{hrOrg:hrOrgId}, {hrOrg:hrOrgId}]}
        Map<String, Map<String, Object>> baseDataKeyValueMap = SpecialFieldTransferConfigUtil.getBaseDataKeyValueMap(
            new HashSet<>(baseDataEntityMap.values()), baseDataIdMap, transferConfService);
        // Must run after the lookup above, because it only reads keys fetched there; a result
        // whose id has no fetched entry gets no key map.
        setRuleCustomValue(jsonField, baseDataEntityMap, baseDataKeyValueMap, rowDataBeanList);
    }

    /**
     * @param jsonField 类引用字段
     * @param rowDataBeanList 待处理数据
     * @return Map<Object, List<TransferFieldErrPromptBo>>
     */
    public Map<Object, List<TransferFieldErrPromptBo>> validationConversionData(String entityNumber, String jsonField,
        RowDataBean entityRowDataBean, List<RowDataBean> rowDataBeanList) {

        // 查询各基础资料<K,V>,<字段，值>,{additionHrOrg|770364259995718656: {hrOrg:[hrOrgId, hrOrgId], modification: [A, B]}}
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap =
            getBaseDataKeyFieldValMap(jsonField, rowDataBeanList);
        // 基础资料ID-名称
        Map<String, Map<String, String>> baseDataIdToNameMap = Maps.newHashMapWithExpectedSize(16);
        // 查询各基础资料自定义key与id对应关系。<k,v>,<基础资料编码，<k,v>>,<<{additionHrOrg|hrOrgId_modification},id>>
        // {additionHrOrg|770364259995718656|A: 123455, additionHrOrg|770364259995718656|B: 123456}
        Map<String, Map<String, String>> queryDataResultMap = SpecialFieldTransferConfigUtil.queryDataResultMap(
            baseDataKeyFieldValMap, baseDataIdToNameMap, mainEntityTypeUtil);

        // Receives entries only for rows whose conversion failed; rows that succeed are rewritten
        // in place and never appear here.
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);
        validateJson(entityNumber, jsonField, entityRowDataBean, rowDataBeanList, queryDataResultMap, baseDataIdToNameMap,
            errorMsg);
        return errorMsg;
    }

    /**
     * Collects only results that getBaseDataNumber maps to an entity and skips all others. Both
     * maps are filled in place, and the caller reuses them afterwards.
     */
    private void fillBaseDataEntityMapAndBaseDataIdMap(String jsonField, Map<String, String> baseDataEntityMap,
        Map<String, List<Object>> baseDataIdMap, List<RowDataBean> rowDataBoList, MainEntityTypeUtil mainEntityTypeUtil) {
        for (RowDataBean rowDataBean : rowDataBoList) {
            FieldBean resultFieldBean = getResultFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (resultFieldBean == null) {
                continue;
            }
            String resultJson = (String)resultFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(resultJson)) {
                continue;
            }
            // The same JSON is parsed again in each later pass, because the result objects are not
            // kept between passes.
            RuleResultInfo ruleResultInfo = SerializationUtils.fromJsonString(resultJson, RuleResultInfo.class);
            for (ResultInfo resultInfo : ruleResultInfo.getResultList()) {
                String param = resultInfo.getParam();
                // 基础资料或目标才需要获取
                String baseDataNumber = getBaseDataNumber(resultInfo, mainEntityTypeUtil);
                if (HRStringUtils.isEmpty(baseDataNumber)) {
                    continue;
                }
                baseDataEntityMap.put(param, baseDataNumber);
                // Value type "3" marks a target result, whose value carries a single id after its
                // last underscore.
                boolean isTarget = "3".equals(resultInfo.getValueType());
                if (isTarget) {
                    // 目标
                    String value = resultInfo.getValue(); // E1CE7062AAD000E3nWYF_1265
                    if (HRStringUtils.isNotEmpty(value)) {
                        // If there is no underscore, lastIndexOf gives -1 and substring(0) keeps
                        // the whole value. A non-numeric suffix makes Long.parseLong throw
                        // NumberFormatException.
                        int index = value.lastIndexOf("_");
                        String targetId = value.substring(index + 1); // 1265
                        // getOrDefault returns a fresh list the first time and putIfAbsent then
                        // stores it; later results for the same entity get the stored list and
                        // extend it in place.
                        List<Object> ids = baseDataIdMap.getOrDefault(baseDataNumber, new ArrayList<>(10));
                        ids.add(Long.parseLong(targetId));
                        baseDataIdMap.putIfAbsent(baseDataNumber, ids);
                    }
                } else {
                    List<Object> ids = new ArrayList<>(10);
                    String value = resultInfo.getValue(); // 123, 124, 125
                    if (HRStringUtils.isNotEmpty(value)) {
                        // Value ids are comma separated, so "123,124" becomes ["123","124"]. An
                        // empty value leaves the list empty, but the entity is still registered in
                        // baseDataEntityMap.
                        ids = Arrays.stream(value.split(",")).collect(Collectors.toList());
                    }
                    MainEntityType entityIdType = mainEntityTypeUtil.getMainEntityType(baseDataNumber);
                    // Ids stay strings when the entity's primary key is a String and become Long
                    // otherwise, so their type matches the key type the lookup queries with.
                    String pkType =
                        entityIdType.getPrimaryKey().getPropertyType() == String.class ? "string" : "long";
                    if (HRStringUtils.equals(pkType, "long")) {
                        ids = ids.stream().map(dimId -> Long.parseLong((String)dimId)).collect(Collectors.toList());
                    }
                    // Same getOrDefault then putIfAbsent pattern as for targets: one shared list
                    // per entity, appended across rows.
                    List<Object> allIds = baseDataIdMap.getOrDefault(baseDataNumber, new ArrayList<>(10));
                    allIds.addAll(ids);
                    // {hrpi_position=[123, 124, 125], brm_target=[1259, 1339], hrpi_globalassignment=[345, 346, 347]}
                    baseDataIdMap.putIfAbsent(baseDataNumber, allIds);
                }
            }
        }
    }

    /**
     * Second parse over the same rows after the lookup. For each row it builds a map from result
     * index to the list of business-key maps for that result's ids.
     */
    private void setRuleCustomValue(String jsonField, Map<String, String> baseDataEntityMap,
        Map<String, Map<String, Object>> baseDataKeyValueMap, List<RowDataBean> rowDataBoList) {
        for (RowDataBean rowDataBean : rowDataBoList) {
            FieldBean resultFieldBean = getResultFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (resultFieldBean == null) {
                continue;
            }
            String resultJson = (String)resultFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(resultJson)) {
                continue;
            }
            // Created fresh for each row, so one row's key maps never end up in another row's
            // custom value.
            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap =
                Maps.newHashMapWithExpectedSize(16);
            RuleResultInfo ruleResultInfo = SerializationUtils.fromJsonString(resultJson, RuleResultInfo.class);
            for (ResultInfo resultInfo : ruleResultInfo.getResultList()) {
                // Uses the param-to-entity map from the first pass; a param that was never
                // registered there is skipped.
                String baseDataNumber = baseDataEntityMap.get(resultInfo.getParam());
                if (HRStringUtils.isEmpty(baseDataNumber)) {
                    continue;
                }
                List<Map<String, Object>> baseDataKeyValues = Lists.newArrayListWithCapacity(10);
                boolean isTarget = "3".equals(resultInfo.getValueType());
                if (isTarget) {
                    // 目标
                    String value = resultInfo.getValue();
                    if (HRStringUtils.isNotEmpty(value)) {
                        // E000000004ND94L0FHQELO0000047Y4_1340
                        int index = value.lastIndexOf("_");
                        String targetId = value.substring(index + 1);
                        // Lookup keys have the form entity|id; a target value ending in _1340
                        // gives brm_target|1340.
                        String key = baseDataNumber + "|" + targetId;
                        Map<String, Object> valueMap = baseDataKeyValueMap.get(key);
                        if (valueMap != null) {
                            baseDataKeyValues.add(HRObjectUtils.clone(valueMap));
                        }
                    }
                } else {
                    List<String> ids = new ArrayList<>(10);
                    String value = resultInfo.getValue(); // 123, 124, 125
                    if (HRStringUtils.isNotEmpty(value)) {
                        ids = Arrays.stream(value.split(",")).collect(Collectors.toList());
                    }
                    // Ids with no entry in the lookup are dropped, so this list can be shorter
                    // than the id list in the value.
                    for (String id : ids) {
                        String key = baseDataNumber + "|" + id;
                        Map<String, Object> valueMap = baseDataKeyValueMap.get(key);
                        if (valueMap != null) {
                            baseDataKeyValues.add(HRObjectUtils.clone(valueMap));
                        }
                    }
                }
                // The index is stored as a string, and later passes look it up with the same
                // String.valueOf conversion. An empty list is still stored for the index.
                baseDataKeyValuesMap.put(String.valueOf(resultInfo.getIndex()), baseDataKeyValues);
            }
            // Replaces whatever custom value the field bean held before.
            resultFieldBean.setCustomValue(baseDataKeyValuesMap);
        }
    }

    /**
     * Merges the key maps of every row into one map per entity, from field name to the set of
     * distinct values. For example, two rows holding hrOrg=1 and hrOrg=2 give {hrOrg:[1,2]}.
     */
    private Map<String, Map<String, Set<Object>>> getBaseDataKeyFieldValMap(String jsonField,
        List<RowDataBean> rowDataBeanList) {
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = Maps.newHashMapWithExpectedSize(16);
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean resultFieldBean = getResultFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (resultFieldBean == null) {
                continue;
            }
            String resultJson = (String)resultFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(resultJson)) {
                continue;
            }
            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap =
                getKeyFieldValMap(resultFieldBean.getCustomValue());
            RuleResultInfo ruleResultInfo = SerializationUtils.fromJsonString(resultJson, RuleResultInfo.class);
            for (ResultInfo resultInfo : ruleResultInfo.getResultList()) {
                String baseDataNumber = getBaseDataNumber(resultInfo, mainEntityTypeUtil);
                if (HRStringUtils.isEmpty(baseDataNumber)) {
                    continue;
                }
                // A LinkedHashMap keeps field names in first-seen order; getOrDefault then
                // putIfAbsent stores it only on first use.
                Map<String, Set<Object>> keyFieldValMap =
                    baseDataKeyFieldValMap.getOrDefault(baseDataNumber, new LinkedHashMap<>(16));
                List<Map<String, Object>> baseDataKeyValues = baseDataKeyValuesMap.get(String.valueOf(resultInfo.getIndex()));
                for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
                    baseDataKeyValue.forEach((key, val) -> {
                        // A set is used so values shared by several rows are queried only once.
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
     * For each row, resolves every stored key map back to an id and overwrites the result's value.
     * Any key that does not resolve adds to the row's error text instead.
     */
    private void validateJson(String entityNumber, String jsonField, RowDataBean entityRowDataBean,
        List<RowDataBean> rowDataBeanList, Map<String, Map<String, String>> queryDataResultMap, Map<String, Map<String, String>> baseDataIdToNameMap,
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean resultFieldBean = getResultFieldBean(jsonField, rowDataBean.getFieldBeanList());
            if (resultFieldBean == null) {
                continue;
            }
            String resultJson = (String)resultFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(resultJson)) {
                continue;
            }

            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap = getKeyFieldValMap(resultFieldBean.getCustomValue());
            // One builder per row. Once it holds text, no later result in that row is written
            // back, and the whole row is reported as failed.
            StringBuilder errorMsgBuilder = new StringBuilder();
            RuleResultInfo ruleResultInfo = SerializationUtils.fromJsonString(resultJson, RuleResultInfo.class);
            for (ResultInfo resultInfo : ruleResultInfo.getResultList()) {
                String baseDataNumber = getBaseDataNumber(resultInfo, mainEntityTypeUtil);
                if (HRStringUtils.isEmpty(baseDataNumber)) {
                    continue;
                }
                // 基础资料|hrOrgId|modification，根据自定义key获取对应id
                Map<String, String> keyValToIdMap = queryDataResultMap.getOrDefault(baseDataNumber, new HashMap<>(16));
                List<Map<String, Object>> baseDataKeyValues = baseDataKeyValuesMap.get(String.valueOf(resultInfo.getIndex()));
                Map<String, String> idToNameMap = baseDataIdToNameMap.get(baseDataNumber);
                List<String> transferIds = Lists.newArrayListWithCapacity(10);
                List<String> transferDisplayNames = Lists.newArrayListWithCapacity(10);
                // Matched to baseDataKeyValues by position, so the i-th key map that cannot be
                // resolved is reported with the i-th original id.
                List<String> currentResultIds = resultInfo.getValue() == null ? new ArrayList<String>()
                    : Arrays.stream(resultInfo.getValue().split(",")).collect(Collectors.toList());
                boolean isTarget = "3".equals(resultInfo.getValueType());
                for (int i = 0; i < baseDataKeyValues.size(); i++) {
                    Map<String, Object> baseDataKeyValue = baseDataKeyValues.get(i);
                    List<String> values =
                        baseDataKeyValue.values().stream().map(Objects::toString).collect(Collectors.toList());
                    // For example, {hrOrg=770364259995718656, modification=A} joins to
                    // 770364259995718656|A, following the map's iteration order.
                    String key = String.join("|", values); // K,V结构，通过key找到对应id
                    String id = keyValToIdMap.get(key);
                    if (HRStringUtils.isEmpty(id)) {
                        // 自定义key没找到对应id，随便取值原来id，如果是目标，就取目标id部分
                        String errorId = currentResultIds.get(i);
                        if (isTarget) {
                            errorId = getTargetId(errorId);
                        }
                        // findNumberValue supplies a number for the message; an empty string is
                        // used when none is found.
                        Optional<String> numberOp = SpecialFieldTransferConfigUtil.findNumberValue(baseDataKeyValue);
                        SpecialFieldTransferConfigUtil.buildCustomErrorMsg(baseDataNumber, numberOp.orElse(""), errorId,
                            errorMsgBuilder, mainEntityTypeUtil);
                    } else {
                        transferIds.add(id);
                        transferDisplayNames.add(idToNameMap.get(id));
                    }
                }
                // Skips write-back for this result, and for every later result in the row, as soon
                // as any error has been recorded for the row.
                if (errorMsgBuilder.length() > 0) {
                    continue;
                }
                // 规则结果回填
                if (isTarget) {
                    // 目标
                    if (!transferIds.isEmpty()) {
                        // Only the first resolved id is used, and the value is rebuilt as
                        // tenantId_accountId_id from the current request context. If nothing
                        // resolved, the value is left unchanged.
                        resultInfo.setValue(RequestContext.get().getTenantId() + "_"
                            + RequestContext.get().getAccountId() + "_" + transferIds.get(0));
                    }
                } else {
                    // Joins the resolved ids with commas, in key-map order; an empty list gives an
                    // empty value.
                    resultInfo.setValue(String.join(",", transferIds));
                }
                // Display names are joined in the same order as the ids written above.
                resultInfo.setDisplayValue(String.join(",", transferDisplayNames));
            }
            // Only a row that resolved completely gets its field value replaced with the
            // re-serialized JSON; a failed row keeps its original JSON and is reported.
            if (errorMsgBuilder.length() > 0) {
                addErrorMsg(entityNumber, entityRowDataBean, rowDataBean, resultFieldBean, errorMsgBuilder, errorMsg);
            } else {
                resultFieldBean.setFieldValue(SerializationUtils.toJsonString(ruleResultInfo));
            }
        }
    }

    /**
     * Returns the part after the last underscore, e.g. abc_1340 gives 1340. An empty value, or one
     * with no underscore, is returned unchanged.
     */
    private String getTargetId(String targetId) {
        if (HRStringUtils.isEmpty(targetId) || !targetId.contains("_")) {
            return targetId;
        }
        return targetId.substring(targetId.lastIndexOf("_") + 1);
    }

    /**
     * Returns the first field bean whose name equals jsonField, or null when the row lacks that
     * field; every pass skips such rows.
     */
    private FieldBean getResultFieldBean(String jsonField, List<FieldBean> fieldBeanList) {
        return fieldBeanList.stream().filter(fieldBean -> HRStringUtils.equals(jsonField, fieldBean.getFieldName()))
            .findFirst().orElse(null);
    }

    /**
     * Only target results (type "3") and value results (type "2") with a dynamic object or base
     * data param type map to an entity. Everything else returns null, and callers skip it.
     */
    private String getBaseDataNumber(ResultInfo resultInfo, MainEntityTypeUtil mainEntityTypeUtil) {
        boolean isValue = "2".equals(resultInfo.getValueType());
        boolean isTarget = "3".equals(resultInfo.getValueType());
        if (isTarget) {
            return "brm_target";
        }
        if (!isValue) {
            return null;
        }
        boolean isDynamicObject = ParamTypeEnum.DYNAMICOBJECT.getValue().equals(resultInfo.getParamType());
        boolean isBasedata = ParamTypeEnum.BASEDATA.getValue().equals(resultInfo.getParamType());
        if (!isDynamicObject && !isBasedata) {
            return null;
        }
        String entityNumber = resultInfo.getParam();
        String[] entitys = entityNumber.split("\\.");
        // With four parts, the third part names a field of the entity given in the second part,
        // and that field's base entity is used. If the field is not base data, or is not found,
        // the full dotted param is returned unchanged.
        if (entitys.length == 4) { // a.hrpi_rehire.hrpi_amalgamateorg.number
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entitys[1]);
            IDataEntityProperty property =
                mainEntityType.getAllFields().get(entitys[2]); // a.hrpi_rehire.hrpi_amalgamateorg
            if (property instanceof BasedataProp) { // 基础资料
                entityNumber = ((BasedataProp)property).getBaseEntityId();
            } else if (property instanceof MulBasedataProp) { // 基础资料
                entityNumber = ((MulBasedataProp)property).getBaseEntityId();
            }
        } else if (entitys.length == 3) { // a.hrpi_position.adminorg 基础资料
            entityNumber = entitys[1];
        } else {
            // A param with one or two parts uses its first part as the entity number.
            entityNumber = entitys[0]; // a.b字典项或者布局
        }
        return entityNumber;
    }

    /**
     * An unchecked cast of the stored custom value. Null or any non-Map value yields an empty map.
     */
    private Map<String, List<Map<String, Object>>> getKeyFieldValMap(Object keyFieldMapObj) {
        if (keyFieldMapObj instanceof Map) {
            return (Map<String, List<Map<String, Object>>>)keyFieldMapObj;
        }
        return new HashMap<>(16);
    }

    /**
     * 汇总转换失败错误消息信息
     */
    private void addErrorMsg(String entityNumber, RowDataBean entityRowDataBean, RowDataBean curRowDataBean,
        FieldBean fieldBean, StringBuilder errorMsgBuilder, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        // The caller only gets here with a non-empty builder, so length minus one is never
        // negative. The final character is dropped and the rest is wrapped in brackets before the
        // util records the prompt.
        fieldBean.setCustomErrorMsg("[" + errorMsgBuilder.substring(0, errorMsgBuilder.length() - 1) + "]");
        SpecialFieldTransferConfigUtil.addErrorMsg(entityNumber, entityRowDataBean, curRowDataBean, fieldBean,
            errorMsg, transferConfService);
    }

}
