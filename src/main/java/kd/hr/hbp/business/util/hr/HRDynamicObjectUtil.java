/*
 * Helpers for dynamic objects: reading an entity's name and fields from a collection, taking a
 * basedata primary key as a long, and reading boolean text. When a collection carries no type, the
 * first two helpers fall back to its first element, so an untyped empty collection fails at
 * get(0).
 */
package kd.hr.hbp.business.util.hr;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 动态对象通用工具类
 */
public class HRDynamicObjectUtil {
    /**
     * Used only to record a failed key read before the exception is rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(HRDynamicObjectUtil.class);
    /**
     * 获取已知动态对象集合实体标识
     *
     * @param dyColl 已知动态对象集合列表
     * @return java.lang.String 实体标识
     */
    public static String getEntityNumber(DynamicObjectCollection dyColl) {
        // The entity number returned here is the type's name.
        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
        if (!HRObjectUtils.isEmpty(dynamicObjectType)) {
            return dynamicObjectType.getName();
        } else {
            // 集合无类型时取首个元素的实体扩展名
            return ((DynamicObject) dyColl.get(0)).getDataEntityType().getExtendName();
        }
    }

    /**
     * 获取已知动态对象集合实体字段集合
     *
     * @param dyColl 已知动态对象集合列表
     * @return DataEntityPropertyCollection 字段集合
     */
    public static DataEntityPropertyCollection getProperties(DynamicObjectCollection dyColl) {
        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
        if (!HRObjectUtils.isEmpty(dynamicObjectType)) {
            return dynamicObjectType.getProperties();
        } else {
            // 集合无类型时取首个元素的字段集合
            return ((DynamicObject) dyColl.get(0)).getDataEntityType().getProperties();
        }
    }

    /**
     * 获取基础资料主键
     */
    public static long getBasicDataValue(DynamicObject dy, String fieldName) {
        // If the named field is not basedata, its raw value is cast to long, so it must hold a
        // non-null Long; a null fails on unboxing.
        DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
        IDataEntityProperty dataEntityProperty = properties.get(fieldName);
        if (dataEntityProperty instanceof BasedataProp) {
            // 基础资料
            return getBasicDataValue(dy, (BasedataProp) dataEntityProperty);
        }
        return (long) dataEntityProperty.getValue(dy);
    }

    /**
     * 获取基础资料主键
     */
    public static long getBasicDataValue(DynamicObject dy, BasedataProp basedataProp) {
        // A basedata value that is already a Long is returned directly. Any other value falls
        // through to the property's reference-id property.
        Object value = basedataProp.getValue(dy);
        if (value instanceof Long) {
            return (Long) value;
        }
        try {
            return (Long) basedataProp.getRefIdProp().getValue(dy);
        } catch (Exception ex) {
            // Logs the property and the re-read id value, then rethrows the original exception
            // unchanged.
            LOGGER.info("getBasicDataValue error {} ==== {}", basedataProp, basedataProp.getRefIdProp().getValue(dy));
            throw ex;
        }
    }

    /**
     * 布尔值是否为真
     * 
     * @param booleanValue 布尔值字符串，"1"或"true"为真
     * @return true 真；false 假
     */
    public static boolean booleanValueIsTrue(String booleanValue){
        // Only the exact strings "1" and "true" count as true, so "TRUE", "yes" and null all give
        // false.
        return HRStringUtils.equals("1", booleanValue) || HRStringUtils.equals("true", booleanValue);
    }
}
