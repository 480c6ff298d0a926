/* Stand-in for the host's time range field design metadata. */
package kd.bos.metadata.entity.commonfield;

public class TimeRangeField extends Field<TimeRangeField> {
}
