/* Part of the host stand-in: a data set over rows held in memory. */
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int position;

    public ListDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSet copy() {
        return new ListDataSet(rowMeta, rows.subList(position, rows.size()));
    }

    public boolean isEmpty() {
        return position >= rows.size();
    }

    public DataSet range(int start, int limit) {
        int from = Math.min(position + start, rows.size());
        return new ListDataSet(rowMeta, rows.subList(from, Math.min(from + limit, rows.size())));
    }

    public DataSet map(MapFunction function) {
        List<Object[]> mapped = new ArrayList<>();
        while (hasNext()) {
            mapped.add(function.map(next()));
        }
        return new ListDataSet(function.getResultRowMeta(), mapped);
    }

    public void close() {
        position = rows.size();
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        Object[] values = rows.get(position++);
        return new Row() {
            public Object get(int index) {
                return values[index];
            }

            public Object get(String field) {
                return values[rowMeta.getFieldIndex(field)];
            }

            @Override
            public String toString() {
                return java.util.Arrays.toString(values);
            }
        };
    }
}
