/*
 * Passes only rows whose dimension combination falls within one page, counting distinct
 * combinations in arrival order. The filter keeps state: dimTopList grows across calls up to start
 * plus limit keys. Once it is full, dimSet is frozen to the keys after the first start ones, so
 * the answer for a row depends on the rows tested before it.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class DimPagingFilterMap extends FilterFunction {
    private static final long serialVersionUID = -3913370062508870409L;
    private final int start;
    private final int limit;
    private final List<String> dimTopList;
    private final List<String> dimFieldAliases;
    private final Map<String, Integer> fieldIndexMap;
    private Set<String> dimSet;

    public DimPagingFilterMap(int start, int limit, List<String> dimFieldAliases, RowMeta sourceRowMeta) {
        this.start = start;
        this.limit = limit;
        this.dimFieldAliases = dimFieldAliases;
        this.dimTopList = Lists.newArrayListWithExpectedSize(start + limit);
        this.fieldIndexMap = Maps.newHashMapWithExpectedSize(dimFieldAliases.size());
        for (String dimFieldAlias : this.dimFieldAliases) {
            int index = sourceRowMeta.getFieldIndex(dimFieldAlias);
            fieldIndexMap.put(dimFieldAlias, index);
        }
    }

    @Override
    public boolean test(RowX rowX) {
        // 按维度值组合收集前start+limit个不同的值，只保留其中start之后的limit个；
        // 集合为空表示还未收集满。
        StringBuilder dimBuilder = new StringBuilder();
        for (String dimFieldAlias : dimFieldAliases) {
            Integer fieldIndex = fieldIndexMap.get(dimFieldAlias);
            // The key is each dimension's string value followed by a bar, e.g. D1 and J2 give
            // D1|J2|; a null string value appends as the text null.
            dimBuilder.append(rowX.getString(fieldIndex)).append("|");
        }
        String key = dimBuilder.toString();
        if (dimTopList.size() < start + limit) {
            // 放入集合
            if (!dimTopList.contains(key)) {
                dimTopList.add(key);
            }
        } else {
            // 收集满后生成当前页的维度集合
            if (dimSet == null) {
                dimSet = dimTopList.stream().skip(start).limit(limit).collect(Collectors.toSet());
            }
        }
        if (dimSet == null) {
            // Until the set is built, the answer depends on this row's key position in arrival
            // order: with start 10 and limit 5, only the 11th to 15th distinct keys pass. The set
            // is built on the first call after the count reaches 15.
            int index = dimTopList.indexOf(key);
            return index >= start && index < start + limit;
        }
        return dimSet.contains(key);
    }
}
