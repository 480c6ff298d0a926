/* Stand-in for the host's collection property: its value is a collection of rows of the item type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ICollectionProperty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object newDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }
}
