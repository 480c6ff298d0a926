/* Stand-in for the host's base-data reference field: its value is the referenced object; "<name>_id" holds its id. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.IValidatorHanlder;

public class BasedataProp extends DynamicComplexProperty implements IValidatorHanlder {
    private String baseEntityId;
    private DynamicSimpleProperty refIdProp;
    private String refIdPropName;

    public BasedataProp() {
        this(null, null);
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, null);
        this.baseEntityId = baseEntityId;
        this.refIdProp = new DynamicSimpleProperty(name + "_id", Long.class, 0L);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** A new id property for this reference; the caller names it and sets it with setRefIdProp. */
    public DynamicSimpleProperty createRefIDProp() {
        return new DynamicSimpleProperty(null, Long.class, 0L);
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    /** The property holding the referenced object's id (kept while the object is not loaded). */
    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    @Override
    public BasedataEntityType getComplexType() {
        if (super.getComplexType() == null) {
            setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));
        }
        return (BasedataEntityType) super.getComplexType();
    }

    @Override
    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** The property whose value is compared to tell whether the field is filled: the referenced id. */
    public DynamicSimpleProperty getCompareProp() {
        return refIdProp;
    }

    /** The base data property shown for the field. */
    public String getDisplayProp() {
        return "name";
    }
}
