/*
 * Collapses each group of rows into one output row. For fields named in the order list, the merged
 * value is whichever of the held and incoming non-null values ObjectComparable.getHeadMostObject
 * picks for that field's order. Every other field takes the value from the last row in the group,
 * null included. The output meta equals the input meta.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.service.complexobj.util.ObjectComparable;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 分布式环境下多个计算单元去重后，经过shuffle后，进行的重新去重处理
 */
@ExcludeFromJacocoGeneratedReport
public class DimDistinctReduceFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1527380811486028022L;

    private final RowMeta rowMeta;
    /**
     * Field name to position in rowMeta, built once so reduce does not search the meta for every
     * value.
     */
    private final Map<String, Integer> fieldIndexMap;
    /**
     * Order fields keyed by alias converted with replaceAlgoxAlias, so keys match row field names.
     * Duplicate keys keep the first entry, and a null list leaves this null, which makes every
     * field last-value-wins.
     */
    private final Map<String, OrderField> orderFieldMap;

    public DimDistinctReduceFunction(RowMeta rowMeta, List<OrderField> orderFields) {
        this.rowMeta = rowMeta;
        String[] fieldNames = this.rowMeta.getFieldNames();
        this.fieldIndexMap = Maps.newHashMapWithExpectedSize(fieldNames.length);
        for (int index = 0; index < fieldNames.length; index++) {
            fieldIndexMap.put(fieldNames[index], index);
        }
        // 排序字段别名按算子别名规则转换后再匹配
        orderFieldMap = orderFields == null ? null :
                orderFields.stream()
                        .collect(Collectors.toMap(
                                orderField -> AlgoXFieldInfo.replaceAlgoxAlias(orderField.getAlias()),
                                orderField -> orderField, (x, y) -> x));
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        String[] fieldNames = rowMeta.getFieldNames();
        // collect runs once per call, so exactly one row is emitted per group even when its rows
        // disagree on fields outside the order list.
        RowX resultRowX = new RowX(fieldNames.length);
        for (RowX rowX : iterable) {
            for (String alias : fieldNames) {
                Integer index = fieldIndexMap.get(alias);
                if (orderFieldMap != null) {
                    OrderField orderField = orderFieldMap.get(alias);
                    if (orderField != null) {
                        Object newValue = rowX.get(index);
                        Object oldValue = resultRowX.get(index);
                        // A null incoming value never replaces what is held, so the first non-null
                        // value seeds the field and later nulls are skipped.
                        if (newValue != null) {
                            Object value = newValue;
                            if (oldValue != null && !oldValue.equals(newValue)) {
                                String order = orderField.getOrder();
                                Object headMostObject = ObjectComparable.getHeadMostObject(newValue, oldValue, order);
                                // If the comparison yields null the incoming value is used; equal
                                // values skip the comparison entirely.
                                value = headMostObject == null ? value : headMostObject;
                            }
                            resultRowX.set(index, value);
                        }
                    } else {
                        resultRowX.set(index, rowX.get(index));
                    }

                } else {
                    resultRowX.set(index, rowX.get(index));
                }
            }
        }
        collector.collect(resultRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
