/*
 * Carries the base data ids on the right side of analysis-object join conditions from one
 * environment to another by swapping them for key field values and back. specialFieldPackaging
 * runs on the exporting side. It resolves each left field alias to a base data number, loads the
 * key values of the referenced ids and stores them as a custom value on the "rightpropval" field.
 * validationConversionData runs on the importing side and reads that custom value back. It queries
 * local ids for the key values, rewrites the field value with them and collects errors for keys
 * that match nothing. Both paths walk the same nesting: row, then the "joinconditions" entry rows,
 * then the left and right field beans.
 */
package kd.hr.hbp.business.service.transfer;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 分析对象关联条件转换特殊字段处理
 * 
 */
public class AnObjRelationTransferConfigService {

    private static final Log LOGGER = LogFactory.getLog(AnObjRelationTransferConfigService.class);

    /**
     * Name of the entry field bean whose value is a comma-separated id list and which receives the
     * custom value.
     */
    private final String RIGHT_PROP_VAL = "rightpropval";

    /**
     * Name of the entry field bean whose value is the field alias used to find the base data
     * number.
     */
    private final String LEFT_PROP = "leftprop";

    /**
     * Name of the row field whose value is the list of join condition entry rows.
     */
    private final String ENTRY_JOIN_CONDITION = "joinconditions";

    /**
     * 转换相关Service
     */
    private final ITransferConfPostMicroService transferConfService;

    /**
     * Shared by the alias resolution and primary key type lookups so both paths use the same
     * entity metadata helper.
     */
    private final MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();

    /**
     * Entity queried for field metadata (alias, entity number, complex type) when resolving left
     * field aliases.
     */
    private final String queryFieldEntity;

    /**
     * Field on queryFieldEntity that points at the analysis object; ".id" is appended to it both
     * in the selected columns and when reading them back.
     */
    private final String queryFieldEntityJoinField;

    /**
     * Row field whose value is a nested field bean list; getFieldId reads its "id" entry as the
     * analysis object id.
     */
    private final String objectField;

    /**
     * All four arguments are stored unchanged; the three strings only shape the metadata query and
     * the analysis object id lookup.
     */
    public AnObjRelationTransferConfigService(String objectField, String queryFieldEntity,
        String queryFieldEntityJoinField,
        ITransferConfPostMicroService transferConfService) {
        this.objectField = objectField;
        this.queryFieldEntity = queryFieldEntity;
        this.queryFieldEntityJoinField = queryFieldEntityJoinField;
        this.transferConfService = transferConfService;
    }

    /**
     * 处理关联条件
     * 
     * @param rowDataBeanList
     *            原始数据
     */
    public void specialFieldPackaging(List<RowDataBean> rowDataBeanList) {
        // 查询左字段字段对应的基础资料
        Map<String, String> baseDataNumberMap = this.getLeftPropToBaseDataNumberMap(rowDataBeanList);
        // 查询右侧字段基础资料id值
        Map<String, List<Object>> baseDataIdMap =
            getRightPropBaseDataIdMap(baseDataNumberMap, rowDataBeanList);
        // 查询基础资料值
        Map<String, Map<String, Object>> baseDataKeyValueMap =
            SpecialFieldTransferConfigUtil.getBaseDataKeyValueMap(
                new HashSet<>(baseDataNumberMap.values()), baseDataIdMap, transferConfService);
        // 设置右侧字段值
        setRightPropCustomValue(baseDataNumberMap, baseDataKeyValueMap, rowDataBeanList);
    }

    /**
     * 验证与转换数据
     * 
     * @param rowDataBeanList
     *            原始json数据
     * @return 转换后的json数据
     */
    public HRMServiceResult validationConversionData(String entityNumber,
        List<RowDataBean> rowDataBeanList) {
        // 获取基础资料key值对应的字段值,结构 <基础资料编码, <字段编码,值>>
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap =
            this.getBaseDataKeyFieldValMap(rowDataBeanList);
        // 查询结果转换,结构 <基础资料编码, <key值,id>>
        Map<String, Map<String, String>> queryDataResultMap =
            SpecialFieldTransferConfigUtil.queryDataResultMap(baseDataKeyFieldValMap);
        // 错误消息对象
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg =
            Maps.newHashMapWithExpectedSize(16);
        // 处理需要转换与校验的字段
        validateJson(entityNumber, rowDataBeanList, queryDataResultMap, errorMsg);
        // Errors are keyed by whatever addErrorMsg chooses, and the row list has already had its
        // right values rewritten in place by validateJson.
        return transferConfService.buildReturnData(rowDataBeanList, errorMsg);
    }

    // region 私有方法

    // region 获取数据资料id
    /**
     * 设置值
     * 
     * @param baseDataNumberMap
     *            基础资料编码集合
     * @param baseDataKeyValueMap
     *            基础资料key值详情数据
     * @param rowDataBeanList
     *            原始数据
     */
    private void setRightPropCustomValue(Map<String, String> baseDataNumberMap,
        Map<String, Map<String, Object>> baseDataKeyValueMap, List<RowDataBean> rowDataBeanList) {
        // Third pass over the same rows; it repeats the alias lookup of getRightPropBaseDataIdMap
        // so each entry finds its own slice of the shared key value map.
        for (RowDataBean rowDataBean : rowDataBeanList) {
            List<FieldBean> fieldBeanList = rowDataBean.getFieldBeanList();
            // 获取关联条件
            List<RowDataBean> entryRowDataBean =
                this.getEntryRowDataBean(ENTRY_JOIN_CONDITION, fieldBeanList);
            // Rows without a join condition entry are passed over untouched.
            if (entryRowDataBean == null) {
                // 忽略
                continue;
            }
            for (RowDataBean entryDataBean : entryRowDataBean) {
                // 获取左字段别名
                FieldBean leftPropField =
                    this.getFieldBean(LEFT_PROP, entryDataBean.getFieldBeanList());
                String leftPropAlias = (String)leftPropField.getFieldValue();
                // 获取左字段别名对应的基础资料
                String baseDataNumber = baseDataNumberMap.get(leftPropAlias);
                // Aliases that did not resolve are skipped, such as fields that are not base data
                // or admin org types or that are no longer in the metadata.
                if (baseDataNumber == null) {
                    // 可能是因为字段不存在
                    continue;
                }
                // 获取右字段(基础资料id)
                FieldBean rightPropValField =
                    this.getFieldBean(RIGHT_PROP_VAL, entryDataBean.getFieldBeanList());
                if (rightPropValField == null) {
                    // 字段被删除
                    continue;
                }
                // The raw value is still the comma-separated source id list here; it is only
                // replaced on the importing side.
                String rightPropValue = (String)rightPropValField.getFieldValue();
                if (HRStringUtils.isEmpty(rightPropValue)) {
                    // 跳过
                    continue;
                }
                // 基础资料key值列表,每项结构<key,值>
                List<Map<String, Object>> baseDataKeyValues = Lists.newArrayListWithCapacity(10);
                // 基础资料id字符串1,基础资料id字符串2,...
                List<String> ids = Arrays.stream(rightPropValue.split(",")).collect(Collectors.toList());
                for (String id : ids) {
                    // Composite key of base data number and id, e.g. number "numA" and id "1001"
                    // give "numA|1001"; it must match the key format returned by
                    // getBaseDataKeyValueMap.
                    String key = baseDataNumber + "|" + id;
                    Map<String, Object> valueMap = baseDataKeyValueMap.get(key);
                    // Ids with no record in the loaded key values are dropped from the list
                    // without any error, so the list can be shorter than the id list.
                    if (valueMap != null) {
                        baseDataKeyValues.add(HRObjectUtils.clone(valueMap));
                    }
                }
                // 值对象
                Map<String, Object> customValueMap = Maps.newHashMapWithExpectedSize(2);
                // This two-entry map is the contract read back by getBaseDataKeyFieldValMap and
                // validateJson on the importing side.
                customValueMap.put("baseDataNumber", baseDataNumber);
                customValueMap.put("baseDataKeyValues", baseDataKeyValues);
                // 自定义值结构:基础资料编码及基础资料key值列表
                rightPropValField.setCustomValue(customValueMap);
            }
        }
    }

    /**
     * 右侧字段基础资料id值如下:字段值1,字段值2,...
     * 
     * @param baseDataNumberMap
     *            基础资料编码集合
     * @param rowDataBeanList
     *            原始数据
     * @return Map 字段值
     */
    private Map<String, List<Object>> getRightPropBaseDataIdMap(
        Map<String, String> baseDataNumberMap, List<RowDataBean> rowDataBeanList) {
        // key表示基础资料编码,
        // list为基础资料id集合
        Map<String, List<Object>> baseDataIdMap = Maps.newHashMapWithExpectedSize(16);
        // Second pass; groups every referenced id under its base data number so the key values can
        // be loaded with one query per base data type.
        for (RowDataBean rowDataBean : rowDataBeanList) {
            List<FieldBean> fieldBeanList = rowDataBean.getFieldBeanList();
            // 获取关联条件
            List<RowDataBean> entryRowDataBean =
                this.getEntryRowDataBean(ENTRY_JOIN_CONDITION, fieldBeanList);
            if (entryRowDataBean == null) {
                // 忽略
                continue;
            }
            for (RowDataBean entryDataBean : entryRowDataBean) {
                // 获取左字段别名
                FieldBean leftPropField =
                    this.getFieldBean(LEFT_PROP, entryDataBean.getFieldBeanList());
                String leftPropAlias = (String)leftPropField.getFieldValue();
                // 获取左字段别名对应的基础资料
                String baseDataNumber = baseDataNumberMap.get(leftPropAlias);
                // Only aliases resolved in the first pass reach the metadata lookup below, so
                // getMainEntityType is asked only for known base data numbers.
                if (baseDataNumber == null) {
                    // 可能是因为字段不存在
                    continue;
                }
                // 获取右字段(基础资料id)
                FieldBean rightPropValField =
                    this.getFieldBean(RIGHT_PROP_VAL, entryDataBean.getFieldBeanList());
                if (rightPropValField == null) {
                    // 字段被删除
                    continue;
                }
                String rightPropValue = (String)rightPropValField.getFieldValue();
                if (HRStringUtils.isEmpty(rightPropValue)) {
                    // 跳过
                    continue;
                }
                // 获取基础资料主键类型
                MainEntityType entityIdType = this.entityTypeUtil.getMainEntityType(baseDataNumber);
                // The parsed ids must match the primary key's Java type for the later query; any
                // non-String key is treated as long.
                String pkType =
                    entityIdType.getPrimaryKey().getPropertyType() == String.class ? "string"
                        : "long";
                // 基础资料id列表
                List<Object> baseDataIds;
                if (HRStringUtils.equals(pkType, "long")) {
                    // For example "1001,1002" becomes [1001L, 1002L]; a non-numeric piece makes
                    // Long.parseLong throw NumberFormatException and aborts the whole packaging.
                    baseDataIds = Arrays.stream(rightPropValue.split(","))
                        .map(Long::parseLong).collect(Collectors.toList());
                } else {
                    baseDataIds = Arrays.stream(rightPropValue.split(","))
                        .collect(Collectors.toList());
                }
                // 将基础资料id列表添加至集合当中
                List<Object> ids = baseDataIdMap.getOrDefault(baseDataNumber, Lists.newArrayListWithCapacity(10));
                ids.addAll(baseDataIds);
                baseDataIdMap.putIfAbsent(baseDataNumber, ids);
            }
        }
        return baseDataIdMap;
    }

    /**
     * 获取左字段别名对应的基础资料编码
     * 
     * @param rowDataBeanList
     *            后续要转换为json字符串的原始数据
     * @return Map key表示关联字段的字段别名,value表示对应的基础资料编码
     */
    private Map<String, String> getLeftPropToBaseDataNumberMap(List<RowDataBean> rowDataBeanList) {
        // key表示分析对象id
        // set为分析对象对应的字段别名列表
        Map<Long, Set<String>> anObjFieldAliasMap = Maps.newHashMapWithExpectedSize(16);
        // First pass; collects, per analysis object id, the left aliases whose right value is
        // non-empty, so only fields that actually carry ids are resolved.
        for (RowDataBean rowDataBean : rowDataBeanList) {
            List<FieldBean> fieldBeanList = rowDataBean.getFieldBeanList();
            Long anObjId = this.getFieldId(objectField, fieldBeanList);
            // Rows whose analysis object field or its nested "id" entry is missing contribute
            // nothing.
            if (anObjId == null) {
                // 说明当前数据为空或被删除,视为异常情况
                continue;
            }
            // 获取关联条件
            List<RowDataBean> entryRowDataBean =
                this.getEntryRowDataBean(ENTRY_JOIN_CONDITION, fieldBeanList);
            if (entryRowDataBean == null) {
                // 忽略
                continue;
            }
            for (RowDataBean entryDataBean : entryRowDataBean) {
                // 获取左字段别名
                FieldBean leftPropField =
                    this.getFieldBean(LEFT_PROP, entryDataBean.getFieldBeanList());
                // 获取右字段(基础资料id)
                FieldBean rightPropValField =
                    this.getFieldBean(RIGHT_PROP_VAL, entryDataBean.getFieldBeanList());
                if (rightPropValField == null) {
                    // 字段被删除
                    continue;
                }
                String rightPropValue = (String)rightPropValField.getFieldValue();
                // Conditions with an empty right value need no base data, so their alias is left
                // out of the query.
                if (HRStringUtils.isNotEmpty(rightPropValue)) {
                    // 所有与右字段有关联的左字段需要查询
                    Set<String> fieldAliasSet = anObjFieldAliasMap.getOrDefault(anObjId,
                        Sets.newHashSetWithExpectedSize(16));
                    // 获取左字段别名
                    fieldAliasSet.add((String)leftPropField.getFieldValue());
                    // Same getOrDefault/putIfAbsent pattern: a set is created once per analysis
                    // object and then reused.
                    anObjFieldAliasMap.putIfAbsent(anObjId, fieldAliasSet);
                }
            }
        }
        // The returned map is keyed by alias alone, not per analysis object, and later passes look
        // aliases up in it directly.
        return this.getFieldBaseDataNumberMap(anObjFieldAliasMap, entityTypeUtil);
    }

    /**
     * 获取基础资料字段编码对应的值
     * 
     * @param rowDataBeanList
     *            后续要转换为json字符串的原始数据
     * @return Map 字段值
     */
    private Map<String, Map<String, Set<Object>>> getBaseDataKeyFieldValMap(
        List<RowDataBean> rowDataBeanList) {
        // Structure is <base data number, <key field, all values seen>>, used to query the target
        // environment in bulk.
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = Maps.newHashMapWithExpectedSize(16);
        // Runs on the importing side, so it relies on the custom value that specialFieldPackaging
        // attached earlier.
        for (RowDataBean rowDataBean : rowDataBeanList) {
            List<FieldBean> fieldBeanList = rowDataBean.getFieldBeanList();
            // 获取关联条件
            List<RowDataBean> entryRowDataBean =
                this.getEntryRowDataBean(ENTRY_JOIN_CONDITION, fieldBeanList);
            if (entryRowDataBean == null) {
                // 忽略
                continue;
            }
            for (RowDataBean entryDataBean : entryRowDataBean) {
                // 获取右字段(基础资料id)
                FieldBean rightPropValField =
                    this.getFieldBean(RIGHT_PROP_VAL, entryDataBean.getFieldBeanList());
                if (rightPropValField == null) {
                    // 字段被删除
                    continue;
                }
                String rightPropValue = (String)rightPropValField.getFieldValue();
                if (HRStringUtils.isEmpty(rightPropValue)) {
                    // 跳过
                    continue;
                }
                // Entries without the packaged map were never packaged, or their ids were not
                // found at export time, and are left out of the query.
                if (!(rightPropValField.getCustomValue() instanceof Map)) {
                    // 跳过
                    continue;
                }
                @SuppressWarnings("unchecked") Map<String, Object> customValue = (Map<String, Object>)rightPropValField.getCustomValue();
                // 基础资料编码
                String baseDataNumber =
                    (String)customValue.get("baseDataNumber");
                // 基础资料key值
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> baseDataKeyValues =
                    (List<Map<String, Object>>)customValue
                        .get("baseDataKeyValues");
                // <字段编码,值>
                Map<String, Set<Object>> keyFieldValMap =
                    baseDataKeyFieldValMap.getOrDefault(baseDataNumber, new LinkedHashMap<>(16));
                // Each element is one source record's key fields, e.g. {number: "01"}.
                for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
                    if (baseDataKeyValue == null) {
                        // 忽略
                        continue;
                    }
                    // 处理一对多的情况,字段值1,字段值2,...
                    baseDataKeyValue.forEach((key, val) -> {
                        Set<Object> values =
                            keyFieldValMap.getOrDefault(key, new HashSet<>(16));
                        values.add(val);
                        keyFieldValMap.putIfAbsent(key, values);
                    });
                }
                // putIfAbsent registers the inner map on first use; later entries for the same
                // base data number have already mutated it.
                baseDataKeyFieldValMap.putIfAbsent(baseDataNumber, keyFieldValMap);
            }
        }
        return baseDataKeyFieldValMap;
    }
    // endregion

    // region 验证json字符串
    /**
     * 验证json
     * 
     * @param rowDataBeanList
     *            转换json字符串原始数据
     * @param queryDataResultMap
     *            运行环境当中存在的基础资料id值对象,结构<基础资料编码,<key值,id值>>
     * @param errorMsg
     *            增加错误校验消息
     */
    private void validateJson(String entityNumber, List<RowDataBean> rowDataBeanList,
        Map<String, Map<String, String>> queryDataResultMap,
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        // Rewrites each packaged right value in place, replacing the source ids with the ids found
        // for the same key values in the current environment.
        for (RowDataBean rowDataBean : rowDataBeanList) {
            List<FieldBean> fieldBeanList = rowDataBean.getFieldBeanList();
            // 获取关联条件
            List<RowDataBean> entryRowDataBean =
                this.getEntryRowDataBean(ENTRY_JOIN_CONDITION, fieldBeanList);
            if (entryRowDataBean == null) {
                // 忽略
                continue;
            }
            for (RowDataBean entryDataBean : entryRowDataBean) {
                // 获取右字段(基础资料id)
                FieldBean rightPropValField =
                    this.getFieldBean(RIGHT_PROP_VAL, entryDataBean.getFieldBeanList());
                if (rightPropValField == null) {
                    // 字段被删除
                    continue;
                }
                String rightPropValue = (String)rightPropValField.getFieldValue();
                if (HRStringUtils.isEmpty(rightPropValue)) {
                    // 跳过
                    continue;
                }
                // Entries without the packaged map keep their original field value and raise no
                // error.
                if (!(rightPropValField.getCustomValue() instanceof Map)) {
                    // 跳过
                    continue;
                }
                @SuppressWarnings("unchecked") Map<String, Object> customValue = (Map<String, Object>)rightPropValField.getCustomValue();
                // 基础资料编码
                String baseDataNumber =
                    (String)customValue.get("baseDataNumber");
                // 基础资料key值
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> baseDataKeyValues =
                    (List<Map<String, Object>>)customValue
                        .get("baseDataKeyValues");
                // 基础资料id对象,结构<key值,id值>
                Map<String, String> keyValToIdMap = queryDataResultMap.get(baseDataNumber);
                // 判断是否存在数据
                if (keyValToIdMap == null || keyValToIdMap.isEmpty()) {
                    // 添加错误校验消息对象,并结束当前行的关联条件处理
                    SpecialFieldTransferConfigUtil.addErrorMsg(entityNumber, rowDataBean, entryDataBean,
                        rightPropValField, errorMsg, transferConfService);
                    // No local data at all for this base data type: one error is recorded and the
                    // remaining join conditions of this row are not processed, so their field
                    // values keep the source ids.
                    break;
                }
                List<String> transferIds =
                    Lists.newArrayListWithCapacity(10);
                for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
                    if (baseDataKeyValue == null) {
                        // 忽略
                        continue;
                    }
                    // The key is the record's values joined with "|" in the map's iteration order,
                    // e.g. values "01" and "x" give "01|x"; the order must match the one used by
                    // queryDataResultMap.
                    List<String> values = baseDataKeyValue.values().stream().map(Objects::toString)
                        .collect(Collectors.toList());
                    // 获取key值
                    String key = String.join("|", values);
                    String id = keyValToIdMap.get(key);
                    if (HRStringUtils.isEmpty(id)) {
                        // 告警消息
                        SpecialFieldTransferConfigUtil.addErrorMsg(entityNumber, rowDataBean, entryDataBean,
                            rightPropValField, errorMsg, transferConfService);
                        // The first key with no local id records an error and stops scanning this
                        // entry's records.
                        break;
                    }
                    // The ids collected here are joined with commas below and written back to the
                    // field value.
                    transferIds.add(id);
                }
                // 转换后的id字符串 基础资料id1,基础资料id2,...
                String idStr = String.join(",", transferIds);
                // 将基础资料对应的id转换至资料值对象当中
                rightPropValField.setFieldValue(idStr);
            }
        }
    }
    // endregion

    // region 根据别名,获取基础资料编码
    /**
     * 获取字段别名对应的基础资料编码
     * 
     * @param anObjFieldAliasMap
     *            key表示分析对象id
     *            set为分析对象对应的字段别名列表
     * @param entityTypeUtil
     *            entityTypeUtil
     * @return 基础资料数字编码
     */
    private Map<String, String> getFieldBaseDataNumberMap(
        Map<Long, Set<String>> anObjFieldAliasMap, MainEntityTypeUtil entityTypeUtil) {
        // 查询字段实体服务
        HRBaseServiceHelper helper = new HRBaseServiceHelper(queryFieldEntity);
        // Selects alias, entity number and analysis object id, limited to the collected analysis
        // object ids, the union of all collected aliases, and base data or admin org complex
        // types.
        DynamicObjectCollection dys =
            helper.queryOriginalCollection(
                "fieldalias, entitynumber, "
                    + queryFieldEntityJoinField + ".id",
                new QFilter[] { new QFilter(queryFieldEntityJoinField, "in",
                    anObjFieldAliasMap.keySet()),
                    new QFilter("fieldalias", "in",
                        anObjFieldAliasMap.values().stream().flatMap(Collection::stream)
                            .collect(Collectors.toSet())),
                    new QFilter("complextype", "in",
                        ImmutableSet.of(FieldComplexType.BASE_DATA.getValue(),
                            FieldComplexType.ADMIN_ORG.getValue())) });
        // key表示字段别名
        // value表示实体编码
        Map<String, String> fieldAliasToEntityNumberMap = Maps.newHashMapWithExpectedSize(16);
        // Because the alias filter uses the union of all aliases, a row can pair an alias with an
        // analysis object that never asked for it; the check below drops such rows.
        for (DynamicObject dy : dys) {
            // 分析对象id
            long anObjId = dy.getLong(queryFieldEntityJoinField + ".id");
            // 字段别名
            String fieldAlias = dy.getString("fieldalias");
            // 实体编码
            String entityNumber = dy.getString("entitynumber");
            // 字段所对应的分析字段别名
            Set<String> fieldAliasSet = anObjFieldAliasMap.get(anObjId);
            // 查询条件中字段是存在的
            if (fieldAliasSet != null && fieldAliasSet.contains(fieldAlias)) {
                // Keyed by alias only, so if the same alias belongs to several analysis objects,
                // the entity number from the last row read is kept.
                fieldAliasToEntityNumberMap.put(fieldAlias, entityNumber);
            }
        }
        // key表示字段别名,value表示基础资料编码
        Map<String, String> fieldToBaseDataNumberMap = Maps.newHashMapWithExpectedSize(16);
        // The field's entity number and alias are handed to AnalyseObjectUtil, and the base data
        // number it returns is what every later pass groups by.
        fieldAliasToEntityNumberMap.forEach((leftPropAlias, fieldEntityNumber) -> {
            // 别名parse获取到基础资料编码
            String baseDataNum = AnalyseObjectUtil.parseFieldAliasGetBaseDataNum(fieldEntityNumber,
                leftPropAlias, entityTypeUtil);
            fieldToBaseDataNumberMap.put(leftPropAlias, baseDataNum);
        });
        return fieldToBaseDataNumberMap;
    }
    // endregion

    // region 数据获取类
    /**
     * 获取分录数据
     * 
     * @param entryField
     *            分录编码
     * @param fieldBeanList
     *            原始分录行集合
     * @return List 分录数据集合
     */
    @SuppressWarnings("unchecked")
    private List<RowDataBean> getEntryRowDataBean(String entryField,
        List<FieldBean> fieldBeanList) {
        // Returns null only when the entry field is absent; an entry field that is present yields
        // its value cast to a list of rows.
        FieldBean entryFieldBean = this.getFieldBean(entryField, fieldBeanList);
        if (entryFieldBean == null) {
            return null;
        }
        return (List<RowDataBean>)entryFieldBean.getFieldValue();
    }

    /**
     * 查找对应字段
     * 
     * @param jsonField
     *            字段编码
     * @param fieldBeanList
     *            原始数据
     * @return FieldBean
     */
    private FieldBean getFieldBean(String jsonField, List<FieldBean> fieldBeanList) {
        // Returns the first bean whose name matches, or null when none does; callers treat null as
        // a deleted or absent field.
        return fieldBeanList.stream()
            .filter(fieldBean -> HRStringUtils.equals(jsonField, fieldBean.getFieldName()))
            .findFirst().orElse(null);
    }

    /**
     * 获取id字段值
     * 
     * @param fieldNumber
     *            字段编码
     * @param fieldBeanList
     *            字段数据集合
     * @return id值
     */
    private Long getFieldId(String fieldNumber, List<FieldBean> fieldBeanList) {
        // The object field's value is itself a list of field beans, so the id sits one level down.
        FieldBean fieldBean = this.getFieldBean(fieldNumber, fieldBeanList);
        if (fieldBean == null) {
            return null;
        }
        @SuppressWarnings("unchecked") List<FieldBean> fields = (List<FieldBean>)fieldBean.getFieldValue();
        FieldBean idFieldBean = this.getFieldBean("id", fields);
        if (idFieldBean == null) {
            return null;
        }
        // The nested "id" value is cast to Long directly, so it must already hold a Long value.
        return (Long)idFieldBean.getFieldValue();
    }
    // endregion

    // endregion
}
