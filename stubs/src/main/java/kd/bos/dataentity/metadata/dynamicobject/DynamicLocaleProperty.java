/* Stand-in for the host's multi-language value property (the per-language rows of a multilang field). */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
}
