/* Stand-in for the host's data-set builder: rows appended in memory. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.ListDataSet;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row);
        return this;
    }

    public DataSet build() {
        return new ListDataSet(rowMeta, rows);
    }
}
