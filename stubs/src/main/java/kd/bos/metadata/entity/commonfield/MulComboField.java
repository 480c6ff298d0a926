/* Stand-in for the host's multi-select drop-down field design metadata. */
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {
}
