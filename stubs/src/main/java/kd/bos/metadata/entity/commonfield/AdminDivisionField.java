/* Stand-in for the host's administrative division field design metadata. */
package kd.bos.metadata.entity.commonfield;

public class AdminDivisionField extends Field<AdminDivisionField> {
}
