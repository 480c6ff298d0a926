/* Stand-in for the host's collection (entry) property contract. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface ICollectionProperty extends IDataEntityProperty {
    DynamicObjectType getItemType();

    /** The property's value on the data entity, read directly. */
    Object getValueFast(Object dataEntity);
}
