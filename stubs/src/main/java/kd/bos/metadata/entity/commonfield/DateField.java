/* Stand-in for the host's DateField design metadata. */
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field<DateField> {
}
