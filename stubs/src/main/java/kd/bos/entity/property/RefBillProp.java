/* Stand-in for the host's referenced-bill field: a reference like base data. */
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp {
}
