/* Stand-in for the host's flexible (auxiliary) field, a reference to a flex-value object. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
