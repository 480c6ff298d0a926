/* Stand-in for the host's stepper field design metadata. */
package kd.bos.metadata.entity.commonfield;

public class StepperField extends DecimalField {
}
