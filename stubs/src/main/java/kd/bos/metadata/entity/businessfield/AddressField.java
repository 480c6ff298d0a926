/* Stand-in for the host's address field design metadata. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class AddressField extends Field<AddressField> {
}
