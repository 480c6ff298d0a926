/* Stand-in for the host's JoinEntity: an entity a query entity joins, under an alias. */
package kd.bos.entity.list;

public class JoinEntity {
    private String entityName;
    private String alias;
    private String property;
    private String fKProperty;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** The joined entity's display name, from its metadata. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName).getDisplayName();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setFKProperty(String fKProperty) {
        this.fKProperty = fKProperty;
    }
}
