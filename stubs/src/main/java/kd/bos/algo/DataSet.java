/* Stand-in for the host's data set: a one-pass iterator of rows with a column list. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    boolean isEmpty();

    @Override
    void close();
}
