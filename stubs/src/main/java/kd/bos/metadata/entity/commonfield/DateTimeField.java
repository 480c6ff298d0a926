/* Stand-in for the host's DateTimeField design metadata. */
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field<DateTimeField> {
}
