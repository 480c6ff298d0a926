/* Stand-in for the host's entity type (a main entity or one of its entries). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The property of this type or, failing that, of the entries and sub-entries under it; null if none. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty found = getProperty(name);
        for (IDataEntityProperty property : getProperties()) {
            if (found == null && property instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) property).getItemType() instanceof EntityType) {
                found = ((EntityType) ((DynamicCollectionProperty) property).getItemType()).findProperty(name);
            }
        }
        return found;
    }

    /** The fields of this entity or entry (not its primary key, its entries nor the "<ref>_id" properties), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            String name = property.getName();
            boolean refId = name.endsWith("_id") && getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty;
            if (!(property instanceof ICollectionProperty) && property != getPrimaryKey() && !refId) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }
}
