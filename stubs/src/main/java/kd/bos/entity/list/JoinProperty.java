/*
 * Stand-in for the host's property of a query entity that stands for one joined entity.
 */
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class JoinProperty extends DynamicComplexProperty {
}
