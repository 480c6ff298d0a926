/* Stand-in for the host's AlgoX row map: one row in, one row of the result meta out. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class MapFunction implements Serializable {
    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
