/*
 * Builds filter parameter lists for warnings from the same field descriptions and shared constants
 * as AnobjFilterUtil. getParamList works like the parent version but keeps ".id" fields, treats
 * every dynamic object type as a dynamic object, and marks base data name/number fields with "cp".
 * getValueParamList groups fields first by entity name and then by a type key built in
 * handlerDynamicObjectParamMap. It returns, for each type key, one root node per entity.
 * getCategory maps a base data entity number to a category of "adminOrg", "person" or empty.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * @description: 预警筛选参数工具类
 */
public class AnobjWarnFilterUtil extends AnobjFilterUtil {

    /**
     * Extra key set to the string parameter type on dynamic object fields whose path ends in .name
     * or .number.
     */
    private static final String CP = "cp";

    public static List<Map<String, String>> getParamList(List<QueryFieldCommonBo> queryFieldCommonBos) {
        // An empty enum map means enum lists always come from entity metadata.
        return getParamList(queryFieldCommonBos, Maps.newHashMapWithExpectedSize(16));
    }

    public static List<Map<String, String>> getParamList(List<QueryFieldCommonBo> queryFieldCommonBos, Map<String, List<String>> fileSourceEnumItemMap) {
        List<Map<String, String>> paramList = Lists.newArrayListWithExpectedSize(queryFieldCommonBos.size());
        Map<String, List<Map<String, String>>> entityPropMap = Maps.newHashMapWithExpectedSize(2);
        // Unlike the parent version, fields ending in ".id" are not skipped here.
        for (QueryFieldCommonBo queryFieldBo : queryFieldCommonBos) {
            Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(5);
            paramMap.put(ID, queryFieldBo.getHRFilterParam());
            paramMap.put(NUMBER, queryFieldBo.getHRFilterParam());
            paramMap.put(TEXT, queryFieldBo.getFieldName().getLocaleValue()); // 下来列表的名称
            paramMap.put(NAME, queryFieldBo.getFieldName().getLocaleValue()); // 选择框的文本值
            String type = typeMap.get(queryFieldBo.getControlType());
            if (StringUtils.isEmpty(type)) {
                continue;
            }
            // 动态对象或基础资料的name、number字段按动态对象处理
            if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(type) || isBaseData(type, queryFieldBo)) {
                paramMap.put(TYPE, ParamTypeEnum.DYNAMICOBJECT.getValue());
                paramMap.put(TYPE_DETAIL, ParamTypeEnum.DYNAMICOBJECT.getValue());
                if (StringUtils.isNotEmpty(queryFieldBo.getBaseDataNum())) {
                    paramMap.put(ENTITY_NUMBER, queryFieldBo.getBaseDataNum());
                }
                // The path check here is separate from isBaseData, so it also applies to user and
                // org fields whose path ends in .name or .number.
                if (queryFieldBo.getFieldPath().endsWith(".name") || queryFieldBo.getFieldPath().endsWith(".number")) {
                    paramMap.put(CP, ParamTypeEnum.STRING.getValue());
                }
            } else {
                paramMap.put(TYPE, type);
                paramMap.put(TYPE_DETAIL, type);
                // 枚举类型 私有属性：获取枚举值
                List<String> fileSourceEnumItems = fileSourceEnumItemMap.get(queryFieldBo.getFieldAlias());
                if (type.equals(ParamTypeEnum.ENUM.getValue())) {
                    paramMap.put(TYPE, ParamTypeEnum.STRING.getValue());
                    List<ValueMapItem> mapItemList = getComboItems(queryFieldBo, fileSourceEnumItems);
                    paramMap.put(ENUM_LIST, SerializationUtils.toJsonString(mapItemList));
                } else if (type.equals(ParamTypeEnum.MUL_ENUM.getValue())) {
                    paramMap.put(TYPE, ParamTypeEnum.STRING.getValue());
                    paramMap.put(PARAM_MULTIPLE, MULTIPLE_TRUE);
                    paramMap.put(TYPE_DETAIL, ParamTypeEnum.MUL_ENUM.getValue());
                    List<ValueMapItem> mapItemList = getComboItems(queryFieldBo, fileSourceEnumItems);
                    paramMap.put(ENUM_LIST, SerializationUtils.toJsonString(mapItemList));
                }
            }
            // Same grouping as the parent: one list per entity name, created on first use and
            // written back each time.
            List<Map<String, String>> propList = entityPropMap.getOrDefault(queryFieldBo.getEntityName(), Lists.newArrayListWithExpectedSize(10));
            propList.add(paramMap);
            entityPropMap.put(queryFieldBo.getEntityName(), propList);
        }
        // 挂载实体节点
        for (Map.Entry<String, List<Map<String, String>>> entry : entityPropMap.entrySet()) {
            Map<String, String> rootMap = Maps.newHashMapWithExpectedSize(2);
            rootMap.put(TEXT, entry.getKey());
            rootMap.put(CHILDREN, SerializationUtils.toJsonString(entry.getValue()));
            paramList.add(rootMap);
        }
        return paramList;
    }

    /**
     * 获取按照类型分组的参数列表
     * @param queryFieldCommonBos 查询字段公共bo
     * @return {@link Map}<{@link String}, {@link List}<{@link Map}<{@link String}, {@link String}>>>
     */
    public static Map<String, List<Map<String, String>>> getValueParamList(List<QueryFieldCommonBo> queryFieldCommonBos) {
        // Result keyed by type key (type, or type plus "_" plus entity number), each value holding
        // one root node per entity that has fields of that key.
        Map<String, List<Map<String, String>>> dynamicObjectMap = Maps.newHashMapWithExpectedSize(100);
        // First pass groups the raw fields by entity name so that each entity is handled in one
        // block below.
        Map<String, List<QueryFieldCommonBo>> entityPropMap = Maps.newHashMapWithExpectedSize(2);
        for (QueryFieldCommonBo queryFieldBo : queryFieldCommonBos) {
            List<QueryFieldCommonBo> propList = entityPropMap.getOrDefault(queryFieldBo.getEntityName(), Lists.newArrayListWithExpectedSize(10));
            propList.add(queryFieldBo);
            entityPropMap.put(queryFieldBo.getEntityName(), propList);
        }
        // 按实体处理分组下的字段
        for (Map.Entry<String, List<QueryFieldCommonBo>> entry : entityPropMap.entrySet()) {
            String entityName = entry.getKey();
            // Recreated for each entity, so one entity yields at most one root node per type key.
            Map<String, List<Map<String, String>>> dynamicObjectParamMap = Maps.newHashMapWithExpectedSize(100);
            for (QueryFieldCommonBo queryFieldBo : entry.getValue()) {
                String type = typeMap.get(queryFieldBo.getControlType());
                if (StringUtils.isEmpty(type)) {
                    continue;
                }
                // Fields whose control type is not in typeMap are dropped before any map is built.
                handlerDynamicObjectParamMap(type, queryFieldBo, dynamicObjectParamMap);
            }
            // 按类型分组挂载实体节点
            for (Map.Entry<String, List<Map<String, String>>> entityEntry : dynamicObjectParamMap.entrySet()) {
                Map<String, String> rootMap = Maps.newHashMapWithExpectedSize(2);
                rootMap.put(TEXT, entityName);
                rootMap.put(CHILDREN, SerializationUtils.toJsonString(entityEntry.getValue()));
                // Merges across entities; e.g. entities "A" and "B" that both have fields of key K
                // give K two root nodes, texts "A" and "B".
                List<Map<String, String>> typeList = dynamicObjectMap.getOrDefault(entityEntry.getKey(), Lists.newArrayListWithCapacity(100));
                typeList.add(rootMap);
                dynamicObjectMap.put(entityEntry.getKey(), typeList);
            }
        }
        return dynamicObjectMap;
    }

    /**
     * 将查询字段数据转换为动态对象参数映射
     * @param type 字段类型
     * @param queryFieldBo 查询字段数据
     * @param baseObjectParamMap 动态对象参数映射
     */
    private static void handlerDynamicObjectParamMap(String type, QueryFieldCommonBo queryFieldBo, Map<String, List<Map<String, String>>> baseObjectParamMap) {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(5);
        map.put(ID, queryFieldBo.getHRFilterParam());
        map.put(NUMBER, queryFieldBo.getHRFilterParam());
        map.put(TEXT, queryFieldBo.getFieldName().getLocaleValue()); // 下来列表的名称
        map.put(NAME, queryFieldBo.getFieldName().getLocaleValue()); // 选择框的文本值
        // Enum fields get type string and typeDetail enum, with no enum list; multi-select combos
        // fall to the else branch with their own type.
        if (ParamTypeEnum.ENUM.getValue().equals(type)) {
            map.put(TYPE, ParamTypeEnum.STRING.getValue());
            map.put(TYPE_DETAIL, ParamTypeEnum.ENUM.getValue());
        } else {
            map.put(TYPE, type);
            map.put(TYPE_DETAIL, type);
            // Only fields whose filter param ends in ".id" carry the base data entity number and
            // its category, which also makes the type key specific to that base data.
            if (queryFieldBo.getHRFilterParam().endsWith(".id")) {
                map.put(ENTITY_NUMBER, queryFieldBo.getBaseDataNum());
                map.put(CATEGORY, getCategory(queryFieldBo.getBaseDataNum()));
            }
        }
        // 按类型及基础资料编码分组
        String typeKey = StringUtils.isNotEmpty(map.get(ENTITY_NUMBER)) ? type + "_" + map.get(ENTITY_NUMBER) : type;
        List<Map<String, String>> typeList = baseObjectParamMap.getOrDefault(typeKey, Lists.newArrayListWithCapacity(100));
        typeList.add(map);
        baseObjectParamMap.put(typeKey, typeList);
    }

    /**
     * 根据entityNumber获取category的值
     */
    protected static String getCategory(String entityNumber) {
        // The admin org check runs first; any entity number matching neither check, including
        // null, gives an empty category.
        if (isAdminOrg(entityNumber)) {
            return CATEGORY_ADMINORG;
        } else if (isPerson(entityNumber)) {
            return "person";
        } else {
            return "";
        }
    }

    /**
     * 是否为行政组织
     * @param entityNumber 实体编号
     * @return boolean
     */
    public static boolean isAdminOrg(String entityNumber) {
        // Matches exactly one entity number; the comparison is null-safe because the literal is
        // the receiver.
        return "haos_adminorghrf7".equals(entityNumber);
    }

    /**
     * 是否是人员
     * @param entityNumber 实体编号
     * @return boolean
     */
    private static boolean isPerson(String entityNumber) {
        // Two entity numbers count as person; null matches neither.
        return "hsbs_employee".equals(entityNumber) || "bos_user".equals(entityNumber);
    }
}
