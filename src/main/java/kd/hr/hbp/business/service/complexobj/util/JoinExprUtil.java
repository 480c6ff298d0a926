/*
 * Helpers for the join conditions between a main entity and a related entity. One scans every
 * condition row for a field whose first property is an entry. The other two handle right-hand
 * values that are literal dates. exprToDate chooses its pattern from the trimmed length alone, so
 * it is meant for text that already passed isDateExpr.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/**
 * 关联条件表达式工具
 */
public class JoinExprUtil {

    /**
     * 关联条件中是否有分录字段（分录分割）：左字段，或为字段的右项，在其实体中经过分录
     */
    public static boolean conditionContainEntrySplit(HRComplexObjJoinRelation joinRelation) {
        for (HRComplexObjConditionRow conditionRow : joinRelation.getCondition()) {
            // Left items are always treated as fields. Right items are checked only when the row
            // marks them as fields, since a constant has no entity property.
            if (itemPassEntry(joinRelation, conditionRow.getLeftItem())
                    || (conditionRow.isRightFieldItem() && itemPassEntry(joinRelation, conditionRow.getRightItem()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean itemPassEntry(HRComplexObjJoinRelation joinRelation, String item) {
        String[] split = item.split("\\.");
        String entityNumber = joinRelation.getEntityNumber();
        int fieldIndex = 0;
        // A leading related alias switches to the related entity, and a leading main alias is just
        // skipped. A path without a known alias is read from the main entity starting at its first
        // segment. Only that one segment is tested for being an entry.
        if (split[0].equals(joinRelation.getRelEntityAlias())) {
            entityNumber = joinRelation.getRelEntityNumber();
            fieldIndex = 1;
        } else if (split[0].equals(joinRelation.getEntityAlias())) {
            fieldIndex = 1;
        }
        // A bare alias such as d has no field segment and counts as no entry.
        if (fieldIndex >= split.length) {
            return false;
        }
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return entityType.getProperty(split[fieldIndex]) instanceof EntryProp;
    }

    /**
     * 关联条件的右值是否为日期：yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss
     */
    public static boolean isDateExpr(String expr) {
        // Only the digit shape is checked, so out-of-range month or day values pass here and are
        // rolled over by SimpleDateFormat's default lenient parsing.
        return expr != null && expr.trim().matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    }

    /**
     * 日期右值转为日期
     */
    public static Date exprToDate(String expr) throws ParseException {
        String text = expr.trim();
        // A new SimpleDateFormat is made on each call because that class is not thread-safe. The
        // default time zone applies. Text longer than ten characters takes the date-time pattern.
        return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
    }
}
