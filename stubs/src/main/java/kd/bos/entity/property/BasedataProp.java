/* Stand-in for the host's base-data reference field: its value is the referenced object. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The "<name>_id" property holding the referenced object's id. */
    public DynamicSimpleProperty getRefIdProp() {
        return new DynamicSimpleProperty(getName() + "_id", Long.class, 0L) {
            @Override
            public Object getValue(Object dataEntity) {
                return ((DynamicObject) dataEntity).get(getName());
            }
        };
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (super.getComplexType() == null) {
            setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        }
        return super.getComplexType();
    }

    @Override
    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** The base data property shown for the field. */
    public String getDisplayProp() {
        return "name";
    }
}
