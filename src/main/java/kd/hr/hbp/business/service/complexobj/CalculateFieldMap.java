/*
 * Appends computed columns to each row of a data set. The result row meta is the source columns
 * followed by one column per calculated field. map copies the source values and fills each new
 * column with that field's formula result. The formula's parameters are the referenced fields'
 * values from the same row, found by column name in the source row meta after columnAlias strips
 * the entity prefix.
 */
package kd.hr.hbp.business.service.complexobj;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * 计算字段：在数据集后追加计算字段列，值为字段公式以引用字段值为参数的计算结果
 */
public class CalculateFieldMap extends MapFunction {

    private static final long serialVersionUID = 6412402532818105823L;

    /**
     * This is static, so one cache of up to 5000 entries is shared by every instance and every
     * data set mapped in this JVM. It is handed to getFormulaVal on each call.
     */
    private static final RptLRUCache<String, Object> LRU_CACHE = new RptLRUCache<>(5000);

    private final List<HRComplexObjFieldInfo> calFieldList;
    private final RowMeta rowMeta;
    private final RowMeta resultRowMeta;
    private final String mainEntityNumber;
    private final Map<String, String> relEntityMap;
    private final ReportFunctionExecuteByCache reportFunctionExecuteByCache;

    /**
     * @param calFieldList     要追加的计算字段
     * @param rowMeta          当前数据集的列
     * @param mainEntityNumber 主实体标识
     * @param relEntityMap     关联实体标识 -> 关联实体别名
     * @param allFields        复杂对象的全部字段（取时区信息）
     * @param context          复杂对象上下文
     */
    public CalculateFieldMap(List<HRComplexObjFieldInfo> calFieldList, RowMeta rowMeta, String mainEntityNumber,
                             Map<String, String> relEntityMap, List<HRComplexObjFieldInfo> allFields,
                             HRComplexObjContext context) {
        this.calFieldList = calFieldList;
        this.rowMeta = rowMeta;
        this.mainEntityNumber = mainEntityNumber;
        this.relEntityMap = relEntityMap;
        this.reportFunctionExecuteByCache = new ReportFunctionExecuteByCache(context, allFields);
        Field[] fields = rowMeta.getFields();
        // The calculated columns come after the source columns in calFieldList order, so
        // calculated field i lands at fields.length + i.
        Field[] resultFields = new Field[fields.length + calFieldList.size()];
        System.arraycopy(fields, 0, resultFields, 0, fields.length);
        for (int index = 0; index < calFieldList.size(); index++) {
            HRComplexObjFieldInfo fieldInfo = calFieldList.get(index);
            // A field without a data type becomes a string column.
            DataType dataType = fieldInfo.getDataType() == null ? DataType.StringType
                    : AlgoDataTypeTransUtil.getDataType(fieldInfo.getDataType());
            resultFields[fields.length + index] = new Field(fieldInfo.getAlias(), dataType);
        }
        this.resultRowMeta = new RowMeta(resultFields);
    }

    @Override
    public Object[] map(Row row) {
        int fieldCount = rowMeta.getFieldCount();
        Object[] values = new Object[resultRowMeta.getFieldCount()];
        // Source values are copied by position, which relies on rowMeta describing the incoming
        // rows.
        for (int index = 0; index < fieldCount; index++) {
            values[index] = row.get(index);
        }
        for (int index = 0; index < calFieldList.size(); index++) {
            HRComplexObjFieldInfo fieldInfo = calFieldList.get(index);
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(8);
            if (fieldInfo.getRefFieldAliasSet() != null) {
                for (String refFieldAlias : fieldInfo.getRefFieldAliasSet()) {
                    // A reference whose column is not found in the source row is left out of the
                    // parameter map rather than passed as null.
                    int refIndex = rowMeta.getFieldIndex(columnAlias(refFieldAlias), false);
                    if (refIndex >= 0) {
                        paramMap.put(refFieldAlias, row.get(refIndex));
                    }
                }
            }
            // Parameters are keyed by the reference alias as written in the formula, not by the
            // stripped column name.
            values[fieldCount + index] = reportFunctionExecuteByCache.getFormulaVal(LRU_CACHE, fieldInfo.getFullPath(), paramMap);
        }
        return values;
    }

    /**
     * 引用字段在虚实体结果中的列名：关联实体字段去掉关联实体别名前缀，主实体字段去掉主实体标识前缀
     */
    private String columnAlias(String refFieldAlias) {
        int dot = refFieldAlias.indexOf('.');
        if (dot > 0) {
            String prefix = refFieldAlias.substring(0, dot);
            // Example: with main entity "main" and a relation alias "org", both "main.name" and
            // "org.name" become "name". "other.name" stays as it is, and so does ".name", because
            // a leading dot gives dot 0.
            if (prefix.equals(mainEntityNumber) || relEntityMap.containsValue(prefix)) {
                return refFieldAlias.substring(dot + 1);
            }
        }
        return refFieldAlias;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
