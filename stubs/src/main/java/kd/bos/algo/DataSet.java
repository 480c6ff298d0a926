/* Stand-in for the host's data set: a one-pass iterator of rows with a column list. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet copy();

    boolean isEmpty();

    /** Rows from start on, at most limit of them. */
    DataSet range(int start, int limit);

    /** Each row through the function, with the function's result meta. */
    DataSet map(MapFunction function);

    @Override
    void close();
}
