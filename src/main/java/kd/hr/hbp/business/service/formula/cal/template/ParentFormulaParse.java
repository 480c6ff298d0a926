/*
 * Base of the generated calculation classes. It holds the values of one run (params, the original
 * values before the run in originalParams, and resultMap), gives the unsectioned typed reads over
 * params that FormulaParse falls back to, and the fields the emitted code works with: sectionKey,
 * the section being calculated, and isExit, set by an EXIT statement. The operators of the emitted
 * code (plus, isEqual, gt, ...) and the array and date converters come from HRDefineFunction.
 */
package kd.hr.hbp.business.service.formula.cal.template;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.function.HRDefineFunction;

/**
 * 计算类父类
 */
public class ParentFormulaParse extends HRDefineFunction {

    /**
     * 计算参数，计算结果也写入其中供后续公式读取
     */
    protected Map<String, Object> params;

    /**
     * 计算前的原始值，合计项在其上累加本次计算值
     */
    protected Map<String, Object> originalParams;

    /**
     * 计算结果
     */
    protected Map<String, Object> resultMap;

    /**
     * 当前计算的段，生成的代码按它读写分段值
     */
    protected String sectionKey;

    /**
     * 是否已执行退出
     */
    protected boolean isExit;

    /**
     * 执行所有公式，由生成的计算类实现
     */
    public void calculate() {
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setOriginalParams(Map<String, Object> originalParams) {
        this.originalParams = originalParams;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public boolean isExit() {
        return isExit;
    }

    public String getFieldValueAsString(String uniqueCode) {
        Object obj = params.get(uniqueCode);
        return obj == null ? null : obj.toString();
    }

    public Object getFieldValueAsObject(String uniqueCode) {
        return params.get(uniqueCode);
    }

    /**
     * 数值按文本转换，整数 5 与文本 "5" 都得 5
     */
    public BigDecimal getFieldValueAsBigDecimal(String uniqueCode) {
        Object obj = params.get(uniqueCode);
        if (obj == null || obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        return new BigDecimal(obj.toString());
    }

    /**
     * 小数截去小数部分，其他按文本转换
     */
    public Integer getFieldValueAsInteger(String uniqueCode) {
        Object obj = params.get(uniqueCode);
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).intValue();
        }
        return obj == null ? null : Integer.valueOf(obj.toString());
    }

    public Boolean getFieldValueAsBoolean(String uniqueCode) {
        return getObjectAsBoolean(params.get(uniqueCode));
    }

    public Date getFieldValueAsDate(String uniqueCode) {
        return getObjectAsDate(params.get(uniqueCode));
    }

    public DynamicObject getFieldValueAsDynamicObject(String uniqueCode) {
        Object obj = params.get(uniqueCode);
        return obj instanceof DynamicObject ? (DynamicObject) obj : null;
    }

    public Object[] getFieldValueAsObjectArray(String uniqueCode) {
        Object obj = params.get(uniqueCode);
        return obj instanceof Object[] ? (Object[]) obj : null;
    }

    public String[] getFieldValueAsStringArray(String uniqueCode) {
        Object obj = params.get(uniqueCode);
        return obj instanceof String[] ? (String[]) obj : null;
    }

    public BigDecimal[] getFieldValueAsBigDecimalArray(String uniqueCode) {
        Object obj = params.get(uniqueCode);
        return obj instanceof BigDecimal[] ? (BigDecimal[]) obj : null;
    }

    public Boolean[] getFieldValueAsBooleanArray(String uniqueCode) {
        return getBooleanArray(params.get(uniqueCode));
    }

    public Integer[] getFieldValueAsIntegerArray(String uniqueCode) {
        return getIntArray(params.get(uniqueCode));
    }

    public Date[] getFieldValueAsDateArray(String uniqueCode) {
        return getDateArray(params.get(uniqueCode));
    }

    /**
     * 日期原样返回，文本按 parseDate 解析，其他为 null
     */
    public Date getObjectAsDate(Object obj) {
        if (obj instanceof Date) {
            return (Date) obj;
        }
        return obj instanceof String ? parseDate((String) obj) : null;
    }

    /**
     * 文本 "1" 为真，其他文本只有 true（不分大小写）为真；布尔原样；其他按其文本
     */
    public Boolean getObjectAsBoolean(Object obj) {
        if (obj == null || obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if ("1".equals(obj.toString())) {
            return Boolean.TRUE;
        }
        return Boolean.valueOf(obj.toString());
    }
}
