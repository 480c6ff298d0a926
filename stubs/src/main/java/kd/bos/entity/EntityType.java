/* Stand-in for the host's entity type (a main entity or one of its entries). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this entity or entry (not its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty property : getProperties()) {
            if (!(property instanceof ICollectionProperty)) {
                fields.put(property.getName(), property);
            }
        }
        return fields;
    }

    /** A field of this entity or, failing that, of one of its entries (searched in order), by name. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty collection : getProperties()) {
            if (collection instanceof ICollectionProperty
                    && ((ICollectionProperty) collection).getItemType() instanceof EntityType) {
                property = ((EntityType) ((ICollectionProperty) collection).getItemType()).findProperty(name);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }
}
