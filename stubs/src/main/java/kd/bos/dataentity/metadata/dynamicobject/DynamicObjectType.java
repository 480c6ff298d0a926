/* Stand-in for the host's dynamic entity type: a named list of properties, one of them the primary key. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private String extendName;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String dbRouteKey;
    private DynamicProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return extendName == null ? name : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
    }

    public kd.bos.dataentity.metadata.ISimpleProperty getPrimaryKey() {
        return (kd.bos.dataentity.metadata.ISimpleProperty) primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The database route of the entity; an entry's rows live in its entity's database. */
    public String getDBRouteKey() {
        if (dbRouteKey == null && parent instanceof DynamicObjectType) {
            return ((DynamicObjectType) parent).getDBRouteKey();
        }
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** A copy with the same name, display name and key, holding the same property definitions in its own list. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = new DynamicObjectType(name);
        copy.alias = alias;
        copy.extendName = extendName;
        copy.displayName = displayName;
        copy.parent = parent;
        copy.primaryKey = primaryKey;
        copy.properties.addAll(properties);
        return copy;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
