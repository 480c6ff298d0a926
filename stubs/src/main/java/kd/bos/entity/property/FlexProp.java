/* Stand-in for the host's flexible (auxiliary) field, a reference to a flex-value object. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    /** The flex base data the field's values come from. */
    public String getBasePropertyKey() {
        return getBaseEntityId();
    }
}
