/* Stand-in for the host's QuerySelectField: a field a query entity selects, by its alias path. */
package kd.bos.entity.mulentities;

public class QuerySelectField {
    private String alias;
    private kd.bos.dataentity.entity.LocaleString displayName;

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
