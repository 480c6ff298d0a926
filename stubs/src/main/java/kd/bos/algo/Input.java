/* Stand-in for the host's data-set input: where a job reads its rows from. */
package kd.bos.algo;

import java.util.List;

public interface Input {
    RowMeta getRowMeta();

    /** The rows, each with the values of getRowMeta's columns. */
    List<Object[]> read();
}
