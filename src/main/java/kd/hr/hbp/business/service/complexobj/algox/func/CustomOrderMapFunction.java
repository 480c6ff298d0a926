/*
 * Copies each row and appends an integer column holding the position of the source field's value
 * in a caller-given order, so rows can be sorted by that column.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 自定义排序：追加一列，值为源字段值在自定义顺序中的位置；不在顺序中的值排在最后
 */
public class CustomOrderMapFunction extends MapFunction {

    private static final long serialVersionUID = -8218377447418232731L;

    private final RowMeta resultRowMeta;
    private final int sourceIndex;
    private final Map<String, Integer> orderMap;

    public CustomOrderMapFunction(RowMeta rowMeta, String sourceFieldAlias, String orderFieldAlias, Map<String, Integer> orderMap) {
        this.sourceIndex = rowMeta.getFieldIndex(sourceFieldAlias);
        this.orderMap = orderMap;
        // copyOf adds one empty slot at the end, which becomes the order column.
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(orderFieldAlias, DataType.IntegerType);
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX row) {
        int size = resultRowMeta.getFieldCount();
        RowX result = new RowX(size);
        // Only the source columns are copied here; the last slot is set below.
        for (int i = 0; i < size - 1; i++) {
            result.set(i, row.get(i));
        }
        Object value = row.get(sourceIndex);
        // Values are looked up as strings. With the order {"A"=0, "B"=1}, a value of B gives 1,
        // while C or null gives Integer.MAX_VALUE and sorts last in ascending order.
        Integer order = value == null ? null : orderMap.get(String.valueOf(value));
        result.set(size - 1, order == null ? Integer.MAX_VALUE : order);
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
