/* Stand-in for the host's AlgoX join: INNER, LEFT or RIGHT on pairs of key columns, with an optional select list. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class JoinDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final String joinType;
    private final List<String[]> onPairs;
    private final String[] selects;

    JoinDataSetX(DataSetX left, DataSetX right, String joinType) {
        this(left, right, joinType, new ArrayList<>(), null);
    }

    private JoinDataSetX(DataSetX left, DataSetX right, String joinType, List<String[]> onPairs, String[] selects) {
        super(meta(left, right, selects), null);
        this.left = left;
        this.right = right;
        this.joinType = joinType;
        this.onPairs = onPairs;
        this.selects = selects;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        List<String[]> pairs = new ArrayList<>(onPairs);
        pairs.add(new String[]{leftField, rightField});
        return new JoinDataSetX(left, right, joinType, pairs, selects);
    }

    @Override
    public JoinDataSetX select(String... fields) {
        return new JoinDataSetX(left, right, joinType, onPairs, fields);
    }

    /** Where a selected name comes from: side (0 left, 1 right) and column index. */
    private static int[] locate(DataSetX left, DataSetX right, String name) {
        if (name.startsWith("left.")) {
            return new int[]{0, left.getRowMeta().getFieldIndex(name.substring(5))};
        }
        if (name.startsWith("right.")) {
            return new int[]{1, right.getRowMeta().getFieldIndex(name.substring(6))};
        }
        int index = left.getRowMeta().getFieldIndex(name, false);
        return index >= 0 ? new int[]{0, index} : new int[]{1, right.getRowMeta().getFieldIndex(name)};
    }

    private static RowMeta meta(DataSetX left, DataSetX right, String[] selects) {
        if (selects == null) {
            Field[] leftFields = left.getRowMeta().getFields();
            Field[] rightFields = right.getRowMeta().getFields();
            Field[] all = Arrays.copyOf(leftFields, leftFields.length + rightFields.length);
            System.arraycopy(rightFields, 0, all, leftFields.length, rightFields.length);
            return new RowMeta(all);
        }
        Field[] fields = new Field[selects.length];
        for (int i = 0; i < selects.length; i++) {
            int[] at = locate(left, right, selects[i]);
            fields[i] = (at[0] == 0 ? left : right).getRowMeta().getField(at[1]);
        }
        return new RowMeta(fields);
    }

    @Override
    List<Object[]> rows() {
        int[] leftKeys = new int[onPairs.size()];
        int[] rightKeys = new int[onPairs.size()];
        for (int i = 0; i < onPairs.size(); i++) {
            leftKeys[i] = left.getRowMeta().getFieldIndex(onPairs.get(i)[0]);
            rightKeys[i] = right.getRowMeta().getFieldIndex(onPairs.get(i)[1]);
        }
        List<Object[]> leftRows = left.rows();
        List<Object[]> rightRows = right.rows();
        Map<List<Object>, List<Object[]>> rightByKey = new HashMap<>();
        for (Object[] row : rightRows) {
            List<Object> key = key(row, rightKeys);
            if (!key.contains(null)) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        int leftCount = left.getRowMeta().getFieldCount();
        int rightCount = right.getRowMeta().getFieldCount();
        List<Object[]> joined = new ArrayList<>();
        java.util.Set<Object[]> matchedRight = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (Object[] leftRow : leftRows) {
            List<Object> key = key(leftRow, leftKeys);
            List<Object[]> matches = key.contains(null) ? null : rightByKey.get(key);
            if (matches != null) {
                for (Object[] rightRow : matches) {
                    joined.add(new Object[][]{leftRow, rightRow});
                    matchedRight.add(rightRow);
                }
            } else if ("LEFT".equals(joinType)) {
                joined.add(new Object[][]{leftRow, new Object[rightCount]});
            }
        }
        if ("RIGHT".equals(joinType)) {
            for (Object[] rightRow : rightRows) {
                if (!matchedRight.contains(rightRow)) {
                    joined.add(new Object[][]{new Object[leftCount], rightRow});
                }
            }
        }
        List<Object[]> result = new ArrayList<>(joined.size());
        for (Object[] pair : joined) {
            Object[] leftRow = (Object[]) pair[0];
            Object[] rightRow = (Object[]) pair[1];
            if (selects == null) {
                Object[] values = Arrays.copyOf(leftRow, leftCount + rightCount);
                System.arraycopy(rightRow, 0, values, leftCount, rightCount);
                result.add(values);
            } else {
                Object[] values = new Object[selects.length];
                for (int i = 0; i < selects.length; i++) {
                    int[] at = locate(left, right, selects[i]);
                    values[i] = (at[0] == 0 ? leftRow : rightRow)[at[1]];
                }
                result.add(values);
            }
        }
        return result;
    }
}
