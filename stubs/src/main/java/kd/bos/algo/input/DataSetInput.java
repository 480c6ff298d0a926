/* Stand-in for the host's data-set input: the rows a DataSet has not handed out yet. */
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    public List<Object[]> read() {
        int count = dataSet.getRowMeta().getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] values = new Object[count];
            for (int i = 0; i < count; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return rows;
    }
}
