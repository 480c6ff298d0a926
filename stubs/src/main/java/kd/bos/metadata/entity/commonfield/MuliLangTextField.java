/* Stand-in for the host's multi-language text field design metadata. */
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {
}
