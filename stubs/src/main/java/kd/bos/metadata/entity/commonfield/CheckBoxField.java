/* Stand-in for the host's CheckBoxField design metadata. */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<CheckBoxField> {
}
