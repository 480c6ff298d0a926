/* Stand-in for the host's reference property: its value is one object of the complex type. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** A reference holding only an id (not loaded from the store) does not count as an item. */
    public Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> getDataEntityWalkerItems(List<Object> dataEntities) {
        List<Object> items = new ArrayList<>();
        for (Object dataEntity : dataEntities) {
            Object value = getValue(dataEntity);
            if (value instanceof DynamicObject && ((DynamicObject) value).isFromDatabase()) {
                items.add(value);
            }
        }
        return Collections.singletonMap(new Tuple<>(this, getComplexType()), items);
    }
}
