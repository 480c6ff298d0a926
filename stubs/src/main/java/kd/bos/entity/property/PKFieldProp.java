/* Stand-in for the host's primary key field (also the "<name>_id" field of a reference). */
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    public PKFieldProp(String name) {
        super(name);
    }
}
