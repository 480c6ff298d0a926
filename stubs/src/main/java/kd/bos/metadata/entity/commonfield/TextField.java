/* Stand-in for the host's TextField design metadata. */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<TextField> {
}
