/*
 * Turns a list of query field descriptions into filter parameter maps for a field picker, grouped
 * under one root node per entity name. getParamList reads each field's control type through
 * typeMap, skips fields whose control type has no mapping, and fills string keys such as type,
 * typeDetail, entityNumber and enumList. For combo fields, getComboItems takes the enum values
 * from a caller-supplied list when one is given. Otherwise it looks them up in entity metadata,
 * and getComboProp walks the dotted field path through base data and entry properties until it
 * reaches a combo property.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * @description: 筛选参数工具类
 */
public class AnobjFilterUtil {

    /**
     * Keys of the String-to-String parameter maps; the same maps are later serialized to JSON, so
     * these names are what readers of that JSON see.
     */
    protected static final String ID = "id";
    protected static final String TEXT = "text";
    protected static final String CHILDREN = "children";
    protected static final String NAME = "name";
    protected static final String NUMBER = "number";
    protected static final String TYPE = "type";
    protected static final String TYPE_DETAIL = "typeDetail";
    protected static final String DATE_FORMAT = "dateFormat";
    protected static final String ENTITY_NUMBER = "entityNumber";
    protected static final String ENUM_LIST = "enumList";
    protected static final String PARAM_MULTIPLE = "multiple";
    protected static final String MULTIPLE_TRUE = "1";
    protected static final String CATEGORY_ADMINORG = "adminOrg";
    protected static final String CATEGORY = "category";
    protected static final String ORG_FUNID = "orgFunId";
    protected static final String ORG_VIEW_SCHEME_NUMBER = "orgViewSchemeNumber";
    /**
     * Shared lookup from control type to parameter type, also read by the warning subclass; a
     * control type missing here makes both getParamList versions drop the field.
     */
    protected static final Map<String, String> typeMap = Maps.newHashMapWithExpectedSize(16);
    static {
        typeMap.put(FieldControlType.TEXT.getValue(), ParamTypeEnum.STRING.getValue());
        typeMap.put(FieldControlType.MUL_LANG_TEXT.getValue(), ParamTypeEnum.STRING.getValue());
        typeMap.put(FieldControlType.LARGE_TEXT.getValue(), ParamTypeEnum.STRING.getValue());
        typeMap.put(FieldControlType.INTEGER.getValue(), ParamTypeEnum.NUMBER.getValue());
        typeMap.put(FieldControlType.BIGINT.getValue(), ParamTypeEnum.NUMBER.getValue());
        typeMap.put(FieldControlType.DECIMAL.getValue(), ParamTypeEnum.NUMBER.getValue());
        typeMap.put(FieldControlType.STEPPER.getValue(), ParamTypeEnum.NUMBER.getValue());
        typeMap.put(FieldControlType.DATE.getValue(), ParamTypeEnum.DATE.getValue());
        typeMap.put(FieldControlType.DATE_TIME.getValue(), ParamTypeEnum.DATE.getValue());
        typeMap.put(FieldControlType.COMBO.getValue(), ParamTypeEnum.ENUM.getValue());
        typeMap.put(FieldControlType.MUL_COMBO.getValue(), ParamTypeEnum.MUL_ENUM.getValue());
        typeMap.put(FieldControlType.BASE_DATA.getValue(), ParamTypeEnum.DYNAMICOBJECT.getValue());
        typeMap.put(FieldControlType.USER.getValue(), ParamTypeEnum.DYNAMICOBJECT.getValue());
        typeMap.put(FieldControlType.ORG.getValue(), ParamTypeEnum.DYNAMICOBJECT.getValue());
        typeMap.put(FieldControlType.CHECKBOX.getValue(), ParamTypeEnum.BOOLEAN.getValue());
    }

    public static List<Map<String, String>> getParamList(List<QueryFieldCommonBo> queryFieldCommonBos) {
        // Passes an empty map, so enum lists for combo fields always come from entity metadata.
        return getParamList(queryFieldCommonBos, Maps.newHashMapWithExpectedSize(16));
    }

    public static List<Map<String, String>> getParamList(List<QueryFieldCommonBo> queryFieldCommonBos, Map<String, List<String>> fileSourceEnumItemMap) {
        List<Map<String, String>> paramList = Lists.newArrayListWithExpectedSize(queryFieldCommonBos.size());
        // Groups parameter maps by entity name; being a HashMap, the order of the resulting root
        // nodes is not fixed.
        Map<String, List<Map<String, String>>> entityPropMap = Maps.newHashMapWithExpectedSize(2);
        for (QueryFieldCommonBo queryFieldBo : queryFieldCommonBos) {
            // 跳过以.id结尾的字段
            if (queryFieldBo.getHRFilterParam().endsWith(".id")) {
                continue;
            }
            String controlType = queryFieldBo.getControlType();
            Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(5);
            paramMap.put(ID, queryFieldBo.getHRFilterParam());
            paramMap.put(NUMBER, queryFieldBo.getHRFilterParam());
            paramMap.put(TEXT, queryFieldBo.getFieldName().getLocaleValue()); // 下来列表的名称
            paramMap.put(NAME, queryFieldBo.getFieldName().getLocaleValue()); // 选择框的文本值
            // The map is built before this lookup, but it is discarded when the control type is
            // not in typeMap.
            String type = typeMap.get(controlType);
            if (StringUtils.isEmpty(type)) {
                continue;
            }
            // Base data name/number text fields are sent as dynamic objects, with the base data
            // entity number when one is set.
            if (isBaseData(type, queryFieldBo)) {
                paramMap.put(TYPE, ParamTypeEnum.DYNAMICOBJECT.getValue());
                paramMap.put(TYPE_DETAIL, ParamTypeEnum.DYNAMICOBJECT.getValue());
                if (StringUtils.isNotEmpty(queryFieldBo.getBaseDataNum())) {
                    paramMap.put(AnobjFilterUtil.ENTITY_NUMBER, queryFieldBo.getBaseDataNum());
                }
            } else {
                paramMap.put(TYPE, type);
                paramMap.put(TYPE_DETAIL, type);
            }
            // For virtual entity fields the entity number is always written, replacing any earlier
            // value, even when getBaseDataNum is empty.
            if (queryFieldBo.isVirtualEntityField()) {
                paramMap.put(AnobjFilterUtil.ENTITY_NUMBER, queryFieldBo.getBaseDataNum());
            }
            // 枚举类型 私有属性：获取枚举值
            List<String> fileSourceEnumItems = fileSourceEnumItemMap.get(queryFieldBo.getFieldAlias());
            // Enum fields are sent with type string while typeDetail keeps the enum type; the enum
            // list is stored as a JSON string because the map only holds strings.
            if (type.equals(ParamTypeEnum.ENUM.getValue())) {
                paramMap.put(AnobjFilterUtil.TYPE, ParamTypeEnum.STRING.getValue());
                List<ValueMapItem> mapItemList = getComboItems(queryFieldBo, fileSourceEnumItems);
                paramMap.put(ENUM_LIST, SerializationUtils.toJsonString(mapItemList));
            } else if (type.equals(ParamTypeEnum.MUL_ENUM.getValue())) {
                paramMap.put(AnobjFilterUtil.TYPE, ParamTypeEnum.STRING.getValue());
                paramMap.put(PARAM_MULTIPLE, MULTIPLE_TRUE);
                paramMap.put(TYPE_DETAIL, ParamTypeEnum.MUL_ENUM.getValue());
                List<ValueMapItem> mapItemList = getComboItems(queryFieldBo, fileSourceEnumItems);
                paramMap.put(ENUM_LIST, SerializationUtils.toJsonString(mapItemList));
            }
            // The first field of an entity gets a fresh list; putting it back on every pass keeps
            // that new list in the map. For example, two fields of entity "E" end up in one list
            // of size 2.
            List<Map<String, String>> propList = entityPropMap.getOrDefault(queryFieldBo.getEntityName(), Lists.newArrayListWithExpectedSize(10));
            propList.add(paramMap);
            entityPropMap.put(queryFieldBo.getEntityName(), propList);
        }
        // 挂载实体节点
        for (Map.Entry<String, List<Map<String, String>>> entry : entityPropMap.entrySet()) {
            // Each root node holds the entity name as text and its fields as a JSON array string
            // under children.
            Map<String, String> rootMap = Maps.newHashMapWithExpectedSize(2);
            rootMap.put(TEXT, entry.getKey());
            rootMap.put(CHILDREN, SerializationUtils.toJsonString(entry.getValue()));
            paramList.add(rootMap);
        }
        return paramList;
    }

    /**
     * 是否是基础资料的name和number字段
     * @param type 类型
     * @param queryFieldBo 查询字段bo
     * @return boolean
     */
    protected static boolean isBaseData(String type, QueryFieldCommonBo queryFieldBo) {
        // 基础资料 管理组织 历史基础资料，且字段以.name或.number结尾
        return (queryFieldBo.getFieldPath().endsWith(".name")
                || queryFieldBo.getFieldPath().endsWith(".number"))
                && ParamTypeEnum.STRING.getValue().equals(type)
                && (FieldComplexType.BASE_DATA.getValue().equals(queryFieldBo.getComplexType())
                || FieldComplexType.ADMIN_ORG.getValue().equals(queryFieldBo.getComplexType())
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(queryFieldBo.getComplexType()));
    }

    /**
     * 根据QueryFieldCommonBo对象的entityNumber和fieldAlias属性获取枚举值列表或枚举项匹配列表。
     * @param queryFieldBo QueryFieldCommonBo对象
     * @param fileSourceEnumItems 过滤器枚举值
     * @return 枚举值列表或枚举项匹配列表
     */
    protected static List<ValueMapItem> getComboItems(QueryFieldCommonBo queryFieldBo, List<String> fileSourceEnumItems) {
        // Caller-supplied values win: each string becomes both the value and the display name of
        // an item, and an empty list yields an empty item list rather than a metadata lookup.
        if (fileSourceEnumItems != null) {
            return fileSourceEnumItems.stream().map(item -> new ValueMapItem(null, item, new LocaleString(item)))
                    .collect(Collectors.toList());
        }
        String entityNumber = queryFieldBo.getEntityNumber();
        String fieldAlias = queryFieldBo.getFieldAlias();
        // For virtual entity fields the first path segment names the entity and the whole path is
        // walked; e.g. path "a.b.c" gives entity "a" and segments [a, b, c].
        if (queryFieldBo.isVirtualEntityField()) {
            entityNumber = queryFieldBo.getFieldPath().split("\\.")[0];
            fieldAlias = queryFieldBo.getFieldPath();
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // An unknown entity gives null, which the caller serializes as the enum list.
        if (mainEntityType == null) {
            return null;
        }
        // If the first segment is not a property of the entity, the walk starts at the second
        // segment instead; e.g. alias "x.status" with no property "x" looks up "status".
        String[] props = fieldAlias.split("\\.");
        DynamicProperty property = mainEntityType.getProperty(props[0]);
        if (property == null) {
            property = props.length > 1 ? mainEntityType.getProperty(props[1]) : null;
            if (property != null) {
                return getComboItems(mainEntityType, props, 1);
            }
            return null;
        }
        return getComboItems(mainEntityType, props, 0);
    }

    /**
     * 获取枚举值列表或枚举项匹配列表
     * @param mainEntityType 要查询的主实体类型
     * @param props 要查询的属性名称数组
     * @param index 当前属性名称数组的索引
     * @return 枚举值列表或枚举项匹配列表
     */
    private static List<ValueMapItem> getComboItems(MainEntityType mainEntityType, String[] props, int index) {
        // Stops with null when the segments run out before a combo property is found.
        if (mainEntityType == null || index == props.length) {
            return null;
        }
        DynamicProperty comboProp = getComboProp(mainEntityType.getProperty(props[index]), props, index);
        if (null != comboProp) {
            // The cast holds because getComboProp returns only a ComboProp or null.
            return ((ComboProp) comboProp).getComboItems();
        }
        return null;
    }

    /**
     * 获取动态属性对应的下拉属性
     * @param property 动态属性
     * @param props 属性名数组
     * @param index 当前属性名索引
     * @return 下拉属性
     */
    public static DynamicProperty getComboProp(DynamicProperty property, String[] props, int index) {
        // Recursive descent: each step consumes one path segment, and a combo property ends the
        // walk.
        if ((property instanceof ComboProp)) {
            return property;
        }
        if (property instanceof BasedataProp) {
            // A base data property moves to its referenced entity's metadata and resolves the next
            // segment there; e.g. "org.status", where org is base data, looks up "status" on the
            // org entity. A path ending on the base data property itself has no next segment to
            // read.
            MainEntityType baseDataEntityType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            return getComboProp(baseDataEntityType.getProperty(props[index + 1]), props, index + 1);
        }
        if (property instanceof EntryProp) {
            // An entry property continues in the row type of its collection.
            return getComboProp(((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(props[index + 1]), props, index + 1);
        }
        // Any other property type, or a missing property, ends the walk without a result.
        return null;
    }
}
