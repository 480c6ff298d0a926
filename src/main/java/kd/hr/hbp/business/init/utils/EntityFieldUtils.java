/*
 * Resolves entity metadata, builds a dotted full path (code and display name) for a named
 * property, and gathers a named field's values from transfer row data. buildFullFieldInfo seeds a
 * shared map and hands it to the private recursive buildFullFieldNumber, which searches the
 * entity's properties and descends into entry properties. After that, buildFullFieldInfo prefixes
 * the entity's own name. getFieldValueByPropName walks FieldBean lists into one caller-supplied
 * accumulator. Entry and sub-entry values go through getRowDataBoList first so that their nested
 * rows can be searched the same way.
 */
package kd.hr.hbp.business.init.utils;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.init.enums.EntityPropertyTypeEnum;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.ssc.hstc.util.ObjectUtils;

/**
 * 实体属性工具类
 *
 */
public class EntityFieldUtils {

    /**
     * 全字段编码
     */
    public static final String FULL_FIELD_NUMBER_KEY = "fullFieldNumber";

    /**
     * 全字段名
     */
    public static final String FULL_FIELD_NAME_KEY = "fullFieldName";

    /**
     * 获取实体类型
     *
     * @param entityNumber
     * @return
     */
    public static MainEntityType getMainEntityType(String entityNumber) {
        // The result is whatever the metadata cache returns for the number, and a QueryEntityType
        // is returned as that same object rather than replaced by another type.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainType instanceof QueryEntityType) {
            QueryEntityType queryType = (QueryEntityType) mainType;
            return queryType;
        }
        return mainType;
    }

    /**
     * 根据实体和属性名构建全字段编码及全字段名称,层级之间用"."分隔
     *
     * @param mainEntityType
     * @param proName
     */
    public static Map<String, String> buildFullFieldInfo(IDataEntityType mainEntityType, String proName) {
        // A null entity yields a fresh empty map, the same shape callers get when no property
        // matches.
        if (mainEntityType == null) {
            return new HashMap<String, String>();
        }
        Map<String, String> fullFieldInfoMap = new HashMap<>(16);
        // Null prefixes make a top-level match produce the bare property name with no leading dot.
        buildFullFieldNumber(mainEntityType, proName, fullFieldInfoMap, null, null);
        // No match leaves the map empty, and it is returned without the entity prefix so callers
        // can test emptiness.
        if (ObjectUtils.isEmpty(fullFieldInfoMap)) {
            return fullFieldInfoMap;
        }
        // The display name falls back to the entity's name when it has no display name.
        String entityName = mainEntityType.getDisplayName() != null ? mainEntityType.getDisplayName().toString()
                : mainEntityType.getName();
        // Example: entity "a" containing entry "e" whose item type has property "f" gives "e.f"
        // from the search, then "a.e.f" here. Display names are joined the same way.
        fullFieldInfoMap.put(FULL_FIELD_NUMBER_KEY,
                mainEntityType.getName() + "." + fullFieldInfoMap.get(FULL_FIELD_NUMBER_KEY));
        fullFieldInfoMap.put(FULL_FIELD_NAME_KEY, entityName + "." + fullFieldInfoMap.get(FULL_FIELD_NAME_KEY));
        return fullFieldInfoMap;
    }

    /**
     * Depth-first search that writes into the shared map. A return ends only the current level, so
     * the map holds whichever match was written last during the scan.
     */
    private static void buildFullFieldNumber(IDataEntityType mainEntityType, String proName,
                                             Map<String, String> fullFieldInfoMap, String prefixNumber, String prefixName) {
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String fileName = property.getName();
            // A property whose name matches but whose alias is empty is not taken as a match, and
            // the scan goes on.
            if (HRStringUtils.equals(fileName, proName) && HRStringUtils.isNotEmpty(property.getAlias())) {
                String fullFieldNumber = getFullFieldInfo(prefixNumber, fileName);
                String fullFieldName = getFullFieldInfo(prefixName,
                        property.getDisplayName() != null ? property.getDisplayName().toString() : fileName);
                fullFieldInfoMap.put(FULL_FIELD_NUMBER_KEY, fullFieldNumber);
                fullFieldInfoMap.put(FULL_FIELD_NAME_KEY, fullFieldName);
                return;
            } else if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                IDataEntityType entryPropItemType = entryProp.getItemType();
                // Entry names are appended to the prefixes before recursing, so nested matches
                // carry the full path of entries above them.
                String newPrefixNumber = getFullFieldInfo(prefixNumber, entryProp.getName());
                String newFullFieldName = getFullFieldInfo(prefixName,
                        entryProp.getDisplayName() != null ? entryProp.getDisplayName().toString() : entryProp.getName());
                buildFullFieldNumber(entryPropItemType, proName, fullFieldInfoMap, newPrefixNumber, newFullFieldName);
            }
        }
    }

    /**
     * Joins with "." only when a prefix exists. For example, null plus "f" gives "f", and "e" plus
     * "f" gives "e.f".
     */
    private static String getFullFieldInfo(String prefixField, String suffixField) {
        String fullFieldNumber = suffixField;
        if (StringUtils.isNotEmpty(prefixField)) {
            fullFieldNumber = prefixField + "." + fullFieldNumber;
        }
        return fullFieldNumber;
    }

    /**
     * 通过属性名称获取属性值
     *
     * @param fieldBoList
     * @param proName
     * @param proValList
     * @return
     */
    public static List<Object> getFieldValueByPropName(List<FieldBean> fieldBoList, String proName,
                                                       List<Object> proValList) {
        // An empty field list or a null accumulator returns the accumulator unchanged, which may
        // be null.
        if (CollectionUtils.isEmpty(fieldBoList) || proValList == null) {
            return proValList;
        }
        for (FieldBean fieldBean : fieldBoList) {
            String fieldName = fieldBean.getFieldName();
            String fieldType = fieldBean.getFieldType();
            // Entry and sub-entry values are turned into rows and searched with the same
            // accumulator, so matches from every level land in one list in traversal order.
            if (EntityPropertyTypeEnum.ENTRY_PROP.getByType().equals(fieldType)
                    || EntityPropertyTypeEnum.SUB_ENTRY_PROP.getByType().equals(fieldType)) {
                // 分录字段和二级分录
                List<RowDataBean> entryRowDataBoList = getRowDataBoList(fieldBean.getFieldValue());
                for (RowDataBean entryRowDataBo : entryRowDataBoList) {
                    getFieldValueByPropName(entryRowDataBo.getFieldBeanList(), proName, proValList);
                }
            } else if (HRStringUtils.equals(fieldName, proName)) {
                proValList.add(fieldBean.getFieldValue());
            }
        }
        return proValList;
    }

    /**
     * 获取传输结构
     *
     * @param fieldValue
     * @return
     */
    public static List<RowDataBean> getRowDataBoList(Object fieldValue) {
        // A null value becomes an empty list. A fastjson JSONArray is reparsed into RowDataBean
        // objects. Any other value is cast, so a non-List throws ClassCastException here.
        List<RowDataBean> rowDataBoList;
        if (fieldValue == null) {
            rowDataBoList = new ArrayList<>(10);
        } else if (fieldValue instanceof JSONArray) {
            rowDataBoList = JSONArray.parseArray(fieldValue.toString(), RowDataBean.class);
        } else {
            rowDataBoList = (List<RowDataBean>) fieldValue;
        }
        return rowDataBoList;
    }
}
