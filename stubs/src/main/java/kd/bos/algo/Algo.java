/* Stand-in for the host's data-set engine entry. */
package kd.bos.algo;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
