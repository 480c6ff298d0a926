/* Stand-in for the host's time field design metadata. */
package kd.bos.metadata.entity.commonfield;

public class TimeField extends Field<TimeField> {
}
