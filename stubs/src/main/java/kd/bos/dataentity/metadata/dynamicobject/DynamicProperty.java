/* Stand-in for the host's property of a dynamic entity type: a name, a value class and a default. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private Class<?> propertyType;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private Object defaultValue;
    private int ordinal = -1;
    private boolean mustInput;
    private boolean dbIgnore;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias == null ? "f" + name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }


    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public String getTableGroup() {
        return null;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** Whether an empty value is kept as null (no default); the field kinds tell. */
    public boolean isEnableNull() {
        return false;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).setValueFast(this, value);
    }

    public boolean isJsonSerialize() {
        return true;
    }

    /** Value that a new object holds: a fresh instance for mutable kinds, the default otherwise. */
    public Object newDefaultValue(DynamicObject owner) {
        return defaultValue;
    }


    @Override
    public String toString() {
        return name;
    }
}
