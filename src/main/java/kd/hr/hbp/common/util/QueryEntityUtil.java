/*
 * Helpers for query-entity results: they turn stored combo, boolean and date values into display
 * text, convert raw values into the Java type a data type names, and find which join or main
 * entity owns a dotted field path. The display and parse paths both take the date-time pattern
 * from the complex-object context and apply an optional time zone.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * 查询实体字段值转换：枚举、布尔及日期字段的后台值转为展示值
 */
public class QueryEntityUtil {

    /**
     * 是否需要转换展示值的字段（下拉、布尔、日期时间）
     */
    public static boolean checkEntityEnumProp(DynamicProperty property) {
        return property instanceof ComboProp || property instanceof BooleanProp || property instanceof DateTimeProp;
    }

    /**
     * 后台值转为展示值：下拉取选项名称，布尔取是/否，日期按时区格式化，其他原样返回
     *
     * @param property 字段属性
     * @param value    后台值
     * @param timeZone 日期时间字段的展示时区
     * @param context  复杂对象上下文
     */
    public static Object getEntityProp(DynamicProperty property, Object value, TimeZone timeZone, HRComplexObjContext context) {
        if (value == null) {
            return null;
        }
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                // Values are compared as text, so a numeric 1 matches an item stored as "1". An
                // item with no name shows its stored value.
                if (item.getValue().equals(String.valueOf(value))) {
                    return item.getName() == null ? item.getValue() : item.getName().toString();
                }
            }
            // A value that matches no item is returned unchanged.
            return value;
        }
        if (property instanceof BooleanProp) {
            // Boolean true, "1" and "true" read as yes; anything else, including "TRUE" or 0,
            // reads as no.
            boolean isTrue = Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
            return isTrue ? ResManager.loadKDString("是", "QueryEntityUtil_0", "hrmp-hbp-common")
                    : ResManager.loadKDString("否", "QueryEntityUtil_1", "hrmp-hbp-common");
        }
        // A date field holding a non-Date value, such as text, falls through and is returned as
        // is.
        if (property instanceof DateTimeProp && value instanceof Date) {
            // Date-only fields always use yyyy-MM-dd in the JVM default zone. Other date-time
            // fields use the user's pattern, and the given zone when there is one.
            SimpleDateFormat format = new SimpleDateFormat(property instanceof DateProp ? "yyyy-MM-dd" : context.getCurrentUserDateTimeFormat());
            if (!(property instanceof DateProp) && timeZone != null) {
                format.setTimeZone(timeZone);
            }
            return format.format((Date) value);
        }
        return value;
    }

    private QueryEntityUtil() {
    }

    /**
     * 字段所属实体的别名：首段为关联实体别名时取该别名，否则为编辑（主）实体别名。
     * 如 "d.name" 在有关联别名 d 时得 "d"，"number" 得主实体别名。
     *
     * @param fieldAlias      字段全路径
     * @param queryEntityType 查询实体
     * @return 实体别名
     */
    public static String getFieldEntityAlias(String fieldAlias, QueryEntityType queryEntityType) {
        // Only the first path segment is tested, and the match is case-sensitive, unlike
        // getEntityNameByAlias.
        String firstAlias = fieldAlias.split("\\.")[0];
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            if (joinEntity.getAlias().equals(firstAlias)) {
                return firstAlias;
            }
        }
        return queryEntityType.getEditEntityAliasName();
    }

    /**
     * 把值转成数据类型对应的 Java 类型；日期文本按用户日期时间格式（及时区）读取
     */
    public static Object convertDataValueType(DataTypeEnum dataType, Object value, TimeZone timeZone, HRComplexObjContext context) {
        // A null value or a null data type passes through unchanged.
        if (value == null || dataType == null) {
            return value;
        }
        String text = String.valueOf(value);
        switch (dataType) {
            case STRING:
                return text;
            case INTEGER:
                // Numbers are narrowed with no range check, so a Long 3000000000 becomes
                // -1294967296. Text must parse, or NumberFormatException escapes.
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case LONG:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case BIGDECIMAL:
                // An existing BigDecimal is kept. Other values go through their text, so a Double
                // 0.1 becomes exactly 0.1.
                return value instanceof java.math.BigDecimal ? value : new java.math.BigDecimal(text);
            case BOOLEAN:
                // Text other than "1" or "true" becomes false.
                return value instanceof Boolean ? value : "1".equals(text) || "true".equals(text);
            case DATETIME:
                if (value instanceof Date) {
                    return value;
                }
                // Text is parsed with the user's pattern in the given zone, or the JVM default
                // zone when none is given. Text that does not fit becomes an
                // IllegalArgumentException.
                SimpleDateFormat format = new SimpleDateFormat(context.getCurrentUserDateTimeFormat());
                if (timeZone != null) {
                    format.setTimeZone(timeZone);
                }
                try {
                    return format.parse(text);
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException("date error:" + text, e);
                }
            default:
                return value;
        }
    }

    /**
     * 根据关联实体别名获取实体编码
     *
     * @param entityAlias     关联实体别名
     * @param queryEntityType 查询实体
     * @return 实体编码，别名不是关联实体时返回null
     */
    public static String getEntityNameByAlias(String entityAlias, QueryEntityType queryEntityType) {
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            // The alias comparison ignores case, so "D" finds a join entity aliased d.
            if (joinEntity.getAlias().equalsIgnoreCase(entityAlias)) {
                return joinEntity.getEntityName();
            }
        }
        return null;
    }
}
