/* Stand-in for the host's JoinProperty: a query entity's property that holds a joined entity's row. */
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class JoinProperty extends DynamicComplexProperty {
}
