/*
 * Maps base-data records between their ids and the values of their key fields, in both directions,
 * and records per-row error prompts. getBaseDataKeyValueMap starts from known ids and returns each
 * record's key-field values under an "entity|id" key. queryDataResultMap goes the other way: it
 * queries by key-field values and maps the joined values back to ids, optionally also collecting
 * id-to-display-name pairs. queryAdminOrgStructNumber reads that reverse map, and the addErrorMsg
 * overloads build a list of prompts for each row. All methods are static, and no state is shared
 * between calls apart from the logger.
 */
package kd.hr.hbp.business.service.transfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

public class SpecialFieldTransferConfigUtil {

    private static final Log LOGGER = LogFactory.getLog(SpecialFieldTransferConfigUtil.class);

    /**
     * The service supplies each entity's key fields, and the given ids are then read back from
     * that entity. The result is keyed "entityNumber|id", and each value maps the key fields, in
     * their configured order, to their stored values. A null or empty entityNumbers returns an
     * empty map without calling the service. Ids that the query does not return get no entry.
     */
    public static Map<String, Map<String, Object>> getBaseDataKeyValueMap(Set<String> entityNumbers, Map<String, List<Object>> baseDataIdMap, ITransferConfPostMicroService transferConfService) {
        Map<String, Map<String, Object>> baseDataKeyValueMap = Maps.newHashMapWithExpectedSize(16);
        if (entityNumbers == null || entityNumbers.isEmpty()) {
            return baseDataKeyValueMap;
        }
        // 查询实体的key字段信息
        Map<String, String> entityKeyMap = transferConfService.queryEntityKeyFields(entityNumbers);
        entityKeyMap.forEach((baseEntityId, entityKey) -> {
            // The key-field string is split on commas and empty pieces are dropped, so
            // "number,,name" gives [number, name].
            List<String> keyFields = Arrays.stream(entityKey.split(","))
                .filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toList());
            // 查询数据keyMap
            List<Object> ids = baseDataIdMap.get(baseEntityId);
            // An entity with no ids is logged and skipped, so it contributes no entries at all.
            if (ids == null || ids.isEmpty()) {
                LOGGER.debug("SpecialFieldTransferConfigUtil getBaseDataKeyValueMap baseEntityId: {}, entityKey: {}, baseDataIdMap: {}", baseEntityId, entityKey, baseDataIdMap);
                return;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityId);
            Set<String> queryFields = new HashSet<>(keyFields);
            // "id" is always queried as well, so each row can be matched back to the id it was
            // asked for.
            queryFields.add("id");
            DynamicObjectCollection baseDataCol = helper.queryOriginalCollection(String.join(",", queryFields), new QFilter[]{new QFilter("id", "in", ids)});
            // The rows are indexed by id so that the loop below follows the order of the caller's
            // ids, not the order of the query result.
            Map<Object, DynamicObject> idDyMap = baseDataCol.stream().collect(Collectors.toMap(dy -> dy.get("id"), Function.identity()));
            for (Object baseDataId : ids) {
                DynamicObject dynamicObject = idDyMap.get(baseDataId);
                if (dynamicObject == null) {
                    continue;
                }
                String key = baseEntityId + "|" + baseDataId;
                // Insertion order keeps the values in keyFields order, which is the order in which
                // the entity's key fields were configured.
                Map<String, Object> valueMap = new LinkedHashMap<>(16);
                for (String keyField : keyFields) {
                    valueMap.put(keyField, dynamicObject.get(keyField));
                }
                baseDataKeyValueMap.put(key, valueMap);
            }
        });
        return baseDataKeyValueMap;
    }

    /**
     * This overload neither collects id-to-name pairs nor queries a name property.
     */
    public static Map<String, Map<String, String>> queryDataResultMap(Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap) {
        return queryDataResultMap(baseDataKeyFieldValMap, null, null);
    }

    /**
     * For each entity, the "in" conditions of all key fields are ORed, so a row matching any one
     * field's values is returned. Each row's values are then joined with "|" in keyFieldValMap's
     * key order and mapped to the row's id. For example, with number {A1} and name {X}, a row with
     * number A1 and name Y is returned under the key "A1|Y". If two rows join to the same key, the
     * later row overwrites the earlier one.
     */
    public static Map<String, Map<String, String>> queryDataResultMap(Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap, Map<String, Map<String, String>> baseDataIdToNameMap, MainEntityTypeUtil mainEntityTypeUtil) {
        // key: 基础资料标识， value：key为基础资料key拼接字符，value为基础资料数据ID
        Map<String, Map<String, String>> queryDataResultMap = Maps.newHashMapWithExpectedSize(16);
        // Entities built on the history model are collected here so that only their
        // current-version rows are read.
        Set<String> hisEntityNumbers = baseDataKeyFieldValMap.keySet().stream()
                .filter(HisModelServiceHelper::isInheritHisModelTemplate).collect(Collectors.toSet());
        // 按照k-v对查询对应id
        baseDataKeyFieldValMap.forEach((entityNumber, keyFieldValMap) -> {
            QFilter qFilter = null;
            for (Map.Entry<String, Set<Object>> entry : keyFieldValMap.entrySet()) {
                if (qFilter == null) {
                    qFilter = new QFilter(entry.getKey(), "in", entry.getValue());
                } else {
                    qFilter.or(new QFilter(entry.getKey(), "in", entry.getValue()));
                }
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
            Set<String> queryFields = new HashSet<>(keyFieldValMap.keySet());
            queryFields.add("id");
            // nameProp stays empty when mainEntityTypeUtil is null, which leaves every idToNameMap
            // empty.
            String nameProp = "";
            if (mainEntityTypeUtil != null) {
                nameProp = getNameProp(entityNumber, mainEntityTypeUtil);
                queryFields.add(nameProp);
            }
            QFilter hisQFilter = null;
            // hisQFilter stays null for entities that are not history models.
            if (hisEntityNumbers.contains(entityNumber)) {
                hisQFilter = new QFilter("iscurrentversion", "=", Boolean.TRUE);
            }
            DynamicObjectCollection dataCol = helper.queryOriginalCollection(String.join(",", queryFields), new QFilter[]{qFilter, hisQFilter});
            Map<String, String> dataResultMap = Maps.newLinkedHashMap();
            Map<String, String> idToNameMap = Maps.newHashMapWithExpectedSize(16);
            for (DynamicObject data : dataCol) {
                List<String> values = Lists.newArrayListWithCapacity(10);
                // The key is built in keyFieldValMap's iteration order, so any lookup into the
                // result has to join its values in that same order.
                for (String keyField : keyFieldValMap.keySet()) {
                    values.add(data.getString(keyField));
                }
                String key = String.join("|", values);
                dataResultMap.put(key, data.getString("id"));
                if (HRStringUtils.isNotEmpty(nameProp)) {
                    idToNameMap.put(data.getString("id"), data.getString(nameProp));
                }
            }
            // When a name map is supplied, every entity gets an entry in it, even if that entry is
            // empty.
            if (baseDataIdToNameMap != null) {
                baseDataIdToNameMap.put(entityNumber, idToNameMap);
            }
            queryDataResultMap.put(entityNumber, dataResultMap);
        });
        return queryDataResultMap;
    }

    /**
     * Chooses the property used as a record's display name. For base-data entities this is the
     * configured name property if it is set. Otherwise it falls back to "name", then to "number"
     * if "name" is absent, and finally to "id". For example, an entity with only a "number"
     * property yields "number".
     */
    private static String getNameProp(String entityNumber, MainEntityTypeUtil mainEntityTypeUtil) {
        MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        if (mainEntityType instanceof BasedataEntityType) {
            String nameProperty = ((BasedataEntityType)mainEntityType).getNameProperty();
            if (HRStringUtils.isNotEmpty(nameProperty)) {
                return nameProperty;
            } else {
                if (mainEntityType.getProperty("name") != null) {
                    return "name";
                } else if (mainEntityType.getProperty("number") != null) {
                    return "number";
                }
            }
        } else {
            if (mainEntityType.getProperty("name") != null) {
                return "name";
            } else if (mainEntityType.getProperty("number") != null) {
                return "number";
            }
        }
        return "id";
    }

    /**
     * Only the "haos_adminorghrf7" entry is read. Its ids are stored as strings by
     * queryDataResultMap and are parsed to Long here. A missing or empty entry returns an empty,
     * mutable map without calling the rule engine.
     */
    public static Map<String, String> queryAdminOrgStructNumber(Map<String, Map<String, String>> queryDataResultMap) {
        Map<String, String> baseDataIdMap = queryDataResultMap.get("haos_adminorghrf7");
        if (baseDataIdMap == null || baseDataIdMap.isEmpty()) {
            return Maps.newHashMapWithExpectedSize(1);
        }
        List<Long> ids = baseDataIdMap.values().stream().map(Long::valueOf).collect(Collectors.toList());
        return RuleEngineHelper.getStructNumber(ids);
    }

    /**
     * This scans the map's entries for the "number" key and returns an empty Optional when that
     * key is absent.
     */
    public static Optional<String> findNumberValue(Map<String, Object> baseDataKeyValue) {
        return baseDataKeyValue.entrySet().stream()
            .filter(entry -> HRStringUtils.equals("number", entry.getKey()))
            .findFirst()
            .map(entry -> entry.getValue().toString());
    }

    /**
     * Each call appends one "{...}," segment, so repeated calls chain several records into the
     * same builder. When the data number is empty, the id is used in its place.
     */
    public static void buildCustomErrorMsg(String baseDataNumber, String dataNumber, String dataId,
                                           StringBuilder errorMsgBuilder, MainEntityTypeUtil mainEntityTypeUtil) {
        // 实体名称
        MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(baseDataNumber);
        String entityName = mainEntityType.getDisplayName().getLocaleValue();
        if (HRStringUtils.isEmpty(dataNumber)) {
            dataNumber = dataId;
        }
        errorMsgBuilder.append("{")
            .append(String.format(
                ResManager.loadKDString("实体为：%1$s(%2$s)，数据标识为：%3$s，数据id：%4$s",
                    "SpecialFieldTransferConfigUtil_1", "hrmp-hbp-business"),
                baseDataNumber, entityName, dataNumber, dataId))
            .append("}").append(",");
    }

    /**
     * Prompts are grouped by the current row's primary key. An existing list is extended in place,
     * and a new list is stored only the first time a key is seen. A null entity row falls back to
     * the current row.
     */
    public static void addErrorMsg(String entityNumber, RowDataBean entityRowDataBean, RowDataBean curRowDataBean, FieldBean fieldBean,
                                   Map<Object, List<TransferFieldErrPromptBo>> errorMsg , ITransferConfPostMicroService service) {
        List<TransferFieldErrPromptBo> errors =
            errorMsg.getOrDefault(curRowDataBean.getRowPkId(), new ArrayList<>(10));
        if (entityRowDataBean == null) {
            entityRowDataBean = curRowDataBean;
        }
        TransferFieldErrPromptBo transferFieldErrPromptBo =
            service.generatedErrPrompt(entityNumber, entityRowDataBean, curRowDataBean, fieldBean);
        errors.add(transferFieldErrPromptBo);
        errorMsg.putIfAbsent(curRowDataBean.getRowPkId(), errors);
    }

    /**
     * This overload passes the current row as both the entity row and the current row to the
     * prompt generator.
     */
    public static void addErrorMsg(String entityNumber, RowDataBean curRowDataBean, FieldBean fieldBean,
                                   Map<Object, List<TransferFieldErrPromptBo>> errorMsg , ITransferConfPostMicroService service) {
        List<TransferFieldErrPromptBo> errors = errorMsg.getOrDefault(curRowDataBean.getRowPkId(), new ArrayList<>(10));
        TransferFieldErrPromptBo transferFieldErrPromptBo =
            service.generatedErrPrompt(entityNumber, curRowDataBean, curRowDataBean, fieldBean);
        errors.add(transferFieldErrPromptBo);
        errorMsg.putIfAbsent(curRowDataBean.getRowPkId(), errors);
    }

}
