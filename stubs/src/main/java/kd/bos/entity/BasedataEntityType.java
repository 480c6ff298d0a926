/* Stand-in for the host's BasedataEntityType: base data with "number" and "name" properties. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return getProperty("name") == null ? null : "name";
    }

    public String getNumberProperty() {
        return getProperty("number") == null ? null : "number";
    }
}
