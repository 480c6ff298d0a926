/* Stand-in for the host's QueryEntityType: a query over a main entity. */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private String mainEntityName;

    public QueryEntityType(String name) {
        super(name);
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
    }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(mainEntityName == null ? getName() : mainEntityName);
    }
}
