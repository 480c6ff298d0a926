/* Stand-in for the host's date range field design metadata. */
package kd.bos.metadata.entity.commonfield;

public class DateRangeField extends Field<DateRangeField> {
}
