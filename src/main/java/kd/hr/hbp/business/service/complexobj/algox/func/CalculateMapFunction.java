/*
 * Fills calculated columns row by row. For each calculated field it gathers the current values of
 * the fields its formula references and evaluates the formula through ReportFunctionExecuteByCache
 * with a shared LRU cache. It then coerces the result to the column's data type and writes it back
 * into the same row, leaving the row meta unchanged. Which fields count as calculated comes from
 * the overridable getCalculateFieldInfoMap. The constructor already calls that method, so the
 * reference map and enum map follow whatever a subclass returns.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.QueryEntityUtil;

public class CalculateMapFunction extends MapFunction {
    private static final Log LOGGER = LogFactory.getLog(CalculateMapFunction.class);
    private static final long serialVersionUID = -3149802223036010412L;
    protected RowMeta rowMeta;
    protected AlgoXParser algoxParser;
    /**
     * 计算字段与依赖字段的算字别名Map
     */
    protected Map<String, List<AlgoXFieldInfo>> calFieldRefFieldAliasMap;
    /**
     * 枚举字段Map
     */
    protected Map<String, DynamicProperty> enumFieldMap;
    /**
     * Static, so entries stored by one instance are visible to every instance in the same JVM;
     * created with 5000 as its size argument.
     */
    private static RptLRUCache<String, Object> lruCache = new RptLRUCache<>(5000);
    private ReportFunctionExecuteByCache reportFunctionExecuteByCache;
    private HRComplexObjContext complexObjCont;

    public CalculateMapFunction(RowMeta rowMeta, AlgoXParser algoxParser, HRComplexObjContext complexObjCont) {
        this.rowMeta = rowMeta;
        this.algoxParser = algoxParser;
        // Order matters: algoxParser must be set before initRefMap, and calFieldRefFieldAliasMap
        // must exist before initConvertFullField, which looks up each calculated field's
        // references in it.
        this.calFieldRefFieldAliasMap = initRefMap();
        this.enumFieldMap = initConvertFullField(complexObjCont);
        this.complexObjCont = complexObjCont;
        reportFunctionExecuteByCache
                = new ReportFunctionExecuteByCache(complexObjCont, complexObjCont.getComplexObjFieldInfoList());
    }

    private Map<String, DynamicProperty> initConvertFullField(HRComplexObjContext complexObjCont) {
        Map<String, DynamicProperty> enumFieldMap = Maps.newHashMapWithExpectedSize(16);
        String mainEntityNumber = complexObjCont.getEntityNumber();
        // Maps related entity number to relation alias, the reverse direction of the transfer
        // function's map; duplicate numbers keep the later alias.
        Map<String, String> relEntityMap = complexObjCont.getJoinRelationList().stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityNumber,
                        HRComplexObjJoinRelation::getRelEntityAlias, (key1, key2) -> key2));

        Map<String, AlgoXFieldInfo> calculateFieldInfoMap = getCalculateFieldInfoMap();
        for (Map.Entry<String, AlgoXFieldInfo> calculateFieldInfoEntry : calculateFieldInfoMap.entrySet()) {
            List<AlgoXFieldInfo> algoXFieldInfoList = calFieldRefFieldAliasMap.get(calculateFieldInfoEntry.getKey());
            // Each referenced field's full path is resolved against the main and related entities;
            // only properties passing checkEntityEnumProp are kept, keyed by the field's plain
            // alias rather than its AlgoX alias.
            for (AlgoXFieldInfo fieldInfo : algoXFieldInfoList) {
                DynamicProperty property =
                        new EntityPropParseUtil().getDynamicProperty(mainEntityNumber, relEntityMap,
                                fieldInfo.getFullPath());
                if (property != null && QueryEntityUtil.checkEntityEnumProp(property)) {
                    enumFieldMap.put(fieldInfo.getAlias(), property);
                }
            }
        }
        return enumFieldMap;
    }

    @Override
    public RowX map(RowX row) {
        Map<String, AlgoXFieldInfo> calculateFieldInfoMap = getCalculateFieldInfoMap();
        Arrays.toString(rowMeta.getFieldNames());
        // The row is updated in place, so a calculated field handled later in this loop reads any
        // value an earlier iteration already wrote to a column it references.
        for (Map.Entry<String, AlgoXFieldInfo> calculateFieldInfoEntry : calculateFieldInfoMap.entrySet()) {
            List<AlgoXFieldInfo> algoXFieldInfoList = calFieldRefFieldAliasMap.get(calculateFieldInfoEntry.getKey());
            AlgoXFieldInfo calculateFieldInfo = calculateFieldInfoEntry.getValue();
            HRComplexObjFieldInfo complexObjFieldInfo = calculateFieldInfo.getFieldInfo();
            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(algoXFieldInfoList.size());
            StringBuilder algoXAlias = new StringBuilder();
            StringBuilder index = new StringBuilder();
            StringBuilder algoAlias = new StringBuilder();
            for (AlgoXFieldInfo fieldInfo : algoXFieldInfoList) {
                // Values are read at the AlgoX alias position but handed to the formula under the
                // field's plain alias.
                int fieldIndex = rowMeta.getFieldIndex(fieldInfo.getAlgoXAlias());
                String alias = fieldInfo.getAlias();
                // For field type "4" the first occurrence of PLUGIN_FIELD_ALIAS_PREFIX_ is
                // removed, e.g. PLUGIN_FIELD_ALIAS_PREFIX_score becomes score, so the parameter
                // name matches the formula variable.
                if ("4".equals(fieldInfo.getFieldInfo().getFieldType())) {
                    alias = alias.replaceFirst("PLUGIN_FIELD_ALIAS_PREFIX_", "");
                }
                algoXAlias.append(fieldInfo.getAlgoXAlias()).append(' ');
                index.append(fieldIndex).append(' ');
                algoAlias.append(alias).append(' ');
                // Two references that end up with the same alias overwrite each other here,
                // leaving the later value.
                paramMap.put(alias, row.get(fieldIndex));
            }
            Object val = reportFunctionExecuteByCache
                    .getFormulaVal(lruCache, complexObjFieldInfo.getFullPath(), paramMap);
            int fieldIndex = rowMeta.getFieldIndex(calculateFieldInfo.getAlgoXAlias());
            DataType dataType = rowMeta.getDataType(fieldIndex);
            // The result is coerced to the target column's declared type before writing, because
            // the unchanged row meta must still describe the value.
            val = dataTypeCompatible(dataType, val);
            row.set(fieldIndex, checkTypeAndReplaceData(val));
        }
        return row;
    }

    @ExcludeFromJacocoGeneratedReport
    private Object checkTypeAndReplaceData(Object val) {
        // A StringBuilder result is turned into a String so the row holds a plain string value
        // rather than a mutable builder.
        if (val instanceof StringBuilder) {
            return ((StringBuilder) val).toString();
        }
        return val;
    }

    /**
     * Hook overridden by DimCalculateMapFunction. It runs during construction and again for every
     * row, so an override may depend only on fields set before initRefMap.
     */
    protected Map<String, AlgoXFieldInfo> getCalculateFieldInfoMap() {
        return algoxParser.getCalculateFieldInfoMap();
    }

    /**
     * Values are replaced in place, so the input meta is also the result meta.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    private Map<String, List<AlgoXFieldInfo>> initRefMap() {
        Map<String, AlgoXFieldInfo> calculateFieldInfoMap = getCalculateFieldInfoMap();
        Map<String, List<AlgoXFieldInfo>> refFieldMap = Maps.newHashMapWithExpectedSize(calculateFieldInfoMap.size());
        for (Map.Entry<String, AlgoXFieldInfo> calculateFieldInfoEntry : calculateFieldInfoMap.entrySet()) {
            AlgoXFieldInfo calculateFieldInfo = calculateFieldInfoEntry.getValue();
            HRComplexObjFieldInfo complexObjFieldInfo = calculateFieldInfo.getFieldInfo();
            // The parser translates the reference alias set into AlgoX field infos, stored under
            // the same key as the calculated field.
            Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();
            List<AlgoXFieldInfo> algoXFieldInfoList = algoxParser.getAlgoXFieldInfoListWithCalculate(refFieldAliasSet);

            refFieldMap.put(calculateFieldInfoEntry.getKey(), algoXFieldInfoList);
        }
        return refFieldMap;
    }

    @ExcludeFromJacocoGeneratedReport
    private Object dataTypeCompatible(DataType dataType, Object oldValue) {
        Object returnValue = oldValue;
        // Numeric conversions build a BigDecimal from String.valueOf, so a Double 12.7 becomes
        // exactly 12.7 and longValue then drops the fraction to 12. A NaN or infinite Double makes
        // the BigDecimal constructor throw NumberFormatException.
        if (DataType.LongType.equals(dataType)) {
            if (oldValue instanceof Integer || oldValue instanceof BigDecimal
                    || oldValue instanceof Double || oldValue instanceof Float) {
                BigDecimal temp = new BigDecimal(String.valueOf(oldValue));
                returnValue = temp.longValue();
            }
        } else if (DataType.BigDecimalType.equals(dataType)) {
            if (oldValue instanceof Integer || oldValue instanceof Long || oldValue instanceof Double
                    || oldValue instanceof Float) {
                returnValue = new BigDecimal(String.valueOf(oldValue));
            }
        } else if (DataType.IntegerType.equals(dataType)) {
            // intValue keeps only the low 32 bits when out of range, so a Long of 3000000000
            // becomes -1294967296.
            if (oldValue instanceof Long || oldValue instanceof BigDecimal || oldValue instanceof Double
                    || oldValue instanceof Float) {
                BigDecimal temp = new BigDecimal(String.valueOf(oldValue));
                returnValue = temp.intValue();
            }
        } else if (DataType.BooleanType.equals(dataType)) {
            // Only the exact strings "1" and "true" become true; any other string, including
            // "TRUE", becomes false, while non-string values pass through.
            if (oldValue instanceof String) {
                if ("1".equals(oldValue) || "true".equals(oldValue)) {
                    returnValue = true;
                } else {
                    returnValue = false;
                }
            }
        }
        // Every value, coerced or not, finally goes through QueryEntityUtil with the data type
        // mapped to the complex-object enum and the context.
        returnValue = QueryEntityUtil
                .convertDataValueType(AlgoDataTypeTransUtil.getDataTypeEnum(dataType),
                        returnValue, null, complexObjCont);
        return returnValue;
    }
}
