/* Stand-in for the host's AlgoX row collector. */
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
