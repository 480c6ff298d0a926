/* Stand-in for the host's creator field: a reference to bos_user. */
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
    public CreaterProp(String name) {
        super(name, "bos_user");
    }
}
