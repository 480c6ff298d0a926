/*
 * Turns one field of an entity object into display text. It picks the rendering by the runtime
 * type of the value and, for dates and strings, by the field's property metadata. Referenced
 * records render through getName, and multi-select basedata renders as a comma-joined list of
 * names. Dates follow user settings, booleans become localized yes/no text, and combo codes become
 * their item names via getComboValName. Other types, and strings on non-combo fields, fall through
 * to toString, and a null value gives an empty string.
 */
package kd.hr.hbp.business.coordination.util;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulComboProp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class CoordDynamicObjValDisplayUtil {


    public static String getDynamicObjectValueForString(DynamicObject data, String field) {

        // 各种特殊类型处理
        Object val = data.get(field);
        if (val instanceof DynamicObject) {
            return getName((DynamicObject) val);
        } else if (val instanceof MulBasedataDynamicObjectCollection) {
            return ((MulBasedataDynamicObjectCollection) val).stream()
                    .map(item -> {
                        // Each entry of a multi-select basedata collection holds the referenced
                        // record under fbasedataid.
                        DynamicObject dynamicObject = item.getDynamicObject("fbasedataid");
                        return getName(dynamicObject);
                    }).collect(Collectors.joining(","));
        } else if (val instanceof Date) {
            IDataEntityProperty property = data.getDataEntityType().getProperties().get(field);
            if (property instanceof DateProp) {
                return HRDateTimeUtils.formatUserSettingFromDate((Date) val);
            } else if (property instanceof DateTimeProp) {
                return HRDateTimeUtils.formatUserSettingFromDateTime((Date) val);
            } else {
                return HRDateTimeUtils.formatUserSettingFromDate((Date) val);
            }
        } else if (val instanceof Boolean) {
            if (Boolean.TRUE.equals(val)) {
                return ResManager.loadKDString("是", "EmpChgCoordUpdateDetailPlugin_1", "hrmp-hbp-formplugin", new Object[0]);
            } else {
                return ResManager.loadKDString("否", "EmpChgCoordUpdateDetailPlugin_2", "hrmp-hbp-formplugin", new Object[0]);
            }
        } else if (val instanceof ILocaleString) {
            return ((ILocaleString) val).getLocaleValue();
        } else if (val instanceof String) {
            IDataEntityProperty property = data.getDataEntityType().getProperties().get(field);
            // MulComboProp is tested before ComboProp, and getComboValName casts both to
            // ComboProp. For example, ",A,,B," splits into "", "A", "", "B". The empty parts are
            // filtered out, and the names of A and B are joined by a comma.
            if (property instanceof MulComboProp) {
                String[] comboVals = val.toString().split(",");
                return Arrays.stream(comboVals)
                        .filter(HRStringUtils::isNotEmpty)
                        .map(comboVal -> getComboValName(property, comboVal)).collect(Collectors.joining(","));
            } else if (property instanceof ComboProp) {
                return getComboValName(property, (String) val);
            }
        } else if (val == null) {
            return "";
        }
        return val.toString();
    }

    private static String getComboValName(IDataEntityProperty property, String val) {
        List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            // Matching is exact and case-sensitive. When no item matches, the raw code is returned
            // unchanged.
            if (comboItem.getValue().equals(val)) {
                return comboItem.getName().getLocaleValue();
            }
        }
        return val;
    }

    private static String getName(DynamicObject val) {
        IDataEntityType dataEntityType = val.getDataEntityType();
        // Uses the name property first, then the number property. A record whose type is not
        // basedata, or that defines neither property, is shown by its id.
        if (dataEntityType instanceof BasedataEntityType) {
            String nameProperty = ((BasedataEntityType) dataEntityType).getNameProperty();
            if (HRStringUtils.isNotEmpty(nameProperty)) {
                return getNameLocaleString(val.get(nameProperty));
            }
            String numberProperty = ((BasedataEntityType) dataEntityType).getNumberProperty();
            if (HRStringUtils.isNotEmpty(numberProperty)) {
                return getNameLocaleString(val.get(numberProperty));
            }
        }
        return val.getString("id");
    }

    private static String getNameLocaleString(Object name) {
        if (name instanceof ILocaleString) {
            return ((ILocaleString) name).getLocaleValue();
        }
        // A value that is neither an ILocaleString nor null must be a String, or this cast throws
        // ClassCastException.
        return (String) name;
    }
}
