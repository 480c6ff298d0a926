/* Stand-in for the host's privacy field decryptor: the stand-in's store keeps plain values. */
package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class FieldDecrypt {
    private final ISimpleProperty property;

    private FieldDecrypt(ISimpleProperty property) {
        this.property = property;
    }

    public static FieldDecrypt get(ISimpleProperty property) {
        return new FieldDecrypt(property);
    }

    /** The plain value of the property; the store holds values unencrypted. */
    public Object convert(Object value) {
        return value;
    }
}
