/* Stand-in for the host's attachment field: a multi-select reference to bos_attachment rows. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp(String name, DynamicObjectType itemType) {
        super(name, itemType, "bos_attachment");
    }

    @Override
    public String getDisplayProp() {
        return "fname";
    }
}
