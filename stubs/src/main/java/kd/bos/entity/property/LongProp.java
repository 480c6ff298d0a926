/* Stand-in for the host's LongProp: long field, default 0. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        this(null);
    }

    public LongProp(String name) {
        super(name, Long.class, 0L);
    }

    /** Whether this is the "<name>_id" id property of a base data field; the stand-in declares none. */
    public boolean isRefId() {
        return false;
    }
}
