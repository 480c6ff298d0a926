/* Stand-in for the host's form data model: the form's data object, its type, field values, entry rows and the current ones. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    DynamicObjectType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    default Object getValue(String name) {
        return getDataEntity().get(name);
    }

    default DynamicObjectCollection getEntryEntity(String entryName) {
        return getDataEntity().getDynamicObjectCollection(entryName);
    }
}
