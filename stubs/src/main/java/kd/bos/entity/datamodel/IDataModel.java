/* Stand-in for the host's form data model: field values and entry rows of the form's data. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String name);

    DynamicObjectCollection getEntryEntity(String entryName);
}
