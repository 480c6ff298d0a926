/*
 * Helpers for DynamicObject. copy moves same-named property values from a source to a target. It
 * recurses into entry collections and rebuilds each row as a new target row, with optional
 * skipping of named fields and of primary keys. serializeToMap turns objects into ordered maps
 * following a given entity type. toPlain reduces references to their primary key, entries to
 * nested lists of maps and locale strings to their current-language text.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 动态对象工具
 */
public class HRDynamicObjectUtils {


    /**
     * 复制同名属性的值（含分录及主键）
     */
    public static void copy(DynamicObject source, DynamicObject target) {
        // Copies everything, including primary keys and every entry row.
        copy(source, target, Collections.emptySet(), false);
    }

    /**
     * 复制同名属性的值，跳过忽略的属性；分录逐行复制为新行
     *
     * @param ignoreFields 不复制的属性
     * @param ignorePk     是否不复制主键（数据及分录行的主键保持为空，保存时生成）
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreFields, boolean ignorePk) {
        IDataEntityProperty pk = source.getDataEntityType().getPrimaryKey();
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // && binds tighter than ||, so a property is skipped when its name is ignored, when
            // the target lacks it, or when ignorePk is set and it is the primary key.
            if (ignoreFields != null && ignoreFields.contains(name) || !target.containsProperty(name)
                    || ignorePk && property == pk) {
                continue;
            }
            Object value = source.get(property);
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // The target rows are cleared first, so the copy replaces the existing entry rows
                // instead of appending to them.
                targetRows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject newRow = new DynamicObject(targetRows.getDynamicObjectType());
                    // The recursion passes the same ignore set and flag, so ignored names and
                    // primary keys are also skipped inside rows, where each row compares against
                    // its own type's key.
                    copy(row, newRow, ignoreFields, ignorePk);
                    targetRows.add(newRow);
                }
            } else {
                target.set(name, value);
            }
        }
    }

    /**
     * 按实体类型的属性将动态对象序列化为Map：引用取其id，分录与多选取各行的Map，多语言取当前语言文本
     */
    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objs, DynamicObjectType type) {
        // The result has one map per object, in the same order as the array.
        List<Map<String, Object>> results = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty property : type.getProperties()) {
                // Properties are read by name from the given type, so each object must have every
                // property of that type.
                map.put(property.getName(), toPlain(obj.get(property.getName())));
            }
            results.add(map);
        }
        return results;
    }

    private static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            // An empty entry gives an empty list; otherwise the first row's type serves as the
            // type for every row.
            return rows.isEmpty() ? new ArrayList<>()
                    : serializeToMap(rows.toArray(new DynamicObject[0]), rows.get(0).getDynamicObjectType());
        }
        if (value instanceof ILocaleString) {
            // Only the text for the current language is kept; other languages are dropped.
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }
}
