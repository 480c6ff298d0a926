/* Stand-in for the host's large text field design metadata. */
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends TextField {
}
