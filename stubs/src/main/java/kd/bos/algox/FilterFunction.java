/* Stand-in for the host's AlgoX row filter. */
package kd.bos.algox;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    public abstract boolean test(RowX row);
}
