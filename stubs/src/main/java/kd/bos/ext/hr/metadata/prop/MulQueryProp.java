/* Stand-in for the HR extension's multi-select query field. */
package kd.bos.ext.hr.metadata.prop;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;

public class MulQueryProp extends MulBasedataProp {
    public MulQueryProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType, baseEntityId);
    }
}
