/*
 * Reads a date value from a form view's data model and returns it truncated by
 * HRDateTimeUtils.truncateDate. The lookup tries the header fields first, then each entry, then
 * each sub-entry nested inside an entry. At entry and sub-entry level the value is taken from the
 * row the view currently marks as current, so the result depends on the view's row selection at
 * call time.
 */
package kd.hr.hbp.business.domain.util.org.control;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRControlUtil {

    /**
     * Returns null when the id is empty or the view is null; otherwise returns the truncated date
     * found at the first level that declares the field, or the truncated null if no level declares
     * it.
     */
    public static Date getBsedDateByViewDateId(IFormView view, String dateFieldId) {
        Date date = null;
        // 校验
        if (HRStringUtils.isEmpty(dateFieldId) || view == null) {
            // This early exit skips truncation, unlike every other path through the method.
            return date;
        }
        // 获取字段属性集合
        DataEntityPropertyCollection properties = view.getModel().getDataEntityType().getProperties();
        // 查找当前上下文是否存在日期字段
        if (properties.containsKey(dateFieldId)) {
            // 获取表单数据模型
            date = view.getModel().getDataEntity().getDate(dateFieldId);
        } else {
            // 遍历上下文属性集合
            for (IDataEntityProperty iDataEntityProperty : properties) {
                // 寻找存在字段的实体节点
                if (iDataEntityProperty instanceof EntryProp) {
                    // 分录
                    EntryProp entryProp = (EntryProp) iDataEntityProperty;
                    // The entry's property name is also its key for both the current-row lookup
                    // and the data collection below.
                    String entityKey = entryProp.getName();
                    // 查找该子节点实体字段属性集合
                    DataEntityPropertyCollection entryProperties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
                    // 查找当前节点是否存在日期字段
                    if (entryProperties.containsKey(dateFieldId)) {
                        // 获取分录的当前索引
                        int entryCurrentRowIndex = view.getModel().getEntryCurrentRowIndex(entityKey);
                        // 获取分录数据模型
                        DynamicObjectCollection dynamicObjectCollection = view
                                .getModel()
                                .getDataEntity(true)
                                .getDynamicObjectCollection(entityKey);
                        // The break stops the scan at the first entry that declares the field, so
                        // later entries are never consulted.
                        if (entryCurrentRowIndex >= 0) {
                            date = dynamicObjectCollection.get(entryCurrentRowIndex).getDate(dateFieldId);
                        }
                        break;
                    } else {
                        // Reached only when this entry lacks the field itself, so the search goes
                        // one level deeper into its sub-entries.
                        for (IDataEntityProperty entryProperty : entryProperties) {
                            if (entryProperty instanceof SubEntryProp) {
                                SubEntryProp subEntryProp = (SubEntryProp) entryProperty;
                                String subEntryKey = subEntryProp.getName();
                                DataEntityPropertyCollection subEntryproperties = subEntryProp.getDynamicCollectionItemPropertyType().getProperties();
                                // 查找当前节点是否存在日期字段
                                if (subEntryproperties.containsKey(dateFieldId)) {
                                    // 获取分录的当前索引
                                    int entryCurrentRowIndex = view.getModel().getEntryCurrentRowIndex(entityKey);
                                    // The sub-entry row index is looked up by sub-entry key alone
                                    // and applied within the parent entry's current row.
                                    int subEntryCurrentRowIndex = view.getModel().getEntryCurrentRowIndex(subEntryKey);
                                    if (entryCurrentRowIndex < 0 || subEntryCurrentRowIndex < 0) {
                                        continue;
                                    }
                                    // 获取分录数据模型
                                    DynamicObject subEntryData = (DynamicObject) view
                                            .getModel()
                                            .getDataEntity(true)
                                            .getDynamicObjectCollection(entityKey)
                                            .get(entryCurrentRowIndex);
                                    DynamicObjectCollection dynamicObjectCollection = subEntryData.getDynamicObjectCollection(subEntryKey);
                                    // There is no break here, so the scan goes on, and a match in
                                    // a later sub-entry or a later entry replaces this value.
                                    date = dynamicObjectCollection.get(subEntryCurrentRowIndex).getDate(dateFieldId);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The date found at any level is truncated here, including null when no level matched.
        return HRDateTimeUtils.truncateDate(date);
    }
}
