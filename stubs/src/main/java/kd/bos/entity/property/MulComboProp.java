/* Stand-in for the host's multi-select combo field: codes joined by commas. */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
