/* Stand-in for the host's big integer field design metadata. */
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends IntegerField {
}
