/* Stand-in for the host's AlgoX data set: a lazy pipeline of steps over rows held in memory. */
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class DataSetX {
    private final RowMeta rowMeta;
    private final Supplier<List<Object[]>> source;

    DataSetX(RowMeta rowMeta, Supplier<List<Object[]>> source) {
        this.rowMeta = rowMeta;
        this.source = source;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    List<Object[]> rows() {
        return source.get();
    }

    public DataSetX map(MapFunction function) {
        return new DataSetX(function.getResultRowMeta(), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rows()) {
                result.add(function.map(new RowX(row.clone())).values());
            }
            return result;
        });
    }

    /** Keeps the rows where the expression holds; names in params are values, other names columns. */
    public DataSetX filter(String expression, Map<String, Object> params) {
        ExprFilter filter = new ExprFilter(expression, params, getRowMeta());
        return filterRows(filter::test);
    }

    public DataSetX filter(FilterFunction function) {
        return filterRows(row -> function.test(new RowX(row)));
    }

    private DataSetX filterRows(java.util.function.Predicate<Object[]> predicate) {
        return new DataSetX(getRowMeta(), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rows()) {
                if (predicate.test(row)) {
                    result.add(row);
                }
            }
            return result;
        });
    }

    public DataSetX select(String... fields) {
        RowMeta meta = getRowMeta();
        int[] indexes = new int[fields.length];
        Field[] selected = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = meta.getFieldIndex(fields[i]);
            selected[i] = meta.getField(indexes[i]);
        }
        return new DataSetX(new RowMeta(selected), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rows()) {
                Object[] values = new Object[indexes.length];
                for (int i = 0; i < indexes.length; i++) {
                    values[i] = row[indexes[i]];
                }
                result.add(values);
            }
            return result;
        });
    }

    /** The first row of each distinct combination of the given columns. */
    public DataSetX distinct(String... fields) {
        int[] indexes = indexes(fields);
        return new DataSetX(getRowMeta(), () -> {
            Map<List<Object>, Object[]> firstRows = new LinkedHashMap<>();
            for (Object[] row : rows()) {
                firstRows.putIfAbsent(key(row, indexes), row);
            }
            return new ArrayList<>(firstRows.values());
        });
    }

    /** Each entry is "column" or "column asc|desc"; nulls come first in ascending order. */
    public DataSetX orderBy(String[] orderBys) {
        Comparator<Object[]> comparator = null;
        for (String orderBy : orderBys) {
            String[] parts = orderBy.trim().split("\\s+");
            int index = getRowMeta().getFieldIndex(parts[0]);
            Comparator<Object[]> next = (a, b) -> compareValues(a[index], b[index]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        Comparator<Object[]> order = comparator;
        return new DataSetX(getRowMeta(), () -> {
            List<Object[]> result = new ArrayList<>(rows());
            if (order != null) {
                result.sort(order);
            }
            return result;
        });
    }

    public DataSetX top(int count) {
        return new DataSetX(getRowMeta(), () -> {
            List<Object[]> all = rows();
            return new ArrayList<>(all.subList(0, Math.min(count, all.size())));
        });
    }

    /** One row with the number of rows, in a column of the given name. */
    public DataSetX count(String field) {
        return new DataSetX(new RowMeta(new Field[]{new Field(field, DataType.LongType)}),
                () -> Arrays.<Object[]>asList(new Object[]{(long) rows().size()}));
    }

    public DataSetX addFields(Field[] fields, Object[] values) {
        Field[] old = getRowMeta().getFields();
        Field[] all = Arrays.copyOf(old, old.length + fields.length);
        System.arraycopy(fields, 0, all, old.length, fields.length);
        return new DataSetX(new RowMeta(all), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rows()) {
                Object[] extended = Arrays.copyOf(row, all.length);
                System.arraycopy(values, 0, extended, old.length, values.length);
                result.add(extended);
            }
            return result;
        });
    }

    /** Rows are handled in one thread here, so parallelism changes nothing. */
    public void setSingleParallel(boolean singleParallel) {
        // one thread
    }

    public GroupedDataSetX groupBy(String... fields) {
        return new GroupedDataSetX(this, indexes(fields));
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(this, right, "INNER");
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(this, right, "LEFT");
    }

    public JoinDataSetX rightJoin(DataSetX right) {
        return new JoinDataSetX(this, right, "RIGHT");
    }

    private int[] indexes(String[] fields) {
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = getRowMeta().getFieldIndex(fields[i]);
        }
        return indexes;
    }

    /** A key of normalized values: numbers compare by value, whatever their class. */
    static List<Object> key(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            key.add(normalize(row[index]));
        }
        return key;
    }

    static Object normalize(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros();
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Groups of rows by key, in the order each key first appears. */
    public static class GroupedDataSetX {
        private final DataSetX dataSetX;
        private final int[] indexes;

        GroupedDataSetX(DataSetX dataSetX, int[] indexes) {
            this.dataSetX = dataSetX;
            this.indexes = indexes;
        }

        public DataSetX reduceGroup(GroupReduceFunction function) {
            return new DataSetX(function.getResultRowMeta(), () -> {
                Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
                for (Object[] row : dataSetX.rows()) {
                    groups.computeIfAbsent(key(row, indexes), k -> new ArrayList<>()).add(new RowX(row));
                }
                List<Object[]> result = new ArrayList<>();
                for (List<RowX> group : groups.values()) {
                    function.reduce(group, row -> result.add(row.values()));
                }
                return result;
            });
        }
    }
}
