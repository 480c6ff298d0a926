/*
 * Handler contract for updating entries: getParams supplies the data, and the build methods fill a
 * given collection using its row type.
 */
package kd.hr.hbp.common.function;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 分录更新处理器：给出参数，并据此重建分录行或主实体字段。
 *
 * @param <T> 参数类型
 */
public interface DynCollHandler<T> {
    T getParams();

    void buildEntryCollection(DynamicObjectCollection collection, DynamicObjectType rowType, List<Map<String, Object>> params);

    void buildDelEntryCollection(DynamicObjectCollection collection, DynamicObjectType rowType);

    default void setMainEntityVal(DynamicObject mainObject, List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            // Sets each map entry on the main object as a field name and its value. A later map
            // overwrites the same field, and an empty list changes nothing.
            param.forEach(mainObject::set);
        }
    }
}
