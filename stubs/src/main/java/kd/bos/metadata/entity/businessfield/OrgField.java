/* Stand-in for the host's organization field design metadata. */
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
}
