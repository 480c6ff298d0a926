/* Stand-in for the host's AlgoX job session: data sets from inputs, run in memory when output. */
package kd.bos.algox;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.impl.ListDataSet;

public class JobSession {
    private final String name;

    public JobSession(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public DataSetX fromInput(Input input) {
        java.util.List<Object[]>[] read = new java.util.List[1];
        return new DataSetX(input.getRowMeta(), () -> {
            if (read[0] == null) {
                read[0] = input.read();
            }
            return read[0];
        });
    }

    /** Runs the data set's steps and returns its rows. */
    public DataSet output(DataSetX dataSetX) {
        return new ListDataSet(dataSetX.getRowMeta(), dataSetX.rows());
    }

    @Override
    public String toString() {
        return name;
    }
}
