/* Stand-in for the host's user field design metadata. */
package kd.bos.metadata.entity.businessfield;

public class UserField extends BasedataField {
}
