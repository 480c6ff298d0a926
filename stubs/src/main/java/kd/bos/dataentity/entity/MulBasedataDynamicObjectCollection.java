/* Stand-in for the host's value of a multi-select base-data field: rows each holding the referenced record under fbasedataid. */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
